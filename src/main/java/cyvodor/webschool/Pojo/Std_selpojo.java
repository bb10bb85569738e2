/*
 * Plain holder for one student, built with the no-argument constructor and filled through setters.
 * Student_selection sets every field except status from the same-named keys of its server answer.
 * status starts as an empty string, so on that screen it stays empty. Every other field starts
 * null until it is set, and the accessors store and return values with no checks.
 */
package cyvodor.webschool.Pojo;

/**
 * One student of a guardian, for the student selection and the pickup request lists.
 */
public class Std_selpojo {
    private String name;
    private String course;
    private String batch;
    /**
     * Kept as the text the server sent; loading the picture is left to the list's adapter.
     */
    private String img_url;
    private String std_id;
    private String start_yr;
    private String end_yr;
    private String adm_no;
    private String status = ""; // pickup: "No Request", "Pending" or "Dismissed"

    public Std_selpojo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCourse() {
        return course;
    }

    public void setCourse(String course) {
        this.course = course;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getImg_url() {
        return img_url;
    }

    public void setImg_url(String img_url) {
        this.img_url = img_url;
    }

    public String getStd_id() {
        return std_id;
    }

    public void setStd_id(String std_id) {
        this.std_id = std_id;
    }

    public String getStart_yr() {
        return start_yr;
    }

    public void setStart_yr(String start_yr) {
        this.start_yr = start_yr;
    }

    public String getEnd_yr() {
        return end_yr;
    }

    public void setEnd_yr(String end_yr) {
        this.end_yr = end_yr;
    }

    public String getAdm_no() {
        return adm_no;
    }

    public void setAdm_no(String adm_no) {
        this.adm_no = adm_no;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Stored as given, with no check against the three pickup values.
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
