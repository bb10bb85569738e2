/*
 * Covers the exams screen for a logged-in student. It checks the exam list and results tabs, how a
 * row's button starts a web view that downloads, and that a refused results request closes its
 * progress dialog. It also checks how the page-facing PDF bridge reports files it cannot save.
 * Each test logs in first, launches the screen and polls for asynchronous lists before asserting.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import cyvodor.webschool.New.Activity.ExamsActivity;
import cyvodor.webschool.New.Activity.PDFDownloadInterface;
import cyvodor.webschool.New.Activity.SimpleWebViewActivity;
import cyvodor.webschool.utils.ViewPagerAdapter;

public class ExamsTest extends AppTest {

    @Test
    public void examListAndReportCardDownload() {
        logIn("student1", "student@123");
        ExamsActivity exams = launch(ExamsActivity.class, new Intent());
        ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) exams.findViewById(R.id.viewPager)).getAdapter();
        RecyclerView list = pages.getItem(0).getView().findViewById(R.id.resultsRV);
        // The exam list loads asynchronously, and the expected exams fall seven and thirty days
        // from today, so both expected titles are built from the current date.
        waitUntil(() -> list.getChildCount() == 2);
        String inAWeek = LocalDate.now().plusDays(7).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertTrue(texts(list).contains("Unit Test 2 (" + inAWeek + ")"));
        assertTrue(texts(list).contains("Half Yearly Examination (" + LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + ")"));
        // an exam's timetable is a file too
        list.getChildAt(0).findViewById(R.id.join).performClick();
        // The row's button shows nothing in place: it starts another activity whose intent asks
        // for a download.
        assertTrue(nextStarted(exams).getBooleanExtra("download", false));

        ((TabLayout) exams.findViewById(R.id.tabs)).getTabAt(1).select();
        View results = pages.getItem(1).getView();
        RecyclerView cards = results.findViewById(R.id.resultsRV);
        // The report cards arrive asynchronously, so the test waits for both rows before reading
        // or clicking them.
        waitUntil(() -> cards.getChildCount() == 2);
        assertTrue(texts(cards).contains("Term 1 Report Card"));
        cards.getChildAt(1).findViewById(R.id.join).performClick();
        Intent open = nextStarted(exams);
        assertTrue(open.getBooleanExtra("download", false));
        // Launching the started intent checks that the web view loads the report card's file under
        // the server's base URL.
        SimpleWebViewActivity report = launch(SimpleWebViewActivity.class, open);
        assertEquals(server.baseUrl() + "files/reportcard-ST1001-term1.pdf",
                shadowOf((WebView) report.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void refusedResultsCloseTheirProgressDialog() throws Exception {
        logIn("student1", "student@123");
        // a server that refuses the session
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 401 with a plain body, so whatever the screen asks for is refused.
        refusing.createContext("/", x -> {
            byte[] body = "Session expired".getBytes();
            x.sendResponseHeaders(401, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        refusing.start();
        // Port 0 lets the system choose a free port, and the app's static base URL is pointed at
        // it so the screen's requests reach this server.
        Wschool.base_URL = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
        try {
            ExamsActivity exams = launch(ExamsActivity.class, new Intent());
            ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) exams.findViewById(R.id.viewPager)).getAdapter();
            assertTrue(pages.getItem(1).getView() != null);
            // Passes once no dialog that Robolectric saw shown is still showing, that is, the
            // progress dialog has been dismissed after the 401.
            waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        } finally {
            // Stopping the server in finally frees its port even when an assertion fails.
            refusing.stop(0);
        }
    }

    /** Runs the bridge call on a thread of its own, as a page does, and returns what it threw. */
    private static Throwable fromPage(Runnable call) throws Exception {
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // hand back what it caught.
        Throwable[] thrown = new Throwable[1];
        Thread page = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                thrown[0] = e;
            }
        });
        page.start();
        // join blocks until the thread ends, so the slot is read after the thread wrote it. It
        // stays null when nothing was thrown, which is what the callers assert.
        page.join();
        return thrown[0];
    }

    @Test
    public void pageFilesThatFailToSaveAreReported() throws Exception {
        logIn("student1", "student@123");
        SimpleWebViewActivity report = launch(SimpleWebViewActivity.class, new Intent()
                .putExtra("url", server.baseUrl() + "files/reportcard-ST1001-term1.pdf").putExtra("download", true));
        // The bridge is the object the web view exposes to page script under the name Android.
        PDFDownloadInterface bridge = (PDFDownloadInterface) shadowOf((WebView) report.findViewById(R.id.webView)).getJavascriptInterface("Android");
        // data that is not base64
        assertNull(fromPage(() -> bridge.savePdf("data:application/pdf;base64,not base64!", "report.pdf")));
        // The failure toast is shown through the main looper, so that looper is run until idle
        // before the toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("download failed", ShadowToast.getTextOfLatestToast());
        // a phone older than Android 10, which has no Downloads collection
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field shared by every test in the process, so it is lowered to API
        // 28 here and put back in the finally block.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            // This payload is valid base64, so the failure this time comes from the older platform
            // version, not from decoding.
            assertNull(fromPage(() -> bridge.savePdf("data:application/pdf;base64,JVBERi0xLjQK", "report.pdf")));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Two toasts in all, one for the bad base64 and one for the old platform, and both read
        // the same failure text.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("download failed", ShadowToast.getTextOfLatestToast());
    }
}
