/*
 * Exercises the student, guardian and employee home screens. It checks what the home fragment
 * shows and which parameters its requests send, which screen each card starts, the lunch order and
 * pickup flows, and how web views post login data and start report card downloads. A WebView
 * shadow keeps posted URLs and bodies for the assertions. The home helper follows the login
 * through the child selection screen when one appears. Most tests then read the home fragment's
 * view by its tag, click cards, and take the intent each click started from the activity.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

import cyvodor.webschool.New.Activity.AttendanceActivity;
import cyvodor.webschool.New.Activity.Assignments;
import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.EmployeeAttendance;
import cyvodor.webschool.New.Activity.EventsActivity;
import cyvodor.webschool.New.Activity.ExamsActivity;
import cyvodor.webschool.New.Activity.FeesActivity;
import cyvodor.webschool.New.Activity.LibraryActivity;
import cyvodor.webschool.New.Activity.NewsFeedDetails;
import cyvodor.webschool.New.Activity.Notifications;
import cyvodor.webschool.New.Activity.SimpleWebViewActivity;
import cyvodor.webschool.New.Activity.StudentPickup;
import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.New.Activity.TimeTable;
import cyvodor.webschool.New.Activity.Transportation;
import cyvodor.webschool.New.Activity.Wallet;
import cyvodor.webschool.New.Fragment.ExamResult;

/**
 * Registering the shadow here makes every WebView created in these tests use PostingWebView.
 */
@Config(shadows = HomeTest.PostingWebView.class)
public class HomeTest extends AppTest {

    /** Keeps what the app posts to a WebView (Robolectric's WebView loads nothing). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Both fields stay null until the app calls postUrl.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * Stands in for WebView.postUrl: nothing is loaded, and the URL and body are only kept.
         */
        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    /** Logs in (a guardian picks the child at the position) and opens the student home. */
    private StudentsActivity home(String user, String password, int child) {
        Intent next = logIn(user, password);
        // A guardian's login leads to the selection screen and a student's goes straight home, so
        // only the first case picks a child.
        if (next.getComponent().getClassName().equals(Student_selection.class.getName())) {
            Student_selection selection = launch(Student_selection.class, next);
            RecyclerView list = selection.findViewById(R.id.studentList);
            // The selection list loads asynchronously and the test waits for two children, so
            // position 0 or 1 is valid.
            waitUntil(() -> list.getChildCount() == 2);
            list.getChildAt(child).findViewById(R.id.main_viewlay).performClick();
            next = nextStarted(selection);
        }
        return launch(StudentsActivity.class, next);
    }

    private static View homeView(StudentsActivity home) {
        // The home fragment is found by the tag "1". The alerts test below expects the alerts
        // fragment under "3".
        return home.getSupportFragmentManager().findFragmentByTag("1").getView();
    }

