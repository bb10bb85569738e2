/*
 * Caches the date, amount, number, mode and download views of an invoice row for reuse by an
 * adapter.
 */
package cyvodor.webschool.New.Adaptor

import android.view.View
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.R
import cyvodor.webschool.utils.Montserrat_Medium
import cyvodor.webschool.utils.Montserrat_Regular

class ViewHolderInvoice(view: View) : RecyclerView.ViewHolder(view){
    val date: Montserrat_Regular? = view.findViewById(R.id.date)
    val amount: Montserrat_Medium? = view.findViewById(R.id.amount)
    val number: Montserrat_Regular? = view.findViewById(R.id.number)
    val mode: Montserrat_Regular? = view.findViewById(R.id.mode)
    /**
     * Unlike the nullable text views above, download is non-null, so a layout lacking downlaod
     * fails construction instead of yielding null.
     */
    val download: CardView = view.findViewById(R.id.downlaod)
}
