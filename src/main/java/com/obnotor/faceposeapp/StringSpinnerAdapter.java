/*
 * A typed ArrayAdapter for string lists that adds nothing of its own; ArrayAdapter's default views
 * show each string in the layout passed as resource.
 */
package com.obnotor.faceposeapp;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/** Shows a list of strings in a spinner, each in the given item layout. */
public class StringSpinnerAdapter extends ArrayAdapter<String> {
    public StringSpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }
}
