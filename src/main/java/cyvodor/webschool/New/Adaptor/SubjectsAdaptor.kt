/*
 * Lists subjects as rows with teacher name, subject code, subject and a round teacher photo, plus
 * a call button for the teacher's mobile number. Tapping the button calls directly if CALL_PHONE
 * is granted; otherwise it requests that permission from the hosting Activity. Photos load through
 * Picasso, are cropped by CircleTransform, and fall back to a dummy drawable on failure.
 */
package cyvodor.webschool.New.Adaptor

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import cyvodor.webschool.New.SubjectsModel
import cyvodor.webschool.R
import cyvodor.webschool.utils.CircleTransform

import java.util.ArrayList

class SubjectsAdaptor(private val items: ArrayList<SubjectsModel>, val context: Context?) :
    RecyclerView.Adapter<ViewHolderSubjects>() {
    override fun getItemCount(): Int = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolderSubjects {
        val inflater = LayoutInflater.from(context)
        val cellForRow = inflater.inflate(R.layout.adaptor_subject, parent, false)
        return ViewHolderSubjects(cellForRow)
    }

    override fun onBindViewHolder(holder: ViewHolderSubjects, position: Int) {
        val detail = items[position]
        holder.eName.text = detail.employeeName
        holder.subject.text = detail.sub_code
        holder.ePhone.text = detail.subject

        val phone = detail.employeeMobile
        // Whitespace-only numbers are treated as missing and hide the button. Visibility is set in
        // both branches because a recycled row may carry the previous row's state.
        if (phone.isBlank())
            holder.callButton.visibility = View.GONE
        else {
            holder.callButton.visibility = View.VISIBLE
            holder.callButton.setOnClickListener {
                val intent = Intent(Intent.ACTION_CALL)
                intent.data = (Uri.parse("tel:" + phone))
                // The permission is checked on each tap, so a permission revoked after binding is
                // caught before calling.
                if (ContextCompat.checkSelfPermission(
                        context!!,
                        Manifest.permission.CALL_PHONE
                    ) == PackageManager.PERMISSION_GRANTED
                )
                    context?.startActivity(intent)
                else
                    ActivityCompat.requestPermissions(
                        context as Activity,
                        arrayOf(Manifest.permission.CALL_PHONE),
                        101
                    )

            }
        }

        // Picasso ties the request to holder.pic, so rebinding a recycled row replaces any earlier
        // pending load for that view.
        Picasso.get().load(detail.employeePhoto).transform(CircleTransform()).error(R.drawable.dummy).into(holder.pic)
    }


}
