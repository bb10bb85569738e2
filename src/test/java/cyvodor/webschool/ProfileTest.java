package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Map;

import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.StudentsActivity;

// real pixels, to see which picture the profile shows
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    private static void openProfileTab(AppCompatActivity home) {
        ((BottomNavigationView) home.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the view, answers the image picker's intent with a red picture from a registered
     * content Uri, and waits for the upload's answer.
     */
    private Map<String, String> pickRedPhoto(Activity host, int view) {
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://cyvodor.test.photos/pictures/red.png");
        shadowOf(host.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));

        host.findViewById(view).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(host).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        waitUntil(() -> "Profile picture updated".equals(ShadowToast.getTextOfLatestToast()));
        return server.sent("saveuserpic").get(0);
    }

    /**
     * Whether the image view shows a picture whose centre is red. The clock moves on a little, as
     * Picasso hands its finished pictures on after a short delay.
     */
    private static boolean showsRed(ImageView view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        if (!(view.getDrawable() instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2) == Color.RED;
    }

    @Test
    public void studentProfileShowsItsTabsAndTakesANewPhoto() {
        Intent start = logIn("student1", "student@123");
        StudentsActivity home = launch(StudentsActivity.class, start);
        openProfileTab(home);
        waitUntil(() -> shows(home, "Aarav Sharma") && shows(home, "ADM1001"));
        ViewPager tabs = home.findViewById(R.id.viewPager);
        tabs.setCurrentItem(1);
        waitUntil(() -> shows(home, "Neha Sharma") && shows(home, "Architect"));
        tabs.setCurrentItem(2);
        waitUntil(() -> shows(home, "B.Tech"));

        Map<String, String> upload = pickRedPhoto(home, R.id.edit);
        assertEquals("student1", upload.get("username"));
        assertEquals("red.png", upload.get("attachment"));
        // opened again, the profile shows the picture that the server now has
        StudentsActivity again = launch(StudentsActivity.class, start);
        ImageView pic = again.getSupportFragmentManager().findFragmentByTag("4").requireView().findViewById(R.id.pic);
        waitUntil(() -> showsRed(pic));
    }

    @Test
    public void employeeProfileShowsTheEmployeeAndTakesANewPhoto() {
        Intent start = logIn("teacher1", "teacher@123");
        EmployeeActivity home = launch(EmployeeActivity.class, start);
        openProfileTab(home);
        waitUntil(() -> shows(home, "Rajesh Kumar") && shows(home, "Senior Teacher"));
        assertTrue(shows(home, "rajesh.kumar@greenfield.test"));
        assertTrue(shows(home, "EMP301"));

        Map<String, String> upload = pickRedPhoto(home, R.id.edit);
        assertEquals("teacher1", upload.get("username"));
        assertEquals("red.png", upload.get("attachment"));
        EmployeeActivity again = launch(EmployeeActivity.class, start);
        ImageView pic = again.getSupportFragmentManager().findFragmentByTag("3").requireView().findViewById(R.id.profile_pic);
        waitUntil(() -> showsRed(pic));
    }

    @Test
    public void pickerAnswerWithoutAPictureSendsNoPhoto() {
        EmployeeActivity home = launch(EmployeeActivity.class, logIn("teacher1", "teacher@123"));
        openProfileTab(home);
        waitUntil(() -> shows(home, "Rajesh Kumar"));
        home.findViewById(R.id.edit).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
        waitUntil(() -> "The image is empty".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void studentProfileTabsShowAgainWhenItsViewIsMadeAgain() {
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        openProfileTab(home);
        waitUntil(() -> shows(home, "ADM1001"));
        FragmentManager fm = home.getSupportFragmentManager();
        fm.beginTransaction().detach(fm.findFragmentByTag("4")).commitNow();
        fm.beginTransaction().attach(fm.findFragmentByTag("4")).commitNow();
        waitUntil(() -> shows(home, "ADM1001"));
    }
}
