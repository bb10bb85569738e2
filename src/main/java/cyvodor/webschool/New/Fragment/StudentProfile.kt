/*
 * Shows the signed-in student's profile and the account actions around it. When the view is
 * created, the stored user id and login type are sent through Volley_load. The reply fills the
 * header and the three tab fragments, and only then is the tab pager built. The logout icon opens
 * a bottom sheet for switching student (guardians only), changing language or logging out. If the
 * reply allows it, tapping the picture or the edit icon opens an image picker. The picked Uri
 * comes back through the registered result callback to loadProfileImage, which shows a preview and
 * uploads the file's bytes as a multipart request.
 */
package cyvodor.webschool.New.Fragment

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import cyvodor.webschool.Adapter.SpinnerAdapter
import cyvodor.webschool.New.Activity.StudentsActivity
import cyvodor.webschool.R
import cyvodor.webschool.Student_selection
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.PreferenceUtils
import cyvodor.webschool.utils.ViewPagerAdapter
import cyvodor.webschool.utils.VolleyMultipartRequest
import cyvodor.webschool.utils.Volley_load

import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.HashMap

import org.json.JSONException
import org.json.JSONObject

class StudentProfile : Fragment() {
    /**
     * Holds the queue of the latest upload so that upload's success listener can clear its cache.
     * It stays null until uploadImage has run once.
     */
    private var rQueue: RequestQueue? = null
    var edit: ImageView? = null
    var tabs: TabLayout? = null
    var pic: ImageView? = null
    var viewPager: ViewPager? = null
    var std: TextView? = null
    var nameStudent: TextView? = null
    var adapter: ViewPagerAdapter? = null
    /**
     * Created once with the fragment and reused across view creations. show_profile writes their
     * text fields before handing them to the pager adapter.
     */
    val about = ProfileAbout()
    val parent = ProfileParent()
    val guardian = ProfileGuardian()
    var logout: ImageView? = null
    /**
     * Last index chosen in the language spinner, read by the OK button: 0 gives "en", 1 gives "ar"
     * and 2 gives "fr". Any other index stores no language but still restarts the screen.
     */
    var position_value = 0

    /**
     * registerForActivityResult must be called before the fragment is started, which is why the
     * launcher is built as a field initializer and not inside the click handler.
     */
    private val startForProfileImageResult = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val resultCode = result.resultCode
        val data = result.data
        // Only RESULT_OK and the picker's own error code are handled. Any other result, such as a
        // cancel, is ignored.
        when (resultCode) {
            Activity.RESULT_OK -> {
                // If the intent carries no data, a null Uri goes on to loadProfileImage. getBytes
                // then returns an empty array for the upload.
                val fileUri = data?.data
                loadProfileImage(fileUri)

            }
            ImagePicker.RESULT_ERROR -> {
                Toast.makeText(
                    activity,
                    ImagePicker.getError(data),
                    Toast.LENGTH_SHORT
                ).show()
            }
            else -> {
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootview: View = inflater.inflate(R.layout.fragment_student_profile, container, false)

        tabs = rootview.findViewById(cyvodor.erp.R.id.tabs)

        viewPager = rootview.findViewById(cyvodor.erp.R.id.viewPager)
        // The tabs are this fragment's own children, so they come back with its view.
        adapter = ViewPagerAdapter(childFragmentManager)

        nameStudent = rootview.findViewById(cyvodor.erp.R.id.name)
        std = rootview.findViewById(cyvodor.erp.R.id.std)
        pic = rootview.findViewById(cyvodor.erp.R.id.pic)
        edit = rootview.findViewById(cyvodor.erp.R.id.edit)
        logout = rootview.findViewById(cyvodor.erp.R.id.logout)
        val headerTitle = rootview.findViewById<TextView>(cyvodor.erp.R.id.toolbar_tittle)
        val app_bar = rootview.findViewById<AppBarLayout>(cyvodor.erp.R.id.app_bar)
        // The listener is given the toolbar title view and this fragment, and is called on every
        // vertical offset change of the app bar.
        app_bar.addOnOffsetChangedListener(ProfileOffsetListener(headerTitle, this))
        logout?.setOnClickListener { showBottomSheetDialogFragment() }
        // The edit icon stays hidden, and the picture has no click handler, until the profile
        // reply sets userpic_upload to true.
        edit?.visibility = View.GONE
        // The request is asynchronous, so the view is returned empty. The name, class line,
        // picture and tabs appear only when the callback runs.
        show_profile()
        return rootview
    }

    /**
     * Called only from the profile callback. It gives the edit icon and the picture the same
     * picker handler.
     */
    fun setupEditButton() {
        edit?.visibility = View.VISIBLE
        edit?.setOnClickListener { onProfileImageClick() }
        pic?.setOnClickListener { onProfileImageClick() }
    }

    fun showBottomSheetDialogFragment() {
        // When the fragment is detached, activity is null, so no dialog is built and nothing is
        // shown.
        val dialog = activity?.let { BottomSheetDialog(it) }
        val view = layoutInflater.inflate(R.layout.bottomsheet_logout_list, null)
        view.findViewById<LinearLayout>(R.id.switchStudent).setOnClickListener {
            switchStudent()
        }
        // The "login" key defaults to "0", so a missing key behaves as a non-guardian. In that
        // case the row keeps the visibility set in the layout.
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            view.findViewById<LinearLayout>(R.id.switchStudent).visibility = View.VISIBLE
        }
        view.findViewById<LinearLayout>(R.id.language).setOnClickListener {
            switchLanguage()
        }
        view.findViewById<LinearLayout>(R.id.logout).setOnClickListener {
            logoutUser()
        }
        dialog?.setContentView(view)
        dialog?.show()
    }

