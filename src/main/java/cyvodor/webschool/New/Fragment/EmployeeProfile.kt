/*
 * Shows the signed-in employee's profile, loaded through Volley_load with the stored "userid", and
 * allows a new profile picture only when the response sets "userpic_upload". Tapping the logout
 * icon opens a bottom sheet. From there the user can log out, which shows a progress dialog and
 * hands off to LogoutThread, or pick a language, which stores the locale and restarts
 * EmployeeActivity. A picture change runs from onProfileImageClick through ImagePicker and the
 * result launcher to loadProfileImage, which shows the image and then calls uploadImage to post it
 * as a multipart request. The edit icon stays hidden until setupEditButton runs after a successful
 * profile load.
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
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.Volley
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import cyvodor.webschool.Adapter.SpinnerAdapter
import cyvodor.webschool.New.Activity.EmployeeActivity
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.CircleTransform
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Regular
import cyvodor.webschool.utils.Montserrat_SemiBold
import cyvodor.webschool.utils.PreferenceUtils
import cyvodor.webschool.utils.VolleyMultipartRequest
import cyvodor.webschool.utils.Volley_load

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import org.json.JSONException
import org.json.JSONObject

class EmployeeProfile : Fragment() {

    /**
     * Each upload builds a new queue and stores it here, so the response listener can clear that
     * queue's cache.
     */
    private var rQueue: RequestQueue? = null
    /**
     * Last spinner index picked in the language dialog, read by its OK button: 0 is English, 1
     * Arabic and 2 French. Any other value changes no language, but the activity still restarts.
     */
    var position_value = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_employee_profile, container, false)

        // The load's callback reads views through requireView(), which only succeeds once this
        // method has returned the view. An exception there is swallowed by the callback's catch.
        show_profile()
        // The id comes from cyvodor.erp.R. If the layout has no such view, findViewById returns
        // null and no listener is attached.
        val logout = view.findViewById<ImageView>(cyvodor.erp.R.id.logout)
        logout?.setOnClickListener {
            showBottomSheetDialogFragment()
        }

        val editButton = view.findViewById<AppCompatImageView>(R.id.edit)
        // Hidden by default. Only setupEditButton makes it visible again, and only when the server
        // allows uploads.
        editButton?.visibility = View.GONE

        return view
    }

    private fun show_profile() {
        val map = HashMap<String, String>()
        // Falls back to "0" when no user id is stored.
        map["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: "0"

        Volley_load(activity, this@EmployeeProfile, "profile", map) { array ->
            try {
                // Only the first object of the returned array is used. An empty array or a missing
                // key throws, and the empty catch leaves the views as they were.
                val profile = array.getJSONObject(0)
                val dept = profile.getString("department")
                // Five fields become four lines. For example, A, B, C, D, E gives "A\nB\nC -
                // D\nPincode - E".
                val address = profile.getString("presentaddress") + "\n" +
                        profile.getString("employee_city") + "\n" +
                        profile.getString("employee_state") + " - " +
                        profile.getString("employee_country") + "\n" +
                        "Pincode - " + profile.getString("employee_pincode")

                requireView().findViewById<Montserrat_Regular>(R.id.std).text = dept
                requireView().findViewById<Montserrat_Regular>(R.id.roll_no).text = profile.getString("designation")
                requireView().findViewById<Montserrat_Regular>(R.id.admission).text =
                    resources.getString(R.string.employee_code) + " " + profile.getString("employee_code")
                requireView().findViewById<Montserrat_Regular>(R.id.email).text = profile.getString("employee_email")
                requireView().findViewById<Montserrat_SemiBold>(R.id.name).text = profile.getString("name")
                requireView().findViewById<Montserrat_Regular>(R.id.phone).text = profile.getString("employee_mobile")
                requireView().findViewById<Montserrat_Regular>(R.id.dob).text = profile.getString("employee_dob")

                // Set address in a TextView
                val addressTextView = requireView().findViewById<Montserrat_Regular>(R.id.address)
                addressTextView.text = address

                // The key is read exactly as the response spells it.
                Picasso.get()
                    .load(profile.getString("proflie_pic"))
                    .transform(CircleTransform())
                    .into(requireView().findViewById<ImageView>(R.id.profile_pic))

                // A missing or non-boolean field counts as false, so the edit icon and picture
                // stay without click handlers.
                val isProfilePicUploadAllowed = profile.optBoolean("userpic_upload", false)

                if (isProfilePicUploadAllowed) {
                    setupEditButton()
                }

            } catch (e: Exception) {
            }
        }
    }

    fun logoutUser(){
        // The dialog is null when the fragment has no activity. LogoutThread then gets null and
        // has nothing to dismiss.
        val dialog : Dialog? = activity?.let { Dialog(it) }
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.progressdialog)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog?.show()
        // The progress dialog stays up until the thread dismisses it after its wait.
        LogoutThread(dialog, this).start()
    }
    fun showBottomSheetDialogFragment(){
        // Without an activity, no bottom sheet is created and nothing is shown.
        val dialog = activity?.let { BottomSheetDialog(it) }
        val view = layoutInflater.inflate(R.layout.bottomsheet_logout_list, null)
        // The switch-student row is shown only for guardian logins. No click handler is attached
        // to it here.
        if(Wschool.sharedPreferences.getString("login", "0") == "guardian"){
            val switchStudent = view.findViewById<LinearLayout>(R.id.switchStudent)
            switchStudent.visibility = View.VISIBLE
        }

        view.findViewById<LinearLayout>(R.id.logout).setOnClickListener {
            logoutUser()
        }

        view.findViewById<LinearLayout>(R.id.language).setOnClickListener {
            switchLanguage()
        }

        dialog?.setContentView(view)
        dialog?.show()
    }
    fun switchLanguage(){
        val dialog = Dialog(requireActivity())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_language)
        dialog.setCancelable(true)
        val spinner = dialog.findViewById<Spinner>(R.id.spinner1)
        val spinnerAdapter = SpinnerAdapter(requireActivity(), resources.getStringArray(R.array.languages))
        val buttonOK = dialog.findViewById<Button>(R.id.buttonOk)
        val buttonCancel = dialog.findViewById<Button>(R.id.buttonCancel)
        spinner.adapter = spinnerAdapter
        // The choice is kept in position_value, so the OK handler acts on the last selection made.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                position_value = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                position_value = 0
            }
        }
        buttonOK.setOnClickListener {
            when(position_value){
                0 -> {
                    PreferenceUtils.setLanguage(context, "en")
                    LocaleHelper.setLocale(context, "en")
                }
                1 -> {
                    PreferenceUtils.setLanguage(context, "ar")
                    LocaleHelper.setLocale(context, "ar")

                }
                2 -> {
                    PreferenceUtils.setLanguage(context, "fr")
                    LocaleHelper.setLocale(context, "fr")

                }
            }
            dialog.dismiss()
            // The host activity is finished and a fresh EmployeeActivity started, so its views are
            // built again after the locale change.
            activity?.finish()
            startActivity(Intent(activity, EmployeeActivity::class.java))
        }
        buttonCancel.setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()
    }
    /**
     * Called from the profile callback only when uploads are allowed. Both the edit icon and the
     * picture open the picker.
     */
    fun setupEditButton() {
        val editButton = requireView().findViewById<AppCompatImageView>(R.id.edit)
        editButton?.visibility = View.VISIBLE

        // Same view as editButton, looked up a second time.
        val editimage = requireView().findViewById<AppCompatImageView>(R.id.edit)
        editimage?.setOnClickListener {
            onProfileImageClick() // Call your profile image click method
        }

        val prof = requireView().findViewById<ImageView>(R.id.profile_pic)
        prof?.setOnClickListener {
            onProfileImageClick() // Call your profile image click method
        }
    }

    /**
     * The picked image is shown before the upload finishes, and it stays shown even if the upload
     * fails.
     */
    fun loadProfileImage(uri: Uri?) {
        Picasso.get()
            .load(uri)
            .transform(CircleTransform())
            .into(requireView().findViewById<ImageView>(R.id.profile_pic))

        uploadImage(uri)
    }

    fun onProfileImageClick() {
        activity?.let {
            // ImagePicker crops to a square, compresses the result to at most 1024 KB and limits
            // it to 1080×1080 pixels.
            ImagePicker.with(it)
                .cropSquare()
                .compress(1024)
                .maxResultSize(1080, 1080)
                .createIntent { intent ->
                    startForProfileImageResult.launch(intent)
                }
        }
    }

    /**
     * Registered as a property initializer, so registration happens while the fragment is being
     * created. registerForActivityResult requires that.
     */
    private val startForProfileImageResult: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val resultCode = result.resultCode
            val data = result.data

            // Other result codes, such as a cancelled pick, are ignored.
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // A null URI still reaches uploadImage. No stream is then opened, and the
                    // attachment is sent with zero bytes.
                    val fileUri = data?.data
                    loadProfileImage(fileUri)
                }
                ImagePicker.RESULT_ERROR -> {
                    Toast.makeText(activity, ImagePicker.getError(data), Toast.LENGTH_SHORT).show()
                }
            }
        }

    private fun uploadImage(file: Uri?) {
        val params = HashMap<String, String>()
        // Credentials come from shared preferences and are sent as plain form fields with the
        // image.
        params["username"] = Wschool.sharedPreferences.getString("userid", "0") ?: ""
        if (Wschool.sharedPreferences.getString("login", "0") == "guardian") {
            // Guardian logins also send the stored student id.
            params["studentid"] = Wschool.sharedPreferences.getString("studentid", "0") ?: "0"
        }
        params["password"] = Wschool.sharedPreferences.getString("password", "0") ?: "0"

        val uploadURL = Wschool.base_URL + "index.php/core/api/saveuserpic"
        val dialog : Dialog? = activity?.let { Dialog(it) }
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog?.setContentView(R.layout.progressdialog)
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // This dialog is dismissed by the response listener, the error listener, or one of the
        // catch blocks below.
        dialog?.show()
        try {

            val inputStream: InputStream? = if (file != null) {
                requireActivity().contentResolver?.openInputStream(file)
            }else{
                null
            }

            // The whole image is read into memory before the request is built.
            val inputData = getBytes(inputStream)

            val volleyMultipartRequest = object : VolleyMultipartRequest(Request.Method.POST, uploadURL,
                Response.Listener { response ->
                    val result: String
                    // Clears the cache of the queue that sent this request.
                    rQueue?.cache?.clear()
                    dialog?.dismiss()
                    try {
                        result = String(response.data, charset = Charsets.UTF_8)
                        val res = JSONObject(result)
                        println("Volley_Resp__ $response")
                        // The reply must be JSON with a "msg" key. Otherwise JSONException leads
                        // to the generic error toast.
                        Toast.makeText(activity, res.getString("msg"), Toast.LENGTH_SHORT).show()
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        Toast.makeText(activity,resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                    }
                },
                Response.ErrorListener { error ->
                    // method to handle errors.
                    Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                    dialog?.dismiss()
                }
            ) {

                @Throws(AuthFailureError::class)
                override fun getParams(): Map<String, String> {
                    // Sent as the request's form fields next to the file part.
                    return params
                }

                override fun getByteData(): Map<String, DataPart> {
                    val params = HashMap<String, DataPart>()
                    params["attachment"] = DataPart(
                        File(file.toString()).name,
                        inputData
                    )


                    return params
                }
            }

            volleyMultipartRequest.retryPolicy = DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )

            // A new queue is created for every upload.
            rQueue = Volley.newRequestQueue(activity)
            rQueue?.add(volleyMultipartRequest)

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            dialog?.dismiss()
            Toast.makeText(activity,resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            dialog?.dismiss()
            Toast.makeText(activity,resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(IOException::class)
    fun getBytes(inputStream: InputStream?): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = 0
        // Reads in 1024-byte chunks until read returns -1. A 2500-byte stream takes reads of 1024,
        // 1024 and 452, then ends. A null stream counts as already at its end and yields an empty
        // array.
        while ((inputStream?.read(buffer) ?: -1).also { len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }
}
