/*
 * Shows a school transport screen: a horizontal, snapping list of route cards and a map with
 * school pins and a live van marker. onCreate loads the route list through Volley_load and asks
 * for the map. Once onMapReady supplies the map, setLocation fetches school locations once and
 * then polls the van position every 5 seconds through the shared request queue. Each poll reply
 * moves one reused van marker, and polling stops when a reply has no usable position or the
 * activity is destroyed. Every request posts the stored user id, plus the student id when the
 * stored login role is guardian.
 */
package cyvodor.webschool.New.Activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.RequestQueue
import com.android.volley.TimeoutError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import cyvodor.webschool.New.Adaptor.RouteDetailsAdaptor
import cyvodor.webschool.Pojo.Route_pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Volley_load

import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class Transportation : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Null until onMapReady assigns it; calls made through ?. do nothing while it is null.
     */
    var map: GoogleMap? = null
    /**
     * Created on the first position reply and afterwards only moved, so its icon and title come
     * from that first reply.
     */
    private var vanMarker: Marker? = null
    var mapFragment: SupportMapFragment? = null
    /**
     * Holds the most recent poll request; each getLocation call replaces it.
     */
    var stringRequest: StringRequest? = null
    /**
     * Used by the polling requests; created at the end of onCreate and stopped in onDestroy.
     */
    var requestQueue: RequestQueue? = null
    /**
     * Request codes matched in onRequestPermissionsResult: 100 for the call permission and 101 for
     * fine location.
     */
    private val PHONE_CONSTANT = 100
    private val REQUEST_CONSTANT = 101
    /**
     * Created by setLocation; cancelled in onDestroy, or when a poll reply carries no position.
     */
    var timer: Timer? = null
    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transportation)
        // The horizontal layout and the snap helper below make the route cards settle with one
        // card centred after each fling.
        findViewById<RecyclerView>(R.id.recyclerView)?.layoutManager = LinearLayoutManager(
                this, RecyclerView.HORIZONTAL, false)
        val snapHelper = LinearSnapHelper()
        snapHelper.attachToRecyclerView(findViewById(R.id.recyclerView))
        // The route list does not depend on the map, so it is requested before the map is ready.
        display_details()
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }
        mapFragment = supportFragmentManager
                .findFragmentById(R.id.mapFragment) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
        requestQueue = Volley.newRequestQueue(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the timer stops further polls, and stopping the queue keeps requests that are
        // already queued from being dispatched.
        timer?.cancel()
        timer = null
        requestQueue?.stop()
    }

    /**
     * Order of work: school pins are requested, the van position is fetched at once, and then the
     * timer repeats getLocation every 5000 ms starting 5000 ms later, so polls go out at 0 s, 5 s,
     * 10 s and so on.
     */
    fun setLocation() {
        getInfo()
        map?.uiSettings?.isRotateGesturesEnabled = true
        getLocation()
        timer = Timer()
        // Poll the vehicle position every 5 seconds after the fetch above
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Runs on the Timer's background thread and only builds and enqueues a request;
                // Volley delivers the reply to the listeners on the main thread.
                getLocation()
            }
        }, 5000, 5000)
    }

    // Requesting permission
    private fun requestPermissionLocation() {
        val activity: Activity = this
        // When the system reports that a rationale should be shown, the method returns without
        // asking, so no permission prompt appears in that case.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    REQUEST_CONSTANT)
        }
    }

    private fun display_details() {
        // Params: username comes from the stored userid, defaulting to "0"; studentid is added
        // only when the stored login role equals guardian. getInfo and getLocation build the same
        // map.
        val map = HashMap<String, String?>()
        map["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            map["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        Volley_load(this,
                "transportdetails", map) { response ->
            val siz = response.length()
            val mData = ArrayList<Route_pojo>()
            for (i in 0 until siz) {
                // An entry missing any of the five fields throws and is skipped. For example,
                // three entries with one lacking driver_phone give two cards.
                try {
                    val pojo = Route_pojo()
                    val route = response.getJSONObject(i)
                    pojo.route_code = route.getString("route_code")
                    pojo.veh_number = route.getString("vehicle_no")
                    pojo.pick_tym = route.getString("time")
                    pojo.contact = route.getString("driver_phone")
                    pojo.destination = route.getString("destination")
                    mData.add(pojo)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The test uses the raw array length. If every entry failed to parse, the adapter
            // still receives an empty list and no toast is shown.
            if (siz > 0) {
                val adapter = RouteDetailsAdaptor(mData, this@Transportation)
                findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter
            } else {
                Toast.makeText(this@Transportation, this@Transportation.resources.getString(R.string.no_data_found), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 100 only reports the outcome of the call permission. Code 101 also enables the
        // my-location button when location is granted.
        if (requestCode == PHONE_CONSTANT) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, this@Transportation.resources.getString(R.string.call_permission_granted), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, this@Transportation.resources.getString(R.string.call_permission_denied), Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == REQUEST_CONSTANT) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, this@Transportation.resources.getString(R.string.location_permission_granted), Toast.LENGTH_SHORT).show()
                setMyLocationButton()
            } else {
                Toast.makeText(this, this@Transportation.resources.getString(R.string.location_permission_denied), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun checkLocationPermission(): Boolean {
        // Checks fine location only, while setMyLocationButton also accepts coarse location.
        return ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun getInfo() {
        val map = HashMap<String, String?>()
        map["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            map["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        // The reply is read as an object whose rlt array holds schools, each with latitude,
        // longitude, institution_name and location.
        val url = Wschool.base_URL + "index.php/user/login/trackingdetails"
        // Show a progress spinner while the school locations load
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
        val stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener { response ->
            dialog.dismiss()
            // A missing sts or rlt throws before any pin is drawn. A bad entry or an unparseable
            // coordinate midway stops the loop, leaving the schools before it on the map.
            try {
                val obj = JSONObject(response)
                println("Volley_Resp__ $response")
                val sts = obj.getString("sts")
                val schools = obj.getJSONArray("rlt")
                for (i in 0 until schools.length()) {
                    val school = schools.getJSONObject(i)
                    val lat = school.getString("latitude")
                    val lng = school.getString("longitude")
                    val name = school.getString("institution_name")
                    val place = school.getString("location")
                    setSchool(lat, lng, name, place)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            dialog.dismiss()
            if (error is TimeoutError || error is NoConnectionError) {
                Toast.makeText(this@Transportation, this@Transportation.resources.getString(R.string.network_not_connected), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@Transportation, this@Transportation.resources.getString(R.string.error), Toast.LENGTH_LONG).show()
            }
        }) {
            override fun getParams(): Map<String, String?> {
                return map
            }
        }
        stringRequest.setShouldCache(false)
        val requestQueue = Volley.newRequestQueue(this)
        requestQueue.add(stringRequest)
    }

    private fun getLocation() {
        val url = Wschool.base_URL + "index.php/user/login/vehicletracking"
        val map = HashMap<String, String?>()
        map["username"] = Wschool.sharedPreferences.getString("userid", "0")
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            map["studentid"] = Wschool.sharedPreferences.getString("studentid", "0")
        }
        stringRequest = object : StringRequest(Request.Method.POST, url, Response.Listener { response ->
            try {
                val obj = JSONObject(response)
                println("Volley_Resp__ $response")
                val sts = obj.getString("sts")
                // optJSONObject returns null when rlt is absent or not an object; that reply is
                // taken as one without fields.
                val vehicle = obj.optJSONObject("rlt")
                // Only an sts of "1" with a non-empty rlt moves the van. Any other reply cancels
                // the timer, so polling ends for good on this screen, while network errors in the
                // error listener leave polling running.
                if (sts == "1" && (vehicle?.length() ?: 0) > 0) {
                    val lat = vehicle.getString("latitude")
                    val lng = vehicle.getString("longitude")
                    setData_map(lat, lng)
                } else {
                    timer?.cancel()
                    Toast.makeText(this@Transportation, this@Transportation.resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }, Response.ErrorListener { error ->
            if (error is TimeoutError || error is NoConnectionError) {
                Toast.makeText(this@Transportation, this@Transportation.resources.getString(R.string.network_not_connected), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@Transportation, this@Transportation.resources.getString(R.string.error), Toast.LENGTH_LONG).show()
            }
        }) {
            override fun getParams(): Map<String, String?> {
                return map
            }
        }
        // The field is set in onCreate and cleared nowhere, so this check is true once the
        // activity is created; every poll goes through that one queue, stopped in onDestroy.
        if (requestQueue != null) {
            stringRequest!!.setShouldCache(false)
            requestQueue?.add(stringRequest)
        }
    }

    @Throws(IOException::class)
    fun setData_map(lato: String, lono: String) {
        var address = ""
        var latitud = 0.0
        var longitud = 0.0
        latitud = lato.toDouble()
        longitud = lono.toDouble()
        val position = LatLng(latitud, longitud)
        // Reverse geocoding runs only when fine location is granted, asks for a single result and
        // uses its first address line; otherwise the marker title stays blank.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val addresses = Geocoder(this, Locale.getDefault())
                    .getFromLocation(latitud, longitud, 1) as List<Address>
            if (addresses.isNotEmpty()) {
                address = addresses[0].getAddressLine(0)
            }
        }
        // Later replies only move the existing marker and never move the camera again, so after
        // the first fix the view stays wherever the user leaves it.
        if (vanMarker != null) {
            vanMarker?.position = position
        } else {
            vanMarker = map?.addMarker(MarkerOptions().position(position).title(address))
            vanMarker?.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.van))
            map?.moveCamera(CameraUpdateFactory.newLatLng(position))
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 14f))
        }
    }

    /**
     * map must be assigned before setLocation, because both marker methods reach the map through
     * it. Polling starts whatever the permission state, since only the my-location layer and the
     * address lookup depend on permission.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        if (!checkLocationPermission()) {
            requestPermissionLocation()
        } else {
            setMyLocationButton()
        }
        setLocation()
    }

    // Set my location button
    private fun setMyLocationButton() {
        // Either fine or coarse location is enough to enable the my-location layer.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissionLocation()
            return
        }
        map?.isMyLocationEnabled = true
        map?.uiSettings?.isMyLocationButtonEnabled = true
        // The built-in button is found by its view tag. Its top rule is removed and a bottom rule
        // added, and the 30 margins are in pixels.
        val locationButton = mapFragment?.view?.findViewWithTag<View>("GoogleMapMyLocationButton")
        val rlp = locationButton?.layoutParams as RelativeLayout.LayoutParams
// position on right bottom
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
        rlp.setMargins(0, 0, 30, 30)
    }

    // Adds the school marker and centres the camera on it
    fun setSchool(lato: String, lono: String, titleS: String, locationS: String?) {
        val latitud: Double
        val longitud: Double
        latitud = lato.toDouble()
        longitud = lono.toDouble()
        val position = LatLng(latitud, longitud)
        val markerOptions = MarkerOptions().position(position).title(titleS).snippet(locationS)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.school_pin))
        // Each school moves the camera to itself at zoom 12, so with several schools the view ends
        // on the last one in the array. The first van fix moves the camera to zoom 14 on the van,
        // so whichever of the two replies arrives last decides the view.
        map?.moveCamera(CameraUpdateFactory.newLatLng(position))
        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12f))
        map?.addMarker(markerOptions)
    }

    /**
     * The resources and strings used by the toasts come from the context that
     * LocaleHelper.onAttach returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
