/*
 * Binds event records to RecyclerView cards built from event_item. onCreateViewHolder inflates a
 * card and caches its views in a Viewholder. onBindViewHolder writes one Attendance_pojo into the
 * card and re-attaches the click handler. The data list and listener are held by reference from
 * the constructor, and both are read on every bind.
 */
package cyvodor.webschool.New.Adaptor;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import cyvodor.webschool.Pojo.Attendance_pojo;
import cyvodor.webschool.R;

import java.util.ArrayList;

/**
 * Adapter for the event list; each row shows the day of month, the weekday and the event's name,
 * the day range when the event runs over several days, and holiday styling for a holiday. A tap on
 * the card hands the row's Attendance_pojo to the listener.
 */
public class Attend_adap extends RecyclerView.Adapter<Attend_adap.Viewholder> {

    Context context;
    ArrayList<Attendance_pojo> data;
    Onitemclicklistner onitemclicklistner;

    /**
     * context is stored, but inflation uses the parent's context instead.
     */
    public Attend_adap(Context context, ArrayList<Attendance_pojo> data, Onitemclicklistner onitemclicklistner) {
        this.context = context;
        this.data = data;
        this.onitemclicklistner = onitemclicklistner;
    }

    @NonNull
    @Override
    public Viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against parent without attaching, so RecyclerView can add the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_item, parent, false);
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Viewholder viewholder, int position) {
        Attendance_pojo pojo = data.get(position);
        // Day, weekday and title come straight from the pojo; getReason supplies the text shown as
        // the event's name.
        viewholder.day.setText(pojo.getDate());
        viewholder.weekday.setText(pojo.getWeekday());
        viewholder.title.setText(pojo.getReason());

        // end_date is set only on an event merged over several days, e.g. "05 - 07"
        if (pojo.getEnd_date() != null) {
            viewholder.range.setText(pojo.getDate() + " - " + pojo.getEnd_date());
            viewholder.range.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly so a recycled card from a multi-day event does not keep its old
            // range.
            viewholder.range.setVisibility(View.GONE);
        }

        if (pojo.isHoliday()) {
            // Holidays get a fixed red day block and the holiday label. Every other row resets to
            // the primary colour, which a recycled holiday card needs.
            viewholder.dayLayout.setBackgroundColor(Color.parseColor("#d32f2f"));
            viewholder.holiday.setVisibility(View.VISIBLE);
        } else {
            viewholder.dayLayout.setBackgroundResource(R.color.colorPrimary);
            viewholder.holiday.setVisibility(View.GONE);
        }
        // Called on each bind, so a tap reports the pojo now at this position and not one from an
        // earlier use of the card.
        viewholder.bind(pojo, onitemclicklistner);
    }

    @Override
    public int getItemCount() {
        // Counts the held list directly, so a change to it shows only after the adapter is
        // notified.
        return data.size();
    }

    /**
     * Each holder looks up its views once, so binding does no repeated findViewById calls.
     */
    public class Viewholder extends RecyclerView.ViewHolder {

        TextView day, weekday, title, range, holiday;
        LinearLayout dayLayout;
        CardView cardView;

        public Viewholder(@NonNull View itemView) {
            super(itemView);
            day = itemView.findViewById(R.id.day);
            weekday = itemView.findViewById(R.id.weekday);
            title = itemView.findViewById(R.id.title);
            range = itemView.findViewById(R.id.range);
            holiday = itemView.findViewById(R.id.holiday);
            dayLayout = itemView.findViewById(R.id.dayLayout);
            cardView = itemView.findViewById(R.id.cardView);
        }

        public void bind(final Attendance_pojo pojo, final Onitemclicklistner listener) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(pojo);
                }
            });
        }
    }

    /**
     * Callback for card taps; it receives the tapped item itself, not its position.
     */
    public interface Onitemclicklistner {
        void onItemClick(Attendance_pojo item);
    }
}
