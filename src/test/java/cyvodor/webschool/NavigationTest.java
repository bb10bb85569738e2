/*
 * Robolectric tests of the bottom navigation on the student and employee homes. Each tab must show
 * exactly its own fragment, also after the activity is recreated. The sheet opened from a tab's
 * picture or the profile's logout icon must switch student, change language or log out. select()
 * switches a tab and finds the visible tab fragment, which it recognises by a one-character tag.
 * The logout tests swap in a default uncaught-exception handler and restore it afterwards, so a
 * crash on another thread during a delayed logout is recorded and fails the test.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.New.Fragment.EmployeeAlert;
import cyvodor.webschool.New.Fragment.EmployeeHome;
import cyvodor.webschool.New.Fragment.EmployeeProfile;
import cyvodor.webschool.New.Fragment.StudentAlert;
import cyvodor.webschool.New.Fragment.StudentClassroom;
import cyvodor.webschool.New.Fragment.StudentHome;
import cyvodor.webschool.New.Fragment.StudentProfile;

public class NavigationTest extends AppTest {

    /** Selects the tab and returns the one fragment then shown. */
    private static Fragment select(AppCompatActivity host, int item) {
        ((BottomNavigationView) host.findViewById(R.id.nav_view)).setSelectedItemId(item);
        // The condition is already true, so this call only gives the tab change a chance to be
        // processed before the fragments are read.
        waitUntil(() -> true);
        Fragment shown = null;
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            // Tab fragments are the ones with one-character tags and are hidden rather than
            // removed when another tab is chosen, so only the unhidden one counts; null is
            // returned if none is visible.
            if (f.getTag() != null && f.getTag().length() == 1 && !f.isHidden()) {
                assertNull("one tab at a time", shown);
                shown = f;
            }
        }
        return shown;
    }

    private StudentsActivity studentHome() {
        return launch(StudentsActivity.class, logIn("student1", "student@123"));
    }

    /** Opens the bottom sheet from the tab's picture (or profile's logout icon) and taps a row. */
    private static void sheet(View opener, int row) {
        opener.performClick();
        // The sheet is taken as the newest dialog, so it must be read right after the click,
        // before anything else opens a dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(row).performClick();
    }

    @Test
    public void studentTabsShowTheirFragments() {
        StudentsActivity home = studentHome();
        assertTrue(select(home, R.id.navigation_class_room) instanceof StudentClassroom);
        assertTrue(select(home, R.id.navigation_alerts) instanceof StudentAlert);
        assertTrue(select(home, R.id.navigation_profile) instanceof StudentProfile);
        assertTrue(select(home, R.id.navigation_home) instanceof StudentHome);
    }

    @Test
    public void studentTabsStillSwitchAfterTheScreenIsRecreated() {
        ActivityController<StudentsActivity> screen = Robolectric.buildActivity(StudentsActivity.class, logIn("student1", "student@123")).setup();
        assertTrue(select(screen.get(), R.id.navigation_alerts) instanceof StudentAlert);
        // Recreating must not stack a second set of tab fragments, so exactly four tagged tab
        // fragments remain afterwards.
        screen.recreate();
        StudentsActivity home = screen.get();
        assertEquals(4, home.getSupportFragmentManager().getFragments().stream().filter(f -> f.getTag() != null && f.getTag().length() == 1).count());
        assertTrue(select(home, R.id.navigation_profile) instanceof StudentProfile);
        assertTrue(select(home, R.id.navigation_class_room) instanceof StudentClassroom);
        assertTrue(select(home, R.id.navigation_home) instanceof StudentHome);
    }

    @Test
    public void employeeTabsShowTheirFragments() {
        EmployeeActivity home = launch(EmployeeActivity.class, logIn("teacher1", "teacher@123"));
        BottomNavigationView nav = home.findViewById(R.id.nav_view);
        // Employees get three tabs, with no classroom tab.
        assertEquals(3, nav.getMenu().size());
        assertTrue(select(home, R.id.navigation_alerts) instanceof EmployeeAlert);
        assertTrue(select(home, R.id.navigation_profile) instanceof EmployeeProfile);
        assertTrue(select(home, R.id.navigation_home) instanceof EmployeeHome);
    }

    @Test
    public void employeeTabsStillSwitchAfterARecreation() {
        ActivityController<EmployeeActivity> screen = Robolectric.buildActivity(EmployeeActivity.class, logIn("teacher1", "teacher@123")).setup();
        assertTrue(select(screen.get(), R.id.navigation_profile) instanceof EmployeeProfile);
        screen.recreate(); // e.g. the screen turned
        EmployeeActivity home = screen.get();
        assertTrue(select(home, R.id.navigation_alerts) instanceof EmployeeAlert);
        assertTrue(select(home, R.id.navigation_home) instanceof EmployeeHome);
        assertTrue(select(home, R.id.navigation_profile) instanceof EmployeeProfile);
    }

    @Test
    public void guardianSwitchesStudentBackToSelection() {
        Intent next = logIn("guardian1", "guardian@123");
        Student_selection selection = launch(Student_selection.class, next);
        RecyclerView list = selection.findViewById(R.id.studentList);
        waitUntil(() -> list.getChildCount() == 2);
        // The first child is picked here, so the student home opens as that child.
        list.getChildAt(0).findViewById(R.id.main_viewlay).performClick();
        StudentsActivity home = launch(StudentsActivity.class, nextStarted(selection));
        Fragment alerts = select(home, R.id.navigation_alerts);
        alerts.getView().findViewById(R.id.studentPic).performClick();
        // For a guardian the sheet shows a switch-student row.
        View row = ShadowDialog.getLatestDialog().findViewById(R.id.switchStudent);
        assertTrue(row.isShown());
        row.performClick();
        Intent switched = shadowOf(home).getNextStartedActivity();
        assertEquals(Student_selection.class.getName(), switched.getComponent().getClassName());
        // Switching finishes the home and sets the static from_main flag, besides opening the
        // picker again.
        assertTrue(home.isFinishing());
        assertTrue(Wschool.from_main);
    }

    /** Picks the language from the classroom tab's sheet and returns the restarted home. */
    private static StudentsActivity chooseLanguage(StudentsActivity home, int position) {
        Fragment classroom = select(home, R.id.navigation_class_room);
        sheet(classroom.getView().findViewById(R.id.studentPic), R.id.language);
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.spinner1);
        // Passing false selects without animation, and the wait lets the selection take effect
        // before OK is pressed.
        spinner.setSelection(position, false);
        waitUntil(() -> true);
        dialog.findViewById(R.id.buttonOk).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(StudentsActivity.class.getName(), next.getComponent().getClassName());
        // The language change restarts the home: the old one finishes, and the returned one is
        // launched from the captured intent so it starts under the new locale.
        assertTrue(home.isFinishing());
        return launch(StudentsActivity.class, next);
    }

    private static String homeTitle(StudentsActivity home) {
        return ((BottomNavigationView) home.findViewById(R.id.nav_view)).getMenu()
                .findItem(R.id.navigation_home).getTitle().toString();
    }

    @Test
    public void arabicThenEnglishRestartTheHomeInEach() {
        // Position 1 is Arabic and position 0 English, as the locale checks below confirm.
        StudentsActivity arabic = chooseLanguage(studentHome(), 1);
        assertEquals("ar", arabic.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());
        // The home tab's title is expected to come from the Arabic resources.
        assertEquals("\u0627\u0644\u0631\u0626\u064a\u0633\u064a\u0629", homeTitle(arabic));

        StudentsActivity english = chooseLanguage(arabic, 0);
        assertEquals("en", english.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_LTR, english.getWindow().getDecorView().getLayoutDirection());
        assertEquals("Home", homeTitle(english));
    }

    @Test
    public void homePictureOpensTheSheet() {
        Fragment home = select(studentHome(), R.id.navigation_home);
        sheet(home.getView().findViewById(R.id.studentPic), R.id.language);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.spinner1).isShown());
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        StudentsActivity home = studentHome();
        Fragment profile = select(home, R.id.navigation_profile);
        // The logout icon's id is taken from the cyvodor.erp R class rather than this package's.
        profile.getView().findViewById(cyvodor.erp.R.id.logout).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // A student's sheet hides the switch-student row.
        assertFalse(sheet.findViewById(R.id.switchStudent).isShown());
        sheet.findViewById(R.id.logout).performClick();
        Intent next = nextStarted(home);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertFalse(Wschool.sharedPreferences.getBoolean("logInFlag", true));
        // The null default shows that userid was set to an empty string rather than removed.
        assertEquals("", Wschool.sharedPreferences.getString("userid", null));
        assertEquals("", Wschool.sharedPreferences.getString("school_name", ""));

        Splash_screen splash = Robolectric.buildActivity(Splash_screen.class).setup().get();
        // With the session gone, the splash shows the start button again and sends no version
        // check.
        assertTrue(splash.findViewById(R.id.startButton).isShown());
        settle();
        assertTrue(server.sent("currentversion").isEmpty());
    }

    @Test
    public void logoutLeftDuringItsWaitStillClearsTheSession() throws Exception {
        ActivityController<EmployeeActivity> controller = Robolectric.buildActivity(EmployeeActivity.class, logIn("teacher1", "teacher@123")).setup();
        Fragment profile = select(controller.get(), R.id.navigation_profile);
        sheet(profile.getView().findViewById(cyvodor.erp.R.id.logout), R.id.logout);
        // the screen goes away while the logout waits
        controller.pause().stop().destroy();
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception that reaches the default handler is stored here and fails the test at the
        // end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            waitUntil(() -> !Wschool.sharedPreferences.getBoolean("logInFlag", true));
            // The extra half second lets whatever follows the preference change run too, so a
            // crash after it would still be caught.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    @Test
    public void classroomLogoutWithTheTabGoneEndsTheSessionWithoutACrash() {
        StudentsActivity home = studentHome();
        Fragment classroom = select(home, R.id.navigation_class_room);
        Throwable[] crash = new Throwable[1];
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            sheet(classroom.getView().findViewById(R.id.studentPic), R.id.logout);
            // Removing the classroom fragment right after the tap leaves the logout to finish with
            // its fragment already gone.
            home.getSupportFragmentManager().beginTransaction().remove(classroom).commitNow();
            // An empty login preference marks that the logout has run.
            waitUntil(() -> "".equals(Wschool.sharedPreferences.getString("login", null)));
            settle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
        assertNull(crash[0]);
        assertFalse(Wschool.sharedPreferences.getBoolean("logInFlag", true));
    }
}
