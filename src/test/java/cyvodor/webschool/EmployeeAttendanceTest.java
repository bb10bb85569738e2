/*
 * Checks that an employee who logs in and taps the attendance card on the home screen gets an
 * attendance screen with two tabs, a students list and an absentees list, each filled from the
 * server's answers.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.EmployeeAttendance;
import cyvodor.webschool.utils.ViewPagerAdapter;

public class EmployeeAttendanceTest extends AppTest {

    @Test
    public void employeeSeesTheirStudentsAndTodaysAbsentees() {
        EmployeeActivity home = launch(EmployeeActivity.class, logIn("teacher1", "teacher@123"));
        home.findViewById(R.id.attendanceCV).performClick();
        // The click only starts another activity, so the test takes the intent it started and
        // launches that activity itself.
        EmployeeAttendance a = launch(EmployeeAttendance.class, nextStarted(home));
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals("Students List", tabs.getTabAt(0).getText().toString());
        assertEquals("Absentees List", tabs.getTabAt(1).getText().toString());
        ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter();
        View students = pages.getItem(0).getView(), absentees = pages.getItem(1).getView();
        // Both lists fill after asynchronous loads, so the test polls until the students page
        // shows three texts and the absentees page shows one.
        waitUntil(() -> texts(students).size() == 3 && texts(absentees).size() == 1);
        assertEquals(List.of("Aarav Sharma (ADM1001)\nGrade 5 - A", "Diya Sharma (ADM1002)\nGrade 3 - A",
                "Kabir Singh (ADM1003)\nGrade 5 - A"), texts(students));
        // The absentee row carries today's date in day-month-year form, so the expected text is
        // built from the current date.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertEquals(List.of("Kabir Singh\nGrade 5 - A\n" + today + ": Not informed"), texts(absentees));
    }
}