    private static Intent click(android.app.Activity activity, View view) {
        // Returns the next started activity, or null when the click started none, as with the
        // inactive pickup card.
        view.performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Like waitUntil, with the clock running: Picasso hands its results over after a delay on its own looper. */
    private static void waitWithClock(BooleanSupplier condition) {
        waitUntil(() -> {
            // Each poll moves the main looper's clock on by 100 ms so delayed posts run before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static String today() {
        // Gives today's date in day-month-year form, as the lunch order messages below show it.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    @Test
    public void studentHomeShowsSchoolNewsBadgeAndOpensEachCard() {
        StudentsActivity home = home("student1", "student@123", 0);
        View root = homeView(home);
        RecyclerView news = root.findViewById(R.id.newsRV);
        TextView badge = root.findViewById(R.id.badge);
        ImageView logo = root.findViewById(R.id.school_logo);
        // The news adapter and the badge are set after asynchronous loads, so waiting on both
        // means both answers have arrived.
        waitUntil(() -> news.getAdapter() != null && badge.isShown());
        // Four news items, matching the limit of 4 sent in the newsfeeds request.
        assertEquals(4, news.getAdapter().getItemCount());
        waitWithClock(() -> logo.getDrawable() instanceof BitmapDrawable);
        assertEquals("Greenfield Public School", ((TextView) root.findViewById(R.id.schoolName)).getText().toString());
        // The badge shows the unread notification count, here 3.
        assertEquals("3", badge.getText().toString());
        assertEquals("4", server.sent("newsfeeds").get(0).get("limit"));
        assertTrue(shows(home, "Annual Sports Day"));

        // Social links open as ACTION_VIEW intents on a URL served by the test server.
        Intent social = click(home, root.findViewById(R.id.youtube));
        assertEquals(Intent.ACTION_VIEW, social.getAction());
        assertEquals(server.baseUrl() + "files/youtube.html", social.getDataString());
        Intent detail = click(home, news.getChildAt(0).findViewById(R.id.cardView));
        assertEquals(NewsFeedDetails.class.getName(), detail.getComponent().getClassName());
        // The news card passes the item's id as a string extra.
        assertEquals("1", detail.getStringExtra("news_id"));

        // Each pair is a card id and the activity class its click must start, unpacked by the
        // casts in the loop.
        Object[][] cards = {{R.id.timetableCV, TimeTable.class}, {R.id.feesCV, FeesActivity.class},
                {R.id.transportationCV, Transportation.class}, {R.id.eventsCV, EventsActivity.class},
                {R.id.attendanceCV, AttendanceActivity.class}, {R.id.assignmentCV, Assignments.class},
                {R.id.libraryCV, LibraryActivity.class}, {R.id.examsCV, ExamsActivity.class},
                {R.id.notification, Notifications.class}, {R.id.orderFoodCV2, Wallet.class}};
        for (Object[] card : cards) {
            Intent opened = click(home, root.findViewById((Integer) card[0]));
            assertEquals(((Class<?>) card[1]).getName(), opened.getComponent().getClassName());
        }
        // Genius Teacher: only its address is checked, nothing loads it
        Intent genius = click(home, root.findViewById(R.id.geniusLoginCV));
        // Only the intent is checked. The web view screen is not launched.
        assertEquals(SimpleWebViewActivity.class.getName(), genius.getComponent().getClassName());
        assertEquals("https://student.geniusteacher.in/student/signin", genius.getStringExtra("url"));

        root.findViewById(R.id.alertsCV).performClick();
        // The alerts card switches fragments instead of starting an activity: the fragment tagged
        // "3" is shown and the home fragment hidden.
        waitUntil(() -> !home.getSupportFragmentManager().findFragmentByTag("3").isHidden());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("1").isHidden());
    }

    @Test
    public void guardianHomeSendsTheChosenChild() {
        StudentsActivity home = home("guardian1", "guardian@123", 1);
        TextView badge = homeView(home).findViewById(R.id.badge);
        // Waits until the badge is shown and at least one newsfeeds request has been made, since
        // both happen asynchronously.
        waitUntil(() -> badge.isShown() && !server.sent("newsfeeds").isEmpty());
        assertEquals("1", badge.getText().toString());
        // Choosing position 1 sends ST1002 as studentid in each home request checked here.
        assertEquals("ST1002", server.sent("newsfeeds").get(0).get("studentid"));
        assertEquals("ST1002", server.sent("alerts_unread_count").get(0).get("studentid"));
        assertEquals("ST1002", server.sent("Dismissal_settings").get(0).get("studentid"));
    }

    @Test
    public void studentHomeSendsNoStudentIdAndHidesABadgeAtZero() throws Exception {
        JSONArray alerts = server.data().getJSONArray("notifications");
        // Marking every notification as read leaves an unread count of 0.
        for (int i = 0; i < alerts.length(); i++) alerts.getJSONObject(i).put("read_status", "1");
        StudentsActivity home = home("student1", "student@123", 0);
        TextView badge = homeView(home).findViewById(R.id.badge);
        // Waits on the text 0 rather than on visibility, because a zero badge is hidden.
        waitUntil(() -> badge.getText().toString().equals("0"));
        assertEquals(View.GONE, badge.getVisibility());
        // A student login sends no studentid at all, unlike a guardian's.
        assertFalse(server.sent("newsfeeds").get(0).containsKey("studentid"));
        assertFalse(server.sent("alerts_unread_count").get(0).containsKey("studentid"));
    }

    @Test
    public void lunchOrderShowsTheServersAnswerAndASecondOrderIsRefused() throws Exception {
        StudentsActivity home = home("student1", "student@123", 0);
        View card = homeView(home).findViewById(R.id.orderFoodCV);
        assertTrue(card.isShown());
        // The same order is placed twice: the first succeeds and the second is refused for the
        // same day.
        for (String expected : new String[]{"Lunch ordered for Aarav Sharma on " + today(), "Lunch is already ordered for " + today()}) {
            card.performClick();
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The server's answer comes in a new alert dialog, so the test waits until the latest
            // dialog is no longer the confirmation.
            waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
            assertEquals(expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // Only one order is stored even though two requests were sent.
        assertEquals(1, server.data().getJSONArray("lunch_orders").length());
        // The request date is year-month-day, while the messages show day-month-year.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), server.sent("requestlunch").get(1).get("date"));
    }

    @Test
    public void pickupCardOpensStudentPickupWhereARequestIsSent() throws Exception {
        StudentsActivity home = home("guardian1", "guardian@123", 0);
        View card = homeView(home).findViewById(R.id.pickupCV);
        // The pickup card is shown only after the dismissal settings load.
        waitUntil(card::isShown);
        Intent next = click(home, card);
        assertEquals(StudentPickup.class.getName(), next.getComponent().getClassName());
        StudentPickup pickup = launch(StudentPickup.class, next);
        RecyclerView list = pickup.findViewById(R.id.pickupList);
        // Two children are listed, one with a send button and one already dismissed.
        waitUntil(() -> list.getChildCount() == 2);
        assertTrue(shows(pickup, "Send Now") && shows(pickup, "Dismissed"));
        // Sending a request for the first child sets its status to Pending both on screen and in
        // the server's data.
        list.getChildAt(0).findViewById(R.id.status).performClick();
        waitUntil(() -> shows(pickup, "Pending"));
        assertEquals("Pending", server.data().getJSONObject("dismissal").getJSONObject("status").getString("ST1001"));
    }

    @Test
    public void inactivePickupShowsTheServersMessage() throws Exception {
        // Turning the first dismissal setting off makes the card show the server's message instead
        // of starting a screen.
        server.data().getJSONObject("dismissal").getJSONArray("settings").getJSONObject(0).put("isActive", false);
        StudentsActivity home = home("guardian1", "guardian@123", 0);
        View card = homeView(home).findViewById(R.id.pickupCV);
        waitUntil(card::isShown);
        assertNull(click(home, card));
        assertEquals("Pickup requests are taken from 2:30 PM to 4:00 PM",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void erpPortalPostsTheStoredUser() {
        StudentsActivity home = home("student1", "student@123", 0);
        Intent next = click(home, homeView(home).findViewById(R.id.erpLoginCV));
        // The web view screen receives the ERP login URL under the server's base URL.
        assertEquals(server.baseUrl() + "index.php/user/login/loginapp", next.getStringExtra("url"));
        SimpleWebViewActivity web = launch(SimpleWebViewActivity.class, next);
        // Shadow.extract returns the PostingWebView registered for this test class, which holds
        // what was posted.
        PostingWebView shadow = org.robolectric.shadow.api.Shadow.extract(web.findViewById(R.id.webView));
        assertEquals(server.baseUrl() + "index.php/user/login/loginapp", shadow.postedUrl);
        // The body is form-encoded, so the @ in the password is sent as %40.
        assertEquals("username=student1&password=student%40123", new String(shadow.postedData, StandardCharsets.UTF_8));
    }

    @Test
    public void reportCardOpensInADownloadingWebView() {
        StudentsActivity home = home("student1", "student@123", 0);
        ExamsActivity exams = launch(ExamsActivity.class, click(home, homeView(home).findViewById(R.id.examsCV)));
        Fragment tab = null;
        // The results tab is found among the activity's fragments by its type.
        for (Fragment f : exams.getSupportFragmentManager().getFragments()) if (f instanceof ExamResult) tab = f;
        RecyclerView results = tab.getView().findViewById(R.id.resultsRV);
        waitUntil(() -> results.getChildCount() > 0);
        Intent next = click(exams, results.getChildAt(0).findViewById(R.id.join));
        assertTrue(next.getBooleanExtra("download", false));
        assertTrue(next.getStringExtra("url").startsWith(server.baseUrl() + "files/"));
        SimpleWebViewActivity web = launch(SimpleWebViewActivity.class, next);
        PostingWebView shadow = org.robolectric.shadow.api.Shadow.extract(web.findViewById(R.id.webView));
        assertEquals(next.getStringExtra("url"), shadow.getLastLoadedUrl());
        // A screen opened for a download also exposes the page bridge under the name Android.
        assertNotNull(shadow.getJavascriptInterface("Android"));
        // the download runs on any network
        shadow.getDownloadListener().onDownloadStart(next.getStringExtra("url"), "", "attachment; filename=report.pdf", "application/pdf", 0);
        // The system DownloadManager is shadowed, so the queued request can be read without any
        // download taking place.
        ShadowDownloadManager downloads = shadowOf(web.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        // download ids count from 0 in each test
        int networks = shadowOf(downloads.getRequest(0)).getAllowedNetworkTypes();
        // The mask keeps only the Wi-Fi and mobile bits, so the check passes when both are
        // allowed, whatever other flags are set.
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE, networks & (DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE));
    }

    @Test
    public void employeeHomeCardsOpenTheEmployeesScreens() {
        // A teacher's login goes straight to the employee home, with no child selection.
        Intent next = logIn("teacher1", "teacher@123");
        EmployeeActivity home = launch(EmployeeActivity.class, next);
        View root = home.getSupportFragmentManager().findFragmentByTag("1").getView();
        // card, screen, the call that screen makes for the employee
        Object[][] cards = {
                {R.id.timetableCV, TimeTable.class, "viewtimetabledaywise"},
                {R.id.leaveCV, AttendanceActivity.class, "leavecategorylist"},
                {R.id.attendanceCV, EmployeeAttendance.class, "employeestudentlist"},
                {R.id.assignmentCV, Assignments.class, "viewassignment"}};
        for (Object[] card : cards) {
            Intent opened = click(home, root.findViewById((Integer) card[0]));
            assertEquals(((Class<?>) card[1]).getName(), opened.getComponent().getClassName());
            // The cast is needed because the array holds plain Objects.
            android.app.Activity screen = launch(((Class<? extends android.app.Activity>) card[1]), opened);
            // Each screen makes its own request on launch. The test waits for it and checks that
            // it carries the employee's username.
            waitUntil(() -> !server.sent((String) card[2]).isEmpty());
            assertEquals("teacher1", server.sent((String) card[2]).get(0).get("username"));
            // Only the assignments screen is also expected to show its fab.
            if (screen instanceof Assignments) assertTrue(screen.findViewById(R.id.fab).isShown());
        }
    }

    @Test
    public void newsIsNotDoubledWhenTheHomeViewIsMadeAgain() {
        StudentsActivity home = home("student1", "student@123", 0);
        // The tab is detached and attached again, which rebuilds its view while keeping the
        // fragment itself.
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("1");
        waitUntil(() -> ((RecyclerView) homeView(home).findViewById(R.id.newsRV)).getAdapter() != null);
        // commitNow applies each transaction at once, so the view is rebuilt before it is read.
        home.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        RecyclerView news = homeView(home).findViewById(R.id.newsRV);
        waitUntil(() -> news.getAdapter() != null);
        // Still 4 items: rebuilding the view must not add the news again on top of what was loaded
        // before.
        assertEquals(4, news.getAdapter().getItemCount());
    }
}
