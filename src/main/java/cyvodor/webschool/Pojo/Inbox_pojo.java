/*
 * Plain holder for one inbox e-mail, built with the no-argument constructor and filled through
 * setters. Every field, including the ids of sender and receiver and the time, is kept as text and
 * starts null. The accessors store and return values with no checks.
 */
package cyvodor.webschool.Pojo;

/**
 * One e-mail of the inbox.
 */
public class Inbox_pojo {
    private String emailid;
    private String to_userid;
    private String from_userid;
    private String email_subject;
    /**
     * Stored as given; any formatting is left to the code that reads it.
     */
    private String email_content;
    private String email_time;

    public Inbox_pojo() {
    }

    public String getEmailid() {
        return emailid;
    }

    public void setEmailid(String emailid) {
        this.emailid = emailid;
    }

    public String getTo_userid() {
        return to_userid;
    }

    public void setTo_userid(String to_userid) {
        this.to_userid = to_userid;
    }

    public String getFrom_userid() {
        return from_userid;
    }

    public void setFrom_userid(String from_userid) {
        this.from_userid = from_userid;
    }

    public String getEmail_subject() {
        return email_subject;
    }

    public void setEmail_subject(String email_subject) {
        this.email_subject = email_subject;
    }

    public String getEmail_content() {
        return email_content;
    }

    public void setEmail_content(String email_content) {
        this.email_content = email_content;
    }

    public String getEmail_time() {
        return email_time;
    }

    public void setEmail_time(String email_time) {
        this.email_time = email_time;
    }
}
