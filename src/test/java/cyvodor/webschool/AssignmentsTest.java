/*
 * Covers the assignment screens for both roles against the test server. These are the student's
 * list and details with the attachment download, and the teacher's create form with its course,
 * batch and subject spinners, sent both as a plain form and as multipart with a file. Helpers log
 * in afresh, open the list from the home card and wait for list rows or spinner entries to load
 * before reading or choosing them. A teacher's submission is checked twice: through server.sent,
 * and by logging in as a student and finding the new row first in the list. The last tests launch
 * AssignmentDetails with extras directly, and one moves a batch to another course to empty a
 * course's batches.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import cyvodor.webschool.New.Activity.AssignmentDetails;
import cyvodor.webschool.New.Activity.Assignments;
import cyvodor.webschool.New.Activity.CreateAssignment;
import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.StudentsActivity;

public class AssignmentsTest extends AppTest {

    /** The assignment list, opened from the home card of the role that logs in. */
    private Assignments assignments(String user, String pass) {
        Wschool.editor.clear().commit(); // the earlier user's session ends
        Intent next = logIn(user, pass);
        // Here the user name's prefix decides the home activity, rather than the started intent.
        Activity home = user.startsWith("teacher") ? launch(EmployeeActivity.class, next) : launch(StudentsActivity.class, next);
        home.findViewById(R.id.assignmentCV).performClick();
        return launch(Assignments.class, nextStarted(home));
    }

    private static ListView listOf(Assignments a, int rows) {
        ListView list = a.findViewById(R.id.listView);
        // Waits for an exact row count, so callers must know how many rows the server returns.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter, whether or not that row is laid out.
        return list.getAdapter().getView(position, null, list);
    }

    /** Chooses a spinner entry once the server's entries have loaded. */
    private static void choose(Spinner spinner, int entries, String entry) {
        waitUntil(() -> spinner.getAdapter().getCount() == entries);
        for (int i = 0; i < entries; i++) {
            // Entries are matched by equals; if none matches, the selection is left as it was.
            if (spinner.getAdapter().getItem(i).equals(entry)) spinner.setSelection(i);
        }
        // The real spinner selection set in AppTest notifies its listener only after layout, so
        // the looper is idled to run it and start any dependent load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The teacher's create form with Grade 5, batch A and Science chosen. */
    private CreateAssignment createForm() {
        Assignments list = assignments("teacher1", "teacher@123");
        assertTrue(list.findViewById(R.id.fab).isShown());
        list.findViewById(R.id.fab).performClick();
        CreateAssignment form = launch(CreateAssignment.class, nextStarted(list));
        choose(form.findViewById(R.id.course), 3, "Grade 5");
        choose(form.findViewById(R.id.batch), 2, "A");
        choose(form.findViewById(R.id.sub_list), 3, "Science");
        return form;
    }

    private static void fill(Activity form, String title, String description) {
        ((EditText) form.findViewById(R.id.titleET)).setText(title);
        ((EditText) form.findViewById(R.id.descrptn)).setText(description);
        form.findViewById(R.id.create).performClick();
    }

    /**
     * Fetches the URL over real HTTP from the test server and returns the whole body.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void studentOpensAnAssignmentAndItsAttachment() throws Exception {
        Assignments a = assignments("student1", "student@123");
        ListView list = listOf(a, 2);
        String due = LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        // Row 1 is the fractions assignment: title, subject, a due date three days ahead in
        // dd-MM-yyyy, and the attachment label.
        assertEquals(List.of("Fractions worksheet", "Mathematics", "Submission Date: " + due, "Attachment"), texts(row(list, 1)));
        // Only the first two texts of row 0 are checked.
        assertEquals(List.of("Essay: My Hobby", "English"), texts(row(list, 0)).subList(0, 2));

        list.performItemClick(row(list, 1), 1, 1);
        AssignmentDetails details = launch(AssignmentDetails.class, nextStarted(a));
        assertEquals("Fractions worksheet", ((TextView) details.findViewById(R.id.titleText)).getText().toString());
        assertEquals("Submission Date: " + due, ((TextView) details.findViewById(R.id.nf_date)).getText().toString());
        details.findViewById(R.id.download).performClick();
        Intent view = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.baseUrl() + "files/fractions-worksheet.pdf", view.getDataString());
        // ISO-8859-1 maps each byte to one character, so the file's leading "%PDF" signature can
        // be compared as text.
        assertTrue(new String(get(view.getDataString()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    }

    @Test
    public void employeeCreatesAnAssignmentAsAFormAndTheClassSeesIt() {
        CreateAssignment form = createForm();
        // An empty title is refused. settle gives a stray request time to reach the server before
        // the check that none did.
        fill(form, "", "Read chapter 4");
        settle();
        assertEquals("Please enter all details", ShadowToast.getTextOfLatestToast());
        assertTrue(server.sent("saveassignment").isEmpty());

        // another class with no subject chosen yet: the last class's subject is not kept
        choose(form.findViewById(R.id.course), 3, "Grade 3");
        choose(form.findViewById(R.id.batch), 2, "A");
        // Waits for Grade 3's two subject entries, which shows the subject spinner was reloaded
        // for the new class.
        waitUntil(() -> ((Spinner) form.findViewById(R.id.sub_list)).getAdapter().getCount() == 2);
        // Cleared so the toast checked next comes from this attempt.
        ShadowToast.reset();
        fill(form, "Plants", "Read chapter 4");
        settle();
        assertEquals("Please enter all details", ShadowToast.getTextOfLatestToast());
        assertTrue(server.sent("saveassignment").isEmpty());

        choose(form.findViewById(R.id.course), 3, "Grade 5");
        choose(form.findViewById(R.id.batch), 2, "A");
        choose(form.findViewById(R.id.sub_list), 3, "Science");
        fill(form, "Plants", "Read chapter 4");
        waitUntil(form::isFinishing);
        Map<String, String> sent = server.sent("saveassignment").get(0);
        // The chosen Grade 5, batch A and Science are sent as the ids C5, B5A and S2, together
        // with the typed title and description.
        assertEquals("C5/B5A/S2/Plants/Read chapter 4", sent.get("courseid") + "/" + sent.get("batchid") + "/" + sent.get("subjectid")
                + "/" + sent.get("title") + "/" + sent.get("description"));
        // The date is today's, in year, month and day order, with no leading zeros on the month
        // and day.
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-M-d")), sent.get("date"));

        // The class list now has three rows, with the new assignment first.
        ListView list = listOf(assignments("student1", "student@123"), 3);
        assertEquals(List.of("Plants", "Science"), texts(row(list, 0)).subList(0, 2));
    }

    @Test
    public void employeeAttachesAFileAndItIsSentAsMultipart() throws Exception {
        CreateAssignment form = createForm();
        form.findViewById(R.id.attachmentCard).performClick();
        // The attachment card starts an ACTION_GET_CONTENT picker for a result.
        Intent chooser = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri picked = Uri.parse("content://cyvodor.test.files/document/7");
        byte[] bytes = "%PDF-1.4 plant worksheet".getBytes(StandardCharsets.ISO_8859_1);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"plants.pdf"}});
        // The shadow resolver answers a query on the picked URI with the display name, and answers
        // an open with the bytes, as a document provider would.
        shadowOf(form.getContentResolver()).setCursor(picked, cursor);
        shadowOf(form.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        // Returns the picked URI to the form as the picker's result.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("plants.pdf", ((TextView) form.findViewById(R.id.fileNameTV)).getText().toString());

        fill(form, "Plants", "Label the parts");
        waitUntil(form::isFinishing);
        Map<String, String> sent = server.sent("saveassignment").get(0);
        // The attachment field carries the picked file's display name.
        assertEquals("plants.pdf", sent.get("attachment"));
        assertEquals("S2/Plants", sent.get("subjectid") + "/" + sent.get("title"));

        Assignments a = assignments("student1", "student@123");
        ListView list = listOf(a, 3);
        list.performItemClick(row(list, 0), 0, 0);
        AssignmentDetails details = launch(AssignmentDetails.class, nextStarted(a));
        details.findViewById(R.id.download).performClick();
        // The student downloads exactly the bytes that were picked.
        assertArrayEquals(bytes, get(shadowOf(details).getNextStartedActivity().getDataString()));
    }

    @Test
    public void rowTappedWhileTheListReloadsOpensIt() {
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        home.findViewById(R.id.assignmentCV).performClick();
        ActivityController<Assignments> screen = Robolectric.buildActivity(Assignments.class, nextStarted(home)).setup();
        ListView list = listOf(screen.get(), 2);
        // back from another screen: the list reloads, and a row is tapped before the reply
        screen.pause().stop().restart().start().resume();
        // Uses the laid-out child, tapped before the reload's reply arrives. It must still open
        // the assignment that row showed.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals("Fractions worksheet", nextStarted(screen.get()).getStringExtra("title"));
    }

    /**
     * Opens the details screen from extras alone, with no server call behind them.
     */
    private static AssignmentDetails details(String link, String description) {
        return launch(AssignmentDetails.class, new Intent().putExtra("title", "Plants").putExtra("link", link)
                .putExtra("desc", description).putExtra("date", "05-03-2030").putExtra("filename", "").putExtra("subject", "Science"));
    }

    @Test
    public void assignmentWithAnEmptyAttachmentFieldHasNoDownload() {
        // An empty link hides the download button completely, with GONE.
        assertEquals(View.GONE, details("", "<p>Label the parts</p>").findViewById(R.id.download).getVisibility());
    }

    @Test
    public void descriptionWithAPercentAndAHashArrivesWhole() {
        // The description reaches the web view through loadDataWithBaseURL, so "%" and "#" stay as
        // text.
        WebView web = details("NIL", "<p>Score 40% on sheet #2</p>").findViewById(R.id.webDescrp);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Score 40% on sheet #2"));
    }

    @Test
    public void courseWithNoBatchesLeavesNoBatchChosen() throws Exception {
        CreateAssignment form = createForm();
        // Grade 3 has no batches by now
        JSONObject grade3 = server.data().getJSONArray("batches").getJSONObject(1);
        grade3.put("courseid", "C9");
        ShadowToast.reset();
        choose(form.findViewById(R.id.course), 3, "Grade 3");
        // An empty batch reply shows the error toast.
        waitUntil(() -> form.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        Spinner batch = form.findViewById(R.id.batch);
        // The batch spinner falls back to position 0, which holds the select_batch prompt.
        assertEquals(0, batch.getSelectedItemPosition());
        assertEquals(form.getString(R.string.select_batch), batch.getSelectedItem());
    }
}
