/*
 * Plain holder for one assignment, built with the no-argument constructor and filled through
 * setters. No field has an initial value, so each reads null until it is set. The accessors store
 * and return the given strings with no checks.
 */
package cyvodor.webschool.Pojo;

/**
 * One assignment.
 */
public class Assignmnt_Pojo {
    private String title;
    private String descrp; // HTML
    private String date; // date of submission
    private String subj_code;
    private String link; // "NIL" means no attachment
    /**
     * Kept apart from link, so setting one leaves the other unchanged.
     */
    private String filename;

    public Assignmnt_Pojo() {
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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getSubj_code() {
        return subj_code;
    }

    public void setSubj_code(String subj_code) {
        this.subj_code = subj_code;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
}
