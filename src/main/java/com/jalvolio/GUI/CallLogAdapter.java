/*
 * Adds nothing to SimpleAdapter. The from keys and to view ids must line up pairwise, and each
 * key's value is shown in the view at the same index.
 */
package com.jalvolio.GUI;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The call log rows' adapter: each row map's values go to the views of the same position.
 */
public class CallLogAdapter extends SimpleAdapter {
    public CallLogAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}
