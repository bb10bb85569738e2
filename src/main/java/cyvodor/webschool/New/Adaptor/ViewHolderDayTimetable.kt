/*
 * Holds the four views of a day-timetable row, looked up once when the holder is built.
 */
package cyvodor.webschool.New.Adaptor

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.R
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular

class ViewHolderDayTimetable(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * All four properties are non-null, so a layout missing any of these ids fails when the holder
     * is constructed.
     */
    val video: CardView = view.findViewById(R.id.videoButton)
    val subject: Montserrat_Medium = view.findViewById(R.id.subject)
    val name: Montserrat_Regular = view.findViewById(R.id.name)
    val time: Montserrat_Regular = view.findViewById(R.id.time)
}
