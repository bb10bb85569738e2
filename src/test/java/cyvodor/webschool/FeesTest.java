/*
 * Drives the fees screen for a logged-in student against the test server. It covers choosing a
 * term in its dialog, which fee rows are selected and what they add up to, opening receipts, and
 * paying through each gateway screen. Paying first saves an order on the server. The fees screen
 * then starts a gateway activity whose intent carries the order id and amount. Each gateway test
 * launches that activity, then checks the toast and that the stored order stays unpaid. The
 * helpers follow that order: openFees, pickTerm, payTermOne, then runGateway.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.omniware.pg.secure.pgsdkandroid.PaymentGatewayPaymentInitializer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cyvodor.webschool.New.Activity.AirPayAppActivity;
import cyvodor.webschool.New.Activity.EdvironPayActivity;
import cyvodor.webschool.New.Activity.FeesActivity;
import cyvodor.webschool.New.Activity.SimpleWebViewActivity;
import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.utils.PaymentRequestActivity;

// tall enough for every fee row of a term to be laid out
@Config(qualifiers = "h1600dp")
public class FeesTest extends AppTest {

    /** Logs in as the student and opens the fees card of the home screen. */
    private FeesActivity openFees() {
        // Logging in returns the intent for the student home. The fees card only starts another
        // activity, which is checked to be the fees screen before it is launched.
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        home.findViewById(R.id.feesCV).performClick();
        Intent next = nextStarted(home);
        assertEquals(FeesActivity.class.getName(), next.getComponent().getClassName());
        return launch(FeesActivity.class, next);
    }

    /** Picks the term at the spinner position (0 is "Select") in the term dialog and confirms. */
    private static void pickTerm(int position) {
        // The term dialog appears after an asynchronous load, so the test waits until it is
        // showing and holds the term spinner.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.term_list) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.term_list)).setSelection(position, false);
        // A spinner's selection callback is delivered through the main looper, so the looper is
        // idled before the confirm button reads the chosen term.
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming closes the dialog and loads the fee rows for that term, which callers then
        // wait for.
        dialog.findViewById(R.id.change).performClick();
    }

    /** The fee rows (cards) under the view whose amount text is the given one. */
    private static List<View> rows(View root, String amount) {
        List<View> out = new ArrayList<>();
        // A card matches only when its amount text equals the argument exactly. For example "₹
        // 1400.0" matches a row showing that text but not "₹ 1400.00", which is the format of the
        // selected total.
        if (root.getId() == R.id.cardView && amount.equals(((TextView) root.findViewById(R.id.amount)).getText().toString())) {
            out.add(root);
        } else if (root instanceof ViewGroup) {
            // Otherwise every child is searched, so matches come back in layout order, and a
            // card's children are not searched once the card itself has matched.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(rows(((ViewGroup) root).getChildAt(i), amount));
        }
        return out;
    }

    private static String selected(FeesActivity fees) {
        return ((TextView) fees.findViewById(R.id.selectedAmount)).getText().toString();
    }

    @Test
    public void feesOfATermAreChosenAndReceiptsOpen() {
        FeesActivity fees = openFees();
        // the receipts come in while the term dialog waits for the user
        waitUntil(() -> fees.getInvoiceList().size() == 2);
        // Position 1 is the first real term, because position 0 holds the "Select" prompt.
        pickTerm(1);
        waitUntil(() -> shows(fees, "Tuition Fee") && shows(fees, "Transport Fee"));
        // The term total must be shown as well as the row names.
        assertTrue(shows(fees, "₹ 5950.00"));
        // the mandatory unpaid row (1500 + 50 fine) starts checked
        assertEquals("₹ 1550.00", selected(fees));
        // Clicking the unchecked 1400 row adds it to the selection: 1550 + 1400 = 2950.
        rows(fees.getWindow().getDecorView(), "₹ 1400.0").get(0).performClick();
        assertEquals("₹ 2950.00", selected(fees));
        // the mandatory row stays checked
        rows(fees.getWindow().getDecorView(), "₹ 1550.0").get(0).performClick();
        // Clicking the mandatory 1550 row leaves the total at 2950, so that row cannot be
        // unchecked.
        assertEquals("₹ 2950.00", selected(fees));

        // Changing the term reopens the same term dialog, so pickTerm works a second time.
        fees.findViewById(R.id.changeTerm).performClick();
        pickTerm(2);
        waitUntil(() -> shows(fees, "Annual Fee"));
        assertFalse(shows(fees, "Tuition Fee"));
        // Term 2's selection starts at its own mandatory total of 4500, and the rows chosen in
        // term 1 are not carried over.
        assertEquals("₹ 4500.00", selected(fees));
        // The second feedetails request the server recorded carries termid 2, so the fees were
        // reloaded for the new term.
        assertEquals("2", server.sent("feedetails").get(1).get("termid"));

        ((ViewPager) fees.findViewById(R.id.viewPagerS)).setCurrentItem(1);
        // Moving to the receipts page is idled through the main looper so that page's list is laid
        // out before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        // Receipts loaded earlier, while the term dialog was open, so this only waits for the row
        // to be drawn.
        waitUntil(() -> shows(fees, "Receipt No: INV-1001"));
        RecyclerView receipts = fees.findViewById(R.id.timeTableRv);
        // The row's button starts a web view activity rather than downloading by itself.
        receipts.getChildAt(0).findViewById(R.id.downlaod).performClick();
        Intent receipt = nextStarted(fees);
        // The receipt's file URL is built from the server's base URL and the invoice number
        // INV-1001.
        assertEquals(server.baseUrl() + "files/receipt-INV-1001.pdf", receipt.getStringExtra("url"));
        assertTrue(receipt.getBooleanExtra("download", false));
        SimpleWebViewActivity page = launch(SimpleWebViewActivity.class, receipt);
        WebView web = page.findViewById(R.id.webView);
        // The web view loads exactly the URL it was handed.
        assertEquals(receipt.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());
    }

    /** Picks the first term and pays what is selected (its mandatory row): the order is saved. */
    private JSONObject payTermOne(FeesActivity fees) throws Exception {
        pickTerm(1);
        // Pay Now is shown only once the term's rows are loaded, so the test waits for it before
        // clicking.
        waitUntil(() -> shows(fees, "Tuition Fee") && fees.findViewById(R.id.payNow).isShown());
        fees.findViewById(R.id.payNow).performClick();
        // Waiting for one stored order shows that the payment details were saved before any
        // gateway starts.
        waitUntil(() -> server.data().optJSONArray("orders").length() == 1);
        // The saved items arrive as a JSON array in the sendarray parameter. Only the mandatory
        // row, subcategory 11, was selected.
        JSONArray items = new JSONArray(server.sent("saveonlinepaymentdetails").get(0).get("sendarray"));
        assertEquals(1, items.length());
        assertEquals("11", items.getJSONObject(0).getString("feessubcategoryid"));
        JSONObject order = server.data().getJSONArray("orders").getJSONObject(0);
        // The order holds 1500 + 50 fine = 1550. It is read as a double, hence the tolerance.
        assertEquals(1550, order.getDouble("amount"), 0.001);
        return order;
    }

    /** Checks the gateway screen that the fees screen opened for the order, and starts it. */
    private static <T extends Activity> T runGateway(FeesActivity fees, Class<T> type, JSONObject order) throws Exception {
        // The fees screen starts the gateway itself, so its intent is taken from the activity.
        Intent pay = nextStarted(fees);
        assertEquals(type.getName(), pay.getComponent().getClassName());
        assertEquals(order.getString("order_id"), pay.getStringExtra("order_id"));
        // The amount travels as a string with two decimals, so 1550 becomes "1550.00".
        assertEquals("1550.00", pay.getStringExtra("amount"));
        return launch(type, pay);
    }

    @Test
    public void trakNPayAnswersUnpaid() throws Exception {
        FeesActivity fees = openFees();
        JSONObject order = payTermOne(fees);
        PaymentRequestActivity gateway = runGateway(fees, PaymentRequestActivity.class, order);
        // The gateway finishes itself once it has an answer, and the toast shows the result it
        // received.
        waitUntil(gateway::isFinishing);
        assertEquals("Transaction not completed", ShadowToast.getTextOfLatestToast());
        assertEquals("unpaid", order.getString("status"));
    }

    @Test
    public void trakNPayFromTheOlderDetailsAnswersWhatTheTestSets() throws Exception {
        // no gateway chosen: pg_details is refused and the app takes the TrakNPay details instead
        server.data().getJSONObject("payment").remove("pg_active");
        FeesActivity fees = openFees();
        JSONObject order = payTermOne(fees);
        // Exactly one call to the older details endpoint shows the app fell back to it.
        assertEquals(1, server.sent("onlinepaymentdetails").size());
        // The initializer's next answer is set here, so the gateway receives response code 0 with
        // a success message.
        PaymentGatewayPaymentInitializer.setNextResponse("{\"response_code\":0,\"response_message\":\"Transaction successful\"}");
        PaymentRequestActivity gateway = runGateway(fees, PaymentRequestActivity.class, order);
        waitUntil(gateway::isFinishing);
        assertEquals("Transaction successful", ShadowToast.getTextOfLatestToast());
        // the app sends the gateway's answer nowhere: the school's order stays as it was
        assertTrue(server.sent("tranknpayresponse").isEmpty());
        assertEquals("unpaid", order.getString("status"));
    }

    @Test
    public void edvironAnswersUnpaid() throws Exception {
        // Choosing this gateway in the server's payment settings makes the fees screen start
        // EdvironPayActivity.
        server.data().getJSONObject("payment").put("pg_active", "edviron");
        FeesActivity fees = openFees();
        JSONObject order = payTermOne(fees);
        EdvironPayActivity gateway = runGateway(fees, EdvironPayActivity.class, order);
        WebView web = gateway.findViewById(R.id.webView);
        // The web view loads only after the collect request is answered, so the test waits for any
        // loaded URL.
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        JSONObject collect = server.data().getJSONArray("collect_requests").getJSONObject(0);
        // The page loaded is the server's pay path for the id of the first collect request the
        // server stored.
        assertEquals(server.baseUrl() + "edviron/pay/" + collect.getString("collect_id"), shadowOf(web).getLastLoadedUrl());
        // the gateway's page sends the browser back to the school's return URL
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(collect.getString("callback_url"))));
        // Intercepting the return URL makes the gateway finish and report the payment as not
        // completed.
        waitUntil(gateway::isFinishing);
        assertEquals("Payment not completed", ShadowToast.getTextOfLatestToast());
        assertEquals("unpaid", order.getString("status"));
    }

    @Test
    public void edvironWithoutAConnectionShowsAFailureAndStays() throws Exception {
        server.data().getJSONObject("payment").put("pg_active", "edviron");
        FeesActivity fees = openFees();
        JSONObject order = payTermOne(fees);
        server.stop(); // the connection is lost: the collect request gets no response
        // Toasts from earlier steps are cleared so the wait below can only be met by the gateway's
        // failure toast.
        ShadowToast.reset();
        EdvironPayActivity gateway = runGateway(fees, EdvironPayActivity.class, order);
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // After the failure the gateway stays open instead of finishing.
        assertFalse(gateway.isFinishing());
    }

    @Test
    public void airPayAnswersUnpaid() throws Exception {
        // This setting routes the payment to AirPayAppActivity.
        server.data().getJSONObject("payment").put("pg_active", "airpay");
        FeesActivity fees = openFees();
        JSONObject order = payTermOne(fees);
        AirPayAppActivity airPay = runGateway(fees, AirPayAppActivity.class, order);
        waitUntil(airPay::isFinishing);
        // The expected toast is the bare text 400.
        assertEquals("400", ShadowToast.getTextOfLatestToast());
        assertEquals("unpaid", order.getString("status"));
    }

    @Test
    public void feesOfATermArePaidTheSameInFrench() throws Exception {
        // Switching the language can change the process-wide default locale, so the previous one
        // is kept and restored in finally for later tests.
        Locale before = Locale.getDefault();
        try {
            // commit writes the preference synchronously, so it is in place before the home screen
            // is launched.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("language", "fr").commit();
            FeesActivity fees = openFees();
            // the due dates' English month names still parse, so the rows (and the mandatory one's selection) are there
            JSONObject order = payTermOne(fees);
            // the gateway gets the amount with a point, whatever the language
            runGateway(fees, PaymentRequestActivity.class, order);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void feeListIsHiddenWhenCatShowIsZero() throws Exception {
        // A cat_show of "0" in the school settings is expected to hide the fee list.
        server.data().getJSONObject("school").put("cat_show", "0");
        FeesActivity fees = openFees();
        pickTerm(1);
        waitUntil(() -> shows(fees, "₹ 5950.00") && shows(fees, "Term 1"));
        // The list is GONE, yet the term total and the mandatory 1550 selection still show.
        assertEquals(View.GONE, fees.findViewById(R.id.fee_list).getVisibility());
        assertFalse(shows(fees, "Tuition Fee"));
        assertEquals("₹ 1550.00", selected(fees));
    }

    /**
     * Builds a minimal request (main frame, GET, with a user gesture and no headers) so that the
     * web view client's URL override can be called directly.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
