/*
 * Custom View that draws a single line of text with a cached typeface and a theme color. setup
 * builds the paint, falls back to the default bold typeface if the asset can't be loaded, forces
 * software rendering where layer types exist, and builds the layout. setText and setColor refresh
 * the layout or paint color, and onDraw paints the BoringLayout. Its size is always the text width
 * by the font's line spacing, whatever the parent asks for.
 */
package net.valsaro.miandroigo.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import daltevel.ApiLevel;
import daltevel.WidgetColorTheme;

public class GradientTextView extends View {

	private String text = "";
	private TextPaint paint;
	private Float textSize = 20f;
	private WidgetColorTheme.ColorTheme color = null;
	private BoringLayout layout;

	private static Typeface font=null;

	public GradientTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(attrs);
	}

	public GradientTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(attrs);
	}

	@SuppressLint("NewApi")
	private void setup(AttributeSet attrs) {

		paint = new TextPaint();
		paint.setAntiAlias(true);
		try {
			paint.setTypeface(GradientTextView.getTypeface(getContext()));
		}catch (Exception e){
			//use default
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		}

		// setLayerType doesn't exist on older platform levels, so the ApiLevel check guards it,
		// and that is why the method suppresses the NewApi warning.
		if (ApiLevel.supportsLayerType()) {
			// Disable hardware acceleration
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}

		updateLayout();

	}

	private void updateLayout() {

		updateColor();

		BoringLayout.Metrics boring = BoringLayout.isBoring(this.text, paint);

		this.layout = new BoringLayout(text, paint, 0, Layout.Alignment.ALIGN_NORMAL,
				0f, 0f, boring, false);
		this.setMeasuredDimension((int) paint.measureText(this.text),
				(int) paint.getFontSpacing());
	}

	private void updateColor() {
		
		// With no theme set explicitly, the paint takes the color of the current widget
		// theme.
		if (color == null) {
			paint.setColor(WidgetColorTheme.get(getContext()).getColor());

		} else {
			paint.setColor(color.color);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sizes are truncated to int; for example, a text width of 57.8 px gives a measured width
		// of 57.
		setMeasuredDimension((int) paint.measureText(this.text),
				(int) paint.getFontSpacing());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		this.layout.draw(canvas);


	}

	public void setText(String text) {
		this.text = text;
		updateLayout();
	}

	public void setColor(WidgetColorTheme.ColorTheme color) {
		// A null argument is ignored, so a theme, once set, stays until another non-null one
		// replaces it.
		if (color != null) {
			this.color = color;
			updateColor();
			invalidate();
		}
	}

	/**
	 * Loads fonts/mamf.ttf once and keeps it in the static field for every later call.
	 */
	public static Typeface getTypeface(Context context) {
		if (font == null) {
			font = Typeface.createFromAsset(context.getAssets(),
					"fonts/mamf.ttf");
		}
		return font;
	}
}
