package com.prinobex.syanh.syanhbaytak;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Pager adapter of the offers screen: page 0 lists all offers on the order, page 1 only the
 * preferred ones. Both pages are Client_Main_MyOrders_Tab_New_ShowOffers_fav; its "fav" argument
 * says whether the preferred filter applies.
 */
public class Client_PageAdapter_offers extends FragmentStatePagerAdapter {

    private int numoftabs;

    public Client_PageAdapter_offers(FragmentManager fm, int numoftabs) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.numoftabs = numoftabs;
    }

    @Override
    public Fragment getItem(int position) {
        Client_Main_MyOrders_Tab_New_ShowOffers_fav fragment = new Client_Main_MyOrders_Tab_New_ShowOffers_fav();
        Bundle args = new Bundle();
        args.putBoolean("fav", position == 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return numoftabs;
    }
}
