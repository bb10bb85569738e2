/*
 * Binds notifications into rows showing the subject, date, an icon loaded by Picasso and the
 * description rendered from HTML as styled text. Unread items show a status marker. Tapping a row
 * hands its position to the onItemClick callback supplied by the caller.
 */
package cyvodor.webschool.New.Adaptor

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import cyvodor.webschool.New.NotificationModel
import cyvodor.webschool.R

import java.util.ArrayList

class NotificationAdaptor(
    private val notifications: ArrayList<NotificationModel>,
    val context: Context?,
    var onItemClick: (Int) -> Unit
) : RecyclerView.Adapter<ViewHolderNotification>() {
    override fun getItemCount(): Int = notifications.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderNotification {
        return ViewHolderNotification(
            LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolderNotification, position: Int) {
        var model = notifications[position]
        holder.title?.text = model.subject
        holder.date?.text = model.date
        // If the icon fails to load, Picasso shows R.drawable.placeholder instead.
        Picasso.get().load(model.icon).error(R.drawable.placeholder).into(holder.icon)
        // Only the exact text "1" counts as read; any other value, including an empty one, shows
        // the marker. Both branches set visibility because holders are reused.
        if (model.read_status == "1")
            holder.status.visibility = View.GONE
        else
            holder.status.visibility = View.VISIBLE
        holder.details?.text = Html.fromHtml(model.description, Html.FROM_HTML_MODE_LEGACY)
        holder.containerView.setOnClickListener {
            // The callback receives the position captured when this row was bound.
            onItemClick(position)
        }
    }


}
