package cyvodor.webschool.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cyvodor.webschool.R;

/**
 * Spinner adapter for the language choice; one row per name of the given array (R.array.languages,
 * whose positions 0/1/2 the callers map to en/ar/fr). The context may be null (a fragment's
 * activity), so rows are inflated from the parent.
 */
public class SpinnerAdapter extends BaseAdapter {
    /**
     * The field may be null when the caller passes a fragment's activity, so getView never uses
     * it.
     */
    Context context;
    String[] items;

    public SpinnerAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since the array has no ids of its own.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has the layout, so only its text is set again.
        if (convertView == null) {
            // The parent's context is used because the stored one may be null. attachToRoot is
            // false because the spinner adds the row itself.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.spinner_language_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.language)).setText(items[position]);
        return convertView;
    }
}
