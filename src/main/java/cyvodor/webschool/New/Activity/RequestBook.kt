/*
 * Lets the user pick a library book category, then a book from it, shows that book's details and
 * sends a request for it. onCreate gives the book spinner a placeholder and fetches the
 * categories; choosing a category calls booklisting, which rebuilds the book list; choosing a book
 * sets lib_id and fills the detail labels. The request button calls request_book only once both
 * cat_id and lib_id are non-empty. Each spinner keeps a placeholder at position 0, so a selected
 * position p maps to index p - 1 in the matching id or data list.
 */
package cyvodor.webschool.New.Activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import cyvodor.webschool.Pojo.Book_pojo
import cyvodor.webschool.R
import cyvodor.webschool.Wschool
import cyvodor.webschool.utils.LocaleHelper
import cyvodor.webschool.utils.Montserrat_Regular
import cyvodor.webschool.utils.Volley_load
import cyvodor.webschool.utils.Volley_simpleapi

class RequestBook : AppCompatActivity() {
    /**
     * Ids of the chosen category and book. Choosing a placeholder sets them to "", and the request
     * button needs both to be non-empty.
     */
    var cat_id: String? = null
    var lib_id: String? = null

    /**
     * Parallel lists: cat_array holds the category names after a placeholder at index 0, so the
     * name at index i + 1 pairs with the id at catid_Array[i].
     */
    var cat_array = ArrayList<String>()
    /**
     * Book titles after a placeholder at index 0. The title at index i + 1 belongs to
     * book_data[i].
     */
    var book_array = ArrayList<String>()
    var catid_Array = ArrayList<String>()
    var book_data = ArrayList<Book_pojo>()

