/*
 * TextView that draws its text with a typeface loaded from the asset mamf.ttf.
 */
package net.valsaro.miandroigo.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView con un tipo de letra diferente.
 */
public class CustomFontTextView extends TextView {
	/**
	 * Shared by all instances: the first constructor call reads the asset, and later ones reuse
	 * it.
	 */
	private static Typeface font;
	
	public CustomFontTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if(font==null)
			font = Typeface.createFromAsset(context.getAssets(), "mamf.ttf");
		
		setTypeface(font);
	}
}
