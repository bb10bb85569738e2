package cyvodor.webschool.New.Fragment

import android.app.Dialog
import android.content.Intent

import cyvodor.webschool.Login
import cyvodor.webschool.Wschool

/**
 * Does the same logout work as StudentClassroom.logoutUser, but for StudentHome. The preference
 * keys and order must stay the same in both places.
 */
class LogoutThread(private val dialog: Dialog, private val home: StudentHome) : Thread() {

    override fun run() {
        try {
            sleep(2 * 1000.toLong())

        } catch (e: Exception) {

        } finally {
            // The session is cleared and Login opened even if the 2 second wait is interrupted.
            dialog.dismiss()
            Wschool.clearAll()
            Wschool.editor.putString("userid", "")
            Wschool.editor.putString("login", "")
            Wschool.editor.putBoolean("logInFlag", false)
            Wschool.editor.putBoolean("alrdy_login", true)
            Wschool.editor.apply()
            val intent = Intent(home.activity, Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NO_ANIMATION

            // Goes through the fragment's activity, which is null if the fragment has been
            // detached during the wait.
            home.startActivity(intent)
            home.activity?.finish()
        }
    }
}
