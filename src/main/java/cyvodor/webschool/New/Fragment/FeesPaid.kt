/*
 * Shows fee groups in an expandable list and lets the user tick fee rows to select them.
 * listDataHeader holds the group names, listDataChild maps each name to its Fee_pojo rows, and
 * id_array holds the subcategory id for the header at the same index. The caller must fill all
 * three, kept index-aligned, before the view is created. Each tap toggles a row, calls getAmount
 * to recompute total, writes the row back and refreshes the adapter.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView

import androidx.fragment.app.Fragment

import cyvodor.webschool.New.Adaptor.Fee_expandadap
import cyvodor.webschool.Pojo.Fee_pojo
import cyvodor.webschool.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FeesPaid : Fragment() {
    var listDataHeader: ArrayList<String> = ArrayList()
    var listDataChild: HashMap<String, ArrayList<Fee_pojo>?> = HashMap()
    var id_array: ArrayList<String> = ArrayList()
    var fee_list: ExpandableListView? = null
    var listAdapter: Fee_expandadap? = null
    /**
     * Sum of selected base amounts plus fines, rewritten by getAmount after every tap.
     */
    var total = 0.0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_fees_paid, container, false)

        fee_list = view.findViewById(R.id.fee_list)


        // Passes 2 as the fifth argument, where FeesUnpaid passes 1 to the same adapter.
        listAdapter = Fee_expandadap(
            activity,
            listDataHeader,
            listDataChild,
            id_array,
            2,
            object : Fee_expandadap.OnItemClickListner {
                override fun onItemClick(groupPosition: Int, childPosition: Int) {
                    // childObj is null only when the tapped group's header has no entry in
                    // listDataChild.
                    val childObj = listDataChild[listDataHeader[groupPosition]]
                        ?.get(childPosition)

                    // Paid rows can never be toggled, so a tap on them changes nothing and skips
                    // the recount.
                    if (childObj != null && childObj.isPaid) {
                        return
                    }

                    if (childObj?.isChecked == true) {
                        // Mandatory items stay selected
                        if (childObj.paymentmandatory != "1") {
                            childObj.isChecked = false
                        }
                    } else {
                        childObj?.isChecked = true
                    }

                    // Runs after the toggle, so total already reflects the row's new state.
                    getAmount()

                    listDataChild[listDataHeader[groupPosition]]!!.set(
                        childPosition,
                        childObj!!
                    )

                    // Hands the updated map to the adapter so the check states are redrawn.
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

    /**
     * Unlike FeesUnpaid, total is not recomputed here; it changes only when a row is tapped.
     */
    override fun onResume() {
        super.onResume()
    }

    /**
     * Sums the amt and fine of checked rows whose status is "0", group by group, then sets total
     * to base plus fine. Example: checked rows ("100", "5") and ("50", "0") give 150 + 5 = 155.
     */
    private fun getAmount() {
        val allArray = JSONArray()
        var totalBase = 0.0
        var totalFine = 0.0

        for (z in 0 until listDataHeader.size) {
            val header = listDataHeader[z]
            val child = listDataChild[header]!!
            var checkedTotalBase = 0.0
            var checkedTotalFine = 0.0

            for (b in child.indices) {
                val ch = child[b]
                if (ch.isChecked && ch.status == "0") {
                    val amount = ch.amt.toDouble()
                    val fine = ch.fine.toDouble()

                    checkedTotalBase += amount
                    checkedTotalFine += fine
                }
            }

            // A group counts only if its checked base is above zero, so a lone checked row with
            // amt "0" and fine "10" adds nothing, fine included.
            if (checkedTotalBase > 0) {
                val eachObj = JSONObject()
                try {
                    // id_array[z] is the subcategory id for the header at index z.
                    eachObj.put("feessubcategoryid", id_array[z])
                    eachObj.put("amount", checkedTotalBase.toString())
                    eachObj.put("fine", checkedTotalFine.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                allArray.put(eachObj)

                totalBase += checkedTotalBase
                totalFine += checkedTotalFine
            }
        }

        total = totalBase + totalFine
    }
}
