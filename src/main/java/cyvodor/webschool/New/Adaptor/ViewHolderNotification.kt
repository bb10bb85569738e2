/*
 * Caches the title, description, date, icon, read-status and container views of a notification
 * row, looked up once per holder.
 */
package cyvodor.webschool.New.Adaptor

import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.R
import cyvodor.webschool.utils.Montserrat_Regular

class ViewHolderNotification(view: View) : RecyclerView.ViewHolder(view){
    val title : Montserrat_Regular? = view.findViewById(R.id.title)
    val details : TextView? = view.findViewById(R.id.description)
    val date : Montserrat_Regular? = view.findViewById(R.id.date)
    val icon : ImageView? = view.findViewById(R.id.icon)
    /**
     * status and containerView are non-null, so construction fails if either id is absent, while
     * the four views above simply stay null.
     */
    val status : ConstraintLayout = view.findViewById(R.id.readStatus)
    val containerView : RelativeLayout = view.findViewById(R.id.containerView)
}
