/*
 * Drives the alerts part of the app end to end under Robolectric, against the server that AppTest
 * starts. Each test logs in through the real Login screen, launches the home activity the login
 * chose and switches to the alerts fragment, whose tabs hold news, circulars and mail. The helpers
 * return views only after the main looper has delivered the replies those views depend on. Detail
 * screens are launched from the intents the list rows start. Some tests edit server.data() before
 * logging in to shape the replies, and others detach and reattach the fragment to check that its
 * rebuilt view shows each row once.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import cyvodor.webschool.New.Activity.CircularDetails;
import cyvodor.webschool.New.Activity.CreateEmail;
import cyvodor.webschool.New.Activity.EmailDetails;
import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.NewsFeedDetails;
import cyvodor.webschool.New.Activity.StudentsActivity;

public class AlertsTest extends AppTest {

    /** Logs in, opens the home screen and taps the Alerts item of the bottom navigation. */
    private View alerts(String user, String password) {
        Intent next = logIn(user, password);
        // The login's target decides the home type: EmployeeActivity when that is what it started,
        // StudentsActivity otherwise.
        Class<? extends AppCompatActivity> type = next.getComponent().getClassName().equals(EmployeeActivity.class.getName())
                ? EmployeeActivity.class : StudentsActivity.class;
        AppCompatActivity home = launch(type, next);
        home.findViewById(R.id.navigation_alerts).performClick();
        // The alerts fragment is tagged "2" on the employee home and "3" on the student home, the
        // same tags the rebuild tests look up.
        View alert = home.getSupportFragmentManager().findFragmentByTag(type == EmployeeActivity.class ? "2" : "3").getView();
        // The click's fragment transaction runs on the main looper, so the view is only ready once
        // waitUntil has idled it.
        waitUntil(() -> alert.isShown());
        return alert;
    }

    /**
     * index picks the tab (0 news, 1 circulars, 2 mail) and list is that tab's RecyclerView id.
     * The method returns only once a row is laid out, so it would time out on an empty tab.
     */
    private static RecyclerView tab(View alert, int index, int list) {
        ((TabLayout) alert.findViewById(R.id.tabs)).getTabAt(index).select();
        RecyclerView rv = alert.findViewById(list);
        waitUntil(() -> rv.getChildCount() > 0);
        return rv;
    }

    /** The page the screen's web view was given (as a document, or as a data URL). */
    private static String loaded(Activity activity) {
        WebView web = activity.findViewById(R.id.webDescrp);
        waitUntil(() -> shadowOf(web).getLastLoadData() != null || shadowOf(web).getLastLoadDataWithBaseURL() != null);
        // When both load calls were made, the base-URL form wins.
        return shadowOf(web).getLastLoadDataWithBaseURL() != null ? shadowOf(web).getLastLoadDataWithBaseURL().data
                : shadowOf(web).getLastLoadData().data;
    }

    /** The page the screen's web view was given as a document, where a "%" or "#" is text. */
    private static String document(Activity activity) {
        WebView web = activity.findViewById(R.id.webDescrp);
        // Only loadDataWithBaseURL counts here, because loadData reads its text as URL-encoded,
        // where "%" and "#" are not plain characters.
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void newsItemOpensWithTextAndPictures() {
        View alert = alerts("student1", "student@123");
        RecyclerView list = tab(alert, 0, R.id.newsRv);
        // The student sees five news rows, and the row texts start with the first item's title.
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(String.join("|", texts(list)).startsWith("Annual Sports Day"));
        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        Intent open = nextStarted((Activity) alert.getContext());
        NewsFeedDetails news = launch(NewsFeedDetails.class, open);
        // the title is there at once; the date comes with the server's reply
        waitUntil(() -> shows(news, LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd MMMM yyyy"))));
        assertTrue(shows(news, "Annual Sports Day"));
        // The description reaches the web view with the title in bold.
        assertTrue(loaded(news).contains("<b>Annual Sports Day</b>"));
        // the main picture and the one attachment, with a dot each
        assertEquals(2, ((ViewPager) news.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(2, ((ViewGroup) news.findViewById(R.id.indicator)).getChildCount());
        // the title is the row's own, before (here: without) the server's reply
        server.stop();
        NewsFeedDetails offline = launch(NewsFeedDetails.class, open);
        assertEquals("Annual Sports Day", ((TextView) offline.findViewById(R.id.titleText)).getText().toString());
    }

    @Test
    public void newsItemShowsItsTextWholeAndStopsPagingWhenClosed() throws Exception {
        // Set on the first news item before login, so the details reply carries a percent sign and
        // a hash.
        server.data().getJSONArray("news").getJSONObject(0).put("description", "<p>We won 90% of the races, #1 again</p>");
        logIn("student1", "student@123");
        // Built through a controller rather than launch so the test can take the screen through to
        // destroy. It is given only a news_id and a title.
        ActivityController<NewsFeedDetails> screen = Robolectric.buildActivity(NewsFeedDetails.class,
                new Intent().putExtra("news_id", "1").putExtra("title", "Annual Sports Day")).setup();
        NewsFeedDetails news = screen.get();
        WebView web = news.findViewById(R.id.webDescrp);
        waitUntil(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("We won 90% of the races, #1 again"));
        // the pictures page on by themselves until the screen goes
        waitUntil(() -> news.getTimer() != null);
        Timer timer = news.getTimer();
        screen.pause().stop().destroy();
        // Timer.schedule throws IllegalStateException once the timer has been cancelled, so this
        // shows that destroy cancelled it.
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            public void run() {
            }
        }, 1000));
    }

    @Test
    public void circularOpensItsAttachment() {
        View alert = alerts("student1", "student@123");
        RecyclerView list = tab(alert, 1, R.id.circularRv);
        // The first circular has an attachment, so its row shows the download button.
        assertTrue(list.getChildAt(0).findViewById(R.id.download).isShown());
        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        Intent next = nextStarted((Activity) alert.getContext());
        // The row passes the circular's id as the "id" extra.
        assertEquals("1", next.getStringExtra("id"));
        CircularDetails circular = launch(CircularDetails.class, next);
        waitUntil(() -> shows(circular, "Parent-Teacher Meeting"));
        assertTrue(loaded(circular).contains("main hall"));
        circular.findViewById(R.id.download).performClick();
        Intent view = nextStarted(circular);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Download opens the file's URL under the server's base for an outside viewer, rather than
        // fetching it in the app.
        assertEquals(server.baseUrl() + "files/circular-1.pdf", view.getDataString());
    }

    @Test
    public void circularWithoutAttachmentHasNoDownload() {
        View alert = alerts("student1", "student@123");
        RecyclerView list = tab(alert, 1, R.id.circularRv);
        // Exactly two circulars are expected, and the second has no attachment.
        waitUntil(() -> list.getChildCount() == 2);
        assertTrue(texts(list).contains("Winter uniform is compulsory from next Monday."));
        assertFalse(list.getChildAt(1).findViewById(R.id.download).isShown());
        list.getChildAt(1).findViewById(R.id.cardView).performClick();
        CircularDetails circular = launch(CircularDetails.class, nextStarted((Activity) alert.getContext()));
        waitUntil(() -> shows(circular, "Winter Uniform"));
        // On the details screen the button is INVISIBLE, keeping its space, rather than GONE.
        assertEquals(View.INVISIBLE, circular.findViewById(R.id.download).getVisibility());
    }

    @Test
    public void inboxMailOpens() {
        View alert = alerts("student1", "student@123");
        RecyclerView list = tab(alert, 2, R.id.emailRv);
        // The student's inbox holds one mail, and its row shows the sender and a preview line.
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).containsAll(Arrays.asList("Rajesh Kumar", "Please complete the fractions worksheet by Friday.")));
        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        EmailDetails mail = launch(EmailDetails.class, nextStarted((Activity) alert.getContext()));
        assertTrue(loaded(mail).contains("fractions worksheet"));
    }

    @Test
    public void newMailReachesTheRecipientsInbox() throws Exception {
        View alert = alerts("student1", "student@123");
        tab(alert, 2, R.id.emailRv);
        alert.findViewById(R.id.fab).performClick();
        CreateEmail create = launch(CreateEmail.class, nextStarted((Activity) alert.getContext()));
        AutoCompleteTextView to = create.findViewById(R.id.toACT);
        // The recipient suggestions come from the server, so typing is only meaningful once the
        // adapter is set.
        waitUntil(() -> to.getAdapter() != null);
        // nothing filled in: refused, nothing sent
        create.findViewById(R.id.send).performClick();
        assertEquals(create.getString(R.string.enter_all_details), ShadowToast.getTextOfLatestToast());
        // typed, then picked: the one suggestion left is the second teacher of the list
        to.setText("anita");
        waitUntil(() -> to.getAdapter().getCount() == 1);
        to.showDropDown();
        // Robolectric records the dropdown's popup. Its content is the ListView of suggestions,
        // and clicking row 0 fills the field as a user's tap would.
        ListView rows = (ListView) shadowOf(create.getApplication()).getLatestPopupWindow().getContentView();
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertEquals("anita.rao@greenfield.test", to.getText().toString());
        ((EditText) create.findViewById(R.id.subject)).setText("Leave tomorrow");
        create.findViewById(R.id.send).performClick();
        // The subject alone is still refused while the description is empty.
        assertEquals(create.getString(R.string.enter_all_details), ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.description)).setText("I will be absent tomorrow.");
        create.findViewById(R.id.send).performClick();
        // The screen finishes once the send succeeds.
        waitUntil(create::isFinishing);
        assertEquals(1, server.sent("emailcreate").size());
        // touser joins the recipient's employee id and address with a hyphen.
        assertEquals("EM3002-anita.rao@greenfield.test", server.sent("emailcreate").get(0).get("touser"));

        // logged out (as the logout sheet does), the teacher logs in
        Wschool.clearAll();
        // Committed at once, so the next login starts with no saved session.
        Wschool.editor.commit();
        // Adds an employee login with the recipient's id, so the mail's recipient can log in.
        server.data().getJSONArray("users").put(new JSONObject().put("username", "teacher2")
                .put("password", "teacher@234").put("role", "employee").put("id", "EM3002"));
        View teacher = alerts("teacher2", "teacher@234");
        RecyclerView inbox = tab(teacher, 2, R.id.emailRv);
        // The new mail is the only one in this teacher's inbox, and its row shows the subject and
        // the sender.
        assertEquals(1, inbox.getAdapter().getItemCount());
        assertTrue(texts(inbox).contains("Leave tomorrow"));
        assertTrue(texts(inbox).contains("Aarav Sharma"));
    }

    @Test
    public void employeeSeesTheThreeTabs() {
        // The employee home's alerts fragment has the same three tabs, each filled.
        View alert = alerts("teacher1", "teacher@123");
        assertTrue(texts(tab(alert, 0, R.id.newsRv)).contains("Annual Sports Day"));
        assertTrue(texts(tab(alert, 1, R.id.circularRv)).contains("Parent-Teacher Meeting"));
        RecyclerView inbox = tab(alert, 2, R.id.emailRv);
        assertTrue(texts(inbox).contains("Timetable change"));
        assertTrue(texts(inbox).contains("Anita Rao"));
    }

    @Test
    public void employeeAlertsShowEachItemOnceWhenTheirViewIsRebuilt() {
        View first = alerts("teacher1", "teacher@123");
        int[] lists = {R.id.newsRv, R.id.circularRv, R.id.emailRv};
        int[] counts = new int[3];
        // The row counts are recorded before the view is rebuilt.
        for (int i = 0; i < 3; i++) counts[i] = tab(first, i, lists[i]).getAdapter().getItemCount();
        // the view goes and comes back, as on a return from the back stack
        AppCompatActivity home = (AppCompatActivity) first.getContext();
        Fragment alert = home.getSupportFragmentManager().findFragmentByTag("2");
        // commitNow runs each transaction at once. The detach destroys the fragment's view and the
        // attach creates a new one, as on a return from the back stack.
        home.getSupportFragmentManager().beginTransaction().detach(alert).commitNow();
        home.getSupportFragmentManager().beginTransaction().attach(alert).commitNow();
        View again = alert.getView();
        for (int i = 0; i < 3; i++) {
            RecyclerView rv = tab(again, i, lists[i]);
            // Lets any extra replies arrive, so that a second load would show up as a higher
            // count.
            settle();
            assertEquals(counts[i], rv.getAdapter().getItemCount());
        }
    }

    @Test
    public void emptyInboxShowsNoData() throws Exception {
        // Every mail is removed before login, so the inbox reply is empty.
        server.data().put("emails", new JSONArray());
        View alert = alerts("student1", "student@123");
        ((TabLayout) alert.findViewById(R.id.tabs)).getTabAt(2).select();
        waitUntil(() -> alert.findViewById(R.id.noEmail).isShown());
        assertFalse(alert.findViewById(R.id.emailRv).isShown());
    }

    @Test
    public void circularAndMailWithAPercentAndAHashArriveWhole() throws Exception {
        // A percent sign and a hash are put into the first circular and the first mail, so both
        // details replies carry them.
        server.data().getJSONArray("circulars").getJSONObject(0).put("contents", "<p>Fees rise by 5% from term #2.</p>");
        server.data().getJSONArray("emails").getJSONObject(0).put("content", "<p>Score 80% on worksheet #3.</p>");
        logIn("student1", "student@123");
        // Launched directly with id 1 after a login, without going through the lists.
        CircularDetails circular = launch(CircularDetails.class, new Intent().putExtra("id", "1"));
        // document() accepts only loadDataWithBaseURL, the call that keeps these characters as
        // text.
        assertTrue(document(circular).contains("Fees rise by 5% from term #2."));
        EmailDetails mail = launch(EmailDetails.class, new Intent().putExtra("id", "1"));
        assertTrue(document(mail).contains("Score 80% on worksheet #3."));
    }

    @Test
    public void tabsShowAgainWhenTheAlertsViewIsMadeAgain() {
        View first = alerts("student1", "student@123");
        tab(first, 0, R.id.newsRv);
        FragmentManager fm = ((AppCompatActivity) first.getContext()).getSupportFragmentManager();
        // The student's alerts fragment, tagged "3".
        Fragment alert = fm.findFragmentByTag("3");
        fm.beginTransaction().detach(alert).commitNow();
        fm.beginTransaction().attach(alert).commitNow();
        // Waits until the rebuilt view holds the circular list before selecting its tab.
        waitUntil(() -> alert.getView().findViewById(R.id.circularRv) != null);
        assertTrue(texts(tab(alert.getView(), 1, R.id.circularRv)).contains("Parent-Teacher Meeting"));
    }
}
