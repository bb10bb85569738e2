/*
 * Robolectric tests of the screens built on the calendar view, run against the test server that
 * AppTest provides. They cover student attendance marks and counts per month, leave applications
 * by students and employees, the events list with its details screen, and the StudentCalendar
 * fragment's requests and lifetime. Each test first rewrites the server's data, either through
 * records or with direct puts, and then opens a screen and acts on its views. It then checks both
 * the UI and the form fields the server received, read back through server.sent. The helpers mark,
 * counts and showMonth read the calendar grid and summary views, or pick a month on the spinners
 * and idle the main looper so the screen's listeners run.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import cyvodor.webschool.New.Activity.AttendanceActivity;
import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.EventDetails;
import cyvodor.webschool.New.Activity.EventsActivity;
import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.New.Fragment.StudentCalendar;

/** Attendance, leave and events: the screens built on the calendar view. */
public class CalendarTest extends AppTest {

    /**
     * Captured once when the test instance is built, so every date a test derives (records, picks,
     * expected marks) comes from the same day.
     */
    private final LocalDate today = LocalDate.now();

    /**
     * Null until a test's first call to open; later calls reuse this logged-in home and only click
     * another card, so the login and the choice of role happen once per test.
     */
    private Activity home;

    /** Opens a screen from a card of the role's home (logging in the first time). */
    private <T extends Activity> T open(String user, String pass, int card, Class<T> type) {
        // The first open logs in and builds the home for the role: a user name starting with
        // "teacher" gets EmployeeActivity, any other gets StudentsActivity.
        if (home == null) {
            Intent next = logIn(user, pass);
            Class<? extends Activity> role = user.startsWith("teacher") ? EmployeeActivity.class : StudentsActivity.class;
            home = Robolectric.buildActivity(role, next).setup().get();
        }
        // The card click must start exactly the requested screen; otherwise the assertion below
        // fails before anything is launched.
        home.findViewById(card).performClick();
        Intent screen = nextStarted(home);
        assertEquals(type.getName(), screen.getComponent().getClassName());
        return launch(type, screen);
    }

    /** Only the given records: no seed attendance, leave or events, and the session starting today. */
    private void records(JSONObject... attendance) throws Exception {
        // Replaces all attendance with the given records and empties leaves and events, so the
        // counts reflect only what the test passed: records(day(today, "absent")) gives the
        // summary 0/1/0/0.
        server.data().put("attendance", new JSONArray(attendance)).put("leaves", new JSONArray()).put("events", new JSONArray());
        // With the session starting today, the session totals in the first test stay at 1 day, 0
        // present and 0.0% even though last January holds a present day.
        server.data().getJSONObject("school").put("session_start", today.toString());
    }

    /**
     * One attendance record for person ST1001 on the given date; the type (present, absent, leave
     * or holiday in these tests) also serves as its description.
     */
    private static JSONObject day(LocalDate d, String type) throws Exception {
        return new JSONObject().put("person", "ST1001").put("date", d.toString()).put("type", type).put("description", type);
    }

    /** The drawable that marks the day on the calendar grid (0: none). */
    private static int mark(Activity a, LocalDate day) {
        // Scans the grid's adapter, whose items are Date objects, for the cell of the given day;
        // with no adapter the loop does not run.
        GridView grid = a.findViewById(R.id.calendar_grid);
        ListAdapter cells = grid.getAdapter();
        for (int i = 0; cells != null && i < cells.getCount(); i++) {
            // Formats with an English pattern so the comparison with LocalDate.toString still
            // holds while the default locale is Arabic.
            if (new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format((Date) cells.getItem(i)).equals(day.toString())) {
                // Passing null as convertView makes the adapter build a fresh view for the cell,
                // and the date text's background is read from that view.
                Drawable bg = cells.getView(i, null, grid).findViewById(R.id.date_text).getBackground();
                // The id of the resource the background drawable was created from, so tests
                // compare against R.drawable ids; no background gives 0.
                return bg == null ? 0 : shadowOf(bg).getCreatedFromResId();
            }
        }
        // A day not in the grid gives -1, which never equals 0 or a drawable id, so a missing day
        // cannot pass as "unmarked".
        return -1;
    }

