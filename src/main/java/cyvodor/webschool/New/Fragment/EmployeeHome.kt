/*
 * Shows the employee home layout and wires four cards. Each card starts one activity with a fresh
 * Intent from the host activity; nothing is loaded or kept.
 */
package cyvodor.webschool.New.Fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import cyvodor.webschool.New.Activity.Assignments
import cyvodor.webschool.New.Activity.AttendanceActivity
import cyvodor.webschool.New.Activity.EmployeeAttendance
import cyvodor.webschool.New.Activity.TimeTable
import cyvodor.webschool.R

/**
 * The employee's home tab: cards that open the employee's screens.
 */
class EmployeeHome : Fragment() {

    /**
     * The root is inflated without attaching, as a fragment's view must be; the fragment manager
     * attaches the returned root.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_employee_home, container, false)
        // No extras are passed; each target activity receives only its class in the Intent.
        root.findViewById<CardView>(R.id.timetableCV).setOnClickListener { startActivity(Intent(activity, TimeTable::class.java)) }
        root.findViewById<CardView>(R.id.leaveCV).setOnClickListener { startActivity(Intent(activity, AttendanceActivity::class.java)) }
        root.findViewById<CardView>(R.id.attendanceCV).setOnClickListener { startActivity(Intent(activity, EmployeeAttendance::class.java)) }
        root.findViewById<CardView>(R.id.assignmentCV).setOnClickListener { startActivity(Intent(activity, Assignments::class.java)) }
        return root
    }
}
