/*
 * Posts form params to a server endpoint through Volley and hands the caller a JSON array,
 * optionally behind a progress dialog. Every public constructor routes into the private one, which
 * decides whether a dialog is shown and whether a fragment gates the callback. The success and
 * error paths both end in deliver, which closes the dialog first and then calls back. The request
 * is sent while the object is being constructed, and the object keeps no fields.
 */
package cyvodor.webschool.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

import cyvodor.webschool.R;
import cyvodor.webschool.Wschool;

/**
 * Posts the params to the named endpoint under index.php/user/login/ and hands the reply's "rlt"
 * array to the callback: an empty array when the server says no or the request fails.
 */
public class Volley_load {

    public interface VolleyCallback {
        void getResponse(JSONArray array);
    }

    public Volley_load(Context context, String name, Map<String, String> params, VolleyCallback callback) {
        this(context, null, name, true, params, callback);
    }

    /**
     * Passing false for progress sends the request without any dialog.
     */
    public Volley_load(Context context, String name, Boolean progress, Map<String, String> params, VolleyCallback callback) {
        this(context, null, name, progress, params, callback);
    }

    // The callback is skipped when the fragment is no longer added by the time the reply comes.
    public Volley_load(Context context, Fragment fragment, String name, Map<String, String> params, VolleyCallback callback) {
        this(context, fragment, name, true, params, callback);
    }

    private Volley_load(Context context, Fragment fragment, String name, Boolean progress, Map<String, String> params, VolleyCallback callback) {
        Dialog dialog = null;
        // The dialog is shown before the request is queued, so it covers the whole wait.
        if (progress) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.progressdialog);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
        // Copied to an effectively final local so that both lambdas can capture it.
        final Dialog shown = dialog;
        // The URL is base_URL, then the fixed path, then name; for example, name "emailcreate"
        // posts to the path ending in login/emailcreate.
        StringRequest request = new StringRequest(Request.Method.POST, Wschool.base_URL + "index.php/user/login/" + name,
                response -> {
                    JSONArray array = new JSONArray();
                    try {
                        JSONObject obj = new JSONObject(response);
                        // The empty array is replaced only when sts is "1" and rlt is a JSON
                        // array. Any other sts, or an rlt that is missing or not an array, leaves
                        // it empty.
                        if (obj.getString("sts").equals("1") && obj.optJSONArray("rlt") != null) {
                            array = obj.getJSONArray("rlt");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    deliver(shown, fragment, callback, array);
                },
                error -> deliver(shown, fragment, callback, new JSONArray())) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // A new request queue is created for each call.
        Volley.newRequestQueue(context).add(request);
    }

    private static void deliver(Dialog dialog, Fragment fragment, VolleyCallback callback, JSONArray array) {
        // The isShowing check keeps an already closed dialog from being dismissed again.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // A null fragment, as from the activity constructors, always gets the callback. A fragment
        // that is no longer added gets nothing, though its dialog has already been dismissed.
        if (fragment == null || fragment.isAdded()) {
            callback.getResponse(array);
        }
    }
}
