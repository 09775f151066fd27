// Stand-in for the PinchToZoom library's ImageMatrixTouchHandler
// (com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler), written from this app's calls: a touch
// listener that pinch-zooms (two fingers) and drags (one finger) an ImageView's image matrix.
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener {

    private static final float MAX_ZOOM = 8f;

    private final ScaleGestureDetector scaleDetector;
    private final Matrix matrix = new Matrix();
    private ImageView imageView;
    private float zoom = 1f;
    private float lastX;
    private float lastY;

    public ImageMatrixTouchHandler(Context context) {
        scaleDetector = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        // The zoom stays between the starting size and MAX_ZOOM times it.
                        float factor = detector.getScaleFactor();
                        float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
                        factor = next / zoom;
                        zoom = next;
                        matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                        apply();
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!(view instanceof ImageView)) {
            return false;
        }
        if (imageView != view) {
            // Starts from what is on screen now, so switching to MATRIX does not move the image.
            imageView = (ImageView) view;
            matrix.set(imageView.getImageMatrix());
            zoom = 1f;
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
            apply();
        }
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Takes the finger that stays down as the drag's reference, so nothing jumps.
            int keep = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
            lastX = event.getX(keep);
            lastY = event.getY(keep);
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1
                && !scaleDetector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
            apply();
        }
        return true;
    }

    private void apply() {
        imageView.setImageMatrix(new Matrix(matrix));
        imageView.invalidate();
    }
}
