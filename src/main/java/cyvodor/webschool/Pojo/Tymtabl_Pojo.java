package cyvodor.webschool.Pojo;

/**
 * One period of a weekday timetable.
 */
public class Tymtabl_Pojo {
    private String code;
    private String sub_code;
    private String sub;
    private String staff; // "course - batch" for an employee, the teacher otherwise
    /**
     * Comparing these strings does not order times: "01:00 PM" sorts before "09:00 AM".
     */
    private String start_tym; // "hh:mm a"
    private String end_tym; // "hh:mm a"
    private String classLink; // the text "null" when there is no class link

    public Tymtabl_Pojo() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSub_code() {
        return sub_code;
    }

    public void setSub_code(String sub_code) {
        this.sub_code = sub_code;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getStaff() {
        return staff;
    }

    public void setStaff(String staff) {
        this.staff = staff;
    }

    public String getStart_tym() {
        return start_tym;
    }

    public void setStart_tym(String start_tym) {
        this.start_tym = start_tym;
    }

    public String getEnd_tym() {
        return end_tym;
    }

    public void setEnd_tym(String end_tym) {
        this.end_tym = end_tym;
    }

    public String getClassLink() {
        return classLink;
    }

    /**
     * A missing link arrives as the four-letter text "null", so checking for a link compares text,
     * not the reference.
     */
    public void setClassLink(String classLink) {
        this.classLink = classLink;
    }
}
