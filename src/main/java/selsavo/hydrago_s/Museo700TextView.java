package selsavo.hydrago_s;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The TextView of the device list's messages. No font file is shipped, so it draws in the
 * default typeface.
 */
public class Museo700TextView extends TextView {

    public Museo700TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
