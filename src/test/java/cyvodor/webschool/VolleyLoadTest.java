package cyvodor.webschool;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;

import cyvodor.webschool.utils.Volley_load;

/** Volley_load hands its callers an empty array when the server says no or can't be reached. */
public class VolleyLoadTest extends AppTest {

    @Test
    public void refusalAndFailureGiveAnEmptyArray() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> params = new HashMap<>();
        params.put("username", "nobody");
        JSONArray[] got = new JSONArray[2];
        new Volley_load(activity, "studentlist", false, params, array -> got[0] = array);
        waitUntil(() -> got[0] != null);
        assertEquals(0, got[0].length());
        server.stop();
        new Volley_load(activity, "studentlist", false, params, array -> got[1] = array);
        waitUntil(() -> got[1] != null);
        assertEquals(0, got[1].length());
    }
}
