/*
 * Feeds assignment records to a ListView. getCount and getItem read straight from the list passed
 * in, and getView fills a recycled or newly inflated row for each position.
 */
package cyvodor.webschool.New.Adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cyvodor.webschool.Pojo.Assignmnt_Pojo;
import cyvodor.webschool.R;

import java.util.ArrayList;

/**
 * ListView adapter for the assignments, one row per item in data order (the activity's item click
 * maps a position to data[position]); each row shows title, subject, submission date and an
 * attachment marker when link is not "NIL".
 */
public class Assignmt_adap extends BaseAdapter {
    Context context;
    ArrayList<Assignmnt_Pojo> data;

    /**
     * The list is kept by reference, so later changes to it show once the ListView redraws.
     */
    public Assignmt_adap(Context context, ArrayList<Assignmnt_Pojo> data) {
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are inflated only when the ListView has none to reuse; a reused row keeps its old
        // visibility until it is set below.
        if (convertView == null) {
            // Inflation uses the parent's context, so the stored context is not needed here.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.assignment_item, parent, false);
        }
        Assignmnt_Pojo pojo = data.get(position);
        TextView title = convertView.findViewById(R.id.title);
        TextView subject = convertView.findViewById(R.id.subject);
        TextView date = convertView.findViewById(R.id.date);
        TextView attachment = convertView.findViewById(R.id.attachment);

        title.setText(pojo.getTitle());
        subject.setText(pojo.getSubj_code());
        date.setText(parent.getContext().getString(R.string.submission_date) + " " + pojo.getDate());
        // null is tested first so equals and isEmpty are never called on null; null, "NIL" and ""
        // all hide the marker.
        if (pojo.getLink() == null || pojo.getLink().equals("NIL") || pojo.getLink().isEmpty()) {
            attachment.setVisibility(View.GONE);
        } else {
            // Visibility is set in both branches because a recycled row may still be GONE from an
            // earlier item.
            attachment.setVisibility(View.VISIBLE);
        }
        return convertView;
    }
}
