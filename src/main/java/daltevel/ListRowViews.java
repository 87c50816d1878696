/*
 * Gives access to a list row's text view and image view.
 */
package daltevel;

import android.widget.ImageView;
import android.widget.TextView;

public interface ListRowViews {

    public TextView getTextView();

    public ImageView getImageView();
}
