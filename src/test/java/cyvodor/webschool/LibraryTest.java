/*
 * Robolectric tests of the library screen reached from the student home. Its three tabs file each
 * book issue under a status label, and a book requested through the request form shows up under
 * Requested. Book issues are added to the mock server's book_issues data before the screen loads.
 * library() opens the screen through the home card, and tab() selects a tab and reads back one
 * "book: status" string per row.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import cyvodor.webschool.New.Activity.LibraryActivity;
import cyvodor.webschool.New.Activity.RequestBook;
import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.utils.ViewPagerAdapter;

public class LibraryTest extends AppTest {

    /**
     * Kept across calls so that a second library() in the same test reuses the logged-in home
     * instead of logging in again.
     */
    private StudentsActivity home;

    private LibraryActivity library() {
        if (home == null) home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        home.findViewById(R.id.libraryCV).performClick();
        LibraryActivity a = launch(LibraryActivity.class, nextStarted(home));
        // The tabs are added only after the screen's data loads, so this waits for all three.
        waitUntil(() -> ((TabLayout) a.findViewById(R.id.tabs)).getTabCount() == 3);
        return a;
    }

    /** "book: status" of each row of a tab, after selecting it. */
    private static List<String> tab(LibraryActivity a, int index, String title) {
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(title, tabs.getTabAt(index).getText().toString());
        tabs.getTabAt(index).select();
        // Idling the main looper lets the tab switch finish, so the selected page's fragment has a
        // view to read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter();
        View page = pages.getItem(index).getView();
        ListView list = page.findViewById(R.id.detail_list);
        List<String> rows = new ArrayList<>();
        // A hidden list yields no rows, so an empty tab returns an empty list; rows are built from
        // the adapter rather than from laid-out children, so rows off screen are included too.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.book_name)).getText() + ": " + ((TextView) row.findViewById(R.id.b_status)).getText());
        }
        return rows;
    }

    private void issue(String book, String status, int daysAgo) throws Exception {
        // Each entry belongs to student ST1001, and the requested date is today minus daysAgo:
        // daysAgo 3 gives the date three days before the test runs, while the issued and due dates
        // stay empty.
        server.data().getJSONArray("book_issues").put(new JSONObject().put("person", "ST1001").put("libraryid", book).put("book_status", status)
                .put("status", "").put("requested", LocalDate.now().minusDays(daysAgo).toString()).put("issued", "").put("due", ""));
    }

    @Test
    public void tabsSortBooksByTheirStatusLabels() throws Exception {
        // L202 with book_status 3 appears in the expected rows below as The Way Things Work:
        // Accepted.
        issue("L202", "3", 3);
        issue("L102", "2", 1);
        LibraryActivity a = library();
        assertEquals(List.of("Malgudi Days: Requested", "The Way Things Work: Accepted", "Matilda: Rejected",
                "The Jungle Book: Not returned", "A Short History of Nearly Everything: Returned"), tab(a, 0, "All"));
        // My Books holds only the Not returned and Returned rows, and Requested only the Requested
        // and Rejected rows, so the Accepted row appears under All alone.
        assertEquals(List.of("The Jungle Book: Not returned", "A Short History of Nearly Everything: Returned"), tab(a, 1, "My Books"));
        assertEquals(List.of("Malgudi Days: Requested", "Matilda: Rejected"), tab(a, 2, "Requested"));
    }

    @Test
    public void requestedBookShowsAsRequested() {
        LibraryActivity a = library();
        a.findViewById(R.id.fab).performClick();
        RequestBook form = launch(RequestBook.class, nextStarted(a));
        Spinner categories = form.findViewById(R.id.category_list), books = form.findViewById(R.id.book_list);
        // Categories load first and then the books of the chosen category, both from the server,
        // so each count is awaited before selecting.
        waitUntil(() -> categories.getAdapter().getCount() == 4);
        categories.setSelection(2);
        waitUntil(() -> books.getAdapter().getCount() == 3);
        assertEquals("The Way Things Work", books.getAdapter().getItem(2));
        books.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting a book fills in its author once the main looper has run.
        assertEquals("Author: David Macaulay", ((TextView) form.findViewById(R.id.author)).getText().toString());
        form.findViewById(R.id.request).performClick();
        // The form finishes itself after the request is sent, which is the signal to check the
        // toast and the recorded request.
        waitUntil(form::isFinishing);
        assertEquals("Book request sent", ShadowToast.getTextOfLatestToast());
        assertEquals("L202", server.sent("bookrequest").get(0).get("libraryid"));

        // Reopening the library through the same home shows the new request ahead of the seeded
        // rejected one.
        assertEquals(List.of("The Way Things Work: Requested", "Matilda: Rejected"), tab(library(), 2, "Requested"));
    }
}
