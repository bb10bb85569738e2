/*
 * Shows a list of ZoomMeetModel entries as cards with subject, time, topic and duration. Each card
 * has a join button whose label is the same buttonName for every row. A tap on that button reports
 * the row position to the caller's listener, and the caller looks up the entry itself.
 * notifychange swaps in a new list and redraws every row.
 */
package cyvodor.webschool.New.Adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cyvodor.webschool.New.ZoomMeetModel;
import cyvodor.webschool.R;

import java.util.ArrayList;

public class MeetingRoomAdap extends RecyclerView.Adapter<MeetingRoomAdap.viewholder> {
    Context context;
    ArrayList<ZoomMeetModel> data;
    String buttonName;
    onitemclicklistner onitemclicklistner;

    public MeetingRoomAdap(Context context, ArrayList<ZoomMeetModel> data, String buttonName, MeetingRoomAdap.onitemclicklistner onitemclicklistner) {
        this.context = context;
        this.onitemclicklistner=onitemclicklistner;
        this.data = data;
        this.buttonName = buttonName;
    }


    @NonNull
    @Override
    public MeetingRoomAdap.viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_room_adap, parent, false);
        return new MeetingRoomAdap.viewholder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull MeetingRoomAdap.viewholder holder, int position) {
        ZoomMeetModel pojo = data.get(position);
        // The click listener is reattached on every bind, so the position it captures always
        // matches the row this holder currently shows.
        holder.bind(position, onitemclicklistner);
        holder.course.setText(pojo.getSubject());
        holder.time.setText(pojo.getTime());
        holder.topic.setText(pojo.getTopic());
        // Duration holds the literal text "null" when it has no value. Such rows show no
        // duration, whatever the recycled holder last had.
        if (!pojo.getDuration().equals("null")) {
            // Duration is shown with a unit suffix, so "45" becomes "45Min".
            holder.duration.setText(pojo.getDuration() + "Min");
        } else {
            holder.duration.setText("");
        }
        holder.join.setText(buttonName);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class viewholder extends RecyclerView.ViewHolder {
        TextView course, time,topic,duration;
        Button join;

        public viewholder(@NonNull View itemView) {
            super(itemView);
            course = itemView.findViewById(cyvodor.erp.R.id.course);
            time = itemView.findViewById(cyvodor.erp.R.id.time);
            duration=itemView.findViewById(R.id.duration);
            topic=itemView.findViewById(R.id.topic);
            join = itemView.findViewById(R.id.join);
        }

        /**
         * The position is fixed when the listener is created, which is why onBindViewHolder calls
         * this again for each row it binds.
         */
        public void bind(final int pos, final onitemclicklistner listener) {
            join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(pos);
                }
            });
        }
    }

    /**
     * Replaces the list reference and rebinds every row, which also refreshes the positions
     * captured by bind.
     */
    public void notifychange(ArrayList<ZoomMeetModel> data) {
        this.data=data;
        notifyDataSetChanged();
    }

    public interface onitemclicklistner {
        void onItemClick(int pos);
    }
}
