/*
 * Shows a list of Circ_pojo circulars in a RecyclerView, one circ_child row per item, filling in
 * the title, description and date, and showing the download card only when the item's attachment
 * is not "NIL". The adapter keeps the caller's list and listener. onBindViewHolder reads the item
 * at the given position and passes it, with the listener, to Viewholder.bind. That method makes a
 * tap on the row's card report the item back to the listener.
 */
package cyvodor.webschool.New.Adaptor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import cyvodor.webschool.Pojo.Circ_pojo;
import cyvodor.webschool.R;

import java.util.ArrayList;

public class CircularAdaptor extends RecyclerView.Adapter<CircularAdaptor.Viewholder> {

    Context context;
    ArrayList<Circ_pojo> data;
    Onitemclicklistner onitemclicklistner;
    String filename;
    private Dialog dialog;
    private static final int EXTERNAL_STORAGE_PERMISSION_CONSTANT = 100;

    public CircularAdaptor(Context context, ArrayList<Circ_pojo> data, Onitemclicklistner onitemclicklistner) {
        this.context = context;
        this.data = data;
        this.onitemclicklistner = onitemclicklistner;
    }

    @NonNull
    @Override
    public Viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.circ_child,parent,false);
        return new Viewholder(view);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull Viewholder viewholder, int position) {

        viewholder.title.setText(data.get(position).getTitle());
        viewholder.descrp.setText(data.get(position).getDescrp());
        viewholder.date.setText(data.get(position).getDate());
        // The click target is set again on every bind, so a recycled holder reports the item it
        // now shows, not the one it showed before.
        viewholder.bind(data.get(position),onitemclicklistner);

        // Hide the download button when the circular has no attachment
        if (data.get(position).getCircular_attachment().equals("NIL")){
            viewholder.download.setVisibility(View.GONE);
        }
        else{
            // Set back to visible explicitly because rows are recycled; a holder that last showed
            // a "NIL" item would otherwise keep its download card hidden. The equals call runs on
            // the attachment value, so that value must be non-null.
            viewholder.download.setVisibility(View.VISIBLE);

        }


    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class Viewholder extends RecyclerView.ViewHolder{

        TextView title, descrp,date;
        CardView download;
        CardView cardView;
        public Viewholder(@NonNull View itemView) {
            super(itemView);
            title=itemView.findViewById(R.id.title);
            descrp=itemView.findViewById(R.id.descrp);
            date=itemView.findViewById(R.id.date);
            download=itemView.findViewById(R.id.download);
            cardView=itemView.findViewById(R.id.cardView);

        }
        public void bind(final Circ_pojo pojo,final Onitemclicklistner listener){
            // setOnClickListener replaces any earlier listener, so repeated binds never stack
            // handlers. The pojo and listener are final so the anonymous class can capture them.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(pojo);

                }
            });


        }

    }

    public interface Onitemclicklistner{
        void onItemClick(Circ_pojo item);
    }
}
