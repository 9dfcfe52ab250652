package com.prinobex.syanh.syanhbaytak;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 */
public class TempFragmentNav extends Fragment {


    /**
     * A fragment needs a public no-argument constructor so the system can recreate it.
     */
    public TempFragmentNav() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_temp_fragment_nav, container, false);
    }
    /**
     * getActivity() must be non-null here, so this only works while the fragment is attached. The
     * saved "My_Lang" value takes priority over the device default language.
     */
    public String getLocal()
    {
        // retrieva currrent language
        String language_= Locale.getDefault().getLanguage();
        //a new shared preferences object
        SharedPreferences pref=getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String language=pref.getString("My_Lang",language_);
        return language;
    }

}
