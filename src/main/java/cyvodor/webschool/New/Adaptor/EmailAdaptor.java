/*
 * Lists Inbox_pojo messages in a RecyclerView using the inbox_child row, putting the subject,
 * content, time and sender id into four text views. onBindViewHolder fills the row from the item
 * at the position. It then passes that item, with the adapter's listener, to Viewholder.bind,
 * which makes a tap on the row's card call onItemClick with the message.
 */
package cyvodor.webschool.New.Adaptor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import cyvodor.webschool.Pojo.Inbox_pojo;
import cyvodor.webschool.R;

import java.util.ArrayList;

public class EmailAdaptor extends RecyclerView.Adapter<EmailAdaptor.Viewholder> {
    ArrayList<Inbox_pojo> data;
    Onitemclicklistner onitemclicklistner;



    public EmailAdaptor(ArrayList<Inbox_pojo> data, Onitemclicklistner onitemclicklistner) {
        this.data = data;
        this.onitemclicklistner=onitemclicklistner;
    }

    @NonNull
    @Override
    public Viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.inbox_child,parent,false);
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Viewholder viewholder, int position) {

        // The holder's title view carries the subject, descrp the content and from the sender id,
        // matching the R.id.subject, content and name views that the constructor looks up.
        viewholder.title.setText(data.get(position).getEmail_subject());
        viewholder.descrp.setText(data.get(position).getEmail_content());
        viewholder.date.setText(data.get(position).getEmail_time());
        viewholder.from.setText(data.get(position).getFrom_userid());
        viewholder.bind(data.get(position),onitemclicklistner);



    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public class Viewholder extends RecyclerView.ViewHolder{

        TextView title, descrp,date,from;
        CardView cardView;

        public Viewholder(@NonNull View itemView) {
            super(itemView);
            title=itemView.findViewById(R.id.subject);
            descrp=itemView.findViewById(R.id.content);
            date=itemView.findViewById(R.id.date);
            from=itemView.findViewById(R.id.name);
            cardView=itemView.findViewById(R.id.cardView);

        }
        /**
         * The listener and item are captured at bind time; because bind runs on each
         * onBindViewHolder, a reused holder always reports the message it currently shows.
         */
        public void bind(final Inbox_pojo pojo,final Onitemclicklistner listener){
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemClick(pojo);

                }
            });
        }

    }

    public interface Onitemclicklistner{
        void onItemClick(Inbox_pojo item);
    }
}
