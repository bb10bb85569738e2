/*
 * Robolectric tests of the classroom tab, the timetable screen and the live class list, run
 * against AppTest's server. They check the teacher's contact details, the subject list and its
 * call button, the weekly timetable and its day tabs for both students and employees, and the
 * class link that opens during a period. They also check the meeting list for a chosen date, and
 * that the subject lists show once after a fragment is detached and attached or the home activity
 * is recreated. The helpers list, days, shownDay and shownPage wait for RecyclerViews, tabs and
 * pager pages to be populated before a test reads them.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import cyvodor.webschool.New.Activity.LiveClassActivity;
import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.New.Activity.TimeTable;
import cyvodor.webschool.New.Adaptor.MeetingRoomAdap;
import cyvodor.webschool.New.Fragment.ClassroomSubjects;
import cyvodor.webschool.utils.ViewPagerAdapter;

public class ClassroomTest extends AppTest {

    /**
     * Waits until the list has laid out at least one row, so callers can read getChildAt(0) right
     * away.
     */
    private static RecyclerView list(View page, int id) {
        RecyclerView rv = page.findViewById(id);
        waitUntil(() -> rv.getChildCount() > 0);
        return rv;
    }

    /** The tab titles of the timetable once loaded. */
    private static List<String> days(TimeTable table) {
        TabLayout tabs = table.findViewById(R.id.tabs);
        // Tabs are added once the timetable has loaded, so the helper waits for the first one.
        waitUntil(() -> tabs.getTabCount() > 0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) out.add(tabs.getTabAt(i).getText().toString());
        return out;
    }

    /** The rows of the timetable's tab that is shown. */
    private static RecyclerView shownDay(TimeTable table) {
        ViewPager pager = table.findViewById(R.id.viewPager);
        // The pager's adapter gives the fragment of the current tab; its view holds that day's
        // list.
        return list(((ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView(), R.id.timeTableRv);
    }

    @Test
    public void classroomShowsTeacherSubjectsAndDays() {
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        home.findViewById(R.id.navigation_class_room).performClick();
        // The classroom tab's fragment is found by the tag "2".
        View classroom = home.getSupportFragmentManager().findFragmentByTag("2").getView();
        waitUntil(() -> classroom.isShown() && texts(classroom).contains("Rajesh Kumar"));
        assertTrue(texts(classroom).containsAll(Arrays.asList("rajesh.kumar@greenfield.test", "9811122233")));

        RecyclerView subjects = list(classroom, R.id.subjectsRv);
        // The adapter counts all subjects, whether or not each row is laid out.
        assertEquals(3, subjects.getAdapter().getItemCount());
        assertEquals(Arrays.asList("ENG5", "Anita Rao", "English"), texts(subjects.getChildAt(2)).subList(0, 3));
        // The permission is granted so the call button starts an ACTION_CALL intent with the
        // subject teacher's number.
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        subjects.getChildAt(2).findViewById(R.id.call).performClick();
        Intent call = nextStarted(home);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9811144455", call.getDataString());

        ((TabLayout) classroom.findViewById(R.id.tabs)).getTabAt(1).select();
        RecyclerView week = list(classroom, R.id.timetableRv);
        assertEquals(4, week.getAdapter().getItemCount());
        // A day row lists its subjects joined by ", ".
        assertEquals(Arrays.asList("Thursday", "English, Mathematics"), texts(week.getChildAt(2)));
        week.getChildAt(2).findViewById(R.id.cardView).performClick();
        TimeTable table = launch(TimeTable.class, nextStarted(home));
        days(table);
        // The timetable opens on the tab of the clicked day: Thursday is index 2 among Monday,
        // Tuesday, Thursday and Friday.
        assertEquals(2, ((ViewPager) table.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(Arrays.asList("ENG5", "Anita Rao", "09:00 AM - 09:45 AM"), texts(shownDay(table).getChildAt(0)).subList(0, 3));
    }

    @Test
    public void subjectsShowOnceWhenTheirViewIsRebuilt() {
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        home.findViewById(R.id.navigation_class_room).performClick();
        Fragment tab = home.getSupportFragmentManager().findFragmentByTag("2");
        View classroom = tab.getView();
        waitUntil(classroom::isShown);
        list(classroom, R.id.subjectsRv);
        Fragment subjects = null;
        // The subject list is a child fragment of the classroom tab, found by its type.
        for (Fragment f : tab.getChildFragmentManager().getFragments()) if (f instanceof ClassroomSubjects) subjects = f;
        // the view goes and comes back, as on a return from the back stack
        tab.getChildFragmentManager().beginTransaction().detach(subjects).commitNow();
        tab.getChildFragmentManager().beginTransaction().attach(subjects).commitNow();
        RecyclerView again = subjects.getView().findViewById(R.id.subjectsRv);
        waitUntil(() -> again.getAdapter() != null);
        settle();
        // The rebuilt list still has three subjects, not six, so the earlier items are not added
        // twice.
        assertEquals(3, again.getAdapter().getItemCount());
    }

    @Test
    public void studentTimetableHasTabsOnlyForDaysWithPeriods() {
        logIn("student1", "student@123");
        TimeTable table = launch(TimeTable.class, new Intent());
        // Only days with periods get a tab; the student has none on Wednesday.
        assertEquals(Arrays.asList("Monday", "Tuesday", "Thursday", "Friday"), days(table));
        RecyclerView monday = shownDay(table);
        // The first tab is shown at start, so the rows read here are Monday's.
        assertEquals(3, monday.getAdapter().getItemCount());
        assertEquals(Arrays.asList("MAT5", "Rajesh Kumar", "09:00 AM - 09:45 AM"), texts(monday.getChildAt(0)).subList(0, 3));
    }

    @Test
    public void employeeTimetableShowsCourseAndBatch() {
        logIn("teacher1", "teacher@123");
        TimeTable table = launch(TimeTable.class, new Intent());
        // The employee also teaches on Wednesday, so that day gets a tab.
        assertEquals(Arrays.asList("Monday", "Tuesday", "Wednesday", "Thursday", "Friday"), days(table));
        RecyclerView monday = shownDay(table);
        // For an employee the second column is the class and section instead of a teacher's name.
        assertEquals(Arrays.asList("MAT5", "Grade 5 - A", "09:00 AM - 09:45 AM"), texts(monday.getChildAt(0)).subList(0, 3));
        assertEquals(Arrays.asList("MAT3", "Grade 3 - A", "12:00 PM - 12:45 PM"), texts(monday.getChildAt(2)).subList(0, 3));
    }

    @Test
    public void classLinkOpensDuringThePeriod() throws Exception {
        // Monday's first period (the one with a class link) lasts the whole day
        server.data().getJSONArray("timetable").getJSONObject(0).put("start", "12:00 AM").put("end", "11:59 PM");

        logIn("student1", "student@123");
        TimeTable table = launch(TimeTable.class, new Intent());
        days(table);
        RecyclerView monday = shownDay(table);
        // Only the period in progress shows its link button; the next period's button is kept
        // invisible, not gone.
        assertTrue(monday.getChildAt(0).findViewById(R.id.videoButton).isShown());
        assertEquals(View.INVISIBLE, monday.getChildAt(1).findViewById(R.id.videoButton).getVisibility());
        monday.getChildAt(0).findViewById(R.id.videoButton).performClick();
        Intent open = nextStarted(table);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The link opens in a browser intent, resolved against the test server's base URL.
        assertEquals(server.baseUrl() + "files/live-MAT5.html", open.getDataString());
        // again with the phone in Arabic, whose AM/PM markers are not the times' English ones
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            monday.getChildAt(0).findViewById(R.id.videoButton).performClick();
        } finally {
            Locale.setDefault(before);
        }
        // With the default locale in Arabic, the click still finds the period in progress and
        // opens the link.
        assertEquals(Intent.ACTION_VIEW, nextStarted(table).getAction());
    }

    @Test
    public void meetingWithoutDurationShowsNoneOnARecycledRow() throws Exception {
        // the second meeting is today too, and has no duration
        server.data().getJSONArray("zoom_meetings").getJSONObject(1).put("date", LocalDate.now().toString()).put("duration", JSONObject.NULL);
        logIn("student1", "student@123");
        // The screen is launched with a jwt extra.
        LiveClassActivity live = launch(LiveClassActivity.class, new Intent().putExtra("jwt", "token"));
        RecyclerView rooms = list(live.findViewById(R.id.fragment_container), R.id.roomsRV);
        // Waits until both of today's meetings have rows.
        waitUntil(() -> rooms.getChildCount() == 2);
        // the first row's holder (showing "45Min") bound again for the second meeting, as a scroll does
        MeetingRoomAdap.viewholder row = (MeetingRoomAdap.viewholder) rooms.getChildViewHolder(rooms.getChildAt(0));
        ((MeetingRoomAdap) rooms.getAdapter()).onBindViewHolder(row, 1);
        assertEquals("Poem recitation", ((TextView) row.itemView.findViewById(R.id.topic)).getText().toString());
        // A meeting without a duration must clear the field rather than keep the recycled text.
        assertEquals("", ((TextView) row.itemView.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void liveClassesOfTheChosenDate() {
        logIn("student1", "student@123");
        LiveClassActivity live = launch(LiveClassActivity.class, new Intent().putExtra("jwt", "token"));
        RecyclerView rooms = list(live.findViewById(R.id.fragment_container), R.id.roomsRV);
        // At start the list shows today's meetings, with duration shown as minutes followed by
        // "Min".
        assertTrue(texts(rooms).containsAll(Arrays.asList("Mathematics", "Fractions revision", "45Min")));
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        live.findViewById(R.id.date_picker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> texts(rooms).contains("Poem recitation"));
        // Tomorrow's list must replace today's, not add to it.
        assertFalse(texts(rooms).contains("Fractions revision"));
        // The chosen date is shown as day/month/year without zero padding.
        assertTrue(shows(live, tomorrow.getDayOfMonth() + "/" + tomorrow.getMonthValue() + "/" + tomorrow.getYear()));
        List<Map<String, String>> sent = server.sent("zoom_meet_list");
        // The request sends the date as year-month-day, also without zero padding.
        assertEquals(tomorrow.getYear() + "-" + tomorrow.getMonthValue() + "-" + tomorrow.getDayOfMonth(), sent.get(sent.size() - 1).get("date"));
    }

    /** The rows of the classroom tab's page that is shown. */
    private static RecyclerView shownPage(Fragment classroom) {
        ViewPager pager = classroom.getView().findViewById(R.id.viewPagerSF);
        // A one-element array lets the lambda below hand the page view back out.
        View[] page = new View[1];
        // Waits until the pager has an adapter and the current page's fragment has a shown view,
        // then waits for its subject rows.
        waitUntil(() -> pager.getAdapter() != null
                && (page[0] = ((ViewPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView()) != null && page[0].isShown());
        return list(page[0], R.id.subjectsRv);
    }

    @Test
    public void subjectsShowAgainWhenTheHomeIsMadeAgain() {
        // The controller is kept so the same activity can be recreated later.
        ActivityController<StudentsActivity> controller = Robolectric.buildActivity(StudentsActivity.class, logIn("student1", "student@123")).setup();
        controller.get().findViewById(R.id.navigation_class_room).performClick();
        shownPage(controller.get().getSupportFragmentManager().findFragmentByTag("2"));
        // Recreating destroys and rebuilds the activity; the home to use afterwards is the new
        // instance from controller.get().
        controller.recreate();
        StudentsActivity home = controller.get();
        home.findViewById(R.id.navigation_class_room).performClick();
        RecyclerView subjects = shownPage(home.getSupportFragmentManager().findFragmentByTag("2"));
        // After recreation the subject list loads again and shows the subject rows.
        assertTrue(texts(subjects).containsAll(Arrays.asList("ENG5", "Anita Rao", "English")));
    }
}
