package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.New.Activity.Wallet;
import cyvodor.webschool.utils.PaymentRequestActivity;

public class WalletTest extends AppTest {

    /** Logs in as the student and opens the canteen card of the home screen. */
    private Wallet openWallet() {
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        home.findViewById(R.id.orderFoodCV2).performClick();
        Wallet wallet = launch(Wallet.class, nextStarted(home));
        waitUntil(() -> shows(wallet, "₹ 250.0") && transactions(wallet).getAdapter() != null);
        return wallet;
    }

    private static RecyclerView transactions(Wallet wallet) {
        return wallet.findViewById(R.id.transactionsRV);
    }

    /** Taps the card, then picks the item of the choice dialog that it opens and confirms. */
    private static void choose(Wallet wallet, int card, int item) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        wallet.findViewById(card).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the dialog hands the click on through the main looper
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void topUpThroughTheGatewayStaysUnpaid() throws Exception {
        Wallet wallet = openWallet();
        assertEquals(4, transactions(wallet).getAdapter().getItemCount());
        choose(wallet, R.id.topup, 1);
        Intent pay = nextStarted(wallet);
        assertEquals(PaymentRequestActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("200", pay.getStringExtra("amount"));
        JSONObject order = server.data().getJSONArray("orders").getJSONObject(0);
        assertEquals(order.getString("order_id"), pay.getStringExtra("order_id"));
        assertEquals("wallet", order.getString("kind"));
        PaymentRequestActivity gateway = launch(PaymentRequestActivity.class, pay);
        waitUntil(gateway::isFinishing);
        assertEquals("Transaction not completed", ShadowToast.getTextOfLatestToast());
        assertEquals("unpaid", order.getString("status"));
        assertEquals(250, server.data().getJSONObject("wallets").getJSONObject("ST1001").getDouble("balance"), 0.001);
    }

    @Test
    public void canteenOrderThatTheBalanceCoversIsPaidFromIt() {
        Wallet wallet = openWallet();
        choose(wallet, R.id.order, 0);
        waitUntil(() -> shows(wallet, "₹ 190.0") && transactions(wallet).getAdapter().getItemCount() == 5);
        assertEquals("1", server.sent("canteen_order").get(0).get("categories_id"));
        waitUntil(() -> transactions(wallet).getChildCount() > 0);
        assertTrue(texts(transactions(wallet).getChildAt(0)).contains("- ₹ 60"));
    }

    @Test
    public void canteenOrderBeyondTheBalanceIsRefused() {
        Wallet wallet = openWallet();
        choose(wallet, R.id.order, 3);
        assertEquals("Low balance, Please top up your wallet", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(server.sent("canteen_order").isEmpty());
        assertTrue(shows(wallet, "₹ 250.0"));
    }

    /** Taps the card and returns the choice dialog that it opens. */
    private static AlertDialog open(Wallet wallet, int card) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        wallet.findViewById(card).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void confirmWithNoTopUpPlansOrNoFoodSendsNothing() throws Exception {
        server.data().getJSONObject("wallets").getJSONObject("ST1001").put("topups", new JSONArray());
        server.data().put("canteen_categories", new JSONArray());
        Wallet wallet = openWallet();
        open(wallet, R.id.topup).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        open(wallet, R.id.order).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(server.sent("Wallet_onlinerequest").isEmpty() && server.sent("canteen_order").isEmpty());
    }

    @Test
    public void topUpIsRefusedWhenNoGatewayIsActive() throws Exception {
        server.data().getJSONObject("payment").put("pg_active", "");
        Wallet wallet = openWallet();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        wallet.findViewById(R.id.topup).performClick();
        waitUntil(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void failedTopUpAndOrderTakeTheirProgressDown() {
        Wallet wallet = openWallet();
        AlertDialog topUp = open(wallet, R.id.topup);
        AlertDialog food = open(wallet, R.id.order);
        server.stop();
        for (AlertDialog choice : new AlertDialog[]{topUp, food}) {
            choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertNotSame(choice, progress);
            waitUntil(() -> !progress.isShowing());
        }
    }
}
