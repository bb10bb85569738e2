/*
 * Shows a list of calendar events handed in by a caller and makes no request itself. onCreateView
 * binds the list, the empty view and the progress bar from cyvodor.erp resource ids and sets a
 * vertical layout manager. A caller calls startLoading to show the progress bar, then updateEvents
 * with the fetched rows. updateEvents picks the list or the empty view and hides the progress bar.
 * Both must follow onCreateView; before it, the ?. calls leave the views untouched.
 */
package cyvodor.webschool.New.Fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.New.Activity.EventDetails
import cyvodor.webschool.New.Adaptor.Attend_adap
import cyvodor.webschool.Pojo.Attendance_pojo
import cyvodor.webschool.R

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class CalendarEvents() : Fragment() {

    var formatter = SimpleDateFormat("yyyy-MM-dd")
    var formater1 = SimpleDateFormat("dd-MM-yyyy")
    var formaterWeek = SimpleDateFormat("EEE")
    var events: ArrayList<Date>? = null

    var recyclerView: RecyclerView? = null
    var noData: ConstraintLayout? = null
    var progress: ProgressBar? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_calendar_events, container, false)

        recyclerView = view.findViewById(cyvodor.erp.R.id.recyclerView)
        noData = view.findViewById(cyvodor.erp.R.id.noData)
        progress = view.findViewById(cyvodor.erp.R.id.progress)


        recyclerView?.layoutManager = LinearLayoutManager(
            activity as Context,
            LinearLayoutManager.VERTICAL,
            false
        )



        return view
    }


    /**
     * The list is made INVISIBLE rather than GONE, so it keeps its space while the progress bar
     * shows.
     */
    fun startLoading() {
        recyclerView?.visibility = View.INVISIBLE
        progress?.visibility = View.VISIBLE
        noData?.visibility = View.GONE
    }

    fun updateEvents(filteredData: ArrayList<Attendance_pojo>) {

        // An empty list, size 0, shows the empty view and leaves the adapter as it was.
        if (filteredData.size > 0) {

            // The cast throws if the fragment has no activity, so this needs the fragment
            // attached.
            val attend_adap = Attend_adap(activity as Context, filteredData) { item: Attendance_pojo ->
                val intent = Intent(activity as Context, EventDetails::class.java)
                intent.putExtra("title", item.reason)
                intent.putExtra("desc", item.descrp)
                // The key "date" carries eve_date, while "start_date" below carries item.date.
                intent.putExtra("date", item.eve_date)
                intent.putExtra("end_date", item.end_date)
                intent.putExtra("start_date", item.date)
                startActivity(intent)

            }
            recyclerView?.adapter = attend_adap
            recyclerView?.visibility = View.VISIBLE
            noData?.visibility = View.GONE
        }else{
            recyclerView?.visibility = View.GONE
            noData?.visibility = View.VISIBLE
        }

        // Hidden on both branches, ending the loading state that startLoading began.
        progress?.visibility = View.GONE
    }

}
