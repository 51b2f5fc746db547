/*
 * Feeds @-mention suggestions of members to an auto-complete field. The constructor copies the
 * given members into a private list. The filter chooses from that list when the typed text starts
 * with '@' and publishes the matches into the adapter's own items, which getView shows as a name
 * and an avatar loaded with Glide.
 */
package com.galvevik.vera.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.galvevik.vera.R;
import com.galvevik.vera.core.models.mtrx.MemberHeader;

import java.util.ArrayList;

public class AutoCompleteAdapter extends ArrayAdapter<MemberHeader> {

    private Context context;
    private int resource;
    private ArrayList<MemberHeader> list;
    private LayoutInflater inflater;

    public AutoCompleteAdapter(final Context context, final int resource, ArrayList<MemberHeader> items) {
        // The superclass starts with no items, so nothing is shown until a filtering pass
        // publishes results.
        super(context, resource);
        this.context = context;
        this.resource = resource;

        this.list = (items == null)
            ? new ArrayList<MemberHeader>(0)
            : new ArrayList<MemberHeader>(items);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a parent, so the layout attributes of the row's root are not
            // applied.
            convertView = inflater.inflate(this.resource, null);
        }

        final MemberHeader item = getItem(position);
        if (item == null) {
            return convertView;
        }

        TextView name = (TextView) convertView.findViewById(R.id.name);
        ImageView avatar  = (ImageView) convertView.findViewById(R.id.user_avatar);

        name.setText(item.name);
        // Clearing first cancels any pending load on a recycled view, so an earlier member's
        // avatar cannot appear in this row.
        Glide.with(avatar.getContext()).clear(avatar);
        Glide.with(this.context)
                .load(item.urlAvatar)
                .apply(new RequestOptions().dontAnimate())
                .into(avatar);

        // The member is stored as the row's tag, so it can be read back from the view.
        convertView.setTag(item);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    private Filter nameFilter = new Filter() {
        @Override
        public String convertResultToString(Object resultValue) {
            MemberHeader item = (MemberHeader) resultValue;
            return item.name;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if(constraint != null) {
                ArrayList<MemberHeader> suggestions = new ArrayList<>();
                // Only text starting with '@' gives suggestions: '@' alone lists every member, and
                // '@An' matches names starting with "an" in any case. Other text gives an empty
                // list, and null gives a result with count zero.
                if (constraint.toString().startsWith("@")) {
                    for (MemberHeader item : list) {
                        if (constraint.toString().length() == 1) {
                            suggestions.add(item);
                        } else if (item.name.toLowerCase().startsWith(
                                constraint.toString().toLowerCase().substring(1)
                        )) {
                            suggestions.add(item);
                        }
                    }
                }
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
            }
            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Each result replaces the adapter's items, and an empty or missing result leaves the
            // list empty. Per the Filter contract this runs on the UI thread, while
            // performFiltering runs in the background.
            clear();
            if (results != null && results.count > 0) {
                addAll((ArrayList<MemberHeader>) results.values);
            }
            notifyDataSetChanged();
        }
    };
}
