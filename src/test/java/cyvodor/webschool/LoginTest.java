package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.StudentsActivity;

public class LoginTest extends AppTest {

    @Test
    public void studentLandsOnStudentHome() {
        Intent next = logIn("student1", "student@123");
        assertEquals(StudentsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("student", Wschool.sharedPreferences.getString("login", ""));
        assertEquals("ST1001", Wschool.sharedPreferences.getString("studentid", ""));
        StudentsActivity home = launch(StudentsActivity.class, next);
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
        waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.main_viewlay).performClick();
        assertEquals("ST1002", Wschool.sharedPreferences.getString("studentid", ""));
        Intent home = nextStarted(selection);
        assertEquals(StudentsActivity.class.getName(), home.getComponent().getClassName());
    }
}
