/*
 * Ad-removal screen with two options: watching a rewarded video or buying lifetime removal through
 * MainActivity.removeAds. onCreateView sets up the video ad and starts loading it before the
 * layout is inflated, so the ad object exists for the click handlers and lifecycle overrides.
 * Between the start and close callbacks, the rewarded flag records whether onRewarded refreshed
 * the ad grace period, and only then is the activity finished. onResume, onPause and onDestroy
 * pass each lifecycle step on to the ad object.
 */
package com.calderel.securedvault.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.calderel.securedvault.MainActivity;
import com.calderel.securedvault.R;
import com.calderel.securedvault.utils.PreferenceUtils;

/**
 * Class to inflate the fragment to remove ads.
 */
public class FragmentRemoveAds extends Fragment implements RewardedVideoAdListener {

    public static String TAG= FragmentRemoveAds.class.toString();
    /**
     * Assigned in initAdMobAds; onResume, onPause and onDestroy use it without a null check, so
     * onCreateView must run first.
     */
    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Reset when a video starts, set by onRewarded and read when the video closes.
     */
    private boolean rewarded;
    private View ads14;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initAdMobAds();
        return inflater.inflate(R.layout.fragment_remove_ads, container, false);
    }

    private void initAdMobAds() {
        MobileAds.initialize(getActivity(), "ca-app-pub-0000000000000000~0000000000");
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(getActivity());
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        // Loading starts here, so the first click usually finds a video ready.
        loadRewardedVideoAd();
    }

    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build());
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ads14 = view.findViewById(R.id.ads_14);

        View adsLifetime = view.findViewById(R.id.ads_lifetime);

        ads14.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click before the video has loaded does nothing; no message is shown.
                if (mRewardedVideoAd.isLoaded()) {
                    mRewardedVideoAd.show();
                }
            }
        });

        adsLifetime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host activity to be a MainActivity; any other host throws
                // ClassCastException.
                if (getActivity() != null) {
                    ((MainActivity)getActivity()).removeAds();
                }
            }
        });
    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {
        rewarded = false;
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A new video is requested after each close, so the button can show another one later.
        loadRewardedVideoAd();
        // The activity is finished only when a reward was granted; closing a video early leaves
        // the screen open.
        if (rewarded && getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Refreshes the grace period in preferences before the flag is set, so it is kept even if
        // the screen stays open.
        PreferenceUtils.getInstance().refreshAdGracePeriod();
        rewarded = true;
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onResume() {
        mRewardedVideoAd.resume(getActivity());
        super.onResume();
    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(getActivity());
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mRewardedVideoAd.destroy(getActivity());
        super.onDestroy();
    }
}
