package cyvodor.webschool.New.Fragment

import org.json.JSONObject

/**
 * Today's absentees of the employee's classes, as a read-only list.
 */
class Std_attnd_details : Students_list() {
    override val endpoint = "absenteeslist"

    /**
     * Each row has three lines: the name, then course and batch, then the date and reason.
     */
    override fun row(s: JSONObject) = "${s.optString("name")}\n${s.optString("course")} - ${s.optString("batch")}\n${s.optString("date")}: ${s.optString("reason")}"
}
