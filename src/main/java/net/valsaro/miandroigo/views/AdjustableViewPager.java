/*
 * Sizes a ViewPager to the tallest footer content among its pages. After the normal measure pass,
 * each child page is searched for one of two footer views, that view is measured without limits,
 * and the largest height found becomes the pager's layout height.
 */
package net.valsaro.miandroigo.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import daltevel.Logger;

import net.valsaro.miandroigo.R;

public class AdjustableViewPager extends ViewPager {


    public AdjustableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int numChildViews = this.getChildCount();

        int childHeightMax = 0;
        // find the child view that occupies the most vertical space among the child views
        for (int i = 0; i < numChildViews; i++) {
            View childView = this.getChildAt(i);

            // The second id is preferred; the first is used only when a page lacks the second.
            View alternative1 = childView.findViewById(R.id.calls_footer_content1);
            View alternative2 = childView.findViewById(R.id.calls_footer_content2);

            if (alternative1 == null) {
                alternative1 = null;
            }
            if (alternative2 == null) {
                alternative2 = alternative1;
            }

            // A spec of 0 is UNSPECIFIED mode with size 0, so the view reports its natural height
            // whatever the pager's own bounds are.
            alternative2.measure(0, 0);
            int childHeight = alternative2.getMeasuredHeight();

            if (childHeight > childHeightMax) {
                childHeightMax = childHeight;
            }
        }

        // The height goes into the layout params, so it takes effect on a later layout pass rather
        // than changing the size super.onMeasure already set; the cast requires FrameLayout params
        // from the parent.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.getLayoutParams();
        Logger.log("Remeasure: " + lp.height);
        lp.height = childHeightMax;
        this.setLayoutParams(lp);
    }
}
