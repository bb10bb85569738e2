/*
 * Lists students as rows showing name, "course - batch" and a circular photo loaded by Picasso.
 * Tapping a row writes that student's details through Wschool.editor, including the studentid key
 * that Splash_screen sends for guardian logins. It then opens StudentsActivity and finishes the
 * hosting activity.
 */
package cyvodor.webschool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import cyvodor.webschool.New.Activity.StudentsActivity;
import cyvodor.webschool.Pojo.Std_selpojo;
import cyvodor.webschool.utils.CircleTransform;

import java.util.ArrayList;

public class Std_selectnadap extends RecyclerView.Adapter<Std_selectnadap.ViewHolder> {

    /**
     * Kept by reference, not copied; after the caller changes the list, the adapter must be
     * notified.
     */
    private ArrayList<Std_selpojo> mData;
    private LayoutInflater mInflater;
    Context context;

    // data is passed into the constructor
    public Std_selectnadap(Context context, ArrayList<Std_selpojo> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        // Must be an Activity, because a row tap casts it in order to finish it.
        this.context = context;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.selection_viewpagerchild, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the views in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.name.setText(mData.get(position).getName());
        // Shows course and batch joined as "Course - Batch".
        holder.course.setText(mData.get(position).getCourse()+" - "+mData.get(position).getBatch());
        // The photo loads asynchronously and is cropped to a circle; the dummy drawable is shown
        // if the load fails.
        Picasso.get().
                load(mData.get(position).getImg_url()).transform(new CircleTransform()).
                error(R.drawable.dummy)
                .into(holder.pic);

        holder.main_viewlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time to pick which student's fields are
                // stored.
                Wschool.editor.putString("student_name",mData.get(position).getName());
                Wschool.editor.putString("studentid",mData.get(position).getStd_id());
                Wschool.editor.putString("student_image",mData.get(position).getImg_url());
                Wschool.editor.putString("start_yr",mData.get(position).getStart_yr());
                Wschool.editor.putString("end_yr",mData.get(position).getEnd_yr());
                Wschool.editor.putString("student_admissionno",mData.get(position).getAdm_no());
                // All six keys are set, then applied together before StudentsActivity starts.
                Wschool.editor.apply();
                context.startActivity(new Intent(context, StudentsActivity.class));
                ((Activity)context).finish();
            }
        });


    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The list must be non-null; it is read without a check.
        return mData.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name,course;
        ImageView pic;
        LinearLayout main_viewlay;
        /**
         * Looks up each row's views once per holder, so rebinding reuses them without further
         * findViewById calls.
         */
        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(cyvodor.erp.R.id.name);
            course = itemView.findViewById(cyvodor.erp.R.id.course);
            pic = itemView.findViewById(cyvodor.erp.R.id.pic);
            main_viewlay = itemView.findViewById(R.id.main_viewlay);

        }

    }

}
