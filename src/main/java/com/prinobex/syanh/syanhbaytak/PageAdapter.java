package com.prinobex.syanh.syanhbaytak;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter of the provider's order tabs: new, accepted and finished. The tabs load their
 * lists only once setUserVisibleHint(true) has marked them visible, so the adapter keeps the
 * behaviour that still calls it.
 */
public class PageAdapter extends FragmentStatePagerAdapter {

    private int numoftabs;

    public PageAdapter(FragmentManager fm, int numoftabs) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.numoftabs = numoftabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new OrdersTab_New();
            case 1:
                return new OrdersTab_Requested();
            default:
                return new OrdersTab_Finished();
        }
    }

    @Override
    public int getCount() {
        return numoftabs;
    }
}
