package cyvodor.webschool.New.Adaptor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cyvodor.webschool.Pojo.Details_POJO;
import cyvodor.webschool.R;

import java.util.ArrayList;

/**
 * ListView adapter for the library records; each row shows book name, ISBN, the issue, request
 * and due dates it has, and the status label coloured by the status code "1" to "5".
 * The context given may be null (a fragment's activity), so rows are inflated from the parent.
 */
public class Details_adp extends BaseAdapter {
    Context context;
    ArrayList<Details_POJO> data;

    public Details_adp(Context context, ArrayList<Details_POJO> data) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The field may be null, so the parent's context is used for inflating and for strings.
        Context context = parent.getContext();
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.library_item, parent, false);
        }
        Details_POJO pojo = data.get(position);
        TextView book_name = convertView.findViewById(R.id.book_name);
        TextView isbn = convertView.findViewById(R.id.isbn);
        TextView issu_date = convertView.findViewById(R.id.issu_date);
        TextView req_date = convertView.findViewById(R.id.req_date);
        TextView due_date = convertView.findViewById(R.id.due_date);
        TextView b_status = convertView.findViewById(R.id.b_status);

        book_name.setText(pojo.getBook_name());
        setLine(isbn, context.getString(R.string.isbn_no), pojo.getIsbn());
        setLine(issu_date, context.getString(R.string.row_issue_date), pojo.getIssu_date());
        setLine(req_date, context.getString(R.string.row_request_date), pojo.getReq_date());
        setLine(due_date, context.getString(R.string.due_date), pojo.getDue_date());

        // The label text comes from the server; only its colour is chosen here.
        b_status.setText(pojo.getB_status());
        // getStatus must not be null, since a switch on a null String throws.
        switch (pojo.getStatus()) {
            case "1": // not returned
            case "5": // rejected
                b_status.setTextColor(Color.parseColor("#d32f2f"));
                break;
            case "2": // returned
            case "4": // accepted
                b_status.setTextColor(Color.parseColor("#43a047"));
                break;
            // Any code other than 1, 2, 4 and 5 lands here, "3" among them.
            default: // requested
                b_status.setTextColor(Color.parseColor("#ef6c00"));
                break;
        }
        return convertView;
    }

    // A date the record doesn't have (e.g. no issue date on a request) hides its line.
    private static void setLine(TextView view, String label, String value) {
        // The literal text "null" counts as missing, the same as blank.
        if (value == null || value.trim().isEmpty() || value.equals("null")) {
            view.setVisibility(View.GONE);
        } else {
            // e.g. the ISBN label, a space, then the number.
            view.setText(label + " " + value);
            view.setVisibility(View.VISIBLE);
        }
    }
}
