/*
 * Acts as the launch gate: it checks connectivity and Google Play Services, signs in through
 * Firebase, and then either blocks with a dialog or forwards to LoginActivity. When no password is
 * stored yet, onResume leads to a Firebase pin lookup before the backend configuration request;
 * otherwise it goes straight to that request. The configuration answer either blocks with a
 * maintenance or update dialog, or stores the backend URL and moves on. A device without Play
 * Services can skip all Firebase steps from a dialog, which also records that choice in
 * PreferenceUtils.
 */
package com.calderel.securedvault;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IBaseCallback;
import com.calderel.securedvault.business.credentials.Firebase;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.calderel.securedvault.utils.Utils;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

  private String TAG = SplashActivity.class.getSimpleName();

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    // Hides status and navigation bar
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    // Passing null rather than savedInstanceState means no saved state is restored if the system
    // recreates the splash.
    super.onCreate(null);
    setContentView(R.layout.splash_activity);
    // Starts as true on every launch; only the "continue without Play Services" choice sets it
    // back to false.
    PreferenceUtils.getInstance().setUseGSM(true);
  }

  @Override
  protected void onResume() {
    // Runs on every resume, not just the first start, so coming back to the splash repeats the
    // whole check chain.
    super.onResume();

    // checking internet connection
    if (!isAvailableInternetConnection()) {
      Toasty.warning(this, getResources().getString(R.string.enable_internet), Toast.LENGTH_LONG,
          true).show();
      this.finish();
      return;
    }

    // A missing stored password is the signal for a first launch, which asks checkGSM to fetch a
    // pin before the backend configuration.
    if (!PreferenceUtils.getInstance().passwordExists()) {
      // It is the first launch!
      checkGSM(true);
    } else {
      // It has a password set for the application.
      checkGSM(false);
    }
  }

  /**
   * getPassword selects the chain after Firebase sign-in: true runs getFirebasePin then
   * getBackendUrl, false runs getBackendUrl alone.
   */
  private void checkGSM(final boolean getPassword) {
    GoogleApiAvailability api = GoogleApiAvailability.getInstance();

    int apiStatus = api.isGooglePlayServicesAvailable(getApplicationContext());

    // Any status other than SUCCESS goes to the continue-without dialog.
    if (apiStatus == ConnectionResult.SUCCESS) {
      new Firebase(new Firebase.IAuthResult() {
        @Override
        public void onSuccess(Firebase firebase) {
          // On a first launch the pin is fetched first, and the backend request follows its answer,
          // so that only the backend's answer moves on.
          if (getPassword) {
            getFirebasePin(firebase);
          } else {
            getBackendUrl(firebase);
          }
        }

        @Override
        public void onFailed() {
          // A failed Firebase sign-in ends the splash with a warning; there is no retry path from
          // here.
          Toasty.warning(SplashActivity.this,
              getResources().getString(R.string.firebase_connection_failed), Toast.LENGTH_SHORT,
              true).show();
          finish();
        }
      });
    } else {
      // It will need GSM
      Toasty.warning(this, getResources().getString(R.string.update_play_services),
          Toast.LENGTH_LONG, true).show();
      // It can continue without GSM
      showDialogContinueWithoutPlayServices(api, apiStatus);
    }
  }

  /**
   * Offers two outcomes for a missing or outdated Play Services status: go on with the feature
   * turned off, or try to fix Play Services and leave the splash.
   */
  private void showDialogContinueWithoutPlayServices(final GoogleApiAvailability api, final int status) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(
        "Your device does not have Google Play Services. Continue without Google Play Services? "
            + "Album sharing feature will be disabled").setPositiveButton(R.string.ok,
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            // Recording false here is what other screens can read to disable album sharing;
            // onNextScreen then skips Firebase entirely.
            PreferenceUtils.getInstance().setUseGSM(false);
            onNextScreen();
          }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int i) {
        Toasty.warning(SplashActivity.this,
            getResources().getString(R.string.update_play_services), Toast.LENGTH_LONG, true)
            .show();
        // Resolvable statuses get Google's own error dialog with request code 1000; the splash
        // finishes when that dialog is dismissed, whatever the user chose.
        if (api.isUserResolvableError(status)) {
          Dialog dialog = api.getErrorDialog(SplashActivity.this, status, 1000);
          dialog.show();
          dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
              SplashActivity.this.finish();
            }
          });
        } else {
          // Statuses the user cannot resolve fall back to opening the Play Services store page
          // directly.
          installGSM();
        }
      }
    });
    builder.create();
    builder.show();
  }

  private void installGSM() {
    // Tries the market: scheme first; if no app handles it, ActivityNotFoundException triggers the
    // web store URL instead.
    try {
      startActivity(
          new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.google.android.gms")));
    } catch (ActivityNotFoundException anfe) {
      Crashlytics.log(1, TAG, "Install GSM error: " + anfe);
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=" + "com.google.android.gms")));
    }
  }

  private void createClientRoot() {
    // The callback ignores its result and navigation does not wait for it, so this request runs
    // alongside the move to the login screen.
    CloudFactory.getInstance().createClientRoot(Utils.getUUID(this), new IBaseCallback() {
      @Override
      public void onSuccess(boolean result) {
      }
    });
  }

  private void getBackendUrl(Firebase firebase) {
    // Parses the backend configuration JSON and picks one of three outcomes: maintenance dialog,
    // update dialog, or store URL and continue.
    firebase.getBackendUrl(new Firebase.IDataChange() {
      @Override
      public void onDataChanged(String data) {
        // Compared with the server's version_code: with needs_update true and version_code 97, 96
        // < 97 shows the update dialog; with version_code 96 or lower the app continues.
        int currentVersionCode = 96;
        String backendUrl = "";
        boolean needsUpdate = false;
        boolean backendMaintenance = false;
        int appVersionCode = 1;
        // If parsing throws partway, fields read before the failure keep their values and the rest
        // keep the defaults, so with no flags read the app stores the URL as far as read (possibly
        // "") and continues.
        try {
          JSONObject jsonObject = new JSONObject(data);
          backendUrl = jsonObject.getString("backend_url");
          needsUpdate = jsonObject.getBoolean("needs_update");
          appVersionCode = jsonObject.getInt("version_code");
          backendMaintenance = jsonObject.getBoolean("backend_maintainance");
        } catch (JSONException e) {
          Crashlytics.log(1, TAG, "Failed to get backend URL: " + e);
          e.printStackTrace();
        }
        // Maintenance is checked first, so it wins even when an update is also required.
        if (backendMaintenance) {
          showMaintainance();
        } else if (needsUpdate) {
          if (currentVersionCode < appVersionCode) {
            showNeedsUpdate();
          } else {
            PreferenceUtils.getInstance().setBackendUrl(backendUrl);
            createClientRoot();
            onNextScreen();
          }
        } else {
          PreferenceUtils.getInstance().setBackendUrl(backendUrl);
          createClientRoot();
          onNextScreen();
        }
      }

      @Override
      public void onDataError() {
        // Without configuration data the app still proceeds, but no backend URL is stored and no
        // client root is created.
        onNextScreen();
      }
    });
  }

  private void showMaintainance() {
    // Skips the dialog when the activity is already finishing, because a dialog cannot be attached
    // to a closing window.
    if (!isFinishing()) {
      // Posted to the UI thread so the dialog is built correctly whichever thread delivered the
      // Firebase callback.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
          builder.setMessage(getResources().getString(R.string.backend_maintenance))
              .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  SplashActivity.this.finish();
                }
              });
          AlertDialog alertDialog = builder.create();
          alertDialog.show();
        }
      });
    }
  }

  /**
   * Offers the store page for this package or closing the app; neither button leads on to the
   * login screen.
   */
  private void showNeedsUpdate() {
    if (!isFinishing()) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
          builder.setMessage(R.string.application_update_needed)
              .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());

                  Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
                  // Opens the store in a separate task and document that is not kept in history,
                  // so returning does not land on the store entry.
                  myAppLinkToMarket.addFlags(
                      Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                          | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                  try {
                    startActivity(myAppLinkToMarket);
                  } catch (ActivityNotFoundException e) {
                    Crashlytics.log(1, TAG, "Update app link failed: " + e);
                    startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="
                            + getApplicationContext().getPackageName())));
                  }
                }
              }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              SplashActivity.this.finish();
            }
          });
          AlertDialog alertDialog = builder.create();
          alertDialog.show();
        }
      });
    }
  }

  /**
   * The pin is looked up by the stored device id, or by Utils.getUUID when none is stored yet.
   */
  private void getFirebasePin(Firebase firebase) {
    String deviceId = PreferenceUtils.getInstance().getDeviceId();
    if (TextUtils.isEmpty(deviceId)) {
      deviceId = Utils.getUUID(this);
    }
    firebase.getPin(deviceId, new Firebase.IDataChange() {
      @Override
      public void onDataChanged(String data) {
        // Rechecked inside the callback so a password saved in the meantime is never overwritten
        // by the fetched pin.
        if (!PreferenceUtils.getInstance().passwordExists()) {
          PreferenceUtils.getInstance().setPassword(data);
          Toasty.info(SplashActivity.this, getResources().getString(R.string.old_password),
              Toast.LENGTH_LONG, true).show();
        }
        // Both the success and the error branch continue to getBackendUrl, so a missing pin never
        // blocks startup.
        getBackendUrl(firebase);
      }

      @Override
      public void onDataError() {
        getBackendUrl(firebase);
      }
    });
  }

  private void onNextScreen() {
    // Posting defers the switch until the current callback or dialog click has returned.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        Intent next = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(next);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        // Finishing the splash removes it from the back stack, so Back from the login screen does
        // not return here.
        finish();
      }
    });
  }

  /**
   * Requires an active network that reports both available and connected; with no active network
   * getActiveNetworkInfo is null and the result is false.
   */
  public boolean isAvailableInternetConnection() {
    ConnectivityManager connectivityManager =
        (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    return connectivityManager.getActiveNetworkInfo() != null
        && connectivityManager.getActiveNetworkInfo().isAvailable()
        && connectivityManager.getActiveNetworkInfo().isConnected();
  }
}
