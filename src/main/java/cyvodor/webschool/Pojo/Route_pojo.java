/*
 * Plain holder for one transport route, built with the no-argument constructor and filled through
 * setters. contact starts as an empty string, so a route without a phone number reads as blank
 * rather than null. The other fields start null.
 */
package cyvodor.webschool.Pojo;

/**
 * One transport route card.
 */
public class Route_pojo {
    private String route_code;
    private String veh_number;
    private String pick_tym;
    private String contact = ""; // driver's phone; blank hides the call button
    private String destination;

    public Route_pojo() {
    }

    public String getRoute_code() {
        return route_code;
    }

    public void setRoute_code(String route_code) {
        this.route_code = route_code;
    }

    public String getVeh_number() {
        return veh_number;
    }

    public void setVeh_number(String veh_number) {
        this.veh_number = veh_number;
    }

    public String getPick_tym() {
        return pick_tym;
    }

    public void setPick_tym(String pick_tym) {
        this.pick_tym = pick_tym;
    }

    public String getContact() {
        return contact;
    }

    /**
     * Passing null here replaces the blank default with null.
     */
    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
}
