/*
 * Applies the user's saved colour theme before the activity builds its views, then tints the
 * navigation bar from that theme. While the activity is in the foreground, it listens for
 * upload-result broadcasts and shows their progress in a small custom view at the end of the
 * action bar. Subclasses can queue files with the upload service and ask it to process them,
 * through one static Messenger shared by every instance. They can also show error toasts from any
 * thread.
 */
package com.calderel.securedvault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.business.service.UploadService;
import com.calderel.securedvault.utils.PreferenceUtils;

import es.dmoral.toasty.Toasty;

public class BaseActivity extends AppCompatActivity {

    private String TAG = BaseActivity.class.getSimpleName();
    protected static Messenger mMessenger;
    private RelativeLayout layout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //Set the theme based on the user selection
        int theme = PreferenceUtils.getInstance().getTheme();
        // setTheme has to run before super.onCreate so that the chosen style applies to every view
        // inflated afterwards. MainActivity gets the NoActionbar variant of each style. Any value
        // outside 0 to 5 falls through to default and keeps the manifest theme.
        switch (theme) {
            case 0:
                if (this instanceof MainActivity) {
                    setTheme(R.style.AppThemeDefaultNoActionbar);
                } else {
                    setTheme(R.style.AppThemeDefault);
                }
                break;
            case 1:
                if (this instanceof MainActivity) {
                    setTheme(R.style.RedThemeNoActionbar);
                } else {
                    setTheme(R.style.RedTheme);
                }
                break;
            case 2:
                if (this instanceof MainActivity) {
                    setTheme(R.style.YellowThemeNoActionbar);
                } else {
                    setTheme(R.style.YellowTheme);
                }
                break;

            case 3:
                if (this instanceof MainActivity) {
                    setTheme(R.style.GreenThemeNoActionbar);
                } else {
                    setTheme(R.style.GreenTheme);
                }
                break;
            case 4:
                if (this instanceof MainActivity) {
                    setTheme(R.style.GreyThemeNoActionbar);
                } else {
                    setTheme(R.style.GreyTheme);
                }
                break;
            case 5:
                if (this instanceof MainActivity) {
                    setTheme(R.style.VioletThemeNoActionbar);
                } else {
                    setTheme(R.style.VioletTheme);
                }
                break;


            default:
        }
        super.onCreate(savedInstanceState);

        PreferenceUtils.getInstance().updateAdsPurchased(this);
        // setNavigationBarColor exists only from Lollipop on. resolveAttribute with resolveRefs
        // true puts the final colour in data, so the bar takes the colorPrimaryDark of whichever
        // style was set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                TypedValue attributeResolver = new TypedValue();
                getTheme().resolveAttribute(R.attr.colorPrimaryDark, attributeResolver, true);
                int color = attributeResolver.data;
                getWindow().setNavigationBarColor(color);
            } catch (Exception e) {
                Crashlytics.log(1, TAG, "Theme attribute resolver failed: " + e);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The indicator is inflated again on every resume, so layout points at the view currently
        // in the action bar before the receiver is registered and can deliver results.
        insertProgressUiOnActionbar();
        // This registration pairs with the unregister in onPause, so upload results reach this
        // activity only while it is in the foreground.
        registerReceiver(receiver, new IntentFilter(UploadService.NOTIFICATION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws if the receiver is not registered; the catch logs that case
        // instead of crashing the pause.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            Crashlytics.log(1, TAG, "Unable to unregister receiver: " + e);
        }
    }

    /**
     * A broadcast with no extras is ignored. If the extras lack the result key, getInt returns 0,
     * which hides the indicator.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                int result = bundle.getInt(UploadService.UPLOAD_RESULT);
                updateProgress(result);
            }
        }
    };

    private void insertProgressUiOnActionbar() {
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            // OR-ing in DISPLAY_SHOW_CUSTOM keeps the existing display options, such as the up
            // arrow and title. It only adds the custom view.
            actionBar.setDisplayOptions(actionBar.getDisplayOptions()
                    | ActionBar.DISPLAY_SHOW_CUSTOM);
            LayoutInflater inflater = (LayoutInflater)
                    actionBar.getThemedContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (RelativeLayout) inflater.inflate(
                    R.layout.upload_indicator, null);

            // The indicator starts hidden and appears only when updateProgress receives a value
            // other than 0 or -1. The 40 margin is in pixels. Without an action bar, nothing is
            // inserted.
            layout.setVisibility(View.INVISIBLE);
            final ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
            params.rightMargin = 40;
            layout.setLayoutParams(params);
            actionBar.setCustomView(layout);
        }
    }

    private void updateProgress(int progress) {
        TextView textView = layout.findViewById(R.id.upload_text);
        ImageView imageView = layout.findViewById(R.id.upload_icon);
        Log.d("TAG", "Result progress: " + progress);
        // -1 hides the indicator and shows two toasts, an error and a warning. 0 hides it. Any
        // other value, for example 3, shows the cloud icon with the text "3".
        switch (progress) {
            case -1:
                layout.setVisibility(View.INVISIBLE);
                Toasty.error(this, getResources().getString(R.string.enable_internet), Toast.LENGTH_LONG, true).show();
                Toasty.warning(this, getResources().getString(R.string.uploading_error), Toast.LENGTH_SHORT, true).show();
                break;
            case 0:
                layout.setVisibility(View.INVISIBLE);

                break;
            default:
                layout.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_cloud_upload_white_36dp);
                textView.setText(Integer.toString(progress));
                break;
        }
    }


    /**
     * Both paths travel in the message Bundle; arg1 and arg2 are unused zeros. A RemoteException
     * is only logged, so the caller gets no sign that the file was not queued.
     */
    public void addFileToUploadQueue(String remote_path, String local_path) {
        Message msg = Message.obtain(null, UploadService.MSG_ADD_FILE_PATH, 0, 0);
        Bundle bundle = new Bundle();
        bundle.putString(UploadService.PATH_REMOTE, remote_path);
        bundle.putString(UploadService.PATH_LOCAL, local_path);
        msg.setData(bundle);

        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            Crashlytics.log(1, TAG, "Failed to insert file to service queue: " + e);
            e.printStackTrace();
        }

    }

    /**
     * Sends only the process-queue code with no data. Call it after the files have been added with
     * addFileToUploadQueue.
     */
    public void notifyUploadService() {
        Message msg = Message.obtain(null, UploadService.MSG_PROCESS_QUEUE, 0, 0);
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            Crashlytics.log(1, TAG, "Unable to send message to service messenger: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Posting to a Handler on the main Looper lets background callbacks call this and still show
     * the toast on the UI thread. A null context drops the message.
     */
    protected void showErrorMainThread(final Context ctx, final String message) {
        if (ctx != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toasty.error(ctx, message,
                            Toast.LENGTH_SHORT, true).show();
                }
            });
        }
    }
}
