/*
 * Lists the Details_POJO items in data through Details_adp, or shows only the no-data view when
 * data is empty. data must be set before the view is created.
 */
package cyvodor.webschool.New.Fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView

import androidx.fragment.app.Fragment

import cyvodor.webschool.New.Adaptor.Details_adp
import cyvodor.webschool.Pojo.Details_POJO
import cyvodor.webschool.R

class LibraryList : Fragment() {
    var data: ArrayList<Details_POJO> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_library_list, container, false)
        val list: ListView? = view.findViewById(R.id.detail_list)
        val noData: View? = view.findViewById(cyvodor.erp.R.id.noData)

        // Exactly one of the list and the no-data view is made visible, and the adapter is
        // attached only when there are items.
        if (data.size == 0) {
            list?.visibility = View.GONE
            noData?.visibility = View.VISIBLE
        } else {
            list?.visibility = View.VISIBLE
            noData?.visibility = View.GONE
            list?.adapter = Details_adp(activity, data)
        }
        return view
    }
}
