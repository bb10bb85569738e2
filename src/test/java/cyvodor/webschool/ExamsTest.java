package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import cyvodor.webschool.New.Activity.ExamsActivity;
import cyvodor.webschool.New.Activity.SimpleWebViewActivity;
import cyvodor.webschool.utils.ViewPagerAdapter;

public class ExamsTest extends AppTest {

    @Test
    public void examListAndReportCardDownload() {
        logIn("student1", "student@123");
        ExamsActivity exams = launch(ExamsActivity.class, new Intent());
        ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) exams.findViewById(R.id.viewPager)).getAdapter();
        RecyclerView list = pages.getItem(0).getView().findViewById(R.id.resultsRV);
        waitUntil(() -> list.getChildCount() == 2);
        String inAWeek = LocalDate.now().plusDays(7).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        assertTrue(texts(list).contains("Unit Test 2 (" + inAWeek + ")"));
        assertTrue(texts(list).contains("Half Yearly Examination (" + LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("dd-MM-yyyy")) + ")"));
        // an exam's timetable is a file too
        list.getChildAt(0).findViewById(R.id.join).performClick();
        assertTrue(nextStarted(exams).getBooleanExtra("download", false));

        ((TabLayout) exams.findViewById(R.id.tabs)).getTabAt(1).select();
        View results = pages.getItem(1).getView();
        RecyclerView cards = results.findViewById(R.id.resultsRV);
        waitUntil(() -> cards.getChildCount() == 2);
        assertTrue(texts(cards).contains("Term 1 Report Card"));
        cards.getChildAt(1).findViewById(R.id.join).performClick();
        Intent open = nextStarted(exams);
        assertTrue(open.getBooleanExtra("download", false));
        SimpleWebViewActivity report = launch(SimpleWebViewActivity.class, open);
        assertEquals(server.baseUrl() + "files/reportcard-ST1001-term1.pdf",
                shadowOf((WebView) report.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void refusedResultsCloseTheirProgressDialog() throws Exception {
        logIn("student1", "student@123");
        // a server that refuses the session
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", x -> {
            byte[] body = "Session expired".getBytes();
            x.sendResponseHeaders(401, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        refusing.start();
        Wschool.base_URL = "http://127.0.0.1:" + refusing.getAddress().getPort() + "/";
        try {
            ExamsActivity exams = launch(ExamsActivity.class, new Intent());
            ViewPagerAdapter pages = (ViewPagerAdapter) ((ViewPager) exams.findViewById(R.id.viewPager)).getAdapter();
            assertTrue(pages.getItem(1).getView() != null);
            waitUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        } finally {
            refusing.stop(0);
        }
    }
}
