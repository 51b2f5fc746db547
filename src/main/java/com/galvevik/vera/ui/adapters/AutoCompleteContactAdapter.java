/*
 * Supplies contact suggestions to an auto-complete field; each row shows a contact's name, one
 * phone number and an avatar. A private list, set by the constructor or by updateList, is
 * published whole whenever the filter runs with non-null text, so typing does not narrow it.
 * Picking a contact puts a number into the field, chosen in the same order as the row's number:
 * the first PLMN number, else the first PSTN number, else the default number.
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
import com.galvevik.vera.core.models.Contact;

import java.util.ArrayList;

public class AutoCompleteContactAdapter extends ArrayAdapter<Contact> {

    private Context context;
    private int resource;
    private ArrayList<Contact> list;
    private LayoutInflater inflater;

    public AutoCompleteContactAdapter(final Context context, final int resource, ArrayList<Contact> items) {

        // The superclass starts with no items; they appear only after a filtering pass publishes
        // the private list.
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.list = (items == null)
            ? new ArrayList<Contact>(0)
            : new ArrayList<Contact>(items);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Only replaces the private list; the items shown change at the next filtering pass, not right
     * away.
     */
    public void updateList(ArrayList<Contact> items) {
        this.list = (items == null)
            ? new ArrayList<Contact>(0)
            : new ArrayList<Contact>(items);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            // Inflated without a parent, so the layout attributes of the row's root are not
            // applied.
            convertView = inflater.inflate(this.resource, null);
        }

        final Contact contact = getItem(position);
        if (contact == null) { return convertView; }

        TextView name = (TextView) convertView.findViewById(R.id.name);
        TextView phone = (TextView) convertView.findViewById(R.id.phone);
        ImageView avatar  = (ImageView) convertView.findViewById(R.id.user_avatar);

        name.setText(contact.displayName);

        // The matchings arrays are checked for null and length before index 0 is read, so an empty
        // array falls through to the next source.
        if(contact.matchings != null && contact.matchings.plmnNumbers != null && contact.matchings.plmnNumbers.length > 0){
            phone.setText(contact.matchings.plmnNumbers[0]);
        }else if(contact.matchings != null && contact.matchings.pstnNumbers != null && contact.matchings.pstnNumbers.length > 0){
            phone.setText(contact.matchings.pstnNumbers[0]);
        }else {
            phone.setText(contact.getDefaultNumber());
        }

        // Clears any pending load on a recycled row before a new image is requested.
        Glide.with(avatar.getContext()).clear(avatar);

        // Contacts without a public photo URL get the placeholder drawable, so a recycled row
        // never keeps another contact's picture.
        if (contact.publicInfo != null && contact.publicInfo.urlPhoto != null){
            Glide.with(this.context)
                    .load(contact.publicInfo.urlPhoto)
                    .apply(new RequestOptions().dontAnimate())
                    .into(avatar);
        } else {
            Glide.with(this.context)
                    .load(R.drawable.profile_placeholder)
                    .apply(new RequestOptions().dontAnimate())
                    .into(avatar);
        }

        // The contact is stored as the row's tag, so it can be read back from the view.
        convertView.setTag(contact);

        return convertView;

    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    private Filter nameFilter = new Filter() {

        @Override
        public String convertResultToString(Object resultValue) {

            // Returns a number rather than the name, so choosing a suggestion fills the field with
            // the number the row displayed.
            Contact contact = (Contact) resultValue;
            if(contact.matchings != null && contact.matchings.plmnNumbers != null && contact.matchings.plmnNumbers.length > 0){
                return contact.matchings.plmnNumbers[0];
            } else if(contact.matchings != null && contact.matchings.pstnNumbers != null && contact.matchings.pstnNumbers.length > 0){
                return contact.matchings.pstnNumbers[0];
            }
            else {
                return contact.getDefaultNumber();
            }

        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Any non-null text, even an empty one, returns the whole list; the text itself is
            // never compared. Null text gives a result with count zero, which publishResults turns
            // into an empty list.
            if(constraint != null) {

                // The result refers to the private list object itself; updateList replaces that
                // reference and does not modify the old list.
                filterResults.values = list;
                filterResults.count = (list != null) ? list.size() : 0;

            }

            return filterResults;

        }

        @Override
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // The adapter keeps its own item list, so clear() here empties only that storage and
            // not the private list published on the next pass.
            clear();
            if (results != null && results.count > 0) {
                addAll((ArrayList<Contact>) results.values);
            }
            notifyDataSetChanged();
        }

    };

}
