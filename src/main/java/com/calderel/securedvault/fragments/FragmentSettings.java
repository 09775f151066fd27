/*
 * Settings screen with a cache switch and six theme swatches. Tapping the switch enables it, and
 * one second later it is disabled, BaseApplication.cache is emptied and a success toast is shown.
 * Each swatch stores a theme index in PreferenceUtils and recreates the activity so the new theme
 * is applied. All the work is done in onCreateView through click listeners; the fragment keeps no
 * state of its own.
 */
package com.calderel.securedvault.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import com.calderel.securedvault.BaseApplication;
import com.calderel.securedvault.R;
import com.calderel.securedvault.utils.PreferenceUtils;

import es.dmoral.toasty.Toasty;

/**
 * Class to inflate settings.
 */
public class FragmentSettings extends Fragment {

    public static String TAG = FragmentSettings.class.toString();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.fragment_settings, container,false);

        final Switch switchCache = view.findViewById(R.id.switch_clear);
        switchCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new Handler is created for each click on the UI thread, so the delayed
                // runnable runs on that thread.
                Handler handler = new Handler();
                switchCache.setEnabled(true);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Once disabled, the switch gets no more clicks, so the cache is cleared
                        // at most once per inflated view.
                        switchCache.setEnabled(false);
                        // evictAll removes every cached entry; the work runs 1000 ms after the
                        // tap.
                        BaseApplication.cache.evictAll();
                        Toasty.success(getActivity(), getActivity().getResources().getString(R.string.cache_clear), Toast.LENGTH_SHORT, true).show();
                    }
                }, 1000);
            }
        });

        ImageView themeBlue = view.findViewById(R.id.themeBlue);
        ImageView themeRed = view.findViewById(R.id.themeRed);
        ImageView themeYellow = view.findViewById(R.id.themeYellow);
        ImageView themeGreen = view.findViewById(R.id.themeGreen);
        ImageView themeGrey = view.findViewById(R.id.themeGrey);
        ImageView themeViolet = view.findViewById(R.id.themeViolet);

        // The indices match the login screen's picker: blue 0, red 1, yellow 2, green 3, grey 4,
        // violet 5; changing one mapping means changing both.
        themeBlue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtils.getInstance().setTheme(0);
                // recreate rebuilds the activity, and this fragment with it, so the stored theme
                // takes effect.
                getActivity().recreate();
            }
        });
        themeRed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtils.getInstance().setTheme(1);
                getActivity().recreate();
            }
        });
        themeYellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtils.getInstance().setTheme(2);
                getActivity().recreate();
            }
        });
        themeGreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtils.getInstance().setTheme(3);
                getActivity().recreate();
            }
        });
        themeGrey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtils.getInstance().setTheme(4);
                getActivity().recreate();
            }
        });
        themeViolet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferenceUtils.getInstance().setTheme(5);
                getActivity().recreate();
            }
        });
        return view;
    }
}
