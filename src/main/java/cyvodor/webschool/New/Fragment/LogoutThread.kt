/*
 * Logs out on a background thread. It waits two seconds, dismisses the progress dialog, clears the
 * stored session through Wschool, then opens Login and finishes the fragment's activity.
 */
package cyvodor.webschool.New.Fragment

import android.app.Dialog
import android.content.Intent
import androidx.fragment.app.Fragment

import cyvodor.webschool.Login
import cyvodor.webschool.Wschool

class LogoutThread(private var dialog: Dialog?, private val profile: Fragment) : Thread() {
    override fun run() {
        try {
            // An interrupted sleep is ignored. The finally block still completes the logout.
            sleep(2000)
        } catch (e: Exception) {
        } finally {
            dialog?.dismiss()
            Wschool.clearAll()
            Wschool.editor.putString("userid", "")
            Wschool.editor.putString("login", "")
            Wschool.editor.putBoolean("logInFlag", false)

            // Marks that a login has happened before, while the other session flags are reset.
            Wschool.editor.putBoolean("alrdy_login", true)

            Wschool.editor.apply()
            // A fragment detached during the wait has no activity to open Login from.
            val intent = Intent(profile.activity ?: return, Login::class.java)

            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION
            profile.startActivity(intent)
            profile.activity?.finish()

        }
    }

}
