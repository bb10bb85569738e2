/*
 * Robolectric tests of the notification list reached from the student home's bell. Unread alerts
 * are counted both in a badge and by a dot on each row. Tapping a row reports it read to the
 * server and opens the screen for its type, while a type with no screen stays on the list but is
 * still marked read. loaded() waits for an exact row count, and unreadDots() counts visible
 * read-status dots among laid-out rows only, which is why the screen is made tall. Extra alerts
 * are added to the mock server's notifications data before logging in.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.LocalDate;

import cyvodor.webschool.New.Activity.EmailDetails;
import cyvodor.webschool.New.Activity.Notifications;
import cyvodor.webschool.New.Activity.StudentsActivity;

// tall enough for every row of the list to be laid out
@Config(qualifiers = "h2000dp")
public class NotificationsTest extends AppTest {

    private static int unreadDots(RecyclerView list) {
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only children currently laid out are inspected, so a row that was never laid out
            // would not be counted.
            if (list.getChildAt(i).findViewById(R.id.readStatus).getVisibility() == View.VISIBLE) n++;
        }
        return n;
    }

    private static RecyclerView loaded(Notifications screen, int rows) {
        RecyclerView list = screen.findViewById(R.id.notification_list);
        // Rows arrive after the server answers, so this waits for an exact count.
        waitUntil(() -> list.getChildCount() == rows);
        return list;
    }

    @Test
    public void tapMarksTheAlertReadAndOpensItsScreen() {
        ActivityController<StudentsActivity> controller =
                Robolectric.buildActivity(StudentsActivity.class, logIn("student1", "student@123")).setup();
        StudentsActivity home = controller.get();
        // The home tab's fragment is tagged "1", and its bell badge becomes visible once the
        // unread count has loaded.
        View root = home.getSupportFragmentManager().findFragmentByTag("1").getView();
        TextView badge = root.findViewById(R.id.badge);
        waitUntil(badge::isShown);
        // Three of the five seeded alerts are unread.
        assertEquals("3", badge.getText().toString());
        root.findViewById(R.id.notification).performClick();
        Notifications screen = launch(Notifications.class, shadowOf(home).getNextStartedActivity());
        RecyclerView list = loaded(screen, 5);
        assertEquals(3, unreadDots(list));

        // newest first: the unread e-mail alert is the second row
        assertEquals("Homework reminder", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        list.getChildAt(1).findViewById(R.id.containerView).performClick();
        Intent next = nextStarted(screen);
        assertEquals(EmailDetails.class.getName(), next.getComponent().getClassName());
        // The extra passed to the detail screen is "1", while the alert id sent to mark it read is
        // "4", so the two come from different fields.
        assertEquals("1", next.getStringExtra("id"));
        assertEquals("4", server.sent("update_read_status").get(0).get("alertid"));
        // After the tap the list still holds five rows, but only two dots remain.
        assertEquals(2, unreadDots(loaded(screen, 5)));

        // Pausing and resuming the home brings the badge down to 2, matching the alert just read.
        controller.pause().resume();
        waitUntil(() -> badge.getText().toString().equals("2"));
    }

    @Test
    public void anUnknownTypeStaysOnTheList() throws Exception {
        // Dated today at 08:00, the survey alert is the newest and so becomes the first row.
        server.data().getJSONArray("notifications").put(new JSONObject().put("alertid", "9").put("person", "ST1001")
                .put("type", "survey").put("subject", "Parent survey").put("description", "Tell us what you think.")
                .put("datetrack", LocalDate.now() + " 08:00").put("read_status", "0").put("notice_id", "4"));
        logIn("student1", "student@123");
        Notifications screen = launch(Notifications.class, new Intent());
        RecyclerView list = loaded(screen, 6);
        assertEquals("Parent survey", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        list.getChildAt(0).findViewById(R.id.containerView).performClick();
        // The read update is sent even though this type opens nothing; the wait covers that
        // request, and settle() gives any start a chance to happen first.
        waitUntil(() -> !server.sent("update_read_status").isEmpty());
        settle();
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(6, loaded(screen, 6).getChildCount());
        // The row's dot is hidden once the alert is marked read.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.readStatus).getVisibility());
    }
}
