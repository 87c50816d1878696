/*
 * Lets several listeners follow one ViewPager by being registered as its single page-change
 * listener. Each of the three callbacks walks the same list, so every listener sees scroll,
 * selection and state events alike.
 */
package daltevel;

import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each page change of a ViewPager to every added listener, in the order they were added.
 */
public class PageChangeDispatcher implements ViewPager.OnPageChangeListener {

    /**
     * There is no removal. A listener added twice is called twice per event.
     */
    private final List<ViewPager.OnPageChangeListener> listeners = new ArrayList<ViewPager.OnPageChangeListener>();

    public void addListener(ViewPager.OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        for (ViewPager.OnPageChangeListener listener : listeners) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        for (ViewPager.OnPageChangeListener listener : listeners) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        for (ViewPager.OnPageChangeListener listener : listeners) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
