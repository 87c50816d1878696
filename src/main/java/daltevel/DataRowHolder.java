/*
 * Holds a data-usage row's three text views for DataUsageAdapter.
 */
package daltevel;

import android.widget.TextView;

public class DataRowHolder {
    TextView dateView;
    TextView lengthView;
    TextView priceView;
}
