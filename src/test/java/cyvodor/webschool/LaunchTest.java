/*
 * Robolectric tests of the splash screen's launch path. A new user sees a start button that opens
 * Login. A stored session hides that button, asks the mock server for the current version, and
 * then goes on to Login, offers an update, blocks on a critical update or shows a maintenance
 * notice. relaunch() sets up each stored-session case: it logs in, grants the notification
 * permission and writes version, critical flag and account status into the server's school record.
 * It does all this before the splash is built, so these values are in place before setup() runs.
 */
package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;

import cyvodor.webschool.New.Activity.StudentsActivity;

public class LaunchTest extends AppTest {

    @Test
    public void newUserStartButtonOpensLogin() {
        Splash_screen splash = Robolectric.buildActivity(Splash_screen.class).setup().get();
        splash.findViewById(R.id.startButton).performClick();
        Intent next = nextStarted(splash);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    /** Logs in (which stores the session as Login does) and starts the app again. */
    private Splash_screen relaunch(String version, boolean critical, int accountStatus) throws Exception {
        // Logging in first makes the splash take the stored-session path; after a logout the start
        // button shows and no currentversion request is sent.
        logIn("student1", "student@123");
        // the notification permission was granted at an earlier launch
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Account status 1 is the ordinary case in these tests, and 2 brings up the maintenance
        // dialog, as maintenanceShowsItsDialogAndStays shows.
        server.data().getJSONObject("school").put("version", version).put("iscritical", critical).put("account_status", accountStatus);
        Splash_screen splash = Robolectric.buildActivity(Splash_screen.class).setup().get();
        // With a stored session the start button stays hidden, whereas
        // newUserStartButtonOpensLogin clicks it on a fresh launch.
        assertFalse(splash.findViewById(R.id.startButton).isShown());
        return splash;
    }

    private static AlertDialog dialog() {
        // The dialog appears only after the server's answer arrives, so this waits until the
        // newest dialog is an AlertDialog rather than reading it at once.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void storedLoginOpensLoginWhichGoesHome() throws Exception {
        Splash_screen splash = relaunch("6.13", false, 1);
        Intent next = nextStarted(splash);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        // The version check identifies the platform to the server with the type field set to
        // android.
        assertEquals("android", server.sent("currentversion").get(0).get("type"));
        // Built from the splash's intent, Login finds the stored session and forwards straight to
        // the student home without any typing.
        Login login = Robolectric.buildActivity(Login.class, next).setup().get();
        assertEquals(StudentsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionOffersUpdateAndLaterGoesOnToLogin() throws Exception {
        Splash_screen splash = relaunch("6.20", false, 1);
        AlertDialog update = dialog();
        assertTrue(update.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        assertEquals("Update Now", update.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Choosing the negative button dismisses the offer, and the launch carries on to Login.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(Login.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void olderServerVersionWithAShorterMinorGoesOnToLogin() throws Exception {
        // the app is 6.13, the server's 6.9
        Splash_screen splash = relaunch("6.9", true, 1);
        // Compared as strings, 6.9 would sort after 6.13, but compared part by part the minor 9 is
        // below 13, so even with the critical flag set the launch goes straight on to Login.
        assertEquals(Login.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void serverThatNeverAnswersStillGoesOnToLogin() throws Exception {
        logIn("student1", "student@123");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // The backlog lets the operating system complete the connection although accept() is
            // never called, so the request hangs until the app gives up; base_URL is a static
            // field the app builds its requests from.
            Wschool.base_URL = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            Splash_screen splash = Robolectric.buildActivity(Splash_screen.class).setup().get();
            assertEquals(Login.class.getName(), nextStarted(splash).getComponent().getClassName());
        }
    }

    @Test
    public void criticalUpdateOffersOnlyUpdateNow() throws Exception {
        Splash_screen splash = relaunch("7.0", true, 1);
        AlertDialog update = dialog();
        assertTrue(update.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
        // A critical update hides the negative button and cannot be cancelled, so the dialog
        // offers no way past it.
        assertEquals(View.GONE, update.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(update).isCancelable());
        settle();
        // Even after pending work has had a chance to run, no activity is started: the launch
        // stays on the update.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void maintenanceShowsItsDialogAndStays() throws Exception {
        Splash_screen splash = relaunch("6.13", false, 2);
        Dialog maintenance = dialog();
        assertTrue(texts(maintenance.getWindow().getDecorView()).contains("System under maintance, try after some time"));
        settle();
        // Maintenance stops the launch here, and no next screen is opened.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
