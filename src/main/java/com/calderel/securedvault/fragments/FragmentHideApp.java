/*
 * Enables or disables the SplashActivity component through PackageManager and keeps a matching
 * flag in PreferenceUtils. The switch acts only once the outgoing-call permission is granted;
 * otherwise it requests the permission and resets the switch to off. The fragment stays subscribed
 * to the default EventBus from onCreate to onDestroy, and each PhoneEvent runs the same toggle as
 * a switch tap.
 */
package com.calderel.securedvault.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.calderel.securedvault.R;
import com.calderel.securedvault.events.PhoneEvent;
import com.calderel.securedvault.utils.PreferenceUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentHideApp extends Fragment {
    public static String TAG = FragmentHideApp.class.toString();
    private Switch switchHide;
    private View view;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so events are received for the whole fragment
        // lifetime, including times when no view exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_hide_app, container, false);
        switchHide = view.findViewById(R.id.switch_hide);
        // The initial state comes from the stored flag, not from the component's actual enabled
        // state.
        switchHide.setChecked(PreferenceUtils.getInstance().isAppHide());
        switchHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap has already flipped the Switch visually. onSwitchClicked then sets it from
                // the newly stored flag, overriding that flip.
                if(checkForPermission(getActivity())){
                    onSwitchClicked();
                } else {
                    // The permission request is asynchronous, so this tap is discarded and the
                    // switch is forced off. The user must tap again after granting.
                    switchHide.setChecked(false);
                }
            }
        });
        return view;
    }

    /**
     * Inverts the stored flag and applies it. When the flag is set, it re-enables the component
     * and clears the flag; otherwise it disables the component and sets the flag. DONT_KILL_APP
     * keeps the running process alive across the change, and the switch is set so it matches the
     * new flag.
     */
    private void onSwitchClicked() {
        if(PreferenceUtils.getInstance().isAppHide()){
            getActivity().getPackageManager().setComponentEnabledSetting(new ComponentName("com.calderel.securedvault",
                    "com.calderel.securedvault.SplashActivity"),
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            PreferenceUtils.getInstance().setAppHide(false);
            switchHide.setChecked(false);
        } else {
            getActivity().getPackageManager().setComponentEnabledSetting(new ComponentName("com.calderel.securedvault",
                    "com.calderel.securedvault.SplashActivity"),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            PreferenceUtils.getInstance().setAppHide(true);
            switchHide.setChecked(true);
        }
    }

    private boolean checkForPermission(Activity mActivity) {

        // Request code 119 identifies this request in the activity's permission result.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.PROCESS_OUTGOING_CALLS}, 119);
            return false;
        }
        return true;
    }

    /**
     * POSTING runs the toggle on the thread that posts the PhoneEvent. onSwitchClicked uses
     * getActivity() and updates the switch, so the event must arrive while the fragment is
     * attached and its view exists.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(PhoneEvent mEvent) {
        onSwitchClicked();
    }
}
