/*
 * Shows transport routes as rows with vehicle number, route code, destination and pickup time,
 * plus a call button for the route's contact number. Tapping the button places a phone call when
 * CALL_PHONE is already granted. Otherwise it asks for that permission through the hosting
 * Activity and makes no call on that tap.
 */
package cyvodor.webschool.New.Adaptor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.Pojo.Route_pojo
import cyvodor.webschool.R

import java.util.ArrayList

class RouteDetailsAdaptor(private val items: ArrayList<Route_pojo>, val context: Context?) :
    RecyclerView.Adapter<ViewHolderRouteDetails>() {
    override fun getItemCount(): Int = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderRouteDetails {
        val inflater = LayoutInflater.from(context)
        val cellForRow = inflater.inflate(R.layout.adaptor_route_detail, parent, false)
        return ViewHolderRouteDetails(cellForRow)
    }

    override fun onBindViewHolder(holder: ViewHolderRouteDetails, position: Int) {
        val detail = items[position]
        holder.vehicle.text = "Vehicle Number: " + detail.veh_number
        holder.routeCode.text = "Route Code: " + detail.route_code
        holder.destination.text = "Destination: " + detail.destination
        holder.pickTime.text = "Pickup Time: " + detail.pick_tym

        val mobile = detail.contact
        // isBlank treats empty and whitespace-only text alike, so a contact of "  " hides the
        // button too. Both branches set visibility because holders are reused.
        if (mobile.isBlank())
            holder.callButton.visibility = View.GONE
        else {
            holder.callButton.visibility = View.VISIBLE
            holder.callButton.setOnClickListener {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = (Uri.parse("tel:" + mobile))
                if (ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.CALL_PHONE
                    ) == PackageManager.PERMISSION_GRANTED
                )
                    // ACTION_CALL dials at once without showing the dialer and needs CALL_PHONE,
                    // which is why the permission is checked first.
                    context?.startActivity(intent)
                else
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(Manifest.permission.CALL_PHONE),
                        100
                    )

            }
        }
    }


}
