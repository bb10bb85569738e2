package cyvodor.webschool.Pojo;

/**
 * One day to mark on the events calendar.
 */
public class Date_pojo {
    private String date; // "dd-MM-yyyy"
    /**
     * Defaults to false, so a day counts as no holiday unless set.
     */
    private boolean holiday;

    public Date_pojo() {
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
}
