/*
 * Lists fee receipts with amount, receipt number, date and payment mode. Each row has a download
 * button that opens the receipt's url in SimpleWebViewActivity with a download flag set.
 */
package cyvodor.webschool.New.Adaptor

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.New.Activity.SimpleWebViewActivity
import cyvodor.webschool.Pojo.Invoice_Pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool

import java.util.ArrayList

class InvoiceAdaptor(val invoices: ArrayList<Invoice_Pojo>, val context: Context?) :
    RecyclerView.Adapter<ViewHolderInvoice>() {
    override fun getItemCount(): Int = invoices.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderInvoice {
        return ViewHolderInvoice(LayoutInflater.from(context).inflate(R.layout.invoice_adaptor, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolderInvoice, position: Int) {
        var pojo = invoices[position]
        // The amount is prefixed with the app-wide Wschool.currencySymbol and a space.
        holder.amount?.text = Wschool.currencySymbol + " " +pojo.amount
        holder.download.setOnClickListener {
            val url = pojo.url
            val i = Intent(context!!, SimpleWebViewActivity::class.java)
            i.putExtra("url",url)
            // The receiving activity reads the url and the boolean download flag by these exact
            // extra keys.
            i.putExtra("download",true)
            ContextCompat.startActivity(context, i, null)
        }
        holder.number?.text = "Receipt No: "+pojo.invoice
        holder.date?.text = "Date: "+pojo.date
        // capitalize upper-cases only the first letter, so "cash" shows as "Mode of pay: Cash" and
        // the rest of the text is left as it is.
        holder.mode?.text = "Mode of pay: "+pojo.modeofpay.capitalize()
    }

    private fun startActivity(intent: Intent) {}
}
