/*
 * Shows the guardian's children in a vertical list. On creation, the stored user id is posted to
 * "studentlist". Each element of the answer array becomes a Std_selpojo, and the collected list is
 * handed to a new Std_selectnadap. The activity's context is wrapped with the saved language
 * before anything else runs, so its text follows that setting.
 */
package cyvodor.webschool;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import cyvodor.webschool.Pojo.Std_selpojo;
import cyvodor.webschool.utils.LocaleHelper;
import cyvodor.webschool.utils.Volley_load;

/**
 * The guardian's children; tapping one stores it and opens the student home (Std_selectnadap).
 */
public class Student_selection extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_selection);
        RecyclerView list = findViewById(R.id.studentList);
        // The list needs a layout manager before it can show the adapter set later in the
        // callback.
        list.setLayoutManager(new LinearLayoutManager(this));
        HashMap<String, String> params = new HashMap<>();
        // Sends "0" when no user id is stored.
        params.put("username", Wschool.sharedPreferences.getString("userid", "0"));
        // The list stays empty until this callback runs; it builds a fresh list of students each
        // time.
        new Volley_load(this, "studentlist", params, array -> {
            ArrayList<Std_selpojo> students = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // Each field is read with optString, so a missing key gives an empty string rather
                // than an exception.
                JSONObject obj = array.optJSONObject(i);
                Std_selpojo pojo = new Std_selpojo();
                pojo.setName(obj.optString("name"));
                pojo.setCourse(obj.optString("course"));
                pojo.setBatch(obj.optString("batch"));
                pojo.setImg_url(obj.optString("img_url"));
                pojo.setStd_id(obj.optString("std_id"));
                pojo.setStart_yr(obj.optString("start_yr"));
                pojo.setEnd_yr(obj.optString("end_yr"));
                pojo.setAdm_no(obj.optString("adm_no"));
                students.add(pojo);
            }
            // Each answer gets a new adapter, replacing any earlier one.
            list.setAdapter(new Std_selectnadap(this, students));
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context makes this activity's resources load in the saved language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
