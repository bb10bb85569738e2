/*
 * Shows fee items grouped by heading in an expandable list, lets the user tick unpaid items, and
 * reports the selected total to the hosting FeesActivity. listDataHeader, id_array and
 * listDataChild are read as they stand when onCreateView builds the adapter; this fragment never
 * fills them itself. Each tick change and each onResume runs getAmount, which sums the ticked
 * items per group and passes the total and a JSON summary to the activity. The fragment must be
 * hosted by FeesActivity, since both getAmount and the term button cast activity to it.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment

import cyvodor.webschool.New.Activity.FeesActivity
import cyvodor.webschool.New.Adaptor.Fee_expandadap
import cyvodor.webschool.New.BaseModel
import cyvodor.webschool.Pojo.Fee_pojo
import cyvodor.webschool.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FeesAll : Fragment() {
    var fee_list: ExpandableListView? = null
    var listDataHeader = ArrayList<String>()
    /**
     * Parallel to listDataHeader: id_array[i] is the subcategory id sent for the group at heading
     * i.
     */
    var id_array = ArrayList<String>()
    /**
     * Keyed by heading text; getAmount needs an entry for every heading, or its !! throws.
     */
    var listDataChild = HashMap<String, ArrayList<Fee_pojo>>()
    var listAdapter: Fee_expandadap? = null
    /**
     * 0 hides the list and any other value shows it; it is read only in onCreateView.
     */
    var showList = 1

    var selectTerm: BaseModel? = null
    var termNameTextView: TextView? = null
    var termChangeButton: TextView? = null
    var termCardView: CardView? = null
    /**
     * Last sum computed by getAmount: amount plus fine minus discount over the ticked items with
     * status "0".
     */
    var total = 0f
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_fees_all, container, false)
        fee_list = view.findViewById(R.id.fee_list)
        termNameTextView = view.findViewById(R.id.selectedTermName)
        termChangeButton = view.findViewById(R.id.changeTerm)
        termCardView = view.findViewById(R.id.selectedTermCard)

        listAdapter = Fee_expandadap(
            activity,
            listDataHeader,
            listDataChild,
            id_array,
            0,
            object : Fee_expandadap.OnItemClickListner {

                override fun onItemClick(position: Int, childPos: Int) {

                    var pojo: Fee_pojo?= null
                    if (listDataChild.get(listDataHeader.get(position)) != null) {
                        pojo = listDataChild.get(listDataHeader.get(position))!!.get(
                            childPos
                        )
                    }

                    // Paid items ignore taps. A ticked item is unticked only when paymentmandatory
                    // is not "1", so mandatory items stay ticked once set; an unticked item is
                    // ticked.
                    if (pojo?.isPaid != true) {
                        if (pojo != null && pojo.isChecked) {
                            if (pojo.paymentmandatory != "1") {
                                pojo.isChecked = false
                            }
                        }else if (pojo != null){
                            pojo.isChecked = true
                        }
                        getAmount()
                        val children = listDataChild.get(listDataHeader.get(position))!!
                        children.set(childPos, pojo!!)
                        listAdapter?.notify_data(listDataChild)


                    }

                }

            }
        )
       fee_list?.setAdapter(listAdapter)
        // Every group starts expanded.
        for (i in 0 until listDataHeader.size) {

            fee_list?.expandGroup(i)

        }
        listAdapter?.notifyDataSetChanged()
        // The term card and its change button appear only when a term was selected; the button
        // hands the change back to FeesActivity.
        if (selectTerm != null) {
            termNameTextView?.text = selectTerm?.name
            termChangeButton?.setOnClickListener {
               val feesActivity = activity as FeesActivity
                feesActivity.termChangeAction()
            }
            termCardView?.visibility = View.VISIBLE
        } else {
            termCardView?.visibility = View.GONE
        }

        if (showList == 0)
            fee_list?.visibility = View.GONE
        else
            fee_list?.visibility = View.VISIBLE
        return view
    }

    override fun onResume() {
        super.onResume()
        // Recomputes so the activity's total matches the current ticks whenever the fragment
        // resumes.
        getAmount()
    }

    private fun getAmount() {
        var amt = 0.0f
        var fine = 0.0f
        var discount = 0.0f
        val jsonArray = JSONArray()
        for (i in listDataHeader.indices) // Header
        {
            val fees = listDataChild[listDataHeader[i]]!!
            var subamt = 0.0f
            var subfine = 0.0f
            var subdiscount = 0.0f
            for (j in fees.indices) {
                val pojo = fees[j]
                // Only ticked items whose status is "0" count toward the sums.
                if (pojo.isChecked && pojo.status.equals("0")) {
                    subamt += pojo.amt
                    subfine += pojo.fine
                    subdiscount += pojo.discount
                }
            }
            // A group adds an entry only when its amount sum is above zero, so the fine and
            // discount of a group with no amount are dropped. For example, ticked items of 100 and
            // 50 with fines adding to 10 and a discount of 20 give subamt 150, subfine 10 and
            // subdiscount 20.
            if (subamt > 0) {
                val feeObj = JSONObject()
                try {
                    feeObj.put("feessubcategoryid", id_array[i])
                    feeObj.put("amount", subamt.toString())
                    feeObj.put("fine", subfine.toString())
                    feeObj.put("discount", subdiscount.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                jsonArray.put(feeObj)
                amt += subamt
                fine += subfine
                discount += subdiscount
            }
        }
        // With the example above, total is 150 + 10 - 20 = 140.
        total = amt + fine - discount
        Log.d("fee all", jsonArray.toString())
        (activity as FeesActivity).setTotalSelectedAmount(total, jsonArray)
    }
}
