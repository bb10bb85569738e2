package cyvodor.webschool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.New.Activity.Transportation;

public class TransportTest extends AppTest {

    @Test
    public void routesShowTheDriverIsCalledAndTheMapWaitsForPlayServices() {
        StudentsActivity home = launch(StudentsActivity.class, logIn("student1", "student@123"));
        home.findViewById(R.id.transportationCV).performClick();
        Transportation transport = launch(Transportation.class, nextStarted(home));
        waitUntil(() -> shows(transport, "Route Code: R1"));
        assertTrue(shows(transport, "Vehicle Number: KA01AB1234"));
        assertTrue(shows(transport, "Pickup Time: 07:30 AM"));

        // asked first: the answer is the phone's, not the location's
        RecyclerView routes = transport.findViewById(R.id.recyclerView);
        routes.getChildAt(0).findViewById(R.id.call).performClick();
        ShadowActivity.PermissionsRequest ask = shadowOf(transport).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, ask.requestedPermissions[0]);
        shadowOf(transport.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        transport.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Call permission granted", ShadowToast.getTextOfLatestToast());
        routes.getChildAt(0).findViewById(R.id.call).performClick();
        Intent call = shadowOf(transport).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9876543210", call.getDataString());

        // Without Google Play services the map fragment shows its notice and never becomes ready,
        // and the tracking calls start only from a ready map.
        assertTrue(texts(transport.getMapFragment().requireView()).get(0).contains("without Google Play services"));
        settle();
        assertNull(transport.getMap());
        assertTrue(server.sent("trackingdetails").isEmpty() && server.sent("vehicletracking").isEmpty());
    }

    @Test
    public void vehiclePollsGoThroughTheScreensOneQueue() {
        logIn("student1", "student@123");
        ActivityController<Transportation> screen = Robolectric.buildActivity(Transportation.class, new Intent()).setup();
        Transportation transport = screen.get();
        RequestQueue queue = transport.getRequestQueue();
        // what a ready map starts: the schools once, then the vehicle every five seconds
        transport.setLocation();
        waitUntil(() -> server.sent("vehicletracking").size() == 2);
        assertSame(queue, transport.getRequestQueue());
        screen.pause().stop().destroy();
    }
}
