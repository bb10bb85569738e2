package cyvodor.webschool.New.Adaptor;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import cyvodor.webschool.Pojo.Newsfd_POJO;
import cyvodor.webschool.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for the news feed; each row shows image, title, date and the start of the description,
 * and a tap on the card hands the Newsfd_POJO to the listener. home=true gives the fixed-width
 * card of the home screen's horizontal list, false the full-width row of the news list.
 */
public class Newsfeed_Adp extends RecyclerView.Adapter<Newsfeed_Adp.Viewholder> {
    ArrayList<Newsfd_POJO> data;
    Onitemclicklistner onitemclicklistner;
    boolean home;

    public Newsfeed_Adp(ArrayList<Newsfd_POJO> data, Onitemclicklistner onitemclicklistner, boolean home) {
        this.data = data;
        this.onitemclicklistner = onitemclicklistner;
        this.home = home;
    }

    @NonNull
    @Override
    public Viewholder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(home ? R.layout.newsfeed_home_item : R.layout.newsfeed_item, parent, false);
        return new Viewholder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Viewholder viewholder, int position) {
        Newsfd_POJO pojo = data.get(position);
        viewholder.title.setText(pojo.getTitle());
        viewholder.date.setText(formatDate(pojo.getDate()));
        // The description is HTML; the row shows it as plain text.
        String descrp = pojo.getDescrp() == null ? "" : pojo.getDescrp();
        // Trimmed because fromHtml leaves newlines after block tags, e.g. "<p>x</p>" gives "x"
        // plus two newlines.
        viewholder.descrp.setText(Html.fromHtml(descrp, Html.FROM_HTML_MODE_LEGACY).toString().trim());

        // "NIL" means the news has no image
        String url = pojo.getImg_url();
        if (url == null || url.isEmpty() || url.equals("NIL")) {
            // Set explicitly so a recycled row doesn't keep the previous item's image.
            viewholder.image.setImageResource(R.drawable.placeholder);
        } else {
            // The placeholder shows while loading, and the same drawable shows on error.
            Picasso.get().load(url).placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder).into(viewholder.image);
        }
        viewholder.bind(pojo, onitemclicklistner);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** "2024-01-05" becomes "05 January 2024"; anything else is shown as it is. */
    private static String formatDate(String date) {
        if (date == null) return "";
        try {
            // Both formats use the device's default locale, so month names follow it. Parsing is
            // lenient and ignores trailing text: "2024-01-05 10:00" gives "05 January 2024", and
            // "2024-13-05" gives "05 January 2025".
            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            return new SimpleDateFormat("dd MMMM yyyy").format(d);
        } catch (Exception e) {
            // Text that doesn't parse is shown unchanged; null becomes "".
            return date;
        }
    }

    public class Viewholder extends RecyclerView.ViewHolder {

        TextView title, descrp, date;
        ImageView image;
        CardView cardView;

        public Viewholder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            descrp = itemView.findViewById(R.id.descrp);
            date = itemView.findViewById(R.id.date);
            image = itemView.findViewById(R.id.image);
            cardView = itemView.findViewById(R.id.cardView);
        }

        public void bind(final Newsfd_POJO pojo, final Onitemclicklistner listener) {
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bound again on every bind, so a recycled card reports its current item.
                    listener.onItemClick(pojo);
                }
            });
        }
    }

    public interface Onitemclicklistner {
        void onItemClick(Newsfd_POJO item);
    }
}
