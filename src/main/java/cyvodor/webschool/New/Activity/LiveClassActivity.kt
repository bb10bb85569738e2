/*
 * Hosts a single ClassroomLessons fragment and passes it the "jwt" string from the launching
 * intent through zoomJWT.
 */
package cyvodor.webschool.New.Activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import cyvodor.webschool.New.Fragment.ClassroomLessons
import cyvodor.webschool.R

class LiveClassActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_class)
        var toolbar=findViewById<Toolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        var frag = ClassroomLessons()
        // A missing extra becomes the text "null" through toString.
        frag.zoomJWT = intent.getStringExtra("jwt").toString()
        // Adds the fragment only on a fresh start; after recreation the fragment manager restores
        // the earlier one, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.fragment_container, frag, "ClassroomLessons")
                .commit()
        }
    }
}
