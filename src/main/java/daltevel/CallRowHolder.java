package daltevel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Cached views of one call log row, stored in the row's tag. The contact icon and the phone text
 * are the views that ImageLoadTask fills in.
 */
public class CallRowHolder implements ListRowViews {
    ImageView contactIcon;
    ImageView typeIcon;
    ImageView carrierIcon;
    TextView date;
    TextView phone;
    TextView price;
    TextView type;
    View timer;
    View upperLine;

    @Override
    public ImageView getImageView() {
        return contactIcon;
    }

    @Override
    public TextView getTextView() {
        return phone;
    }
}
