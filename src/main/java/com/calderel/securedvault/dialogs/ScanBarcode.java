/*
 * Shows a rounded dialog holding a ZXing camera scanner, decodes the scanned QR text as Base64 and
 * hands the result to a fragment callback. The constructor checks the camera permission: if it is
 * granted, the dialog opens at once. Otherwise the permission is requested and the dialog waits
 * for a MessageEvent on the default EventBus, which calls showAlert again. The scanner view is
 * created only after the dialog is shown. Dismissing the dialog stops the camera and unregisters
 * from the bus, so a later MessageEvent no longer reopens it.
 */
package com.calderel.securedvault.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.Result;
import com.calderel.securedvault.R;
import com.calderel.securedvault.events.MessageEvent;
import com.calderel.securedvault.fragments.SharedFragment;

import es.dmoral.toasty.Toasty;

import java.lang.ref.WeakReference;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanBarcode implements ZXingScannerView.ResultHandler {
    private static final String TAG = ScanBarcode.class.getSimpleName();
    /**
     * Receives the decoded folder text. The constructor assigns a SharedFragment here, so
     * SharedFragment must implement IRefreshCodeScanned for this to compile.
     */
    private IRefreshCodeScanned callback;
    private ZXingScannerView mScannerView;
    /**
     * Held weakly so that this object, which stays on the bus until dismissal, does not keep the
     * activity alive. Every use checks it for null.
     */
    WeakReference<Activity> weakActivity;
    private AlertDialog alertDialog;

    public ScanBarcode(Activity mActivity, SharedFragment callback) {

        this.callback = callback;

        weakActivity = new WeakReference<Activity>(mActivity);

        if(checkForPermission(mActivity))
            showAlert(mActivity);

        // Registration is undone only by the dismiss listener set in showAlert.
        EventBus.getDefault().register(this);
    }

    private void showAlert(final Activity mActivity){

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        View view = inflater.inflate(R.layout.dialog_rounded_scan, null);
        dialogBuilder.setView(view);

        alertDialog = dialogBuilder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final FrameLayout scannerView=view.findViewById(R.id.scannerView);
        // Starting the camera is deferred until the dialog is actually shown. The scanner view is
        // created with the dialog's context and added into the frame from the inflated layout.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                QrScanner(scannerView);
            }

            private void QrScanner(FrameLayout pscannerView) {
                mScannerView = new ZXingScannerView(alertDialog.getContext());   // Programmatically initialize the scanner view
                pscannerView.addView(mScannerView);
                mScannerView.setResultHandler(ScanBarcode.this);         // Register ourselves as a handler for scan results.
                mScannerView.startCamera();          // Start camera
            }
        });
        alertDialog.show();
        // Set after show(), but it still fires on any later dismiss, including the one at the end
        // of handleResult.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mScannerView.stopCamera();  //stop Scanner
                EventBus.getDefault().unregister(ScanBarcode.this);
            }
        });

        // Looked up on the dialog after show(), once its content view is in place. Dismissing from
        // here runs the listener above.
        final Button cancelButton = alertDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
    }

    private boolean checkForPermission(Activity mActivity) {

        // Returns true only when the camera permission is already granted. Otherwise it starts the
        // asynchronous system request with request code 109 and returns false, leaving the dialog
        // closed.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(mActivity, new String[] { Manifest.permission.CAMERA }, 109);
            return false;
        }

        return true;
    }

    @Override
    public void handleResult(Result rawResult) {
        String sharedFolder = null;
        try {
            // Base64.decode throws IllegalArgumentException on malformed input, and the catch
            // below turns that into the same warning as a rejected code.
            byte[] data = Base64.decode(rawResult.getText(), Base64.DEFAULT);
            // Decoded with the platform default charset.
            sharedFolder = new String(data);
            // Accepted text must be non-empty, contain a slash and be at least 36 characters long.
            // For example, a 40-character string with one '/' passes, while a 36-character string
            // with no '/' is rejected.
            if(TextUtils.isEmpty(sharedFolder) || !sharedFolder.contains("/") || (sharedFolder.length()<36)){
                Activity activity = weakActivity.get();
                if (activity != null) {
                    final Toast toast = Toasty.warning(activity, "Invalid barcode",
                            Toast.LENGTH_LONG, true);
                    toast.show();
                }
            }
            else {
                // The callback gets the Base64-decoded text, not the raw barcode content.
                callback.onCodeScanned(sharedFolder);
            }
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Barcode decoding failed: " + e);
            Activity activity = weakActivity.get();
            if (activity != null) {
                final Toast toast = Toasty.warning(activity, "Invalid barcode",
                        Toast.LENGTH_LONG, true);
                toast.show();
            }
        } finally {
            // Valid, invalid and unreadable codes alike close the dialog
            alertDialog.dismiss();
        }
    }

    public interface IRefreshCodeScanned {
        void onCodeScanned(String code);
    }

    /**
     * POSTING mode runs this on the poster's thread, so showAlert builds the dialog there. It only
     * runs while the activity is still referenced and not finishing.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    public void onMessageEvent(MessageEvent mEvent) {
        Activity activity = weakActivity.get();
        if (activity != null && !activity.isFinishing()) {
            showAlert(activity);
        }
    }
}