    fun switchStudent() {
        Wschool.from_main = true
        val intent = Intent(activity, Student_selection::class.java)
        // finish() only schedules the activity's teardown, so the fragment is still attached when
        // startActivity runs on the next line.
        activity?.finish()
        startActivity(intent)
    }

    /**
     * The progress dialog is shown first and then passed, along with this fragment, to
     * LogoutThread. The thread runs the logout off the main thread, and closing the dialog is left
     * to it.
     */
    fun logoutUser() {
        val progressDialog = activity?.let { Dialog(it) }
        progressDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog?.setContentView(R.layout.progressdialog)
        progressDialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        // A transparent window background lets only the progressdialog layout show, stretched to
        // full width.
        progressDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog?.show()
        val thread: Thread = LogoutThread(progressDialog, this)
        thread.start()
    }

    fun switchLanguage() {

        // requireActivity throws IllegalStateException when the fragment is detached, unlike the
        // null-safe activity calls used elsewhere.
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_language)
        dialog.setCancelable(true)
        val spinner: Spinner = dialog.findViewById(R.id.spinner1)

        // The order of the languages array must match the index mapping in the OK handler:
        // English, then Arabic, then French.
        val data: Array<String> = resources.getStringArray(R.array.languages)
        val adapter = SpinnerAdapter(
           activity,
            data
        )
        val buttonOK = dialog.findViewById<Button>(R.id.buttonOk)
        val buttonCancel = dialog.findViewById<Button>(R.id.buttonCancel)
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                position_value = position

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                position_value = 0
            }
        }

        // The choice is written to preferences and to the locale. Then StudentsActivity is
        // finished and started again, so its screens are rebuilt after the change.
        buttonOK.setOnClickListener(View.OnClickListener {
            if (position_value == 0) {
                PreferenceUtils.setLanguage(context, "en")
                LocaleHelper.setLocale(context, "en")

            } else if (position_value == 1) {
                PreferenceUtils.setLanguage(context, "ar")
                LocaleHelper.setLocale(context, "ar")

            } else if (position_value == 2) {
                PreferenceUtils.setLanguage(context, "fr")
                LocaleHelper.setLocale(context, "fr")

            }
            dialog.dismiss()
            activity?.finish()
            val intent = Intent(activity, StudentsActivity::class.java)
            startActivity(intent)
        })
        buttonCancel.setOnClickListener(View.OnClickListener { dialog.dismiss() })

        dialog.show()
    }

    private fun show_profile() {
        val params = HashMap<String, String>()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: "0"
        var loginType: String? = Wschool.sharedPreferences.getString("login", "0")
        if (loginType == null) {
            loginType = "0"
        }
        // For a guardian login, the stored studentid is added as well, so the request names the
        // selected student along with the user.
        if (loginType == "guardian") {
            params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: "0"
        }

        // Student profile
        Volley_load(
            activity,
            this,
            "profile",
            params
        ) { result ->
            try {
                // The result is read as a JSON array whose first element is the profile. Any
                // exception in this block, such as an empty array or a detached fragment when
                // resources is read, is caught and ignored. The header and tabs then stay empty.
                val profile = result.getJSONObject(0)
                val course = profile.optString("course")
                val batch = profile.optString("batch")
                val address = profile.optString("presentaddress")
                val city = profile.optString("st_city")
                val state = profile.optString("st_state")
                val country = profile.optString("st_country")
                val pin = profile.optString("st_pincode")
                // For example, course "5" and batch "A" give the class string followed by " 5 -
                // A".
                val classBatch =
                    resources.getString(R.string.classString) + " " + course + " - " + batch
                nameStudent?.text = profile.optString("name")
                std?.text = classBatch
                Picasso.get().load(profile.optString("proflie_pic"))
                    .transform(CircleTransform()).into(pic)
                // optString returns "" for a missing key, so absent fields show as blank text and
                // do not throw.
                about.roll = profile.optString("st_rollno")
                about.admission = profile.optString("st_admissionno")
                about.phoneNo = profile.optString("st_phone")
                about.email = profile.optString("st_email")
                about.dob = profile.optString("st_dob")
                // Five lines in a fixed order. A missing part leaves its line empty; for example,
                // no st_city gives an empty second line.
                about.address = "$address\n$city\n$state\n$country\nPincode - $pin"
                parent.fJob = profile.optString("father_job")
                parent.fName = profile.optString("father_name")
                parent.fPhone = profile.optString("father_mobile")
                parent.mJob = profile.optString("mother_job")
                parent.mName = profile.optString("mother_name")
                parent.mPhone = profile.optString("mother_mobile")
                guardian.name = profile.optString("gu_name")
                guardian.email = profile.optString("gu_email")
                guardian.address = profile.optString("gu_address")
                guardian.phone = profile.optString("gu_phone")
                guardian.relation = profile.optString("gu_relation")
                guardian.education = profile.optString("gu_education")

                // An absent or false userpic_upload leaves the picture read-only.
                if (profile.optBoolean("userpic_upload", false)) {
                    setupEditButton()
                }


                // Pages are added only after all three fragments have been filled. The order of
                // these calls sets the tab order: about, parents, guardian.
                adapter?.addFragment(about, resources.getString(R.string.about))
                adapter?.addFragment(parent, resources.getString(R.string.parents))
                adapter?.addFragment(guardian, resources.getString(R.string.guardian))
                viewPager?.adapter = adapter
                tabs?.setupWithViewPager(viewPager)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * The preview is shown before the upload starts and is not undone if the upload fails.
     */
    fun loadProfileImage(uri: Uri?) {
        Picasso.get()
            .load(uri)
            .transform(CircleTransform())
            .into(pic)
        uploadImage(uri)
    }

    /**
     * createIntent hands the built intent to the launcher instead of starting it here, so the
     * result returns through startForProfileImageResult. If the fragment is detached, nothing
     * happens.
     */
    fun onProfileImageClick() {
        activity?.let {
            ImagePicker.with(it)

                .cropSquare()                    //Crop square image, its same as crop(1f, 1f)
                .compress(1024)            //Final image size will be less than 1 MB(Optional)
                .maxResultSize(
                    1080,
                    1080
                )   //Final image resolution will be less than 1080 x 1080(Optional)
                .createIntent { intent ->
                    startForProfileImageResult.launch(intent)
                }
        }
    }

    /**
     * Sends username, the password and, for guardians, studentid to the saveuserpic endpoint under
     * Wschool.base_URL. A null username falls back to "" here but to "0" in show_profile.
     */
    private fun uploadImage(uri: Uri?) {
        val params = HashMap<String, String>()
        params["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: ""
        val login_type: String =
            Wschool.sharedPreferences.getString("login", "0")
                ?: "0"
        if (login_type == "guardian") {
            params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: "0"

        }

        val login_password: String? = Wschool.sharedPreferences.getString("password", "0")

        params["password"] = login_password ?: "0"

        val url =
            Wschool.base_URL + "index.php/core/api/saveuserpic"

        // The dialog opens before the file is read. It is closed by the success listener, the
        // error listener or either catch block.
        val progressDialog = activity?.let { Dialog(it) }
        progressDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog?.setContentView(R.layout.progressdialog)
        progressDialog?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        progressDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        progressDialog?.show()

        var inputStream: InputStream? = null

        try {
            // A null Uri leaves the stream null. use still closes a non-null stream after reading,
            // even if reading throws.
            inputStream = uri?.let { requireActivity().contentResolver.openInputStream(it) }


            val bytes = inputStream.use { getBytes(it) }
            // The request is given the url, params, Uri and bytes, plus one listener for the reply
            // and one for Volley errors.
            val request: VolleyMultipartRequest =
                UploadImageRequest(
                    url,
                    params,
                    uri,
                    bytes,
                    Response.Listener<NetworkResponse> { response ->
                        rQueue?.cache?.clear()
                        progressDialog?.dismiss()
                        try {
                            // The body is decoded as UTF-8 and must be a JSON object with a "msg"
                            // string. Anything else raises JSONException and shows the generic
                            // error toast.
                            val json = JSONObject(String(response.data, Charsets.UTF_8))
                            println("Volley_Resp__ $response")
                            val msg = json.getString("msg")
                            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
                        } catch (e1: JSONException) {
                            e1.printStackTrace()
                            Toast.makeText(
                                activity,
                                resources.getString(R.string.error),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    },
                    Response.ErrorListener { error ->
                        Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                        progressDialog?.dismiss()
                    }
                )
            // A new queue is made for each upload and kept in rQueue, so the success listener
            // clears the cache of this queue.
            val mRequestQueue = Volley.newRequestQueue(activity)
            // The arguments are the initial timeout in milliseconds, the maximum retry count and
            // the backoff multiplier: 0, 1 and 1f.
            request.setRetryPolicy(
                DefaultRetryPolicy(
                    0,
                    1,
                    1f
                )
            )
            rQueue = mRequestQueue
            mRequestQueue.add(request)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            progressDialog?.dismiss()
            Toast.makeText(activity, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            progressDialog?.dismiss()
            Toast.makeText(activity, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(IOException::class)
    fun getBytes(inputStream: InputStream?): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = 0
        while (inputStream != null && inputStream.read(buffer).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }

}
