package cyvodor.webschool.Pojo;

/**
 * One row of the event list; consecutive days of one event are merged into one row with an end date.
 */
public class Attendance_pojo {
    private String date; // day of month, e.g. "05"
    private boolean holiday;
    private String weekday; // e.g. "Tue"
    private String reason; // the event's name
    private String descrp;
    /**
     * The full date of the event, while date and weekday hold only the day parts shown in the row.
     */
    private String eve_date; // "dd-MM-yyyy"
    private String event_id;
    private String type;
    private String end_date = null; // day of month of the last day; null for a one-day event (EventDetails relies on it)

    /**
     * Fields other than end_date start null, and holiday starts false until set.
     */
    public Attendance_pojo() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isHoliday() {
        return holiday;
    }

    public void setHoliday(boolean holiday) {
        this.holiday = holiday;
    }

    public String getWeekday() {
        return weekday;
    }

    public void setWeekday(String weekday) {
        this.weekday = weekday;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getDescrp() {
        return descrp;
    }

    public void setDescrp(String descrp) {
        this.descrp = descrp;
    }

    public String getEve_date() {
        return eve_date;
    }

    public void setEve_date(String eve_date) {
        this.eve_date = eve_date;
    }

    public String getEvent_id() {
        return event_id;
    }

    public void setEvent_id(String event_id) {
        this.event_id = event_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEnd_date() {
        return end_date;
    }

    /**
     * Set only when consecutive days are merged into one row; leaving it null keeps the row a
     * one-day event.
     */
    public void setEnd_date(String end_date) {
        this.end_date = end_date;
    }
}
