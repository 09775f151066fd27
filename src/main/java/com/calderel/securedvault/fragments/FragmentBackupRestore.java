/*
 * Lets the user view, email and replace the device id stored in PreferenceUtils, which serves as
 * the backup key. The screen shows the current id and can email it through any mail app. Entering
 * another id and tapping restore validates it as a UUID, stores it in preferences, overwrites the
 * static DeviceUuidFactory.uuid and finishes the activity. A rejected key only sets an error on
 * the input field.
 */
package com.calderel.securedvault.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.R;
import com.calderel.securedvault.business.utils.DeviceUuidFactory;
import com.calderel.securedvault.utils.PreferenceUtils;

import es.dmoral.toasty.Toasty;

import java.util.UUID;

public class FragmentBackupRestore extends Fragment {
    public static String TAG = FragmentBackupRestore.class.toString();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_backup_restore, container, false);
        TextView uniqueKey = view.findViewById(R.id.text_uid);
        // Read once when the view is built, and this captured value is what the email button
        // sends.
        final String id = PreferenceUtils.getInstance().getDeviceId();
        uniqueKey.setText(id);

        ImageButton email = view.findViewById(R.id.email_button);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail(id);
            }
        });

        final EditText uuIdKey = view.findViewById(R.id.text_edit_restore);
        ImageButton restore = view.findViewById(R.id.restore_button);
        restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Length 36 matches the canonical UUID text: 32 hex digits in groups of 8-4-4-4-12
                // plus four hyphens. UUID.fromString then rejects text that does not split into
                // five hex groups, such as 36 'x' characters.
                if(!TextUtils.isEmpty(uuIdKey.getText()) && uuIdKey.getText().toString().length() == 36){
                    try {
                        final UUID uuId = UUID.fromString(uuIdKey.getText().toString());
                        // Both the persisted preference and the in-memory DeviceUuidFactory.uuid
                        // are updated, so later reads from either source see the new id.
                        PreferenceUtils.getInstance().setDeviceId(uuIdKey.getText().toString());
                        DeviceUuidFactory.uuid = UUID.fromString(uuIdKey.getText().toString());
                        // Ends the hosting activity once the key is stored.
                        getActivity().finish();
                    } catch (Exception e){
                        Crashlytics.log(1, TAG, "Invalid UUID key: " + e);
                        uuIdKey.setError("Invalid key");
                    }
                } else {
                    uuIdKey.setError("Invalid key");
                }
            }
        });

        return view;
    }

    /**
     * Uses ACTION_SENDTO with a bare mailto: URI so only email apps match, and puts the key in the
     * body. If no app handles the chooser, an error toast is shown.
     */
    private void sendEmail(String uniqueKey) {

        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getResources().getString(R.string.backup_key));
        intent.putExtra(Intent.EXTRA_TEXT,
                "   Your KeepSafe backup key is ready to restore photos on multiple devices: \n \n" +
                        uniqueKey + "\n \n Keep it Safe!");
        try {
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email)));
        } catch (ActivityNotFoundException ex) {
            Crashlytics.log(1, TAG, "Email clients not installed: " + ex);
            Toasty.error(getActivity(),
                    getResources().getString(R.string.no_email_clients),
                    Toast.LENGTH_SHORT, true).show();
        }

    }
}
