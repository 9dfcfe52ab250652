package com.prinobex.syanh.syanhbaytak;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The client's orders tab in Client_Main: the new, in-progress and finished orders in a
 * ViewPager on the child fragment manager, with the tabs above it.
 */
public class Client_Main_MyOrders extends Fragment {
    TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_client__main__my_orders, container, false);
        tabLayout = view.findViewById(R.id.tabLayout);
        viewPager = view.findViewById(R.id.viewpager);

        // The pages load their lists only from setUserVisibleHint, so the adapter keeps the
        // behaviour that still calls it.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new Client_Main_MyOrders_Tab_New();
                    case 1:
                        return new Client_Main_MyOrders_Tab_Progress();
                    default:
                        return new Client_Main_MyOrders_Tab_Finished();
                }
            }

            @Override
            public int getCount() {
                return tabLayout.getTabCount();
            }
        });

        // The pager is mirrored in RTL and each page mirrors itself back, so the pages follow the
        // right-to-left order of the tabs.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            viewPager.setRotationY(180);
        } else {
            viewPager.setRotationY(0);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        selectTab();
        return view;
    }

    /**
     * Runs after onCreateView and again when a screen above Client_Main finishes back to it.
     * App.frag_client is reset only here: Client_Main can create a second instance at once (push
     * "spcancelorder"), and only the one that is shown reaches onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        selectTab();
        App.frag_client = 0;
    }

    /**
     * App.frag_client 2 (an offer was accepted) opens the in-progress page, 3 (an order was
     * finished or cancelled) the finished page. The offers screen finishes itself on opening while
     * it stays 2.
     */
    void selectTab() {
        if (App.frag_client == 2) {
            viewPager.setCurrentItem(1);
        } else if (App.frag_client == 3) {
            viewPager.setCurrentItem(2);
        }
    }
}
