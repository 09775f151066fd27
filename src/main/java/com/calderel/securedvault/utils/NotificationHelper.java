/*
 * Builds two ready-to-post notifications: one asks for feedback with an email action, and one asks
 * for a rating with an action that opens the store page. Both open LoginActivity when the body is
 * tapped, dismiss themselves on tap, and take the primary dark color on Lollipop and later.
 * Callers receive the Builder, so they can still change it before building and posting.
 */
package com.calderel.securedvault.utils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.calderel.securedvault.LoginActivity;
import com.calderel.securedvault.R;

public class NotificationHelper {
    public static Notification.Builder buildFeedbackNotification(Context context) {
        Intent backToAppIntent = new Intent(context, LoginActivity.class);
        // Request code 0 is reused for every PendingIntent here. They stay distinct only because
        // their intents differ in component, action or data. FLAG_UPDATE_CURRENT makes a repeat
        // call replace the extras of an existing match.
        PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 0, backToAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent actionIntent = new Intent(Intent.ACTION_SEND);
        // This MIME type asks for apps that accept email messages, with the address, subject and
        // an empty body prefilled.
        actionIntent.setType("message/rfc822");
        actionIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@example.com"});
        actionIntent.putExtra(Intent.EXTRA_SUBJECT, "Tell us how to improve the app");
        actionIntent.putExtra(Intent.EXTRA_TEXT   , "");
        // Differs from the content intent by action and type, so it gets its own PendingIntent
        // despite sharing request code 0.
        PendingIntent pendingActionIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The content text is a single line here; the rating variant uses BigTextStyle for its
        // longer message.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .addAction(R.drawable.ic_feedback_black_24dp, "Feedback", pendingActionIntent)
                .setContentTitle("Photo Safe!")
                .setContentText("Tell us how to improve the app :)");

        // setColor exists only from Lollipop on, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }

        builder.setContentIntent(pendingContentIntent);
        return builder;
    }

    public static Notification.Builder buildRatingNotification(Context context) {
        Intent backToAppIntent = new Intent(context, LoginActivity.class);
        PendingIntent pendingContentIntent = PendingIntent.getActivity(context, 0, backToAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A market scheme URI for this app's own package, opened by whichever installed app
        // handles that scheme.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent actionIntent = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY drops the store screen once the user leaves it. NEW_DOCUMENT with
        // MULTIPLE_TASK starts it as a separate task instead of on top of this app's stack.
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        PendingIntent pendingActionIntent = PendingIntent.getActivity(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .addAction(R.drawable.ic_rate_review_black__24px, "Rate", pendingActionIntent)
                .setStyle(new Notification.BigTextStyle()
                    .bigText("If you enjoy using Photo Safe, would you mind taking a moment to rate it? Thanks for your support!"))
                .setContentTitle("Photo Safe!");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
        }

        builder.setContentIntent(pendingContentIntent);
        return builder;
    }
}
