/*
 * Loads the user's exams from the examlist endpoint into a RecyclerView and opens a tapped exam's
 * url in SimpleWebViewActivity with downloads enabled. The request, list fill and adapter setup
 * all run in onCreateView. The callback writes into the examList field that the tap handler reads
 * by position.
 */
package cyvodor.webschool.New.Fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cyvodor.webschool.New.Activity.SimpleWebViewActivity
import cyvodor.webschool.New.Adaptor.ExamResultAdap
import cyvodor.webschool.New.ExamResultModel
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load

/**
 * The user's exams; tapping one opens its page in a web view.
 */
class ExamList : Fragment() {
    private val examList = ArrayList<ExamResultModel>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_exam_result, container, false)
        val examsRV = view.findViewById<RecyclerView>(R.id.resultsRV)
        val noData = view.findViewById<ConstraintLayout>(R.id.noData)
        examsRV.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        val params = HashMap<String, String>()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: "0"
        // Guardians also send the chosen child's id, as SimpleWebViewActivity does for its POST.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian")
            params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: "0"
        // The callback clears examList first, so a repeat answer replaces the rows instead of
        // appending.
        Volley_load(activity, this, "examlist", params) { array ->
            examList.clear()
            for (i in 0 until array.length()) {
                val exam = array.getJSONObject(i)
                // Each row title is the name with the date in parentheses, e.g. name "Midterm" and
                // date "X" give "Midterm (X)"; missing fields become empty strings.
                examList.add(ExamResultModel(exam.optString("name") + " (" + exam.optString("date") + ")", exam.optString("url")))
            }
            // The empty-state view shows only when no exam came back.
            noData.visibility = if (examList.isEmpty()) View.VISIBLE else View.GONE
            // The pos from a tap indexes examList, the same list given to the adapter.
            examsRV.adapter = ExamResultAdap(context, examList, "View") { pos ->
                val intent = Intent(activity, SimpleWebViewActivity::class.java)
                intent.putExtra("url", examList[pos].url)
                // No "request" extra is set, so the page is fetched with a plain load, not the
                // credential POST.
                intent.putExtra("download", true)
                startActivity(intent)
            }
        }
        return view
    }
}
