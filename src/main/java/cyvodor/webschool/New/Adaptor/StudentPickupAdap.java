/*
 * Lists students for pickup requests. Each card shows course and batch, name, photo and a coloured
 * status button. Tapping the status button shows a progress bar, dims the status text and reports
 * the row position to the caller's listener. The next bind of that row clears both effects. The
 * status string picks the button colour and, for "No Request", the label.
 */
package cyvodor.webschool.New.Adaptor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import cyvodor.webschool.Pojo.Std_selpojo;
import cyvodor.webschool.R;
import cyvodor.webschool.utils.RoundedImageView;

import java.util.ArrayList;

public class StudentPickupAdap extends RecyclerView.Adapter<StudentPickupAdap.viewholder> {
    Context context;
    onitemclicklistner onitemclicklistner;
    ArrayList<Std_selpojo> data;

    public StudentPickupAdap(Context context,ArrayList<Std_selpojo> data, StudentPickupAdap.onitemclicklistner onitemclicklistner) {
        this.context = context;
        this.onitemclicklistner = onitemclicklistner;
        this.data = data;
    }

    @NonNull
    @Override
    public StudentPickupAdap.viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.student_pickup_item,parent,false);
        return new StudentPickupAdap.viewholder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull StudentPickupAdap.viewholder holder, int position) {
        Std_selpojo pojo = data.get(position);
        holder.bind(position,onitemclicklistner);
        // Course and batch are joined with a hyphen, so course "X" and batch "B" give "X-B".
        holder.course.setText(pojo.getCourse()+"-"+pojo.getBatch());
        holder.name.setText(pojo.getName());
        holder.statusText.setText(pojo.getStatus());
        // Picasso loads the photo asynchronously and shows the dummy drawable if loading fails.
        Picasso.get().load(pojo.getImg_url()).error(R.drawable.dummy).into(holder.pic);
        // Resetting the progress bar and alpha here undoes the loading look set by a tap. This
        // covers recycled holders and rows rebound after their status changes.
        holder.progressBar.setVisibility(View.INVISIBLE);
        holder.statusText.setAlpha(1);

        // Status must be non-null here. "No Request" relabels the button as "Send Now". "Pending"
        // and "Dismissed" keep their text and get their own colours, and any other status keeps
        // its text and takes the fallback colour.
        if(pojo.getStatus().equals("No Request")){
            holder.statusText.setText("Send Now");
            holder.statusColor.setCardBackgroundColor(Color.parseColor("#3498db"));
        }else if(pojo.getStatus().equals("Pending")) {
            holder.statusColor.setCardBackgroundColor(Color.parseColor("#8562F5"));
        }else if(pojo.getStatus().equals("Dismissed")){
            holder.statusColor.setCardBackgroundColor(Color.parseColor("#7BD295"));
        }else{
            holder.statusColor.setCardBackgroundColor(Color.parseColor("#FF1875B3"));
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class viewholder extends RecyclerView.ViewHolder {
        TextView course,name,statusText;
        RoundedImageView pic;
        CardView statusColor;
        ProgressBar progressBar;

        public viewholder(@NonNull View itemView) {
            super(itemView);
            course=itemView.findViewById(cyvodor.erp.R.id.course);
            name=itemView.findViewById(cyvodor.erp.R.id.name);
            statusText=itemView.findViewById(R.id.statusText);
            statusColor=itemView.findViewById(R.id.status);
            pic=itemView.findViewById(cyvodor.erp.R.id.pic);
            progressBar=itemView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.INVISIBLE);
        }
        /**
         * Reattached on every bind so the captured position is the row now shown. The loading look
         * is set before the listener runs, so it is visible while the caller handles the request.
         */
        public void bind(final int pos, final StudentPickupAdap.onitemclicklistner listener) {
            statusColor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setAlpha(0.5f);
                    listener.onItemClick(pos);
                }
            });
        }
    }
    public interface onitemclicklistner {
        void onItemClick(int pos);
    }
}
