/*
 * Shows one day's class periods as list rows, each with the staff name, subject code and a "start
 * - end" time range, and colors the subject badge by the weekday name passed in.
 * onCreateViewHolder inflates the row layout and onBindViewHolder fills it from the item at that
 * position. When a row has a class link, its video button first checks the current time of day
 * against the period, then opens the link in whatever app handles the URI.
 */
package cyvodor.webschool.New.Adaptor

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.Pojo.Tymtabl_Pojo
import cyvodor.webschool.R

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * The day must be an English weekday name spelled exactly as in the when block below for any
 * gradient to be set.
 */
class DayTimetableAdaptor(val items: ArrayList<Tymtabl_Pojo>, val context: Context?, val day: String) :
    RecyclerView.Adapter<ViewHolderDayTimetable>() {
    override fun getItemCount(): Int = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderDayTimetable {
        val inflater = LayoutInflater.from(context)
        val cellForRow = inflater.inflate(R.layout.adaptor_day_timetable, parent, false)
        return ViewHolderDayTimetable(cellForRow)
    }

    override fun onBindViewHolder(holder: ViewHolderDayTimetable, position: Int) {
        val detail = items[position]
        holder.name.text = detail.staff
        holder.subject.text = detail.sub_code
        holder.time.text = detail.start_tym + " - " + detail.end_tym
        // Every row of one adapter gets the same gradient because day is fixed per adapter. Any
        // other text leaves the background the view already had, which on a recycled row is the
        // one from its previous binding.
        when (day) {
            "Sunday" -> {
                holder.subject.background = ContextCompat.getDrawable(context!!, R.drawable.ic_gradient_voilet);
            }
            "Monday" -> {
                holder.subject.background = ContextCompat.getDrawable(context!!, R.drawable.ic_gradient_pink)
            }
            "Tuesday" -> {
                holder.subject.background = ContextCompat.getDrawable(context!!, R.drawable.ic_blue_gradient)
            }
            "Wednesday" -> {
                holder.subject.background = ContextCompat.getDrawable(context!!, R.drawable.ic_gradient_green);

            }
            "Thursday" -> {
                holder.subject.background = ContextCompat.getDrawable(context!!, R.drawable.ic_gradient_orange)
            }
            "Friday" -> {
                holder.subject.background = ContextCompat.getDrawable(context!!, R.drawable.ic_gradient_red)
            }
            "Saturday" -> {
                holder.subject.background = ContextCompat.getDrawable(context!!, R.drawable.ic_gradient_sky)
            }
        }
        // The button is hidden only when the link equals the four-letter text "null"; an empty
        // link still shows it.
        if (detail.classLink != "null") {
            holder.video.visibility = View.VISIBLE
            holder.video.setOnClickListener {
                // Both times must be in "hh:mm a" form with English markers, for example
                // "09:30 AM", whatever the phone's language; parse throws on any other text when
                // the button is tapped.
                val sdf = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                val startDate = sdf.parse(detail.start_tym)
                val endDate = sdf.parse(detail.end_tym)
                // Class times carry only a time of day, so compare against today's time of day
                val now = sdf.parse(sdf.format(Date()))
                // Both ends are inclusive. For a 09:30 AM to 10:15 AM period, a tap at 09:20 AM
                // shows the not-started toast, a tap at 10:20 AM shows the ended toast, and a tap
                // at exactly 09:30 AM or 10:15 AM opens the link. The format rounds now down to
                // the minute, so a tap at 10:15:40 still counts as 10:15.
                when {
                    startDate.compareTo(now) > 0 -> {
                        Toast.makeText(
                            context,
                            "Live class not yet started, will start at" + detail.start_tym,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    endDate.compareTo(now) < 0 -> {
                        Toast.makeText(
                            context,
                            "Live class had end at " + detail.end_tym,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else -> {
                        val i = Intent(Intent.ACTION_VIEW)
                        i.data = (Uri.parse(detail.classLink))
                        context?.startActivity(i)
                    }
                }
            }
        } else {
            // INVISIBLE keeps the button's space in the row layout, unlike GONE. The reset is
            // needed because a recycled holder may still have the button visible from an earlier
            // row.
            holder.video.visibility = View.INVISIBLE
        }
    }

}
