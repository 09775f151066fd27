/*
 * Lets callers fix how long page-change scroll animations take on a support ViewPager.
 * setDurationScroll uses reflection to swap the pager's private mScroller field for an
 * OwnScroller. OwnScroller's startScroll ignores the duration the pager asks for and uses the one
 * given at construction instead. If the field lookup or assignment throws, the error goes to
 * Crashlytics and the pager keeps its default scroller.
 */
package com.calderel.securedvault.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;

public class CustomViewPager extends ViewPager {

    private static final String TAG = CustomViewPager.class.getSimpleName();
    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Replaces the pager's private scroller so every scroll uses a fixed duration
    public void setDurationScroll(int pDurationScrollMillis) {
        try {
            Field mScroller;
            // The lookup uses the exact private field name. If ViewPager declares no field of that
            // name, NoSuchFieldException lands in the catch below.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Scroller scroller = new OwnScroller(getContext(), pDurationScrollMillis);
            mScroller.set(this, scroller);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Scroll duration set failed: " + e);
            e.printStackTrace();
        }
    }

    public class OwnScroller extends Scroller {

        private int durationScrollMillis = 1;

        public OwnScroller(Context context, int pDurationScrollMillis) {
            super(context, new DecelerateInterpolator());
            this.durationScrollMillis = pDurationScrollMillis;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration passed in is dropped. For example, after setDurationScroll(1000), every
            // page change animates over 1000 ms whatever the distance.
            super.startScroll(startX, startY, dx, dy, durationScrollMillis);
        }

    }
}
