package cyvodor.webschool;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import erp.stub.ErpServer;

/**
 * Runs each test against a fresh stand-in school server, with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ErpServer server;

    @Before
    public void startServer() throws Exception {
        // Spinners tell their listener after layout, with the selected view, as on a device (by default
        // Robolectric calls the listener at once from setSelection, with no view).
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Started by the manifest's provider on a device; Robolectric starts no providers by itself.
        Robolectric.setupContentProvider(PicassoProvider.class, "cyvodor.erp.com.squareup.picasso");
        // Port 0 lets the system pick a free port, so tests never clash over one.
        server = new ErpServer(0);
        server.start();
        // base_URL is static, so every test points it at its own server.
        Wschool.base_URL = server.baseUrl();
    }

    @After
    public void stopServer() {
        // Cleared so that tests outside this class get Robolectric's default spinners.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        server.stop();
    }

    /** Runs the main looper until the condition holds (Volley's replies arrive on it). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Fails after 15 seconds rather than hanging the run.
        long end = System.currentTimeMillis() + 15000;
        // Idles once before the first check, so work already queued can make the condition true
        // without any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                // The sleep gives Volley's worker threads time to post their replies to the main
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets pending replies arrive for a while, for checks that nothing (more) happens. */
    protected static void settle() {
        // 1.5 seconds of idling the main looper, with no condition to end it early.
        long end = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Logs in through the Login screen and returns the intent of the screen it opens. */
    protected Intent logIn(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return nextStarted(login);
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the one found is kept in the
        // array.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The texts of the visible text views under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views are left out of the list.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static boolean shows(Activity activity, String text) {
        assertNotNull(activity);
        // Joins the lines with newlines, so a search cannot match across two separate views.
        return String.join("\n", texts(activity.getWindow().getDecorView())).contains(text);
    }
}
