/*
 * Checks the typed user name and password against the applogin endpoint. On success it copies the
 * returned profile into the shared Wschool preferences and opens the home screen for the saved
 * role. onCreate decides whether the form is needed at all. login() runs the request and writes
 * the session, and openHome() picks the target activity from the stored "login" value and closes
 * this one. The logInFlag preference switches between these two paths, so it is put last, in the
 * same editor batch as the profile.
 */
package cyvodor.webschool;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import cyvodor.webschool.New.Activity.EmployeeActivity;
import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.utils.LocaleHelper;

/**
 * Logs the user in, stores the session the other screens read, and opens the home of the user's
 * role. A stored login goes straight on.
 */
public class Login extends AppCompatActivity {

    /**
     * Profile fields copied as strings; a key missing from the reply is stored as an empty string
     * by optString, not skipped.
     */
    private static final String[] TEXT_KEYS = {"user_name", "user_email", "user_mobile", "user_city", "user_state",
            "user_zipcode", "user_country", "school_name", "school_logo", "school_facebook", "school_twitter",
            "school_youtube", "school_website", "start_yr", "end_yr", "studentid", "student_name", "student_image",
            "student_admissionno"};
    /**
     * Feature switches stored as booleans; a missing or non-boolean value becomes false through
     * optBoolean.
     */
    private static final String[] FLAG_KEYS = {"foodorderbutton", "canteenbutton", "pickupbutton"};

    EditText username, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved session skips the form entirely; setContentView is never reached, so the view
        // fields stay null on this path.
        if (Wschool.sharedPreferences.getBoolean("logInFlag", false)) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_login);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        Button login = findViewById(R.id.login);
        login.setOnClickListener(v -> login());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    private void login() {
        // Only the user name is trimmed; the password is sent exactly as typed, spaces included.
        final String user = username.getText().toString().trim();
        final String pass = password.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) {
            Toast.makeText(this, R.string.enter_all_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        final Map<String, String> params = new HashMap<>();
        params.put("username", user);
        params.put("password", pass);
        StringRequest request = new StringRequest(Request.Method.POST, Wschool.base_URL + "index.php/user/login/applogin",
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Any sts other than "1" is a refusal: the server's msg is shown and
                        // nothing is stored. A missing sts throws and lands in the catch below.
                        if (!obj.getString("sts").equals("1")) {
                            Toast.makeText(this, obj.optString("msg"), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        JSONObject user_obj = obj.getJSONObject("rlt");
                        // The typed credentials, not server values, are stored; other screens
                        // resend them as username and password.
                        Wschool.editor.putString("userid", user);
                        Wschool.editor.putString("password", pass);
                        Wschool.editor.putString("login", user_obj.getString("login"));
                        for (String key : TEXT_KEYS) {
                            Wschool.editor.putString(key, user_obj.optString(key));
                        }
                        for (String key : FLAG_KEYS) {
                            Wschool.editor.putBoolean(key, user_obj.optBoolean(key));
                        }
                        // Put last in the same batch, so apply() commits it together with the
                        // profile; openHome then reads the role just written.
                        Wschool.editor.putBoolean("logInFlag", true);
                        Wschool.editor.apply();
                        openHome();
                    } catch (Exception e) {
                        // A reply that is not JSON or lacks rlt or login ends here, before
                        // logInFlag is set, and shows the generic error.
                        e.printStackTrace();
                        Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()) {
            // Volley calls this to build the form-encoded POST body from the two fields.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // A new request queue is created for each tap.
        Volley.newRequestQueue(this).add(request);
    }

    /**
     * Students open their home, guardians pick a child first (unless one is chosen), employees open theirs.
     */
    private void openHome() {
        String role = Wschool.sharedPreferences.getString("login", "");
        // Sets the global Wschool.employee_log flag to match the role read back from preferences.
        Wschool.employee_log = role.equals("employee");
        Class<?> home = StudentsActivity.class;
        // Example: "guardian" with no stored studentid goes to Student_selection. "guardian" with
        // one, "student", or any other value falls through to StudentsActivity.
        if (role.equals("employee")) {
            home = EmployeeActivity.class;
        } else if (role.equals("guardian") && Wschool.sharedPreferences.getString("studentid", "").isEmpty()) {
            home = Student_selection.class;
        }
        startActivity(new Intent(this, home));
        // Finishing removes the login screen from the back stack, so Back from the home does not
        // return here.
        finish();
    }
}
