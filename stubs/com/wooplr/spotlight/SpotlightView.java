// Stand-in for the Spotlight library's SpotlightView (com.wooplr.spotlight.SpotlightView), written
// from this app's calls: a one-time hint overlay on the activity's decor view, with the mask
// colour, a ring around the target view, and a heading and sub-heading that fade in.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpotlightView extends FrameLayout {

    /** Preferences file (of the activity's app) that remembers the usage ids already shown. */
    public static final String PREFS = "spotlight_usage_ids";

    private final Builder options;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] targetXY = new int[2];
    private final int[] ownXY = new int[2];

    private SpotlightView(Activity activity, Builder options) {
        super(activity);
        this.options = options;
        setWillNotDraw(false);
        setClickable(true);
        setFocusableInTouchMode(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        ringPaint.setColor(options.lineAndArcColor);

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(text(activity, options.headingText, options.headingColor, options.headingSize));
        texts.addView(text(activity, options.subHeadingText, options.subHeadingColor,
                options.subHeadingSize));
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        texts.setPadding(pad, pad, pad, pad);
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));
        texts.setAlpha(0f);
        texts.animate().alpha(1f).setDuration(options.fadeinTextDuration);
    }

    private static TextView text(Context context, CharSequence value, int color, int size) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(size);
        return view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(options.maskColor);
        View target = options.target;
        if (target != null && target.isShown()) {
            target.getLocationInWindow(targetXY);
            getLocationInWindow(ownXY);
            float cx = targetXY[0] - ownXY[0] + target.getWidth() / 2f;
            float cy = targetXY[1] - ownXY[1] + target.getHeight() / 2f;
            float radius = Math.max(target.getWidth(), target.getHeight()) / 2f
                    + ringPaint.getStrokeWidth() * 2;
            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return true;
        }
        View target = options.target;
        boolean onTarget = false;
        if (target != null) {
            target.getLocationOnScreen(targetXY);
            onTarget = event.getRawX() >= targetXY[0] && event.getRawX() < targetXY[0] + target.getWidth()
                    && event.getRawY() >= targetXY[1] && event.getRawY() < targetXY[1] + target.getHeight();
        }
        if (onTarget && options.performClick) {
            dismiss();
            target.performClick();
        } else if (options.dismissOnTouch) {
            dismiss();
        }
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && options.dismissOnBackPress) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /** Removes the overlay from the screen. */
    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public static class Builder {
        private final Activity activity;
        private long introAnimationDuration;
        private boolean revealAnimation;
        private boolean performClick;
        private long fadeinTextDuration;
        private int headingColor;
        private int headingSize;
        private CharSequence headingText;
        private int subHeadingColor;
        private int subHeadingSize;
        private CharSequence subHeadingText;
        private int maskColor;
        private View target;
        private long lineAnimDuration;
        private int lineAndArcColor;
        private boolean dismissOnTouch;
        private boolean dismissOnBackPress;
        private boolean dismissAfterShown;
        private String usageId;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder introAnimationDuration(long millis) { introAnimationDuration = millis; return this; }
        public Builder enableRevealAnimation(boolean enable) { revealAnimation = enable; return this; }
        public Builder performClick(boolean perform) { performClick = perform; return this; }
        public Builder fadeinTextDuration(long millis) { fadeinTextDuration = millis; return this; }
        public Builder headingTvColor(int color) { headingColor = color; return this; }
        public Builder headingTvSize(int sp) { headingSize = sp; return this; }
        public Builder headingTvText(CharSequence text) { headingText = text; return this; }
        public Builder subHeadingTvColor(int color) { subHeadingColor = color; return this; }
        public Builder subHeadingTvSize(int sp) { subHeadingSize = sp; return this; }
        public Builder subHeadingTvText(CharSequence text) { subHeadingText = text; return this; }
        public Builder maskColor(int color) { maskColor = color; return this; }
        public Builder target(View view) { target = view; return this; }
        /** Stored only: the ring is drawn at once. */
        public Builder lineAnimDuration(long millis) { lineAnimDuration = millis; return this; }
        public Builder lineAndArcColor(int color) { lineAndArcColor = color; return this; }
        public Builder dismissOnTouch(boolean dismiss) { dismissOnTouch = dismiss; return this; }
        public Builder dismissOnBackPress(boolean dismiss) { dismissOnBackPress = dismiss; return this; }
        /** Stored only: this stand-in lets the overlay be dismissed as soon as it is shown. */
        public Builder enableDismissAfterShown(boolean enable) { dismissAfterShown = enable; return this; }
        public Builder usageId(String id) { usageId = id; return this; }

        /**
         * Shows the overlay, unless this usage id was shown before (then returns null). The id is
         * remembered as soon as the overlay is shown.
         */
        public SpotlightView show() {
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (usageId != null && prefs.getBoolean(usageId, false)) {
                return null;
            }
            if (usageId != null) {
                prefs.edit().putBoolean(usageId, true).apply();
            }
            SpotlightView view = new SpotlightView(activity, this);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            if (revealAnimation) {
                view.setAlpha(0f);
                view.animate().alpha(1f).setDuration(introAnimationDuration);
            }
            view.requestFocus();
            return view;
        }
    }
}
