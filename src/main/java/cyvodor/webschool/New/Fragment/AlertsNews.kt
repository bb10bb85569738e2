/*
 * Requests news items with "newsfeeds", parses each one's id, title, description, image address
 * and date, and lists them, or falls back to an empty view. onCreateView binds the list and the
 * empty view, sets a vertical layout manager and then starts the request. Its callback rebuilds
 * data and attaches a Newsfeed_Adp after the loop. A tap opens NewsFeedDetails with the item's id
 * and title.
 */
package cyvodor.webschool.New.Fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cyvodor.webschool.New.Activity.NewsFeedDetails
import cyvodor.webschool.New.Adaptor.Newsfeed_Adp
import cyvodor.webschool.Pojo.Newsfd_POJO
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.Volley_load

import java.util.ArrayList
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONObject

class AlertsNews : Fragment() {

    private var newsRv:RecyclerView?= null
    var noNews:ConstraintLayout? = null
    /**
     * Emptied when a reply arrives, so a second load in the same instance shows each entry once.
     */
    var data: ArrayList<Newsfd_POJO> = ArrayList()



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_alerts_news, container, false)

        newsRv = view.findViewById(R.id.newsRv)
        noNews = view.findViewById<ConstraintLayout>(R.id.noNews)

        newsRv?.layoutManager = LinearLayoutManager(
            activity as Context,
            LinearLayoutManager.VERTICAL,
            false
        )

        // Called once the views are bound, since the callback writes to newsRv and noNews.
        show_newsfeed()


        return view
    }

    private fun show_newsfeed() {
        val map: MutableMap<String, String> = HashMap()
        // A missing userid is sent as "0"; the !! calls throw if the preferences object or a
        // stored string is null.
        map["username"] = Wschool.sharedPreferences!!.getString("userid", "0")!!

        // Only a guardian login adds studentid to the request.
        if (Wschool.sharedPreferences!!.getString("login", "0") == "guardian") {
            map["studentid"] = Wschool.sharedPreferences!!.getString("studentid", "0")!!
        }

        Volley_load(
            activity as Context, this, "newsfeeds",
            map
        ) { result: JSONArray ->
            data.clear()
            if (result.length() > 0) {
                for (i in 0 until result.length()) {
                    try {
                        val pojo = Newsfd_POJO()
                        val jsonObject: JSONObject = result.getJSONObject(i)
                        // All five keys must be present; getString throws on a missing one, and
                        // the catch drops only that row.
                        pojo.id = jsonObject.getString("newsfeedsid")
                        pojo.title = jsonObject.getString("newsfeeds_title")
                        pojo.descrp = jsonObject.getString("newsfeeds_description")
                        pojo.img_url = jsonObject.getString("newsfeeds_image")
                        pojo.date = jsonObject.getString("newsfeeds_date")
                        data.add(pojo)
                    }catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The empty view is shown only when no row parsed.
                if (data.isEmpty()) {
                    newsRv?.visibility = View.GONE
                    noNews?.visibility = View.VISIBLE
                }
                // Built even when every row failed, so the list then holds an adapter over an
                // empty list behind the visible empty view.
                val adp = Newsfeed_Adp(
                    data,
                    { item ->
                        val intent =
                            Intent(activity as Context, NewsFeedDetails::class.java)
                        // The details screen receives the id under "news_id" and the title under
                        // "title".
                        intent.putExtra("news_id", item.id)
                        intent.putExtra("title", item.title)
                        startActivity(intent)
                    }, false
                )
                newsRv?.adapter = adp

            } else {
                // An empty array shows the empty view and attaches no adapter.
                newsRv?.visibility = View.GONE
                noNews?.visibility = View.VISIBLE
            }

        }
    }
}
