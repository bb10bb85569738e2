/*
 * Holds the subjects, day and card views that TimeTableAdaptor fills and makes clickable; all
 * three are nullable, so a missing id leaves the property null instead of failing.
 */
package cyvodor.webschool.New.Adaptor

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.R
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular

class ViewHolderTimeTable(view: View) : RecyclerView.ViewHolder(view) {
    val subjects: Montserrat_Regular? = view.findViewById(R.id.subjects)
    val day: Montserrat_Medium? = view.findViewById(R.id.day)
    val card: CardView? = view.findViewById(R.id.cardView)
}
