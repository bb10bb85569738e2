/*
 * Plain holder for one news entry, built with the no-argument constructor and filled through
 * setters. Every field starts null, and the accessors store and return the given strings with no
 * checks.
 */
package cyvodor.webschool.Pojo;

/**
 * One news feed entry.
 */
public class Newsfd_POJO {
    private String id;
    private String title;
    private String descrp; // HTML
    private String img_url; // "NIL" when there is no image
    private String date; // "yyyy-MM-dd"

    public Newsfd_POJO() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescrp() {
        return descrp;
    }

    public void setDescrp(String descrp) {
        this.descrp = descrp;
    }

    public String getImg_url() {
        return img_url;
    }

    /**
     * The "NIL" marker is kept as ordinary text, so readers compare against it.
     */
    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
