/*
 * Backs an expandable fee list. Each group is a header string, and its children are the Fee_pojo
 * entries stored under that same string in the child map. The type given at construction picks a
 * display mode. That mode decides whether group rows show, whether each card shows the group title
 * as its description, and whether paid or unpaid cards are hidden. Taps on an unpaid,
 * non-mandatory card go to the caller's listener as group and child positions.
 */
package cyvodor.webschool.New.Adaptor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.cardview.widget.CardView;

import cyvodor.webschool.Pojo.Fee_pojo;
import cyvodor.webschool.R;

import java.util.ArrayList;
import java.util.HashMap;

public class Fee_expandadap extends BaseExpandableListAdapter {
    private Context _context;
    private ArrayList<String> _listDataHeader; // header titles
    private HashMap<String, ArrayList<Fee_pojo>> _listDataChild;
    private ArrayList<String> id_array;
    private OnItemClickListner onitemclicklistner;
    TextView title,amount,date,description;
    /**
     * Display mode, fixed after construction. 0 shows group rows and hides card descriptions, and
     * any other value hides group rows and shows the group title on each card. 1 also hides paid
     * cards, and 2 also hides unpaid cards.
     */
    int type=0;
    int count=0;
    AppCompatRadioButton tick=null;
    HashMap<Integer,ArrayList<Integer>> tick_content;

    public Fee_expandadap(Context context, ArrayList<String> listDataHeader,
                          HashMap<String, ArrayList<Fee_pojo>> listChildData,
                          ArrayList<String> id_array, int type, OnItemClickListner onitemclicklistner) {
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this.id_array=id_array;
        this.tick_content=new HashMap<>();
        this.onitemclicklistner=onitemclicklistner;
        this._context = context;
        this.type=type;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Children are looked up by header text, so every header in _listDataHeader needs a
        // matching key in _listDataChild; getChildrenCount uses the same lookup.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {

        final Fee_pojo childpojo = (Fee_pojo) getChild(groupPosition, childPosition);
        LayoutInflater inflater = (LayoutInflater) this._context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated on every call instead of reusing convertView, so a card hidden
        // for one child never stays hidden on another. The shared view fields above are reassigned
        // on each call.
        convertView = inflater.inflate(R.layout.fee_child, null);
        title=convertView.findViewById(cyvodor.erp.R.id.title);
        amount=convertView.findViewById(cyvodor.erp.R.id.amount);
        date=convertView.findViewById(R.id.lastDate);
        description=convertView.findViewById(cyvodor.erp.R.id.description);
        tick=convertView.findViewById(R.id.tick);
        CardView cardView=convertView.findViewById(cyvodor.erp.R.id.cardView);

        title.setText(childpojo.getTitle());
        amount.setText(childpojo.getAmount());
        if (type==0) {
            description.setVisibility(View.GONE);
        }
        else {
            description.setText((String) getGroup(groupPosition));
            description.setVisibility(View.VISIBLE);
        }

        // Unpaid entries show the due date and a tick that mirrors isChecked; the date colour
        // differs for expired and non-expired entries.
        if (!childpojo.isPaid()) {
                date.setText(childpojo.getDate());
                tick.setChecked(childpojo.isChecked());
                tick.setVisibility(View.VISIBLE);
                if (childpojo.isExpired()) {
                    date.setTextColor(Color.parseColor("#d32f2f"));
                }
                else {
                    date.setTextColor(Color.parseColor("#5c605c"));
                }
                amount.setBackgroundResource(R.drawable.ic_gradient_red);
                // An entry whose payment-mandatory flag is "1" gets a different tick tint, and the
                // click handler below ignores it.
                if (childpojo.getPaymentmandatory().equals("1")){
                    tick.setButtonTintList(_context.getResources().getColorStateList(R.color.pink));
                }
                else {
                    tick.setButtonTintList(_context.getResources().getColorStateList(R.color.colorPrimary));
                }

                if (type == 2) {
                    cardView.setVisibility(View.GONE);
                }
        }
        else {
            // Paid entries hide the tick and show the payment text in the date slot with a fixed
            // colour.
            tick.setChecked(false);
            tick.setVisibility(View.GONE);

            date.setText(childpojo.getPay());
            date.setTextColor(Color.parseColor("#43a047"));
            amount.setBackgroundResource(R.drawable.ic_gradient_green);
            if (type == 1) {
                cardView.setVisibility(View.GONE);
            }
        }

        // Only an unpaid entry whose mandatory flag is not "1" reaches the listener. A tap on a
        // paid entry or on a mandatory one does nothing.
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!childpojo.getPaymentmandatory().equals("1")) {
                    if (!childpojo.isPaid()) {
                        onitemclicklistner.onItemClick(groupPosition, childPosition);
                    }
                }
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        // Group rows do reuse convertView. Because type never changes after construction, the GONE
        // set below for non-zero types stays correct on reused rows.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) this._context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fee_grp, null);
        }
        RelativeLayout layout=convertView.findViewById(R.id.layout);
        TextView grp_title=convertView.findViewById(R.id.grp_title);
        ImageView exp_icon=convertView.findViewById(R.id.exp_icon);
        grp_title.setText(headerTitle);

        if (type!=0) {
            layout.setVisibility(View.GONE);
        }

        if (isExpanded) {
            exp_icon.setImageResource(R.drawable.ic_arrow_up);
        }
        else {
            exp_icon.setImageResource(R.drawable.ic_arrow_down);
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so they do not stay tied to an entry when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    public interface OnItemClickListner {
        void onItemClick(int group_pos, int child_pos);
    }

    public void notify_data(HashMap<String, ArrayList<Fee_pojo>> listChildData) {
        // Only the children are replaced and the header list stays, so the new map must still hold
        // a key for each existing header.
        this._listDataChild=listChildData;
        notifyDataSetChanged();
    }
}