    /** Picks the day's month and year on the calendar's spinners. */
    private static void showMonth(Activity a, LocalDate d) {
        ((Spinner) a.findViewById(R.id.year)).setSelection(Wschool.year.indexOf(String.valueOf(d.getYear())));
        // Idles after the year so its selection listener runs before the month changes;
        // Wschool.year holds year strings, looked up by the day's year.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) a.findViewById(R.id.mnth)).setSelection(d.getMonthValue() - 1);
        // The month spinner is zero-based, hence getMonthValue() - 1 above; idling again lets the
        // month listener start its request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a TextView's current text by view id.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** present, absent, leave, holiday counts of the summary. */
    private static String counts(Activity a) {
        // Joined in the order present/absent/leave/holiday; one absent day and nothing else reads
        // "0/1/0/0".
        return text(a, R.id.present) + "/" + text(a, R.id.absent) + "/" + text(a, R.id.leave) + "/" + text(a, R.id.holiday);
    }

    @Test
    public void attendanceMonthMarksDaysAndReloadsForAnotherYear() throws Exception {
        // The 5th of January last year; the four records cover the 5th to the 8th, and the 9th
        // stays empty.
        LocalDate jan = LocalDate.of(today.getYear() - 1, 1, 5);
        records(day(today, "absent"), day(jan, "present"), day(jan.plusDays(1), "absent"),
                day(jan.plusDays(2), "leave"), day(jan.plusDays(3), "holiday"));
        // a session from last year to this one, so that last year's January can be picked
        server.data().getJSONObject("school").put("start_yr", String.valueOf(jan.getYear())).put("end_yr", String.valueOf(today.getYear()));
        AttendanceActivity a = open("student1", "student@123", R.id.attendanceCV, AttendanceActivity.class);
        // Waiting on today's red mark makes sure the first month has loaded before its counts are
        // read.
        waitUntil(() -> mark(a, today) == R.drawable.ic_round_red);
        assertEquals("0/1/0/0", counts(a));
        assertEquals("1", text(a, R.id.total_att_days));
        assertEquals("0", text(a, R.id.total_present_days));
        assertEquals("0.0%", text(a, R.id.annual_percentage));

        // Switching to last January must send a new monthly request and redraw the grid.
        showMonth(a, jan);
        waitUntil(() -> mark(a, jan) == R.drawable.ic_round_green);
        assertEquals(R.drawable.ic_round_red, mark(a, jan.plusDays(1)));
        assertEquals(R.drawable.ic_round_orange, mark(a, jan.plusDays(2)));
        assertEquals(R.drawable.ic_round_sky, mark(a, jan.plusDays(3)));
        // The 9th has no record, so its cell has no background at all.
        assertEquals(0, mark(a, jan.plusDays(4)));
        assertEquals("1/1/1/1", counts(a));
        // The latest monthly_attdet request carries month "1" and last year, proving the reload
        // asked for the month picked rather than the current one.
        Map<String, String> last = server.sent("monthly_attdet").get(server.sent("monthly_attdet").size() - 1);
        assertEquals("1", last.get("month"));
        assertEquals(String.valueOf(jan.getYear()), last.get("year"));
    }

    @Test
    public void attendanceCalendarRefusesMonthsAfterThisOne() throws Exception {
        records(day(today, "absent"));
        AttendanceActivity a = open("student1", "student@123", R.id.attendanceCV, AttendanceActivity.class);
        waitUntil(() -> mark(a, today) == R.drawable.ic_round_red);
        // Cleared so that only a toast caused by the month changes below is seen.
        ShadowToast.reset();
        // the next month (in December, January of the next year), then the next year
        showMonth(a, today.plusMonths(1));
        ((Spinner) a.findViewById(R.id.year)).setSelection(Wschool.year.indexOf(String.valueOf(today.getYear() + 1)));
        settle();
        assertEquals("Only available for past months", ShadowToast.getTextOfLatestToast());
        // Every monthly request sent, the first one included, is for this month or an earlier one:
        // a refused month never reaches the server.
        for (Map<String, String> sent : server.sent("monthly_attdet")) {
            assertFalse(YearMonth.of(Integer.parseInt(sent.get("year")), Integer.parseInt(sent.get("month"))).isAfter(YearMonth.from(today)));
        }
    }

    @Test
    public void attendanceDaysAreMarkedInArabic() throws Exception {
        records(day(today, "absent"));
        AttendanceActivity a = open("student1", "student@123", R.id.attendanceCV, AttendanceActivity.class);
        // The default locale is switched only after the screen is open and is restored in finally,
        // so a failure here cannot leave later tests running in Arabic.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            waitUntil(() -> mark(a, today) == R.drawable.ic_round_red);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void monthWithNoRecordsShowsNoMarksAndZeroCounts() throws Exception {
        records(day(today, "absent"));
        // the month before this one, from a session that began last year (only past months open)
        LocalDate empty = today.withDayOfMonth(1).minusMonths(1);
        server.data().getJSONObject("school").put("start_yr", String.valueOf(today.getYear() - 1)).put("end_yr", String.valueOf(today.getYear()));
        AttendanceActivity a = open("student1", "student@123", R.id.attendanceCV, AttendanceActivity.class);
        waitUntil(() -> "0/1/0/0".equals(counts(a)));
        showMonth(a, empty);
        // Waits for the request for that month specifically, then settles so its response has been
        // applied.
        waitUntil(() -> server.sent("monthly_attdet").stream().anyMatch(f -> f.get("month").equals(String.valueOf(empty.getMonthValue()))));
        settle();
        assertEquals("0/0/0/0", counts(a));
        // With no records the total days field is left empty rather than set to 0.
        assertEquals("", text(a, R.id.total_att_days));
        // Walks every day of that month, from the 1st until the month changes, and each cell must
        // carry no mark.
        for (LocalDate d = empty; d.getMonth() == empty.getMonth(); d = d.plusDays(1)) {
            assertEquals(0, mark(a, d));
        }
    }

    @Test
    public void monthWhoseRequestFailsShowsNoMarksOfTheLastMonth() throws Exception {
        records(day(today, "absent"));
        AttendanceActivity a = open("student1", "student@123", R.id.attendanceCV, AttendanceActivity.class);
        waitUntil(() -> "0/1/0/0".equals(counts(a)));
        // With the server stopped, the next monthly request fails.
        server.stop();
        ShadowToast.reset();
        // Picks January, or February when today is in January, so the month differs from the one
        // already shown.
        showMonth(a, today.withDayOfMonth(1).withMonth(today.getMonthValue() == 1 ? 2 : 1));
        // Any toast is taken as the sign that the failure was handled; the summary must then be
        // cleared, not left at the previous month's 0/1/0/0.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("0/0/0/0", counts(a));
    }

    /** Picks the day in the date picker that the field opens. */
    private static void pick(View field, LocalDate d) {
        field.performClick();
        // The field's click opens a DatePickerDialog, taken as the latest dialog shown.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence getMonthValue() - 1.
        picker.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
        // Confirming with the positive button delivers the picked date to the field's listener;
        // idling lets it run.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog leaveForm(AttendanceActivity a) {
        // The floating button opens the leave form as a dialog, which is returned as the latest
        // one.
        a.findViewById(R.id.fab).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the leave form (to: null for one day) and submits it; returns the toast it gives. */
    private static String submit(Dialog form, LocalDate from, LocalDate to, String reason) {
        // Reset so the toast returned is the one produced by this submission.
        ShadowToast.reset();
        // The multi-day switch must be clicked before picking, so that the "to" field is in use;
        // with to == null the form stays single-day.
        if (to != null) form.findViewById(R.id.mul_dy).performClick();
        pick(form.findViewById(R.id.date_frm), from);
        if (to != null) pick(form.findViewById(R.id.date_to), to);
        ((EditText) form.findViewById(R.id.reason)).setText(reason);
        form.findViewById(R.id.submit).performClick();
        // The toast is the only result checked, so the helper waits until one appears.
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static String weekday(LocalDate d) {
        // English short day names, matching the weekday shown on each event row.
        return d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH);
    }

    private static String dmy(LocalDate d) {
        // Day and month without zero padding, the way the leave form sends them: day 5 of month 3
        // is written 5-3-yyyy.
        return d.format(DateTimeFormatter.ofPattern("d-M-yyyy"));
    }

    @Test
    public void studentAppliesLeaveForADayAndARangeAndSeesThemAsLeave() throws Exception {
        // No arguments: no attendance, leaves or events at all.
        records();
        LocalDate day = today.plusDays(1);
        while (day.getDayOfWeek().getValue() > DayOfWeek.WEDNESDAY.getValue()) day = day.plusDays(1);
        LocalDate from = day.plusDays(7), to = day.plusDays(8);
        AttendanceActivity a = open("student1", "student@123", R.id.attendanceCV, AttendanceActivity.class);

        assertEquals("Leave applied successfully", submit(leaveForm(a), from, to, "Wedding"));
        // The first request is the range; its todate is the second day of the range.
        assertEquals(dmy(to), server.sent("leaveapplication").get(0).get("todate"));
        // the next form is for a single day again, as it shows
        assertEquals("Leave applied successfully", submit(leaveForm(a), day, null, "Family trip"));
        Map<String, String> sent = server.sent("leaveapplication").get(1);
        assertEquals(dmy(day), sent.get("fromdate"));
        assertEquals(dmy(day), sent.get("todate"));
        assertEquals("Family trip", sent.get("reason"));
        // The same day and reason again is refused by the server as a duplicate.
        assertEquals("Leave already applied", submit(leaveForm(a), day, null, "Family trip"));
        // An empty reason is refused on the form itself, before any request.
        assertEquals("Please fill in all fields", submit(leaveForm(a), day, null, ""));
        settle();
        // Only three requests were sent: the empty-reason submission never reached the server.
        assertEquals(3, server.sent("leaveapplication").size());

        // Opens the attendance screen again from the cached home to see the applied leave on the
        // calendar.
        AttendanceActivity again = open("student1", "student@123", R.id.attendanceCV, AttendanceActivity.class);
        for (LocalDate d : new LocalDate[]{day, from, to}) {
            showMonth(again, d);
            // Leave days in a later month cannot be checked on the grid, because such months are
            // refused; there the refusal toast is expected instead.
            if (YearMonth.from(d).isAfter(YearMonth.from(today))) {
                // a later month does not open on the attendance calendar
                assertEquals("Only available for past months", ShadowToast.getTextOfLatestToast());
            } else {
                waitUntil(() -> mark(again, d) == R.drawable.ic_round_orange);
            }
        }
    }

    @Test
    public void employeePicksALeaveCategoryFirst() throws Exception {
        LocalDate day = today.plusDays(1);
        while (day.getDayOfWeek().getValue() > DayOfWeek.FRIDAY.getValue()) day = day.plusDays(1);
        // An employee reaches the same AttendanceActivity through the leave card, and its toolbar
        // reads "Leave".
        AttendanceActivity a = open("teacher1", "teacher@123", R.id.leaveCV, AttendanceActivity.class);
        assertEquals("Leave", text(a, R.id.toolbar_tittle));
        Dialog form = leaveForm(a);
        Spinner category = form.findViewById(R.id.leave_typ);
        assertEquals(View.VISIBLE, category.getVisibility());
        // The category spinner fills from a request, so the test waits for its four entries.
        waitUntil(() -> category.getAdapter().getCount() == 4);
        assertEquals("Sick Leave", category.getAdapter().getItem(2));
        // Selecting the third entry, "Sick Leave", must send category id 2.
        category.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Leave applied successfully", submit(form, day, null, "Fever"));
        Map<String, String> sent = server.sent("leaveapplication").get(0);
        assertEquals("2", sent.get("leavecategoryid"));
        assertEquals(dmy(day), sent.get("fromdate"));
        JSONArray leaves = server.data().getJSONArray("leaves");
        // The server stores the new leave last in its leaves array, under the employee's person
        // id.
        assertEquals("EM3001", leaves.getJSONObject(leaves.length() - 1).getString("person"));
    }

    @Test
    public void leaveCategoryPickedThenUnpickedIsNotSent() throws Exception {
        LocalDate day = today.plusDays(1);
        while (day.getDayOfWeek().getValue() > DayOfWeek.FRIDAY.getValue()) day = day.plusDays(1);
        AttendanceActivity a = open("teacher1", "teacher@123", R.id.leaveCV, AttendanceActivity.class);
        Dialog form = leaveForm(a);
        Spinner category = form.findViewById(R.id.leave_typ);
        waitUntil(() -> category.getAdapter().getCount() == 4);
        category.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Going back to the first entry after picking a category must clear the choice.
        category.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // no category: the school refuses it
        assertEquals(a.getString(R.string.error), submit(form, day, null, "Fever"));
        // The request still goes out, with an empty category id.
        assertEquals("", server.sent("leaveapplication").get(0).get("leavecategoryid"));
    }

    /**
     * One event record; its description is the name wrapped in a paragraph tag, and is_holiday
     * controls the holiday label and mark.
     */
    private static JSONObject event(String id, String name, LocalDate start, LocalDate end, boolean holiday) throws Exception {
        return new JSONObject().put("event_id", id).put("name", name).put("description", "<p>" + name + "</p>")
                .put("start", start.toString()).put("end", end.toString()).put("is_holiday", holiday);
    }

    @Test
    public void eventsOfTheMonthWithAMultiDayEventAsOneRowOpenDetails() throws Exception {
        LocalDate first = today.withDayOfMonth(1);
        // Events on the 3rd to 5th, on the 14th (a holiday) and on the 20th of this month.
        server.data().put("events", new JSONArray().put(event("1", "Science Fair", first.plusDays(2), first.plusDays(4), false))
                .put(event("2", "Founders' Day", first.plusDays(13), first.plusDays(13), true))
                .put(event("3", "Art Workshop", first.plusDays(19), first.plusDays(19), false)));
        EventsActivity a = open("student1", "student@123", R.id.eventsCV, EventsActivity.class);
        RecyclerView list = a.findViewById(R.id.recyclerView);
        waitUntil(() -> list.getChildCount() == 3);
        // The three-day event is one row, showing its first day, weekday, name and the day range
        // "03 - 05".
        assertEquals(List.of("03", weekday(first.plusDays(2)), "Science Fair", "03 - 05"), texts(list.getChildAt(0)));
        // The holiday row shows "Holiday" where the range would be.
        assertEquals(List.of("14", weekday(first.plusDays(13)), "Founders' Day", "Holiday"), texts(list.getChildAt(1)));
        assertEquals(List.of("20", weekday(first.plusDays(19)), "Art Workshop"), texts(list.getChildAt(2)));
        // Each day of the multi-day event gets the light-green mark, while the holiday gets the
        // sky mark.
        for (int d = 2; d <= 4; d++) assertEquals(R.drawable.ic_round_lightgreen, mark(a, first.plusDays(d)));
        assertEquals(R.drawable.ic_round_sky, mark(a, first.plusDays(13)));
        // The day after the event, the 6th, has no mark.
        assertEquals(0, mark(a, first.plusDays(5)));

        list.getChildAt(0).findViewById(R.id.cardView).performClick();
        EventDetails details = launch(EventDetails.class, nextStarted(a));
        String month = first.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH));
        assertEquals("Science Fair", text(details, R.id.titleTV));
        // Details of a multi-day event show the range followed by the month and year in English.
        assertEquals("03 - 05, " + month, text(details, R.id.dateTV));
        list.getChildAt(2).findViewById(R.id.cardView).performClick();
        assertEquals("20 " + month, text(launch(EventDetails.class, nextStarted(a)), R.id.dateTV));

        // The previous month in December, otherwise the next one, so the month stays within this
        // year.
        LocalDate other = first.plusMonths(first.getMonthValue() == 12 ? -1 : 1);
        showMonth(a, other);
        // A month without events shows the no-data view and hides the list.
        waitUntil(() -> a.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        // The latest viewevent request carries the month that was picked.
        assertEquals(String.valueOf(other.getMonthValue()), server.sent("viewevent").get(server.sent("viewevent").size() - 1).get("month"));
    }

    @Test
    public void eventDescriptionWithAPercentAndAHashArrivesWhole() {
        // EventDetails is launched directly with title, description and date extras; no server
        // data is needed.
        EventDetails details = launch(EventDetails.class, new Intent().putExtra("title", "Book Fair")
                .putExtra("desc", "<p>20% off at stall #4</p>").putExtra("date", "05-03-2030"));
        WebView web = details.findViewById(R.id.webDescrp);
        // The HTML handed to loadDataWithBaseURL must contain the percent sign and the hash
        // unchanged.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("20% off at stall #4"));
    }

    /** Volley's network threads now alive. */
    private static Set<Thread> dispatchers() {
        // Collects the live threads that are Volley NetworkDispatcher instances.
        Set<Thread> out = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t instanceof NetworkDispatcher && t.isAlive()) out.add(t);
        return out;
    }

