/*
 * Binds a list of Reading objects to list rows, each showing the reading's timestamp as the title
 * and its display string as the subtitle. The constructor keeps the same list instance it hands to
 * ArrayAdapter, and getCount reads that list's size directly. getView reuses recycled rows through
 * a ReadingViewHolder stored in each row's tag, so the two TextViews are looked up only when a row
 * is first inflated.
 */
package selsavo.hydrago_s;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class AdapterReading extends ArrayAdapter<Reading> {

    private SharedPreferences sharedPreferences;
    /**
     * Holds whichever row is being bound at the moment; getView reassigns it on every call, so it
     * carries nothing from one row to the next.
     */
    private ReadingViewHolder readingViewHolder;
    private List<Reading> readings;

    public AdapterReading(Activity context, int resource, List<Reading> objects, SharedPreferences sharedPreferences) {
        super(context, resource, objects);
        try {
            this.sharedPreferences = sharedPreferences;
            this.readings = objects;
        } catch (Exception e) {
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Intentionally does nothing
    }

    @Override
    public int getCount() {
        // Counts the list kept by the constructor, so a change made to that list shows up in the
        // next count.
        return readings.size();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        try {
            // A null view means no recycled row is available, so a new row is inflated and its
            // TextViews are cached in a holder set as the view's tag.
            if (view == null) {
                LayoutInflater layoutInflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = layoutInflater.inflate(R.layout.reading_list_item, null);
                readingViewHolder = new ReadingViewHolder();
                readingViewHolder.title = view.findViewById(R.id.reading_title);
                readingViewHolder.subtitle = view.findViewById(R.id.reading_subtitle);
                view.setTag(readingViewHolder);
            } else {
                // Recycled rows come from the branch above, so their tag is the ReadingViewHolder
                // set there.
                readingViewHolder = (ReadingViewHolder) view.getTag();
            }

            //Handle TextView and display string from your list
            Reading reading = getItem(position);
            if (reading != null) {
                readingViewHolder.title.setText(reading.getTimestamp());
                // The SharedPreferences given at construction go to the reading, which builds the
                // subtitle text from them.
                readingViewHolder.subtitle.setText(reading.getDisplayString(sharedPreferences));
            }

            return view;
        } catch (Exception e) {
            System.out.println("get view exception");
        }
        return null;
    }
}
