/*
 * Plain holder for one circular, built with the no-argument constructor and filled through
 * setters. circular_attachment starts as "NIL", so a circular whose attachment is never set reads
 * as having none. Every other field starts null.
 */
package cyvodor.webschool.Pojo;

/**
 * One circular.
 */
public class Circ_pojo {
    private String title;
    private String id;
    private String descrp;
    private String date;
    private String circular_attachment = "NIL"; // "NIL" means none
    private String filename;

    public Circ_pojo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDescrp() {
        return descrp;
    }

    public void setDescrp(String descrp) {
        this.descrp = descrp;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getCircular_attachment() {
        return circular_attachment;
    }

    /**
     * Stores whatever is given, so passing null replaces the "NIL" default with null.
     */
    public void setCircular_attachment(String circular_attachment) {
        this.circular_attachment = circular_attachment;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
