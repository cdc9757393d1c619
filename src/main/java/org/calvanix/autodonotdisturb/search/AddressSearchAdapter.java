/*
 * Backs address autocomplete. Its Filter geocodes the typed text with the platform Geocoder,
 * asking for up to 15 matches, and runs on the filter's worker thread. It keeps only addresses
 * that have at least one address line. On the UI thread the new list is swapped in and the view is
 * notified. An empty result leaves the previous list in place and only calls
 * notifyDataSetInvalidated. Rows show getFormattedAddress, while AddressItem.toString gives a
 * separate single-line form.
 */
package org.calvanix.autodonotdisturb.search;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.calvanix.autodonotdisturb.R;

public class AddressSearchAdapter extends BaseAdapter implements Filterable {
    /**
     * Replaced as a whole in publishResults, never changed in place.
     */
    private List<AddressItem> results = new ArrayList<AddressItem>();
    private Context context;
    public AddressSearchAdapter(Context context){
        this.context =context;
    }
    private List<AddressItem> geocode(Context context, String name){
        List<AddressItem> results = new ArrayList<AddressItem>();
        Geocoder geocoder = new Geocoder(context);
        try {
            // If the lookup throws IOException, the trace is printed and the list returned is
            // empty.
            List<Address> list = geocoder.getFromLocationName(name, 15);
            for (int i = 0; i < list.size(); i++) {
                Address address = list.get(i);
                if(address.getMaxAddressLineIndex()!=-1)
                    results.add(new AddressItem(address));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return results;
    }
    //override the 5 abstract methods that are required
    @Override
    public AddressItem getItem(int index) {
        return results.get(index);
    }
    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so ids are not stable when a new result list replaces
        // the old one.
        return index;
    }
    @Override
    public int getCount() {
        return results.size();
    }
    @Override
    public Filter getFilter() {
        return
                new Filter() {
                    @Override
                    protected FilterResults performFiltering(CharSequence constraint) {
                        FilterResults filterResults = new FilterResults();
                        // A null constraint leaves values null and count 0, which publishResults
                        // treats as no results.
                        if (constraint != null) {
                            List<AddressItem> addresses = geocode(context, constraint.toString());
                            filterResults.values = addresses;
                            filterResults.count = addresses.size();
                        }
                        return filterResults;
                    }
                    @Override
                    protected void publishResults(CharSequence constraint, FilterResults results) {
                        // With count 0 the old list is kept, so getCount still reports the old
                        // size after the invalidation.
                        if (results != null && results.count > 0) {
                            // performFiltering puts either a List of AddressItem or null here, and
                            // null only comes with count 0, so this cast only sees a list.
                            AddressSearchAdapter.this.results = (List<AddressItem>) results.values;
                            AddressSearchAdapter.this.notifyDataSetChanged();
                        }
                        else {
                            AddressSearchAdapter.this.notifyDataSetInvalidated();
                        }
                    }};
    }
    @Override
    public View getView(int index, View view, ViewGroup parent) {
        // Inflates a row only when there is no recycled view to reuse.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.address_item, parent, false);
        }
        TextView addressText = view.findViewById(R.id.address_text);
        addressText.setText(getItem(index).getFormattedAddress());
        return view;
    }

    public static class AddressItem{
        private Address address;
        public AddressItem(Address address){
            this.address = address;
        }
        public String getFormattedAddress(){
            // Example: the lines "1 Main St", "Springfield", "USA" build "1 Main St\nSpringfield,
            // USA, ", and the trailing ", " is then removed.
            String result = address.getAddressLine(0) + "\n";
            for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
                result+= address.getAddressLine(i)+", ";
            }
            //strip the trailing separator, or the line break when no further lines were added
            if (result.endsWith(", "))
                result = result.substring(0, result.length()-2);
            else
                result = result.substring(0, result.length()-1);
            return result;
        }
        @Override
        public String toString() {
            // Lines are joined with no separator: feature name "Park" with lines "A" and "B" gives
            // "Park, AB".
            String text = "";
            if(address.getFeatureName()!=null) {
                text += address.getFeatureName() + ", ";
            }
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                text+=address.getAddressLine(i);
            }
            return text;
        }
    }
}
