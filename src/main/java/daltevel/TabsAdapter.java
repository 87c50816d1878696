/*
 * Backs a four-page ViewPager of summary, calls, stats and data fragments, and also listens to its
 * page changes. Page titles come from string resources read once in the constructor. getItem and
 * instantiateItem keep one reference per page, which the public getters hand out. onPageSelected
 * uses the remembered position to cancel the stats page's refresh when leaving it and to request
 * one when arriving.
 */
package daltevel;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import net.valsaro.miandroigo.R;
import net.valsaro.miandroigo.fragments.CallDetailsFragment;
import net.valsaro.miandroigo.fragments.DataDetailsFragment;
import net.valsaro.miandroigo.fragments.StatsFragment;
import net.valsaro.miandroigo.fragments.SummaryFragment;

public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private String[]              titles;
    /**
     * The page selected last. It starts at 0 and is compared in onPageSelected to see whether the
     * stats page is being left.
     */
    private int                   currentPosition = 0;
    private SummaryFragment       summaryFragment;
    private CallDetailsFragment   callDetailsFragment;
    private StatsFragment         statsFragment;
    private DataDetailsFragment   dataDetailsFragment;

    public TabsAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);

        // Fragments are created once and reused, so the getters return the same instances that
        // getItem hands to the pager; instantiateItem swaps in the ones a recreated pager restores.
        this.summaryFragment = SummaryFragment.newInstance();
        this.callDetailsFragment = CallDetailsFragment.newInstance();
        this.statsFragment = StatsFragment.newInstance();
        this.dataDetailsFragment = DataDetailsFragment.newInstance();
        // Indexed by page position, so the order must match the switches in getItem and
        // instantiateItem.
        this.titles = new String[4];
        this.titles[0] = context.getString(R.string.summary);
        this.titles[1] = context.getString(R.string.calls);
        this.titles[2] = context.getString(R.string.stats);
        this.titles[3] = context.getString(R.string.data);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch(position) {
            case 0:
                fragment = summaryFragment;
                break;
            case 1:
                fragment = callDetailsFragment;
                break;
            case 2:
                fragment = statsFragment;
                break;
            case 3:
                fragment = dataDetailsFragment;
                break;
            // Never reached while getCount is 4. An out-of-range position would get a fresh data
            // fragment that no getter returns.
            default:
                fragment = DataDetailsFragment.newInstance();
                break;
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a recreation the pager reattaches its saved fragments instead of calling getItem.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // The casts assume the same position-to-type order as getItem, so a reordered page list
        // needs both switches changed together.
        switch(position) {
            case 0:
                summaryFragment = (SummaryFragment) fragment;
                break;
            case 1:
                callDetailsFragment = (CallDetailsFragment) fragment;
                break;
            case 2:
                statsFragment = (StatsFragment) fragment;
                break;
            case 3:
                dataDetailsFragment = (DataDetailsFragment) fragment;
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem, instantiateItem and getPageTitle.
        return 4;
    }

    public CallDetailsFragment getCallDetailsFragment() {
        return callDetailsFragment;
    }

    public DataDetailsFragment getDataDetailsFragment() {
        return dataDetailsFragment;
    }


    public SummaryFragment getSummaryFragment() {
        return summaryFragment;
    }

    public StatsFragment getStatsFragment() {
        return statsFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch(position) {
            case 0:
                title = titles[0];
                break;
            case 1:
                title = titles[1];
                break;
            case 2:
                title = titles[2];
                break;
            case 3:
                title = titles[3];
                break;
            default:
                // Out-of-range positions get a fixed placeholder instead of an index error.
                title = "unknown";
                break;
        }
        return title;
    }

    /**
     * Scroll events need no handling, because only page selection matters here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Leaving the stats page cancels its refresh, and entering it requests one. Moving from
        // page 2 to page 0 only cancels, moving from 1 to 2 only requests, and reselecting 2 does
        // both.
        switch (currentPosition) {
            case 2: // stats
                statsFragment.cancelRefresh();
                break;
            default: break;
        }
        switch (position) {
            case 2: // stats
                statsFragment.requestRefresh();
                break;
            default: break;
        }
        // Stored last, so the next call sees the page being left.
        currentPosition = position;
    }
}
