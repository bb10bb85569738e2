/*
 * Sends a Volley POST request whose form body is the given parameter map, returned as is by
 * getParams. The response string goes to listener and failures go to errorListener.
 */
package cyvodor.webschool.New.Fragment

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest

internal class NotificationsRequest(url: String, private val params: MutableMap<String, String>, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        return this.params
    }
}
