/*
 * Caches the vehicle, route code, destination, pickup time and call views of a route row for an
 * adapter to fill.
 */
package cyvodor.webschool.New.Adaptor

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.R
import cyvodor.webschool.utils.Montserrat_Regular

class ViewHolderRouteDetails(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Every property is non-null, so a layout missing any of these ids fails at holder
     * construction.
     */
    val vehicle : Montserrat_Regular = view.findViewById(R.id.vehicleNumber)
    val routeCode : Montserrat_Regular = view.findViewById(R.id.route_code)
    val destination : Montserrat_Regular = view.findViewById(R.id.destination)
    val pickTime : Montserrat_Regular = view.findViewById(R.id.pickTime)
    val callButton : CardView = view.findViewById(R.id.call)

}