    @Test
    public void calendarFragmentCountsEachDayOnce() throws Exception {
        records(day(today, "absent"));
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        // The fragment is added straight into the home's navigation host with commitNow, so its
        // views exist as soon as this returns.
        home.getSupportFragmentManager().beginTransaction().add(R.id.nav_host_fragment, new StudentCalendar()).commitNow();
        // the year and the month spinner each ask for the month when first laid out
        waitUntil(() -> server.sent("monthly_attdet").size() == 2);
        settle();
        // Though the month was requested twice, today's absence is counted once.
        assertEquals("0/1/0/0", counts(home));
    }

    @Test
    public void calendarFragmentsMonthsLeaveNoThreadsBehind() throws Exception {
        records(day(today, "absent"));
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        // A snapshot taken before the fragment exists, so that only dispatchers started afterwards
        // count against it.
        Set<Thread> before = dispatchers();
        FragmentManager fm = home.getSupportFragmentManager();
        StudentCalendar calendar = new StudentCalendar();
        fm.beginTransaction().add(R.id.nav_host_fragment, calendar).commitNow();
        // A month change adds a third request to the two sent when the fragment is first laid out.
        showMonth(home, today.withDayOfMonth(1).withMonth(today.getMonthValue() == 1 ? 2 : 1));
        waitUntil(() -> server.sent("monthly_attdet").size() == 3);
        settle();
        fm.beginTransaction().remove(calendar).commitNow();
        // After the fragment is removed, every live dispatcher thread must already be in the
        // snapshot.
        waitUntil(() -> before.containsAll(dispatchers()));
    }

    @Test
    public void calendarFragmentLeftBeforeItsMonthArrives() throws Exception {
        records(day(today, "absent"));
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        FragmentManager fm = home.getSupportFragmentManager();
        StudentCalendar calendar = new StudentCalendar();
        // the server answers nothing until the fragment is gone
        synchronized (server) {
            // Adding, idling and removing all happen while the server's lock is held, so no
            // response can arrive before the fragment is gone.
            fm.beginTransaction().add(R.id.nav_host_fragment, calendar).commitNow();
            shadowOf(Looper.getMainLooper()).idle();
            fm.beginTransaction().remove(calendar).commitNow();
        }
        // The request is seen only once the lock is released; settling then lets the late response
        // be handled.
        waitUntil(() -> !server.sent("monthly_attdet").isEmpty());
        settle();
        // The removed fragment has no view, and handling the late response must not fail.
        assertNull(calendar.getView());
    }
}
