/*
 * Lists ExamResultModel entries as rows built from the meeting_room_adap layout, showing each
 * subject with a join button whose label is the single buttonName given to the constructor.
 * onBindViewHolder fills the row and calls viewholder.bind with the row position, so a button tap
 * reports an int index rather than the model. The caller resolves that index against the adapter's
 * current list. notifychange swaps in a new list and redraws every row.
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

import cyvodor.webschool.New.ExamResultModel;
import cyvodor.webschool.R;

import java.util.ArrayList;

public class ExamResultAdap extends RecyclerView.Adapter<ExamResultAdap.viewholder> {
    Context context;
    onitemclicklistner onitemclicklistner;
    ArrayList<ExamResultModel> data;
    String buttonName;

    public ExamResultAdap(Context context, ArrayList<ExamResultModel> data,String buttonName, onitemclicklistner onitemclicklistner) {

        this.context = context;
        this.onitemclicklistner = onitemclicklistner;
        this.data = data;
        this.buttonName = buttonName;


    }

    @NonNull
    @Override
    public viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.meeting_room_adap,parent,false);
        return new viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull viewholder holder, final int position) {
        final ExamResultModel result = data.get(position);

        // The captured index matches the data only for the list in place at bind time;
        // notifychange rebinds all rows, which refreshes the index each button holds.
        holder.bind(position, onitemclicklistner);

        // Reuses the meeting room row layout; only the subject and button are shown
        holder.course.setText(result.getSubject());
        // These three views are hidden on every bind and never shown again, so recycled rows stay
        // consistent without an else branch.
        holder.time.setVisibility(View.GONE);
        holder.topic.setVisibility(View.GONE);
        holder.duration.setVisibility(View.GONE);
        holder.join.setText(buttonName);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
    /**
     * Stores the given list reference rather than copying its items; notifyDataSetChanged then
     * makes RecyclerView call getItemCount again and rebind every row from the new list.
     */
    public void notifychange(ArrayList<ExamResultModel> data){
        this.data = data;
        notifyDataSetChanged();
    }
    public class viewholder extends RecyclerView.ViewHolder {
        TextView course,time,duration,topic;
        Button join;
        public viewholder(@NonNull View itemView) {
            super(itemView);

            course = itemView.findViewById(R.id.course);
            time = itemView.findViewById(R.id.time);
            duration = itemView.findViewById(R.id.duration);
            topic = itemView.findViewById(R.id.topic);
            join = itemView.findViewById(R.id.join);

        }
        public void bind(final int pos, final onitemclicklistner listener){
            join.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(pos);
                }
            });

        }
    }
    public interface onitemclicklistner{

        void onItemClick(int pos);
    }
}
