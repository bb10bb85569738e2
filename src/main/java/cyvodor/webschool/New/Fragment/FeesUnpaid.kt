/*
 * Shows unpaid fee groups in the same expandable adapter, with 1 as its fifth argument. Selected
 * totals are reported to the host activity. listDataHeader, listDataChild and id_array must be
 * filled, index-aligned, before the view is created. Each tap toggles a row and calls getAmount,
 * and every onResume calls it too. getAmount nets base plus fine minus discount in Float and
 * passes the total and a per-subcategory JSON array to FeesActivity.setTotalSelectedAmount.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

import androidx.fragment.app.Fragment

import cyvodor.webschool.New.Activity.FeesActivity
import cyvodor.webschool.New.Adaptor.Fee_expandadap
import cyvodor.webschool.Pojo.Fee_pojo
import cyvodor.webschool.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FeesUnpaid : Fragment() {
    var listDataHeader: ArrayList<String> = ArrayList()
    var listDataChild: HashMap<String, ArrayList<Fee_pojo>> = HashMap()
    var id_array: ArrayList<String> = ArrayList()
    var fee_list: ExpandableListView? = null
    var listAdapter: Fee_expandadap? = null
    var total = 0f

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_fees_unpaid, container, false)
        fee_list = view.findViewById(R.id.fee_list)
        listAdapter = Fee_expandadap(
            activity, listDataHeader, listDataChild, id_array, 1,
            object : Fee_expandadap.OnItemClickListner {
                override fun onItemClick(groupPosition: Int, childPosition: Int) {
                    val childObj: Fee_pojo? = listDataChild.get(listDataHeader[groupPosition])
                        ?.get(childPosition)
                    // A null row or a paid row ends the tap here without toggling or recounting.
                    if (childObj?.isPaid ?: false) return

                    if (childObj?.isChecked ?: false) {
                        // Mandatory items stay selected
                        if (childObj?.paymentmandatory != "1") {
                            childObj!!.isChecked = false
                        }
                    } else {
                        childObj?.isChecked = true
                    }
                    // Recounts and reports to the activity before the adapter is refreshed.
                    getAmount()
                    listDataChild.get(listDataHeader.get(groupPosition))!!
                        .set(childPosition, childObj!!)
                    listAdapter?.notify_data(listDataChild)
                }
            })
        fee_list?.setAdapter(listAdapter)

        // Expand every group on load.
        for (i in 0 until listDataHeader.size) {
            fee_list?.expandGroup(i)
        }

        listAdapter?.notifyDataSetChanged()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Reports the total of any rows already checked as soon as the fragment resumes, before
        // any tap.
        getAmount()
    }

    /**
     * Every header in listDataHeader needs an entry in listDataChild, because fees?.size!! throws
     * on a missing one.
     */
    private fun getAmount() {
        var totalBase = 0f
        var totalFine = 0f
        var totalDiscount = 0f

        val allArray = JSONArray()
        for (z in 0 until listDataHeader.size) {
            var fees = listDataChild.get(listDataHeader.get(z))
            var checkedTotalBase = 0f
            var checkedTotalFine = 0f
            var checkedTotalDiscount = 0f
            for (b in 0 until fees?.size!!) {
                var ch = fees.get(b)
                if (ch?.isChecked == true) {
                    // Checked rows with any status other than "0" are left out of all three sums.
                    if (ch.status == "0") {
                        val amount = ch.amt.toFloat()
                        val fine = ch.fine.toFloat()
                        val discount = ch.discount.toFloat()

                        checkedTotalBase += amount
                        checkedTotalFine += fine
                        checkedTotalDiscount += discount
                    }
                }
            }

            // Example: one checked group with amt "200", fine "10" and discount "30" adds an
            // object with amount "200.0", fine "10.0" and discount "30.0", and gives a total of
            // 180. A group whose checked base is 0 is skipped, discount included.
            if (checkedTotalBase > 0) {
                val eachObj = JSONObject()

                try {
                    eachObj.put("feessubcategoryid", id_array.get(z))
                    eachObj.put("amount", checkedTotalBase.toString())
                    eachObj.put("fine", checkedTotalFine.toString())
                    // Unlike FeesPaid, each object also carries the discount.
                    eachObj.put("discount", checkedTotalDiscount.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                allArray.put(eachObj)

                totalBase += checkedTotalBase
                totalFine += checkedTotalFine
                totalDiscount += checkedTotalDiscount

            }
        }

        total = (totalBase + totalFine) - totalDiscount
        // The next line casts the host to FeesActivity, which throws ClassCastException under any
        // other activity. That activity receives the net total and the array built above.
        Log.d("fee all", allArray.toString())
        (activity as FeesActivity).setTotalSelectedAmount(total, allArray)
    }
}
