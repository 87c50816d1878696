/*
 * GridView that, while expanded, measures itself tall enough to show every row, so an enclosing
 * scroll container does the scrolling instead of the grid.
 */
package net.valsaro.miandroigo.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * Un GridView que se posiciona en el lugar de su "hermano" en el ScrollView
 * para que este sea quien controle el scroll (como en un listview).
 */
public class ExpandedGridView extends GridView {
	/**
	 * Starts true, so full-height measuring applies unless setExpanded(false) is called; the flag
	 * is read on the next measure pass.
	 */
	boolean expanded = true;

	public ExpandedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public boolean isExpanded() {
	    return expanded;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // HACK! TAKE THAT ANDROID!
	    if (isExpanded()) {
	        // Calculate entire height by providing a very large height hint.
	        // But do not use the highest 2 bits of this integer; those are
	        // reserved for the MeasureSpec mode.
	        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
	        super.onMeasure(widthMeasureSpec, expandSpec);
	        
	        // Writing the measured height into the layout params means the parent sees the full
	        // height whenever it measures this view again.
	        ViewGroup.LayoutParams params = getLayoutParams();
	        params.height = getMeasuredHeight();
	    } else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    }
	}

	public void setExpanded(boolean expanded) {
	    this.expanded = expanded;
	}
}
