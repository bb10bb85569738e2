/*
 * Plain holder for one receipt, built with the no-argument constructor and filled through setters.
 * amount is a whole number and starts at 0. modeofpay starts as an empty string, and the other
 * fields start null.
 */
package cyvodor.webschool.Pojo;

/**
 * One paid-fee receipt with the URL it is downloaded from.
 */
public class Invoice_Pojo {
    private String date;
    private int amount;
    private String invoice;
    private String url;
    private String modeofpay = "";

    public Invoice_Pojo() {
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getAmount() {
        return amount;
    }

    /**
     * Fractions cannot be kept here, because the field is an int.
     */
    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getInvoice() {
        return invoice;
    }

    public void setInvoice(String invoice) {
        this.invoice = invoice;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getModeofpay() {
        return modeofpay;
    }

    public void setModeofpay(String modeofpay) {
        this.modeofpay = modeofpay;
    }
}
