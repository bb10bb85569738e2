/*
 * Robolectric tests of the login screen, checking that each role's credentials lead to its own
 * start screen and that the stored preferences and static flags record who logged in. Students
 * reach the student home, employees the employee home, and guardians a child picker whose choice
 * is saved as the student id. An empty field or a wrong password leaves the user on Login.
 * submit() drives a freshly built Login through its fields and button, while logIn() is used where
 * only the resulting intent matters.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.StudentsActivity;

public class LoginTest extends AppTest {

    @Test
    public void studentLandsOnStudentHome() {
        Intent next = logIn("student1", "student@123");
        assertEquals(StudentsActivity.class.getName(), next.getComponent().getClassName());
        // The role and student id are written to the app's shared preferences as part of a
        // successful login.
        assertEquals("student", Wschool.sharedPreferences.getString("login", ""));
        assertEquals("ST1001", Wschool.sharedPreferences.getString("studentid", ""));
        StudentsActivity home = launch(StudentsActivity.class, next);
        // The home loads the school details and events from the server after it starts, so this
        // waits until both texts appear.
        waitUntil(() -> shows(home, "Greenfield Public School") && shows(home, "Annual Sports Day"));
    }

    @Test
    public void employeeLandsOnEmployeeHome() {
        Intent next = logIn("teacher1", "teacher@123");
        assertEquals(EmployeeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Wschool.employee_log);
        EmployeeActivity home = launch(EmployeeActivity.class, next);
        assertTrue(home.findViewById(R.id.leaveCV).isShown());
    }

    @Test
    public void guardianPicksAChild() {
        Intent next = logIn("guardian1", "guardian@123");
        assertEquals(Student_selection.class.getName(), next.getComponent().getClassName());
        Student_selection selection = launch(Student_selection.class, next);
        RecyclerView list = selection.findViewById(R.id.studentList);
        // This guardian has two children, and the list fills asynchronously, hence the wait.
        waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.main_viewlay).performClick();
        // Tapping the second child stores its id, ST1002, before moving on to the student home.
        assertEquals("ST1002", Wschool.sharedPreferences.getString("studentid", ""));
        Intent home = nextStarted(selection);
        assertEquals(StudentsActivity.class.getName(), home.getComponent().getClassName());
    }

    private Login submit(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void anEmptyFieldSendsNothing() {
        Login login = submit("student1", "");
        settle();
        // Validation happens before any request, so the server records no applogin call.
        assertTrue(server.sent("applogin").isEmpty());
        assertEquals(login.getString(R.string.enter_all_fields), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aWrongPasswordStaysOnLogin() {
        Login login = submit("student1", "wrong");
        waitUntil(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // A rejected login leaves logInFlag unset, which is read here with a false default.
        assertFalse(Wschool.sharedPreferences.getBoolean("logInFlag", false));
    }
}
