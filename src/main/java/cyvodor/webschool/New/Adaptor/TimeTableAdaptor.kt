/*
 * Binds one row per entry of days, pairing it with the subjects entry at the same index, into
 * views inflated from adaptor_timetable. Tapping a row's card opens the TimeTable activity with
 * that row's position under the "index" extra. The day label is set from a string resource only
 * when the raw day matches one of seven quoted English names.
 */
package cyvodor.webschool.New.Adaptor

import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.New.Activity.TimeTable
import cyvodor.webschool.R
import java.util.ArrayList

/**
 * days alone sets the row count, so subjects must hold at least as many entries; the nullable
 * context is reached through safe calls when handling clicks and labels.
 */
class TimeTableAdaptor(private val days: ArrayList<String>, val subjects: ArrayList<String>, val context: FragmentActivity?): RecyclerView.Adapter<ViewHolderTimeTable>(){
    override fun getItemCount(): Int {
        return days.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderTimeTable {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.adaptor_timetable, parent, false)
        return ViewHolderTimeTable(view)
    }

    override fun onBindViewHolder(holder: ViewHolderTimeTable, position: Int) {
        val day = days[position]
        holder.subjects?.text = subjects[position]
        holder.card?.setOnClickListener{
            val intent = Intent(context, TimeTable::class.java)
            // position is captured at bind time, so a tapped row sends the index it had when last
            // bound.
            intent.putExtra("index", position)
            context?.startActivity(intent)
        }

        // Day names arrive wrapped in quotes
        when(day){
            "\"Monday\"" -> {
                // Matching is exact, so an unquoted Monday, a different case or any other text
                // runs no branch and leaves the day text unset.
                holder.day?.text = context?.resources?.getString(R.string.monday)
            }
            "\"Tuesday\"" -> {
                holder.day?.text = context?.resources?.getString(R.string.tuesday)
            }
            "\"Wednesday\"" -> {
                holder.day?.text = context?.resources?.getString(R.string.wednesday)
            }
            "\"Thursday\"" -> {
                holder.day?.text = context?.resources?.getString(R.string.thursday)
            }
            "\"Friday\"" -> {
                holder.day?.text = context?.resources?.getString(R.string.friday)
            }
            "\"Saturday\"" -> {
                holder.day?.text = context?.resources?.getString(R.string.saturday)
            }
            "\"Sunday\"" -> {
                holder.day?.text = context?.resources?.getString(R.string.sunday)
            }
        }
    }
}
