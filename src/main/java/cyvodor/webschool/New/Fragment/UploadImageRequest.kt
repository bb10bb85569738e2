/*
 * Builds a multipart POST for Volley. getParams supplies the text fields, and getByteData supplies
 * one file part built from the given bytes, named after the last path segment of the uri's text.
 */
package cyvodor.webschool.New.Fragment

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import cyvodor.webschool.utils.VolleyMultipartRequest
import java.io.File

/**
 * Uploads a picture as the "attachment" part, with the params as text parts.
 */
internal class UploadImageRequest(url: String, private val params: HashMap<String, String>, private val uri: Uri?, private val bytes: ByteArray, listener: Response.Listener<NetworkResponse>, errorListener: Response.ErrorListener) : VolleyMultipartRequest(Request.Method.POST, url, listener, errorListener) {

    override fun getParams(): Map<String, String> {
        return params
    }

    override fun getByteData(): Map<String, DataPart> {
        // The part's content is the bytes passed in; the uri only supplies the file name.
        return hashMapOf("attachment" to DataPart(File(uri.toString()).name, bytes))
    }
}
