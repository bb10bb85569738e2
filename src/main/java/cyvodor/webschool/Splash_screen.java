/*
 * Decides where the app goes after launch. A logged-in user is routed by a server version check,
 * and anyone else waits for a tap on the start button. The check sends the stored user details to
 * a version endpoint. It stores the returned account status in Wschool.accountStatus and compares
 * the server version with the installed versionName. An outdated install gets an update prompt.
 * Every other result, including network and parse failures, goes through gotoLogin. gotoLogin
 * either opens Login or, when the account status is 2, shows a maintenance notice.
 */
package cyvodor.webschool;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import cyvodor.webschool.utils.LocaleHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Splash_screen extends Activity {


    Thread splashTread;


    /**
     * These four views are shared-element sources for navigateLogin; their transition names there
     * must match the ones the Login layout uses.
     */
    ImageView bgImage;
    ImageView university;
    TextView title;
    TextView subtitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        Window window = getWindow();
        // The status bar colour is only applied when the window draws the system bar backgrounds
        // itself, hence this flag first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));

        CardView startbtn = findViewById(R.id.startButton);
        bgImage = findViewById(R.id.background_image_view);
        university = findViewById(R.id.university);
        title = findViewById(cyvodor.erp.R.id.title);
        subtitle = findViewById(R.id.sub_title);

        try {
            String version = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // INVISIBLE keeps the button's layout space, so the other views do not shift while the
        // version check runs.
        if (Wschool.sharedPreferences.getBoolean("logInFlag", false)) {
            startbtn.setVisibility(View.INVISIBLE);
            checkVersion();
        } else {

            startbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateLogin();
                }
            });
        }

        // POST_NOTIFICATIONS only exists as a runtime permission from API 33. The request runs
        // alongside the version check and does not hold up navigation here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleHelper.onAttach becomes the base context, so resources for
        // this screen resolve through it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }


    /**
     * Called only when logInFlag is set. Every path ends either in gotoLogin or in
     * alertForUpdation.
     */
    private void checkVersion() {
        final Map<String, String> params = new HashMap<String, String>();
        // Missing values are sent as "0" rather than omitted.
        params.put("username", Wschool.sharedPreferences.getString("userid", "0"));
        String mobileRole = Wschool.sharedPreferences.getString("login", "0");
        // A guardian login must carry a selected student. Without one, no request is made and the
        // flow goes straight to gotoLogin.
        if (mobileRole.equals("guardian")) {
            String studentId = Wschool.sharedPreferences.getString("studentid", "");
            if (studentId.equals("")) {
                gotoLogin();
                return;
            } else {
                params.put("studentid", studentId);
            }
        }
        params.put("type", "android");

        // POST body is the form-encoded params map returned by getParams below.
        StringRequest sr = new StringRequest(Request.Method.POST, Wschool.base_URL + "index.php/user/login/" + "currentversion",  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    JSONObject responseObj = new JSONObject(response);
                    // getString and getBoolean throw on a missing key. The outer catch then sends
                    // the flow to gotoLogin with accountStatus possibly not yet updated.
                    String currentVersion = responseObj.getString("version");
                    Boolean isCritical = responseObj.getBoolean("iscritical");
                    // Stored before the version comparison so that gotoLogin, reached from any
                    // later branch, sees this response's status; an absent key gives -1.
                    Wschool.accountStatus = responseObj.optInt("account_status", -1);
                    try {
                        String version = getApplicationContext().getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        // Versions are compared part by part as whole numbers, so "1.10" ranks
                        // above "1.9"; a missing part counts as 0. A part that is not a number
                        // throws and falls through to gotoLogin.
                        String[] currVerNb = version.split("\\.");
                        String[] webVerNb = currentVersion.split("\\.");
                        // Example: installed "1.9", server "1.10". At k=0, 1 vs 1 gives 0. At k=1,
                        // 9 vs 10 gives -1, so the update prompt shows. "1.2" vs "1.2.0" stays 0
                        // through k=2 and goes on to gotoLogin.
                        int order = 0;
                        for (int k = 0; order == 0 && k < Math.max(currVerNb.length, webVerNb.length); k++) {
                            order = Integer.compare(k < currVerNb.length ? Integer.parseInt(currVerNb[k]) : 0, k < webVerNb.length ? Integer.parseInt(webVerNb[k]) : 0);
                        }
                        // Equal or newer installs are never prompted.
                        if (order < 0) {
                            alertForUpdation(isCritical);
                        } else {
                            gotoLogin();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                        gotoLogin();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    gotoLogin();
                }

            }

        },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley failure, including timeouts after the one retry, takes this
                        // path, using whatever accountStatus already held.
                        gotoLogin();
                    }
                }

        ) {

            @Override
            protected Map<String, String> getParams() {
                // Returns the map built above, so the guardian's studentid is included only when
                // it was added before the request was created.
                return params;
            }

        };

        // A fresh request queue is created for each call.
        Volley.newRequestQueue(Splash_screen.this).add(sr);
        // Volley's default timeout with one retry and a 1.0 multiplier, so a server that never
        // answers ends in gotoLogin. This runs after add() but before the queue dispatches, so it
        // still applies to this request.
        sr.setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                1,
                1.0f));


    }

    /**
     * Shows a non-cancelable update prompt. When isCritical is true, only "Update Now" is
     * offered, so the user cannot reach Login from here.
     */
    void alertForUpdation(Boolean isCritical) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);
        alertDialogBuilder.setTitle(R.string.app_name);
        // set dialog message
        alertDialogBuilder
                .setMessage("Please update for better performance")
                .setCancelable(false)
                .setPositiveButton("Update Now",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                final String appPackageName = getPackageName();
                                try {
                                    // The market: scheme opens the store app directly. If no
                                    // activity handles it, the same page is opened through the web
                                    // URL.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                                // Finishing here means returning from the store does not land back
                                // on the splash screen.
                                Splash_screen.this.finish();


                            }
                        });

        // for mandotory update we are setting this to false
        if (!isCritical) {
            // "Later" continues as if no update was needed, so a maintenance status can still show
            // its dialog.
            alertDialogBuilder.setNegativeButton("Later",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            gotoLogin();
                        }
                    });
        }

        AlertDialog alertDialog = alertDialogBuilder.create();
        // This title replaces the app_name title set on the builder.
        alertDialog.setTitle("New Update Available");
        // show it
        alertDialog.show();


    }

    /**
     * Opens Login with a shared-element transition for the four header views. Unlike navLogin, it
     * does not finish this activity, so Back from Login returns here.
     */
    private void navigateLogin() {
        Intent i = new Intent(Splash_screen.this, Login.class);
        Pair[] pairs = new Pair[4];
        pairs[0] = new Pair<View, String>(bgImage, "background_image_view");
        pairs[1] = new Pair<View, String>(university, "university");
        pairs[2] = new Pair<View, String>(title, "title");
        pairs[3] = new Pair<View, String>(subtitle, "sub_title");
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this, pairs);
        startActivity(i, options.toBundle());
    }


    /**
     * Only status 2 stops navigation. Status 1, the -1 default from a response without the key,
     * and any other value all open Login.
     */
    void gotoLogin() {
        // account status 2 means the system is under maintenance
        if (Wschool.accountStatus == 1) {
            navLogin();
        } else if (Wschool.accountStatus == 2) {
            alertMaintenance();
        }else {
            navLogin();
        }
    }

    void navLogin() {
        Intent i = new Intent(Splash_screen.this, Login.class);
        // No animation, and the splash is finished, so it is removed from the back stack.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
        finish();
    }

    /**
     * OK only dismisses the dialog. There is no navigation, so the user stays on the splash screen
     * until the app is relaunched.
     */
    void alertMaintenance() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                this);
        alertDialogBuilder.setTitle(R.string.app_name);
        // set dialog message
        alertDialogBuilder
                .setMessage("System under maintance, try after some time")
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Maintance");
        // show it
        alertDialog.show();


    }
}
