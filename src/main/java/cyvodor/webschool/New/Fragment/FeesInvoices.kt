/*
 * Shows the entries of invoiceList in a vertical RecyclerView, or a no-data panel when the list is
 * empty. The caller must fill invoiceList before the view is created, because the list is read
 * only once, in onCreateView.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.New.Adaptor.InvoiceAdaptor
import cyvodor.webschool.Pojo.Invoice_Pojo
import cyvodor.webschool.R

class FeesInvoices : Fragment() {
    var invoiceRV: RecyclerView? = null
    var invoiceList: ArrayList<Invoice_Pojo> = ArrayList()
    var noData: ConstraintLayout? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_day_time_table, container, false)
        // The no-data panel is looked up through the cyvodor.erp R class, not the app's own R.
        noData = view.findViewById(cyvodor.erp.R.id.noData)
        // Hidden first, so it only appears when the empty branch below shows it.
        noData?.visibility = View.GONE

        invoiceRV = view.findViewById(R.id.timeTableRv)
        invoiceRV?.setLayoutManager(
            LinearLayoutManager(
                activity, RecyclerView.VERTICAL,
                false
            )
        )

        // If the list is empty here, no adapter is attached, so items added later do not appear
        // until the view is created again.
        if (invoiceList.size > 0) {
            invoiceRV?.adapter = InvoiceAdaptor(invoiceList, activity)
        } else {
            noData?.visibility = View.VISIBLE
        }

        return view
    }

}
