/*
 * Broadcast receiver for outgoing calls that, under the condition tested in onReceive, starts
 * LoginActivity in a task of its own instead of letting the call go through. isCallActive is a
 * separate static check on the device's audio mode.
 */
package com.calderel.securedvault.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.calderel.securedvault.LoginActivity;
import com.calderel.securedvault.utils.PreferenceUtils;

public class OutgoingCallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        // Dialing the code cancels the call and opens the hidden app
        if ("5555".equals(outgoingNumber) && PreferenceUtils.getInstance().isAppHide()) {
            // Null result data on the ordered outgoing-call broadcast makes the system drop the
            // call.
            setResultData(null);
            Intent launchIntent = new Intent(context, LoginActivity.class);
            // A receiver's context is not an activity, so NEW_TASK is needed to start one from it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }
    }

    public static boolean isCallActive(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // True during a phone call or a VoIP-style communication session. Any other mode, such as
        // normal or ringtone, gives false.
        return manager.getMode() == AudioManager.MODE_IN_CALL || manager.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }
}