    var cat_adap: ArrayAdapter<String>? = null
    var book_adap: ArrayAdapter<String>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_request_book)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { onBackPressed() }

       // The same book_array object backs this adapter and every later one, because booklisting
       // clears and refills it rather than replacing it.
       book_array.add(resources.getString(R.string.select_book))
       book_adap =
            ArrayAdapter(this, R.layout.spinner_item_lightblack, book_array)
       book_adap?.setDropDownViewResource(R.layout.spinner_drop_item)
        findViewById<Spinner>(R.id.book_list).adapter = book_adap
        //list category wise
        category_Listing()

        findViewById<Spinner>(R.id.category_list).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // Position 0 is the placeholder, so a real choice reads one index lower. For example,
            // position 3 reads catid_Array[2] and then loads that category's books.
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, rowId: Long) {
                cat_id = ""
                if (position != 0) {
                    cat_id = catid_Array[position - 1]
                    booklisting()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }


        findViewById<Spinner>(R.id.book_list).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // A real choice copies book_data[position - 1] into lib_id and the four labels. The
            // placeholder clears lib_id and leaves each label with only its caption.
            override fun onItemSelected(parent: AdapterView<*>?, view: View, position: Int, rowId: Long) {
                lib_id = ""
                if (position != 0) {
                    lib_id = book_data.get(position - 1).id
                    findViewById<Montserrat_Regular>(R.id.isbn).text = resources.getString(R.string.isbn_no)+" "+book_data.get(position - 1).isbn
                    findViewById<Montserrat_Regular>(R.id.author).text =resources.getString(R.string.auth_name)+" "+ book_data.get(position - 1).author
                    findViewById<Montserrat_Regular>(R.id.duedate).text = resources.getString(R.string.due_date)+" "+book_data.get(position - 1).duedate
                    findViewById<Montserrat_Regular>(R.id.numbr).text = resources.getString(R.string.book_no)+" "+book_data.get(position - 1).booknmb
                } else {
                    findViewById<Montserrat_Regular>(R.id.isbn).text = resources.getString(R.string.isbn_no)+" "
                    findViewById<Montserrat_Regular>(R.id.author).text =resources.getString(R.string.auth_name)+" "
                    findViewById<Montserrat_Regular>(R.id.duedate).text = resources.getString(R.string.due_date)+" "
                    findViewById<Montserrat_Regular>(R.id.numbr).text = resources.getString(R.string.book_no)+" "
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        // Without both ids set, a toast asks the user to finish choosing and no request is sent.
        findViewById<Button>(R.id.request).setOnClickListener {
            if (cat_id != "" && lib_id != "") request_book()
            else Toast.makeText(this,resources.getString(R.string.choose_book_details),Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Sends the user id and the chosen library id to "bookrequest", adding studentid when the
     * stored login type is "guardian". On success the screen closes with finish; on failure it
     * stays open so the user can try again.
     */
    private fun request_book(){
        val params = HashMap<String,String?>()
        params.put("username", Wschool.sharedPreferences.getString("userid","0"))
        params.put("libraryid", lib_id!!)
        if (Wschool.sharedPreferences.getString("login","0").equals("guardian")) params["studentid"] =
            Wschool.sharedPreferences.getString("studentid","0")
        Volley_simpleapi(this, "bookrequest", params){
            if (it) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.book_request_sent),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            } else {
                Toast.makeText(
                    this,
                    resources.getString(R.string.requesst_failed),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Fetches the books of cat_id, adding studentid for guardian logins in the same way as the
     * other requests, and rebuilds the book spinner from the result.
     */
    private fun booklisting(){
        val params = HashMap<String,String?>()
        params.put("username", Wschool.sharedPreferences.getString("userid","0"))
        params.put("bookcategoryid",cat_id.toString())
        if (Wschool.sharedPreferences.getString("login","0").equals("guardian")) params["studentid"] =
            Wschool.sharedPreferences.getString("studentid","0")
        Volley_load(this,"booklistcategorywise", params){
            // A fresh list drops the previous category's books before the new ones are parsed, so
            // the indexes stay in step with the new titles.
            book_data=ArrayList()
            // titles must stay aligned with book_data, keeping only the placeholder entry
            book_array.clear()
            book_array.add(resources.getString(R.string.select_book))
            val size=it.length()
            if (size>0) {
                for (i in 0 until size) {
                    // A missing key makes getString throw, and that entry is skipped. Because the
                    // title and the book are added only after every field has been read,
                    // book_array and book_data stay aligned.
                    try {
                        val book= Book_pojo()
                        val entry = it.getJSONObject(i)
                        book.id=entry.getString("libraryid")
                        book.author =entry.getString("librarybooks_author")
                        book.isbn = entry.getString("librarybooks_isbn")
                        book.duedate = entry.getString("due_date")
                        book.bookname = entry.getString("librarybooks_title")
                        book.booknmb = entry.getString("librarybooks_lbookno")
                        book_array.add(entry.getString("librarybooks_title"))
                        book_data.add(book)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Sets a new adapter over the refilled book_array.
                book_adap =
                    ArrayAdapter(this, R.layout.spinner_item_lightblack, book_array)
                book_adap?.setDropDownViewResource(R.layout.spinner_drop_item)
                findViewById<Spinner>(R.id.book_list).adapter = book_adap
            }
            else {
                // For an empty result, book_array now holds only the placeholder, so notifying the
                // existing adapter (which shares that list) shows just the prompt.
                book_adap?.notifyDataSetChanged()
                Toast.makeText(this,resources.getString(R.string.no_book_found), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The adapter receives a copy made by toList, so later changes to cat_array appear only after
     * setCat runs again.
     */
    fun setCat(){
        cat_adap = ArrayAdapter(this, R.layout.spinner_item_lightblack, cat_array.toList())
        cat_adap?.setDropDownViewResource(R.layout.spinner_drop_item)
        findViewById<Spinner>(R.id.category_list).adapter = cat_adap

    }
    /**
     * Fetches the categories. The placeholder is added before the request so that it stays at
     * index 0 whatever arrives. Each entry appends a name and its id; setCat runs only when there
     * is at least one entry, and otherwise a toast is shown and no adapter is set.
     */
    private fun category_Listing(){
        val params = HashMap<String,String?>()
        params.put("username", Wschool.sharedPreferences.getString("userid","0"))
        if (Wschool.sharedPreferences.getString("login","0").equals("guardian")) params["studentid"] =
            Wschool.sharedPreferences.getString("studentid","0")
        cat_array.add(resources.getString(R.string.select_category))
        Volley_load(this,"bookcategorylist", params){
            val size=it.length()
            if (size>0) {
                for (i in 0 until size) {
                    try {
                        val entry = it.getJSONObject(i)
                        cat_array.add(entry.getString("bookcategory_name"))
                        catid_Array.add(entry.getString("bookcategoryid"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                setCat()
            } else Toast.makeText(this, resources.getString(R.string.categories_unavailable_), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Wraps the base context with LocaleHelper.onAttach, so the resources this activity reads come
     * from the context it returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }
}
