/*
 * Lets a user create an assignment by picking a course, a batch and a subject, setting a date,
 * entering a title and description, and optionally attaching one picked file. Picking a course
 * POSTs for its batches and resets the subject spinner to its placeholder. Picking a batch fetches
 * that batch's subjects. Each spinner's name list holds a placeholder at index 0 that its id list
 * lacks, so a selected position p maps to id index p - 1. The chosen ids and date sit in activity
 * fields, which the Create button checks and then sends either as a form POST or, when a file was
 * picked, as a multipart upload to the same endpoint.
 */
package cyvodor.webschool.New.Activity

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.VolleyMultipartRequest
import cyvodor.webschool.utils.Volley_load

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// The views of activity_create_assignment, looked up by their ids.
private val CreateAssignment.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.toolbar)
/**
 * Each access runs findViewById again, so every use costs a lookup and is only valid once
 * setContentView has run in onCreate.
 */
private val CreateAssignment.course: android.widget.Spinner get() = findViewById(R.id.course)
private val CreateAssignment.batch: android.widget.Spinner get() = findViewById(R.id.batch)
private val CreateAssignment.sub_list: android.widget.Spinner get() = findViewById(R.id.sub_list)
private val CreateAssignment.date_picker: android.widget.TextView get() = findViewById(R.id.date_picker)
private val CreateAssignment.titleET: android.widget.EditText get() = findViewById(R.id.titleET)
private val CreateAssignment.descrptn: android.widget.EditText get() = findViewById(R.id.descrptn)
private val CreateAssignment.attachmentCard: android.view.View get() = findViewById(R.id.attachmentCard)
private val CreateAssignment.fileNameTV: android.widget.TextView get() = findViewById(R.id.fileNameTV)
private val CreateAssignment.create: android.widget.Button get() = findViewById(R.id.create)

class CreateAssignment : AppCompatActivity() {

