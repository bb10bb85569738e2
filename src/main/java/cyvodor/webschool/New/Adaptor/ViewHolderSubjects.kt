/*
 * Caches the subject, picture, name, phone and call views of a subject row, looked up once per
 * holder.
 */
package cyvodor.webschool.New.Adaptor

import android.view.View
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.R
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular

class ViewHolderSubjects(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * All five are non-null, so a missing id in the inflated layout fails when the holder is
     * built.
     */
    val subject: Montserrat_Medium = view.findViewById(R.id.subject)
    val pic: ImageView = view.findViewById(R.id.pic)
    val eName: Montserrat_Regular = view.findViewById(R.id.name)
    val ePhone: Montserrat_Regular = view.findViewById(R.id.phone)
    val callButton: CardView = view.findViewById(R.id.call)

}
