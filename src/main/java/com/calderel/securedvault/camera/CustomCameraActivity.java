/*
 * Shows a live camera preview and, when the button is pressed, takes a picture, writes its JPEG
 * bytes to a timestamped file in the app's private files directory and opens the album picker for
 * that single path. The camera is opened in onResume and released in onPause, while the preview
 * surface arrives separately through the SurfaceHolder callbacks. startPreview is called from both
 * paths and does nothing until a camera and a holder are both present, so their order doesn't
 * matter.
 */
package com.calderel.securedvault.camera;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.BaseActivity;
import com.calderel.securedvault.R;
import com.calderel.securedvault.photos.local.AlbumPickerDialog;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * Safe camera: the photo is written to a file of the app's own, never to the phone gallery, and
 * goes straight into an album.
 */
public class CustomCameraActivity extends BaseActivity implements Camera.PictureCallback, SurfaceHolder.Callback {

    private String TAG = CustomCameraActivity.class.getSimpleName();
    /**
     * Null while paused or after opening failed, which makes the capture button do nothing.
     */
    private Camera camera;
    /**
     * Set only between surfaceCreated and surfaceDestroyed.
     */
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        SurfaceView preview = new SurfaceView(this);
        ((FrameLayout) findViewById(R.id.camera_preview)).addView(preview);
        // Registers this activity for surfaceCreated, surfaceChanged and surfaceDestroyed.
        preview.getHolder().addCallback(this);
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    camera.takePicture(null, null, CustomCameraActivity.this);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without camera permission it asks with code 139 and stops; the permission dialog pauses
        // and resumes the activity, so this check runs again once the user answers.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 139);
            return;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is busy or can't be reached,
            // which the catch below reports.
            camera = Camera.open();
            startPreview();
        } catch (RuntimeException e) {
            Crashlytics.log(1, TAG, "Camera open failed: " + e);
            Toasty.error(this, getResources().getString(R.string.camera_failed), Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // Released so other apps can use the camera; setting the field to null stops the
            // button from calling a released camera.
            camera.release();
            camera = null;
        }
    }

    private void startPreview() {
        if (camera != null && holder != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                Crashlytics.log(1, TAG, "Camera preview failed: " + e);
            }
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera cam) {
        File photo = new File(getFilesDir(), "IMG_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(photo);
            out.write(data);
            out.close();
        } catch (IOException e) {
            Crashlytics.log(1, TAG, "Saving the photo failed: " + e);
            return;
        }
        new AlbumPickerDialog(this, Collections.singletonList(photo.getAbsolutePath()), new Runnable() {
            @Override
            public void run() {
            }
        }).show();
        // takePicture stops the preview, so it is restarted here for the next shot.
        startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // If the camera is already open, the preview starts now; otherwise onResume starts it.
        holder = surfaceHolder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so startPreview will not hand a destroyed surface to the camera.
        holder = null;
    }
}
