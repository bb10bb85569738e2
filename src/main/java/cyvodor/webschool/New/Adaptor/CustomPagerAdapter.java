/*
 * Builds ViewPager pages for a list of attachment URLs with optional display names.
 * instantiateItem inflates a news_pager_item page, decides from the URL or name ending whether it
 * is an image, and adds the page to the container. destroyItem removes the page again. The page
 * view itself serves as the key object, which isViewFromObject checks by identity.
 */
package cyvodor.webschool.New.Adaptor;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import cyvodor.webschool.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Pages of a news item's main image and attachments: urls and names run in parallel, one page per
 * url. An image is shown with Picasso; any other attachment shows its file name.
 */
public class CustomPagerAdapter extends PagerAdapter {
    Context context;
    ArrayList<String> urls;
    ArrayList<String> names;

    /**
     * Matched against the lower-cased end of a URI path, so ".PNG" counts too.
     */
    private static final String[] IMAGE_TYPES = {".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"};

    public CustomPagerAdapter(Context context, ArrayList<String> urls, ArrayList<String> names) {
        this.context = context;
        this.urls = urls;
        this.names = names;
    }

    @Override
    public int getCount() {
        // A null url list gives no pages instead of failing.
        return urls == null ? 0 : urls.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.news_pager_item, container, false);
        ImageView image = page.findViewById(R.id.image);
        TextView fileName = page.findViewById(R.id.fileName);

        String url = urls.get(position);
        // names may be null or shorter than urls; a missing entry falls back to the URL below.
        String name = names != null && position < names.size() ? names.get(position) : null;
        if (name == null || name.isEmpty()) {
            // e.g. a URL whose path ends in /files/report.pdf gives the name report.pdf.
            name = url == null ? "" : Uri.parse(url).getLastPathSegment();
        }

        // Either test is enough: a URL with no extension still shows as an image when its name is
        // "photo.JPG".
        if (isImage(url) || isImage(name)) {
            fileName.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            Picasso.get().load(url).placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder).into(image);
        } else {
            image.setVisibility(View.GONE);
            fileName.setText(name);
            fileName.setVisibility(View.VISIBLE);
        }
        // The page must be added here; the pager tracks only the object this method returns.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Only the URI path is checked, so a query is ignored: ".../a.png?v=2" has a path ending
     * ".png" and counts as an image. A URI with no path, such as an opaque one, is not an image.
     */
    private static boolean isImage(String s) {
        if (s == null) return false;
        String path = Uri.parse(s).getPath();
        if (path == null) return false;
        path = path.toLowerCase(Locale.ROOT);
        for (String type : IMAGE_TYPES) {
            if (path.endsWith(type)) return true;
        }
        return false;
    }
}
