/*
 * Plain holder for one library record, built with the no-argument constructor and filled through
 * setters. b_status and status start as empty strings rather than null, so comparing them works
 * before they are set. The name, ISBN and dates start null. Every value is kept as text without
 * checks.
 */
package cyvodor.webschool.Pojo;

/**
 * One library record: a book issued to or requested by the user.
 */
public class Details_POJO {
    private String book_name;
    private String isbn;
    private String issu_date;
    private String req_date;
    private String due_date;
    private String b_status = ""; // "Not returned", "Returned", "Requested", "Accepted" or "Rejected"
    private String status = ""; // "1" to "5"; stays "" for an unknown book status

    public Details_POJO() {
    }

    public String getBook_name() {
        return book_name;
    }

    public void setBook_name(String book_name) {
        this.book_name = book_name;
    }

    public String getIsbn() {
        return isbn;
    }

    public void setIsbn(String isbn) {
        this.isbn = isbn;
    }

    public String getIssu_date() {
        return issu_date;
    }

    public void setIssu_date(String issu_date) {
        this.issu_date = issu_date;
    }

    public String getReq_date() {
        return req_date;
    }

    public void setReq_date(String req_date) {
        this.req_date = req_date;
    }

    public String getDue_date() {
        return due_date;
    }

    public void setDue_date(String due_date) {
        this.due_date = due_date;
    }

    public String getB_status() {
        return b_status;
    }

    /**
     * Stores the given text as it is; nothing here keeps it in step with status.
     */
    public void setB_status(String b_status) {
        this.b_status = b_status;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
