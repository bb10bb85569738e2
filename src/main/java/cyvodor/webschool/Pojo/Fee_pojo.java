package cyvodor.webschool.Pojo;

/**
 * One fee instalment of the expandable fee list. The fee screens flip the checked flag in place and
 * sum amt, fine and discount of the checked unpaid rows.
 */
public class Fee_pojo {
    private String title; // the fee's frequency
    private String amount; // display text, currency symbol and total
    private String date; // "Due date dd MMMM yyyy"
    /**
     * These are the values the checked unpaid rows sum; as floats, adding 0.1f ten times gives
     * 1.0000001, not 1.
     */
    private float amt;
    private float fine;
    private float discount;
    /**
     * Only "1" marks a fee as mandatory, so the "" default reads as optional.
     */
    private String paymentmandatory = ""; // "1" means mandatory
    private boolean checked;
    /**
     * Starts as "", which is neither the paid nor the unpaid value until set.
     */
    private String status = ""; // "1" paid, "0" unpaid
    private String pay; // "Paid on ..." or "Unpaid"
    private boolean paid;
    private boolean expired;

    public Fee_pojo() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public float getAmt() {
        return amt;
    }

    public void setAmt(float amt) {
        this.amt = amt;
    }

    public float getFine() {
        return fine;
    }

    public void setFine(float fine) {
        this.fine = fine;
    }

    public float getDiscount() {
        return discount;
    }

    public void setDiscount(float discount) {
        this.discount = discount;
    }

    public String getPaymentmandatory() {
        return paymentmandatory;
    }

    public void setPaymentmandatory(String paymentmandatory) {
        this.paymentmandatory = paymentmandatory;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Changes the row in place; the fee screens read the flag back when they total, so there is no
     * separate selection list.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getPay() {
        return pay;
    }

    public void setPay(String pay) {
        this.pay = pay;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }
}
