/*
 * AutoResizeTextView whose text color is taken from WidgetColorTheme.pickTheme with index 1 when
 * the view is constructed.
 */
package net.valsaro.miandroigo.views;

import android.content.Context;
import android.util.AttributeSet;

import com.lb.auto_fit_textview.AutoResizeTextView;

import daltevel.WidgetColorTheme;

/**
 * AutoResizeTextView con el color del tema.
 */
public class YoigoColorAutoResizeTextView extends AutoResizeTextView {

    public YoigoColorAutoResizeTextView(Context context) {
        this(context, null, 0);
    }

    public YoigoColorAutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YoigoColorAutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // All three constructors chain here, so every instance gets this color, but it is applied
        // only once; a later theme change won't reach an existing view.
        setTextColor(WidgetColorTheme.pickTheme(getContext(), 1).color);
    }

}
