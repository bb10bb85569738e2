/*
 * Shows the attendance details layout with no data of its own; like the other screens, it takes
 * its base context from LocaleHelper.onAttach.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import cyvodor.webschool.R
import cyvodor.webschool.utils.LocaleHelper

class AttendanceDetails : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attendance_details)

    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

}
