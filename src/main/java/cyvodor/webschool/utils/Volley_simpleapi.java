/*
 * Sends one POST and reduces the reply to a yes or no for the caller. It shows no dialog and
 * checks no lifecycle, so the callback runs whenever the reply arrives.
 */
package cyvodor.webschool.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.Map;

import cyvodor.webschool.Wschool;

/**
 * Posts the params to the named endpoint under index.php/user/login/ and tells whether the server
 * answered "sts" "1".
 */
public class Volley_simpleapi {

    public interface VolleyCallback {
        void getResponse(boolean success);
    }

    public Volley_simpleapi(Context context, String name, Map<String, String> params, VolleyCallback callback) {
        StringRequest request = new StringRequest(Request.Method.POST, Wschool.base_URL + "index.php/user/login/" + name,
                response -> {
                    boolean success = false;
                    try {
                        // A reply that is not JSON, or has no sts, throws here and leaves success
                        // false. Network errors below also report false, so the callback cannot
                        // tell a refusal from a failure.
                        success = new JSONObject(response).getString("sts").equals("1");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callback.getResponse(success);
                },
                error -> callback.getResponse(false)) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        Volley.newRequestQueue(context).add(request);
    }
}
