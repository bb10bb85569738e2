/*
 * Shows each TransactionModel as a wallet row inflated from adaptor_wallet, styled by the model's
 * type. onBindViewHolder picks one of three looks: a green deposit, a red placed order, or a black
 * cancelled order for any other type. It sets the same seven view properties in every branch.
 */
package cyvodor.webschool.New.Adaptor

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.New.TransactionModel
import cyvodor.webschool.R
import java.util.ArrayList

/**
 * context is nullable, but binding dereferences it with !!, so it must be non-null by the time
 * rows are bound.
 */
class WalletAdaptor(
    val items: ArrayList<TransactionModel>,
    val context: Context?
) : RecyclerView.Adapter<ViewHolderWallet>() {
    override fun getItemCount(): Int {
        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderWallet {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.adaptor_wallet, parent, false)
        return ViewHolderWallet(view)
    }

    override fun onBindViewHolder(holder: ViewHolderWallet, position: Int) {
        val model = items[position]
        when(model.type){
            "IN"->{
                // For type "IN" and amount "50" the row reads "+ 50" in green; the amount is shown
                // as given, with only the sign prefixed.
                holder.amount.text = "+ ${model.amount}"
                holder.name.text = "Deposit"
                // Cleared explicitly because a reused holder may still show an order's "for ..."
                // date from an earlier binding.
                holder.date.text = ""
                holder.amount.setTextColor(Color.parseColor("#50c878"))
                holder.desc.text= "Received on ${model.created}"
                holder.icon.background = ContextCompat.getDrawable(context!!, R.drawable.ic_round_green)
                holder.icon.setImageResource(R.drawable.sharp_account_balance_wallet_24)
            }
            "OUT"->{
                holder.amount.text = "- ${model.amount}"
                holder.amount.setTextColor(Color.RED)
                holder.date.text = "for ${model.date}"
                holder.name.text = "Order Placed"
                holder.desc.text= "On ${model.created}"
                holder.icon.background = ContextCompat.getDrawable(context!!, R.drawable.ic_round_lightgreen)
                holder.icon.setImageResource(R.drawable.baseline_fastfood_24)
            }
            else->{
                // Reached for any type other than exactly "IN" or "OUT", including a different
                // case, and shows the amount with no sign.
                holder.amount.text = model.amount
                holder.amount.setTextColor(Color.BLACK)
                holder.date.text = "for ${model.date}"
                holder.name.text = "Order Cancelled"
                holder.desc.text= "Ordered on ${model.created}"
                holder.icon.background = ContextCompat.getDrawable(context!!, R.drawable.ic_round_red)
                holder.icon.setImageResource(R.drawable.baseline_fastfood_24)
            }
        }
    }
}
