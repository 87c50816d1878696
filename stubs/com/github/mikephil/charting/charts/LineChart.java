/*
 * Stand-in for com.github.mikephil.charting.charts.LineChart, from a chart library that no
 * registry serves. A plain View that draws the lines of the daltevel.ChartData it is given
 * (daltevel's chart classes are in stubs/ too): y labels on the left, x labels at the bottom, and
 * animateY grows the lines from the bottom. Only the members that the app calls are here.
 */
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import daltevel.ChartData;
import daltevel.ChartEntry;
import daltevel.DataSet;
import daltevel.XAxisLabels;
import daltevel.YAxisLabels;

/**
 * Unlike the library's LineChart, which pans and scales under touch gestures, this view handles no
 * touch at all.
 */
public class LineChart extends View {
    private final XAxisLabels xLabels = new XAxisLabels();
    private final YAxisLabels yLabels = new YAxisLabels();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ChartData data;
    private String description = "";
    private boolean drawGridBackground = true;
    private boolean drawLegend = true;
    private boolean drawYValues = true;
    /** Share of each value that is drawn; animateY runs it from 0 to 1. */
    private float phaseY = 1f;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxisLabels getXLabels() {
        return xLabels;
    }

    public YAxisLabels getYLabels() {
        return yLabels;
    }

    public void setData(ChartData data) {
        this.data = data;
        invalidate();
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDrawGridBackground(boolean draw) {
        this.drawGridBackground = draw;
    }

    public void setDrawLegend(boolean draw) {
        this.drawLegend = draw;
    }

    public void setDrawYValues(boolean draw) {
        this.drawYValues = draw;
    }

    /** This stand-in neither highlights nor zooms on touch; the app turns both off. */
    public void setHighlightEnabled(boolean enabled) {
    }

    /**
     * Ignored here, whereas the library's chart zooms on double tap unless this is turned off.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void animateY(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phaseY = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float pad = 4 * density;
        float min = 0, max = 0;
        for (DataSet set : data.dataSets) {
            for (ChartEntry e : set.entries) {
                min = Math.min(min, e.value);
                max = Math.max(max, e.value);
            }
        }
        if (max == min) {
            max = min + 1;
        }

        int count = Math.max(yLabels.labelCount, 2);
        String[] yTexts = new String[count];
        paint.setTextSize(yLabels.textSize * density);
        float yTextWidth = 0;
        for (int i = 0; i < count; i++) {
            yTexts[i] = yLabels.format(min + (max - min) * i / (count - 1));
            yTextWidth = Math.max(yTextWidth, paint.measureText(yTexts[i]));
        }
        float yTextSize = paint.getTextSize();
        float xTextSize = xLabels.textSize * density;
        float legendSize = drawLegend ? yTextSize + pad : 0;
        float left = getPaddingLeft() + yTextWidth + 2 * pad;
        float top = getPaddingTop() + yTextSize / 2 + pad + legendSize;
        paint.setTextSize(xTextSize);
        float lastLabel = data.xLabels.length > 0 ? paint.measureText(data.xLabels[data.xLabels.length - 1]) / 2 : 0;
        float right = getWidth() - getPaddingRight() - Math.max(pad, lastLabel);
        float bottom = getHeight() - getPaddingBottom() - xTextSize - 2 * pad;
        if (right <= left || bottom <= top) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        if (drawGridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(left, top, right, bottom, paint);
        }

        paint.setColor(yLabels.textColor);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < count; i++) {
            float y = bottom - (bottom - top) * i / (count - 1);
            canvas.drawText(yTexts[i], left - pad, y + yTextSize / 3, paint);
        }

        int labels = data.xLabels.length;
        float step = labels > 1 ? (right - left) / (labels - 1) : 0;
        paint.setTextSize(xTextSize);
        paint.setColor(xLabels.textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        int every = 1;
        if (xLabels.adjustLabels && step > 0) {
            float widest = 0;
            for (String label : data.xLabels) {
                widest = Math.max(widest, paint.measureText(label));
            }
            every = Math.max(1, (int) Math.ceil((widest + pad) / step));
        }
        for (int i = 0; i < labels; i += every) {
            canvas.drawText(data.xLabels[i], left + i * step, bottom + pad + xTextSize, paint);
        }

        float zeroY = bottom - (0 - min) / (max - min) * (bottom - top);
        float legendX = left;
        for (DataSet set : data.dataSets) {
            if (set.entries.isEmpty()) {
                continue;
            }
            Path path = new Path();
            float[] xs = new float[set.entries.size()];
            float[] ys = new float[xs.length];
            for (int i = 0; i < xs.length; i++) {
                ChartEntry e = set.entries.get(i);
                xs[i] = left + e.index * step;
                ys[i] = bottom - (e.value * phaseY - min) / (max - min) * (bottom - top);
                if (i == 0) {
                    path.moveTo(xs[i], ys[i]);
                } else if (set.drawCubic) {
                    float mid = (xs[i - 1] + xs[i]) / 2;
                    path.cubicTo(mid, ys[i - 1], mid, ys[i], xs[i], ys[i]);
                } else {
                    path.lineTo(xs[i], ys[i]);
                }
            }
            paint.setColor(set.color);
            if (set.drawFilled) {
                Path fill = new Path(path);
                fill.lineTo(xs[xs.length - 1], zeroY);
                fill.lineTo(xs[0], zeroY);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
                paint.setAlpha(255);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(set.lineWidth * density);
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(yTextSize);
            for (int i = 0; i < xs.length; i++) {
                if (set.drawCircles) {
                    canvas.drawCircle(xs[i], ys[i], set.lineWidth * density * 2, paint);
                }
                if (drawYValues) {
                    canvas.drawText(yLabels.format(set.entries.get(i).value), xs[i], ys[i] - pad, paint);
                }
            }
            if (drawLegend && set.label != null && set.label.length() > 0) {
                canvas.drawRect(legendX, getPaddingTop(), legendX + yTextSize, getPaddingTop() + yTextSize, paint);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(set.label, legendX + yTextSize + pad, getPaddingTop() + yTextSize * 0.85f, paint);
                legendX += yTextSize + 3 * pad + paint.measureText(set.label);
                paint.setTextAlign(Paint.Align.CENTER);
            }
        }

        if (description != null && description.length() > 0) {
            paint.setColor(yLabels.textColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, right - pad, top + yTextSize + pad, paint);
        }
    }
}
