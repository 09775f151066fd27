/*
 * Shows a dialog for sharing a folder id, either as a 300x300 QR code image or by email. Both
 * paths Base64-encode the id's bytes with Base64.DEFAULT, the same flag ScanBarcode decodes with,
 * so a scanned code gives back the id. show creates and displays the dialog first, then fills the
 * image and wires the buttons using views found on the shown dialog.
 */
package com.calderel.securedvault.dialogs;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.calderel.securedvault.R;

import es.dmoral.toasty.Toasty;

public class ShareFolder {
    private String TAG = ShareFolder.class.getSimpleName();

    public void show(final Context mContext, final String folderId){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dialog_rounded_share, null);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Shown before the findViewById calls below, because AlertDialog installs its content when
        // shown. These lookups depend on that order.
        alertDialog.show();

        ImageView barcodeView=alertDialog.findViewById(R.id.imageBarcode);

        setBarcode(barcodeView,folderId);

        final Button sendByEmail = alertDialog.findViewById(R.id.imageSendByEmail);
        sendByEmail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sendByEmail(mContext,folderId);
            }
        });

        final Button cancelButton = alertDialog.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Builds an ACTION_SEND intent with type message/rfc822 so the chooser offers mail-capable
     * apps, and puts a body whose link ends in the Base64-encoded id. If nothing can handle the
     * chooser, it logs the error and shows an error toast.
     */
    private void sendByEmail(Context mContext, String folderId) {

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, "PhotoSafe friend's album");

        // Base64.DEFAULT wraps long output and appends a trailing newline, so encodedId ends with
        // a line break when it is joined to the base URL.
        byte[] data = Base64.encode(folderId.getBytes(), Base64.DEFAULT);
        String encodedId=new String(data);
        String baseURL="http://album-share.example/site?path=";
        String finalPath=baseURL+encodedId;

        intent.putExtra(Intent.EXTRA_TEXT,
                "Hello, \n \n " +
                 "Your friend is sharing with you a photo album! Contribute together to it. \n \n " +
                 "Here are the steps: \n \n " +
                    "1. Install PhotoSafe: \n " +
                    "https://play.google.com/store/apps/details?id=com.calderel.securedvault&hl=en \n \n " +
                    "2. Add the album by navigate to: \n " +
                    finalPath + " \n \n "+

                    "Enjoy PhotoSafe! \n" );
        try {
            // createChooser wraps the intent so the user picks an app each time.
            mContext.startActivity(Intent.createChooser(intent,"Send email..."));
        } catch (ActivityNotFoundException ex) {
            Crashlytics.log(1, TAG, "No mail activity found: " + ex);
            if (mContext != null) {
                final Toast toast = Toasty.error(mContext,
                        mContext.getResources().getString(R.string.no_email_clients),
                        Toast.LENGTH_SHORT, true);
                toast.show();
            }
        }
    }
    /**
     * Encodes the Base64 form of folderId, not the raw id, into a 300x300 QR bit matrix and
     * renders it to a bitmap for the image view. On WriterException the image view keeps whatever
     * it showed before.
     */
    private void setBarcode(ImageView barcodeView, String folderId) {

        byte[] data = Base64.encode(folderId.getBytes(), Base64.DEFAULT);
        String encodedId=new String(data);

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(encodedId, BarcodeFormat.QR_CODE, 300, 300);
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            Bitmap bitmap = barcodeEncoder.createBitmap(bitMatrix);
            barcodeView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            Crashlytics.log(1, TAG, "Barcode encoding failed: " + e);
            e.printStackTrace();
        }
    }

}
