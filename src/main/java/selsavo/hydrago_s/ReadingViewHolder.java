/*
 * A plain holder for the title and subtitle views of one list row.
 */
package selsavo.hydrago_s;

import android.widget.TextView;

public class ReadingViewHolder {
    TextView title;
    TextView subtitle;
}