    // The course and subject adapters are built from toList() copies, so they must be rebuilt
    // whenever their lists change. The batch adapter is built on batch_ar itself, so
    // notifyDataSetChanged reflects edits to that list.
    var course_adap: ArrayAdapter<String>? =null
    var batch_adap: ArrayAdapter<String>? =null
    var sub_adap:ArrayAdapter<String>? = null
    // Name lists for the three spinners. Each starts with a placeholder string, so its length is
    // always one more than the matching id list below.
    var course_ar = ArrayList<String>()
    var batch_ar = ArrayList<String>()
    var sub_ar = ArrayList<String>()
    // Id lists parallel to the name lists but without the placeholder. With a placeholder plus two
    // courses, spinner position 2 reads courIdar[1].
    var courIdar = ArrayList<String>()
    var batchIdar = ArrayList<String>()
    var subIdar = ArrayList<String>()
    // The date sent to the server, built as year-month-day with no zero padding. A zero-based
    // month of 2 and a day of 5 give text ending in -3-5.
    var DATE = ""
    // An empty string means "nothing chosen". The Create button refuses to send while any of these
    // ids is empty.
    var coursID=""
    var batchID =""
    var subID=""
    var assignmentTitle = ""
    var assignmentDescription= ""
    var showSubjct = false
    var dateToday: String? = null
    var calendar: Calendar? = null
    // Display name and Uri of the picked attachment, set together by setFile. A non-null file
    // switches Create to the multipart upload.
    var fileName: String?= null
    var file: Uri?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_assignment)

        calendar = Calendar.getInstance()
        // dateToday uses the dd-MM-yyyy form for display only. The request date is DATE, built
        // separately below.
        val rightNow = SimpleDateFormat("dd-MM-yyyy")
        dateToday = rightNow.format(calendar?.getTime())

        val year = calendar?.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, hence the plus one.
        val month = calendar?.get(Calendar.MONTH)?.plus(1)
        val day = calendar?.get(Calendar.DAY_OF_MONTH)
        DATE = "$year-$month-$day"

        // setupSub, called later in this method, replaces this text with dateToday in the
        // dd-MM-yyyy form.
        date_picker.setText(DATE)

        toolbar.setNavigationOnClickListener { onBackPressed() }
        titleET.setTypeface(Wschool.regularFont)
        descrptn.setTypeface(Wschool.regularFont)
        create.setTypeface(Wschool.semiBoldFont)

        // The placeholder goes in first so that real courses appended by courseListing start at
        // position 1.
        course_ar.add(getResources().getString(R.string.select_course))
        course_adap = ArrayAdapter(this, R.layout.spinner_item_lightblack, course_ar.toList())
        course_adap?.setDropDownViewResource(R.layout.spinner_drop_item)
        course.setAdapter(course_adap)

        batch_ar.add(getResources().getString(R.string.select_batch))
        // This adapter wraps batch_ar directly rather than a copy, which lets batchListing clear
        // the list and notify it in place.
        batch_adap = ArrayAdapter(this, R.layout.spinner_item_lightblack, batch_ar)
        batch_adap?.setDropDownViewResource(R.layout.spinner_drop_item)
        batch.setAdapter(batch_adap)

        batch.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            // view may be null once batchListing tells the spinner of its emptied list
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id:  Long){
                // The id is cleared before the check, so reselecting the placeholder leaves no
                // batch chosen.
                batchID = ""
                if(position != 0){

                    // The date and subject views are hidden here, but subjListing sets both back
                    // to VISIBLE straight away. They end up shown while the subjects load.
                    batchID = batchIdar[position - 1]
                    date_picker.visibility = View.GONE
                    sub_list.visibility = View.GONE

                    subjListing()
                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }


        sub_list.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            // view is null when the subject list arrives (and replaces the spinner's views) before this call
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id:  Long){
                // The id is cleared first, so an earlier subject does not survive a return to the
                // placeholder.
                subID = ""
                if(position != 0){

                    // Slot 0 is the placeholder, so choosing it leaves no subject.
                    subID = subIdar[position - 1]

                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }


        date_picker.setOnClickListener {

            showDatePicker()
        }

        create.setOnClickListener {
            assignmentTitle = titleET.text.toString()
            assignmentDescription= descrptn.text.toString()

            // All six values must be non-empty. The date is normally set already, since onCreate
            // and setupSub fill DATE with today.
            if(DATE.length == 0 || coursID.length == 0 || batchID.length == 0 || subID.length == 0 || assignmentTitle.length == 0 ||  assignmentDescription.length == 0) {

                Toast.makeText(this@CreateAssignment, resources.getString(R.string.enter_all_details), Toast.LENGTH_SHORT).show()
            }else {
                // Both paths post the same fields to the same saveassignment URL. The upload adds
                // the file as an extra part.
                if(file == null)
                    createAssignment()
                else
                    uploadPDF()
            }

        }
        // courseListing installs the course selection listener only after its data arrives, so no
        // batch fetch can start before course ids exist.
        courseListing()

        // setupSub runs after the course request has been sent. It fills the subject spinner with
        // only its placeholder and resets DATE to today.
        setupSub()

        attachmentCard.setOnClickListener {
            openFiles()
        }
    }

     fun showDatePicker() {

        // The dialog opens on today's date, not on the last chosen DATE.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)

         // The listener's year, month and dayOfMonth parameters shadow the locals above. month is
         // zero-based, so it is shifted by one for both DATE and the label.
         val datePickerDialog = DatePickerDialog(this, { view, year, month, dayOfMonth ->

            // Display Selected date in textbox
            DATE = "$year-${month + 1}-$dayOfMonth"
            date_picker.setText("$year-${month + 1}-$dayOfMonth")

        }, year, month, day)
        // The minimum is set just before the current time, so the picker disables days before
        // today.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000)
        datePickerDialog.show()
    }


     // Resets the subject choice and the date whenever a course is chosen. subIdar is left as is,
     // but with only the placeholder shown no stale id can be selected.
     fun setupSub() {

         sub_ar.clear()

        // This rebuilds DATE the same way onCreate does, discarding any date picked earlier.
        calendar = Calendar.getInstance()
        val rightNow = SimpleDateFormat("dd-MM-yyyy")
        dateToday = rightNow.format(calendar?.getTime())

        val year = calendar?.get(Calendar.YEAR)
        val month = calendar?.get(Calendar.MONTH)?.plus(1)
        val day = calendar?.get(Calendar.DAY_OF_MONTH)
        DATE = "$year-$month-$day"

        date_picker.setText(dateToday)

        sub_ar.add(resources.getString(R.string.select_subject))
        sub_adap = ArrayAdapter(this, R.layout.spinner_item_lightblack, sub_ar.toList())
        sub_adap?.setDropDownViewResource(R.layout.spinner_drop_item)
        sub_list.setAdapter(sub_adap)

    }

     // Called after a batch is chosen. It empties the title and description, shows the subject and
     // date views, and refills the subject list for the current course and batch.
     private fun subjListing() {

        titleET.setText("")
        descrptn.setText("")
        sub_list.visibility = View.VISIBLE
        date_picker.visibility = View.VISIBLE

        sub_ar.clear()
        subIdar.clear()
        sub_ar.add(resources.getString(R.string.select_subject))

        val params = hashMapOf<String,String?>()
        // The user id comes from shared preferences, with "0" sent when no id is stored.
        params.put("username", Wschool.sharedPreferences.getString("userid", "0"))
        params.put("courseid", coursID)
        params.put("batchid", batchID)

        // Volley_load is called with the action name and params. Its callback receives the rows as
        // a JSONArray, each expected to carry subjectname and subjectid.
        Volley_load(this@CreateAssignment, "subjectlistforassignment", params) { result: JSONArray ->

                val count = result.length()


                if(count>0) {
                    for (i in 0 until count) {
                        // A row that fails to parse is logged and skipped. The name is added
                        // before the id, so a row with a name but no id leaves the two lists
                        // unequal in length.
                        try {
                            val row = result.getJSONObject(i)
                            sub_ar.add(row.getString("subjectname"))
                            subIdar.add(row.getString("subjectid"))

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }else {
                    // With no subjects the toast is shown, but the adapter below is still rebuilt,
                    // leaving only the placeholder.
                    Toast.makeText(this@CreateAssignment, resources.getString(R.string.subjects_unavailable), Toast.LENGTH_SHORT).show()
                }
                // A fresh adapter over a copy is needed because the old one holds its own copy of
                // sub_ar.
                sub_adap = ArrayAdapter(this@CreateAssignment, R.layout.spinner_item_lightblack, sub_ar.toList())
                sub_adap?.setDropDownViewResource(R.layout.spinner_drop_item)
                sub_list.setAdapter(sub_adap)

        }

    }

    // Fetches the batches of coursID with a form POST while a progress dialog is shown. The batch
    // spinner is refilled only when the reply has status "1" and a non-empty table.
    private fun batchListing() {

        titleET.setText("")
        descrptn.setText("")

        // The dialog is dismissed in both the success and error listeners, so every reply or
        // failure closes it.
        val dialog = Dialog(this@CreateAssignment)
        batch_ar.clear()
        batchIdar.clear()
        batch_ar.add(resources.getString(R.string.select_batch))
        // the last course's batch is no longer chosen, and the spinner is told of its emptied list
        batchID = ""
        batch_adap?.notifyDataSetChanged()

        // Unlike the course and subject lookups, this call builds its own StringRequest against
        // the batchlist path.
        val url = Wschool.base_URL+"index.php/user/login/batchlist"
        val params = hashMapOf<String,String?>()
        params.put("username",  Wschool.sharedPreferences.getString("userid", "0"))
        params.put("courseid", coursID)


        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)

        dialog.window?.setLayout(
            FrameLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()

        val stringRequest = object : StringRequest(Request.Method.POST, url,

            Response.Listener { response ->

                dialog.dismiss()
                try {
                    val json = JSONObject(response)
                    // The reply is expected as {"sts": ..., "rlt": {"table": [...]}}. A missing
                    // key throws JSONException, which the catch below only logs.
                    val statusStr = json.getString("sts")

                    if(statusStr== "1"){

                        val rlt = json.getJSONObject("rlt")
                        val table = rlt.getJSONArray("table")

                        val count = table.length()
                        // With an empty table no toast is shown, and the spinner keeps the
                        // placeholder-only list set up above.
                        if(count>0) {
                            for (i in 0 until table.length()) {

                                val row = table.getJSONObject(i)
                                batch_ar.add(row.getString("batchname"))
                                batchIdar.add(row.getString("batchid"))


                            }

                            // The new adapter again wraps batch_ar itself, so the next
                            // batchListing can clear it in place.
                            batch_adap = ArrayAdapter(this@CreateAssignment, R.layout.spinner_item_lightblack, batch_ar)
                            batch_adap?.setDropDownViewResource(R.layout.spinner_drop_item)
                            batch.setAdapter(batch_adap)

                        }

                    } else {

                        Toast.makeText(this@CreateAssignment, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                    }

                } catch (e: Exception) {e.printStackTrace()}

            }, Response.ErrorListener { error ->
                dialog.dismiss()
                // Timeouts and lost connections get the network message. Every other Volley error
                // gets the generic one.
                if (error is TimeoutError || error is NoConnectionError) {
                    Toast.makeText(this@CreateAssignment, resources.getString(R.string.network_not_connected), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@CreateAssignment, resources.getString(R.string.error), Toast.LENGTH_LONG).show()
                }

            }) {

            // Volley form-encodes this map as the POST body.
            override fun getParams(): Map<String, String?> {

                return params
            }
        }
        // Caching is turned off and a new request queue is created on each call.
        stringRequest.setShouldCache(false)
        val requestQueue = Volley.newRequestQueue(this@CreateAssignment)
        // Each attempt gets an initial timeout of 60000 ms, with Volley's default retry count and
        // backoff multiplier.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        requestQueue.add(stringRequest)
    }



    // Installs the course listener. It is called only from courseListing once at least one course
    // has arrived, so with no courses coursID stays empty and Create is refused.
    fun courseSelectSetup(){

        course.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{

            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, id:  Long){

                coursID = ""
                if(position != 0){
                    // The placeholder offset applies: position 1 reads courIdar[0].
                    coursID = courIdar[position - 1]
                    // A new course first reloads its batches, then setupSub clears the subject
                    // choice and resets the date.
                    batchListing()
                    setupSub()

                }

            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

    }

    // Appends to course_ar after the placeholder added in onCreate. The list is not cleared here.
    fun courseListing() {

        descrptn.setText("")
        titleET.setText("")

        val params = hashMapOf<String,String?>()
        params.put("username", Wschool.sharedPreferences.getString("userid", "0"))

        // The callback's rows are expected to carry coursename and courseid.
        Volley_load(this@CreateAssignment, "courselistforemployee", params) { result: JSONArray ->

                val count = result.length()


                if(count>0) {
                    for (i in 0 until count) {
                        try {
                            val row = result.getJSONObject(i)
                            course_ar.add(row.getString("coursename"))
                            courIdar.add(row.getString("courseid"))

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                    // The adapter is rebuilt from a copy so that the spinner shows the newly added
                    // courses.
                    course_adap = ArrayAdapter(this@CreateAssignment, R.layout.spinner_item_lightblack, course_ar.toList())
                    course_adap?.setDropDownViewResource(R.layout.spinner_drop_item)
                    course.setAdapter(course_adap)

                    courseSelectSetup()
                }else {
                    Toast.makeText(this@CreateAssignment, resources.getString(R.string.courses_unavailable), Toast.LENGTH_SHORT).show()
                }


        }

    }


    // Sends the assignment without an attachment as a form POST. On status "1" it shows the
    // success toast and closes the activity.
    fun createAssignment() {

        val params = hashMapOf<String,String?>()
        params.put("username", Wschool.sharedPreferences.getString("userid", "0"))
        params.put("courseid", coursID)
        params.put("batchid", batchID)
        params.put("subjectid", subID)
        params.put("date", DATE)
        params.put("title", assignmentTitle)
        params.put("description", assignmentDescription)

        val url = Wschool.base_URL+"index.php/user/login/saveassignment"

        // The dialog covers the request and is closed in whichever listener runs.
        val dialog = Dialog(this@CreateAssignment)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)

        dialog.window?.setLayout(
            FrameLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()

        val stringRequest = object : StringRequest(Request.Method.POST, url,

            Response.Listener { response ->

                dialog.dismiss()
                // A reply that is not JSON, or has no sts key, is only logged. Since the dialog is
                // already dismissed, the user sees no message.
                try {
                    val json = JSONObject(response)
                    println("Volley_Resp__ $response")
                    val statusStr = json.getString("sts")

                    if(statusStr== "1"){

                        Toast.makeText(this@CreateAssignment, resources.getString(R.string.assignment_created_), Toast.LENGTH_SHORT).show()
                        // finish() ends this activity only after the server reports success. On
                        // any other status the form stays open for another try.
                        finish()
                    } else {

                        Toast.makeText(this@CreateAssignment, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                    }

                } catch (e: Exception) {e.printStackTrace()}

            }, Response.ErrorListener { error ->
                dialog.dismiss()
                if (error is TimeoutError || error is NoConnectionError) {
                    Toast.makeText(this@CreateAssignment, resources.getString(R.string.network_not_connected), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this@CreateAssignment, resources.getString(R.string.error), Toast.LENGTH_LONG).show()
                }

            }) {

            override fun getParams(): Map<String, String?> {

                return params
            }
        }
        stringRequest.setShouldCache(false)
        val requestQueue = Volley.newRequestQueue(this@CreateAssignment)
        // The same 60000 ms timeout and default retry settings as batchListing.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(
            60000,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ))
        requestQueue.add(stringRequest)
    }


    // The activity's base context is the one LocaleHelper.onAttach returns, so resources and
    // strings in this screen are resolved through it.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    fun openFiles() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        // We will be redirected to choose anything

        intent.type = "*/*"
        startActivityForResult(intent, 1)
    }

    // Stores the picked name and Uri together and shows the name. Once set, every later Create
    // goes through uploadPDF.
    fun setFile(pdfname: String, pdffile: Uri?) {

        fileName = pdfname
        file = pdffile

        fileNameTV.text = fileName

    }


    // Only resultCode is checked, not requestCode. Content Uris get their name from the provider's
    // DISPLAY_NAME column, file Uris from the last path segment. Any other scheme sets nothing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        if (resultCode == RESULT_OK) {

            var cursor: Cursor? = null
            val uri = data?.getData()
            val uriString = uri.toString()
            // For a file Uri, File(uriString).name is the last path segment, so a Uri ending in
            // /a.pdf yields a.pdf.
            val localFile = File(uriString)

            if (uriString.startsWith("content://")) {
                try {
                    if (uri != null) {
                        cursor = contentResolver.query(uri, null, null, null, null)
                    }
                    // An empty cursor leaves the earlier attachment, if any, unchanged.
                    if (cursor != null && cursor.moveToFirst()) {
                        val pdfname =
                            cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))

                        // uri cannot be null here, because the cursor is only queried when uri is
                        // non-null.
                        setFile(pdfname,uri!!)
                    }
                } finally {
                    // The cursor is closed in finally, even if reading the name throws.
                    cursor?.close()
                }
            } else if (uriString.startsWith("file://")) {
                val pdfname = localFile.name
                setFile(pdfname,uri)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    // Holds the latest upload queue so the response listener can clear its cache. Each upload
    // replaces it with a new queue.
    private var rQueue: RequestQueue? = null
    /**
     * The whole attachment is read into memory (and its stream closed) before the request is
     * built. A FileNotFoundException or IOException closes the progress dialog with the error.
     */
    private fun uploadPDF() {


        val params = HashMap<String, String>()
        // The map here is non-nullable, so a missing stored id becomes an empty string.
        params.put("username", Wschool.sharedPreferences.getString("userid", "0") ?: "")
        params.put("courseid", coursID)
        params.put("batchid", batchID)
        params.put("subjectid", subID)
        params.put("date", DATE)
        params.put("title", assignmentTitle)
        params.put("description", assignmentDescription)

        var url = Wschool.base_URL+"index.php/user/login/saveassignment"

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.progressdialog)

        dialog.window?.setLayout(
            FrameLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        dialog.show()

        try {

            // Kotlin's use closes the stream after getBytes returns or throws.
            val bytes: ByteArray = file?.let { contentResolver.openInputStream(it) }.use { getBytes(it) }

            val multipartRequest: VolleyMultipartRequest = object :
                VolleyMultipartRequest(
                    Request.Method.POST,
                    url,
                    Response.Listener { response: NetworkResponse ->
                        Log.d("ressssssoo",String(response.data))
                        // The cache of the queue that sent this request is cleared before the
                        // reply is handled.
                        rQueue?.cache?.clear()
                        dialog.dismiss()
                        try {
                            // The multipart reply is raw bytes, converted to a String before being
                            // parsed like the form POST's reply.
                            val json = JSONObject(String(response.data))
                            println("Volley_Resp__ $response")
                            val statusStr = json.getString("sts")

                            // Same status handling as createAssignment: "1" shows the success
                            // toast and finishes, anything else shows the error toast.
                            if(statusStr== "1"){

                                Toast.makeText(this@CreateAssignment, resources.getString(R.string.assignment_created_), Toast.LENGTH_SHORT).show()
                                finish()
                            } else {

                                Toast.makeText(this@CreateAssignment, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
                            }

                        } catch (e: JSONException) {e.printStackTrace()}


                    },
                    Response.ErrorListener { error: VolleyError ->

                        Toast.makeText(applicationContext,error.message,Toast.LENGTH_SHORT).show()
                        // The toast shows Volley's own error message, not the app's network or
                        // error strings used elsewhere.
                        dialog.dismiss()
                    } ) {

                // These text fields accompany the file part in the multipart body.
                override fun getParams(): Map<String, String> {
                    return params
                }
                override fun getByteData(): Map<String, DataPart> {
                    val byteMap: MutableMap<String, DataPart> = HashMap()

                    // A single file part named attachment, carrying the picked display name and
                    // the bytes read before the request was built.
                    byteMap.put("attachment", DataPart(fileName, bytes))
                    return byteMap
                }


            }

            // The upload gets an initial timeout of 0 ms, unlike the 60000 ms given to the form
            // POSTs.
            multipartRequest.retryPolicy = DefaultRetryPolicy(
                0,DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            rQueue =Volley.newRequestQueue(this)
            rQueue?.add(multipartRequest)

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            dialog.dismiss()
            Toast.makeText(this@CreateAssignment, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            dialog.dismiss()
            Toast.makeText(this@CreateAssignment, resources.getString(R.string.error), Toast.LENGTH_SHORT).show()
        }
    }


    // The annotation declares IOException for Java callers. In Kotlin it changes nothing.
    @Throws(IOException::class)
    fun getBytes(inputStream: InputStream?): ByteArray {
        val byteBuffer = ByteArrayOutputStream()
        val bufferSize = 1024
        val buffer = ByteArray(bufferSize)
        var len = 0
        // Reads 1024-byte chunks until read returns -1, appending only the len bytes each read
        // filled. A final chunk of 300 bytes therefore writes 300, not 1024.
        while (inputStream?.read(buffer).also { if (it != null) len = it } != -1) {
            byteBuffer.write(buffer, 0, len)
        }
        return byteBuffer.toByteArray()
    }

}
