package cyvodor.webschool;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void newUserStartButtonOpensLogin() {
        Splash_screen splash = Robolectric.buildActivity(Splash_screen.class).setup().get();
        splash.findViewById(R.id.startButton).performClick();
        Intent next = nextStarted(splash);
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }
}
