/*
 * Gives fragments three floating action buttons for subclasses to assign, plus a routine that
 * lifts them when MainActivity reports the main button as overlapping. becomeVisible triggers the
 * check, which runs 2000 ms later on the calling thread's looper. A null button or activity
 * surfaces as a NullPointerException and is only logged.
 */
package com.calderel.securedvault.fragments;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.MainActivity;

public class BaseFragment extends Fragment {
    private String TAG = BaseFragment.class.getSimpleName();
    protected FloatingActionButton fab;
    protected FloatingActionButton cameraFab;
    protected FloatingActionButton shareFab;

    public void overlapingResolver() {

        // getActivity() is read inside the delayed run, so a fragment detached in the meantime
        // skips the work.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if(getActivity() != null && ((MainActivity)getActivity()).isViewOverlapping(fab)){
                        // Each button rises by its own height divided by 1.5, truncated. For
                        // example, a 168 px button moves up 112 px over 500 ms. shareFab is
                        // optional here; fab and cameraFab are not.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(fab, "translationY", -(int)(fab.getHeight()/1.5f));
                        anim.setDuration(500);
                        anim.start();

                        ObjectAnimator anim1 = ObjectAnimator.ofFloat(cameraFab, "translationY", -(int)(cameraFab.getHeight()/1.5f));
                        anim1.setDuration(500);
                        anim1.start();
                        if(shareFab != null){
                            ObjectAnimator anim2 = ObjectAnimator.ofFloat(shareFab, "translationY", -(int)(shareFab.getHeight()/1.5f));
                            anim2.setDuration(500);
                            anim2.start();
                        }

                    }
                } catch (NullPointerException e) {
                    Crashlytics.log(1, TAG, "Floating button missing: " + e);
                }
            }
        }, 2000);

    }

    public void becomeVisible() {
        overlapingResolver();
    }
}
