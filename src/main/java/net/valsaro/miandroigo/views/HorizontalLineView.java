/*
 * View that draws a thin gray horizontal rule, one density-independent pixel thick.
 */
package net.valsaro.miandroigo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** 
 * View que crea una linea horizontal del ancho pasado.
 * 
 */
public class HorizontalLineView extends View {
	Paint paint;
	Integer width, height;

	public HorizontalLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint(attrs);
	}

	public HorizontalLineView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaint(attrs);
	}

	private void initPaint(AttributeSet attrs) {
		this.paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.parseColor("#aaaaaa"));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width passed to onMeasure is kept so that onDraw can use it as the rectangle's right
		// edge.
		width = MeasureSpec.getSize(widthMeasureSpec);
		// 1 dp converted to pixels and rounded: density 1.5 gives (int)(1.5 + 0.5) = 2 px, and
		// density 2.625 gives (int)3.125 = 3 px.
		height = (int) (1 * getContext().getResources().getDisplayMetrics().density + 0.5f);
		setMeasuredDimension(width, height);
	}

	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawRect(0, 0, width, height, paint);
	}
}
