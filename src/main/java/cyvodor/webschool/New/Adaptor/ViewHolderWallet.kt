/*
 * Caches the date, title, amount, description and icon views that WalletAdaptor fills for each
 * transaction row.
 */
package cyvodor.webschool.New.Adaptor

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.R
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular

class ViewHolderWallet(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * All five are non-null, so the inflated layout must contain every id or holder construction
     * fails.
     */
    val date: Montserrat_Regular = view.findViewById(R.id.date)
    val name: Montserrat_Medium = view.findViewById(R.id.title)
    val amount: Montserrat_Medium = view.findViewById(R.id.amount)
    val desc: Montserrat_Regular = view.findViewById(R.id.description)
    val icon: ImageView = view.findViewById(R.id.icon)
}
