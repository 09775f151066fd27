/*
 * Numeric keypad screen that either sets a new password or unlocks with the stored one, depending
 * on PreferenceUtils.passwordExists(). In set-up mode the user types the password twice, accepts
 * the terms and confirms; the confirm listener checks the input, stores the password and then
 * calls createClientRoot. In unlock mode the confirmation and theme widgets are hidden, and
 * setEditView compares the field with the stored password after every digit. Both paths post work
 * to the shared handler, call CloudFactory.createClientRoot with the device UUID and start
 * MainActivity in the callback. The view and handler fields are set in onCreateView, so every
 * later method depends on it having run first.
 */
package com.calderel.securedvault.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calderel.securedvault.MainActivity;
import com.calderel.securedvault.R;
import com.calderel.securedvault.business.clouds.CloudFactory;
import com.calderel.securedvault.business.clouds.callbacks.IBaseCallback;
import com.calderel.securedvault.business.credentials.Firebase;
import com.calderel.securedvault.utils.PreferenceUtils;
import com.calderel.securedvault.utils.Utils;

import es.dmoral.toasty.Toasty;

/**
 * Fragment to realize the login, where the password is set or entered
 */
public class FragmentLogin extends Fragment {

    /**
     * Used as the tag for Crashlytics log lines from this fragment.
     */
    private String TAG = FragmentLogin.class.getSimpleName();
    /**
     * Root of the inflated layout; every helper looks up the two password fields through it.
     */
    private View view;
    private Button loginButton;
    /**
     * Created in onCreateView on the UI thread, so posted runnables run on that thread after the
     * current click returns.
     */
    private Handler handler;
    private ImageView imageLogo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        handler = new Handler();
        view = inflater.inflate(R.layout.fragment_login, container, false);
        loginButton = view.findViewById(R.id.login_button);
        imageLogo = view.findViewById(R.id.image_banner);
        startAnimation(imageLogo);
        // In unlock mode the second password field, the login button and the widget2 view are
        // hidden, so entry happens in editText1 only.
        if (PreferenceUtils.getInstance().passwordExists()) {
            loginButton.setVisibility(View.GONE);
            view.findViewById(R.id.editText2).setVisibility(View.GONE);
            view.findViewById(R.id.widget2).setVisibility(View.GONE);
        } else {
            // This listener is replaced in onViewCreated, which sets buttonClickListener on
            // loginButton.
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();
        // The returned instance is discarded, so this call matters only for what getInstance
        // itself does.
        CloudFactory.getInstance();
    }

    private void hideSoftKeyboard() {

        // Focusing editText1 first makes setEditView and deleteLastChar act on it until the user
        // focuses the other field.
        EditText editText = view.findViewById(R.id.editText1);
        editText.requestFocus();
        // TYPE_NULL stops the system keyboard from editing the field, so digits arrive only
        // through the on-screen buttons.
        editText.setInputType(InputType.TYPE_NULL);
        editText = view.findViewById(R.id.editText2);
        editText.setInputType(InputType.TYPE_NULL);
    }

    private boolean isMatching() {

        String pass1 = ((EditText) view.findViewById(R.id.editText1)).getText().toString();
        String pass2 = ((EditText) view.findViewById(R.id.editText2)).getText().toString();
        // Exact string comparison; two empty fields would match, which is why the confirm listener
        // checks isEmpty first.
        return pass1.equals(pass2);
    }

    private boolean isEmpty() {

        boolean pass1 = TextUtils.isEmpty(((EditText) view.findViewById(R.id.editText1)).getText().toString());
        boolean pass2 = TextUtils.isEmpty(((EditText) view.findViewById(R.id.editText2)).getText().toString());
        // True when either field is empty, so a single filled field still fails.
        return (pass1 || pass2);
    }

    public void onViewCreated(View viewTmp, Bundle savedInstanceState) {

        super.onViewCreated(viewTmp, savedInstanceState);
        //Digits
        viewTmp.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(1);
            }
        });
        viewTmp.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(2);
            }
        });
        viewTmp.findViewById(R.id.button3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(3);
            }
        });
        viewTmp.findViewById(R.id.button4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(4);
            }
        });
        viewTmp.findViewById(R.id.button5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(5);
            }
        });
        viewTmp.findViewById(R.id.button6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(6);
            }
        });
        viewTmp.findViewById(R.id.button7).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(7);
            }
        });
        viewTmp.findViewById(R.id.button8).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(8);
            }
        });
        viewTmp.findViewById(R.id.button9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(9);
            }
        });
        // button10 acts as the confirm key and shares buttonClickListener with loginButton.
        TextView button10 = viewTmp.findViewById(R.id.button10);
        final CheckBox checkBox = viewTmp.findViewById(R.id.thermsCheckbox);
        final View themeLayout = viewTmp.findViewById(R.id.themeLayout);
        TextView therms = viewTmp.findViewById(R.id.thermsText);
        // Makes links in the terms text clickable.
        therms.setMovementMethod(LinkMovementMethod.getInstance());
        // Same test as in onCreateView: in unlock mode the terms checkbox, its text and the theme
        // picker are hidden.
        if (PreferenceUtils.getInstance().passwordExists()) {
            checkBox.setVisibility(View.GONE);
            therms.setVisibility(View.GONE);
            themeLayout.setVisibility(View.GONE);
        } else {
            ImageView themeLBlue = viewTmp.findViewById(R.id.themeBlueL);
            ImageView themeLYellow = viewTmp.findViewById(R.id.themeYellowL);
            ImageView themeLRed = viewTmp.findViewById(R.id.themeRedL);
            ImageView themeLGreen = viewTmp.findViewById(R.id.themeGreenL);
            ImageView themeLGrey = viewTmp.findViewById(R.id.themeGreyL);
            ImageView themeLViolet = viewTmp.findViewById(R.id.themeVioletL);

            // Each swatch stores a theme index and recreates the activity so the new theme is
            // applied; blue is 0, red 1, yellow 2, green 3, grey 4 and violet 5, the same indices
            // used in FragmentSettings.
            themeLBlue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferenceUtils.getInstance().setTheme(0);
                    getActivity().recreate();
                }
            });
            themeLYellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferenceUtils.getInstance().setTheme(2);
                    getActivity().recreate();
                }
            });
            themeLRed.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferenceUtils.getInstance().setTheme(1);
                    getActivity().recreate();
                }
            });
            themeLGreen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferenceUtils.getInstance().setTheme(3);
                    getActivity().recreate();
                }
            });
            themeLGrey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferenceUtils.getInstance().setTheme(4);
                    getActivity().recreate();
                }
            });
            themeLViolet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PreferenceUtils.getInstance().setTheme(5);
                    getActivity().recreate();
                }
            });
        }

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: empty, then mismatch, then terms not accepted; only the
                // first failure is shown.
                if (isEmpty()) {

                    Toasty.warning(getActivity(), getActivity().getResources().getString(R.string.password_empty), Toast.LENGTH_SHORT, true).show();
                } else if (!isMatching()) {
                    Toasty.warning(getActivity(), getActivity().getResources().getString(R.string.password_match), Toast.LENGTH_SHORT, true).show();
                } else if (!checkBox.isChecked()) {

                    Toasty.warning(getActivity(), getActivity().getResources().getString(R.string.agree_privacy), Toast.LENGTH_SHORT, true).show();
                } else {

                    // The password is stored before the cloud call starts, and its result does not
                    // undo this.
                    PreferenceUtils.getInstance().setPassword(((EditText) view.findViewById(R.id.editText1)).getText().toString());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The runnable runs later, when the fragment may be detached and
                            // getActivity may return null.
                            if (getActivity() != null && isAdded()) {
                                CloudFactory.getInstance().createClientRoot(Utils.getUUID(getActivity()), new IBaseCallback() {
                                    @Override
                                    public void onSuccess(boolean success) {

                                        // Credentials go to Firebase only when isUsingGSM is set,
                                        // and this happens before MainActivity is started.
                                        if (PreferenceUtils.getInstance().isUsingGSM()) {
                                            saveFirebaseCredentials();
                                        }
                                        // Skips navigation if the activity has gone away or is
                                        // finishing while the cloud call was running.
                                        if (getActivity() != null && !getActivity().isFinishing()) {
                                            Intent intent = new Intent(getActivity(), MainActivity.class);
                                            startActivity(intent);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };
        button10.setOnClickListener(buttonClickListener);
        loginButton.setOnClickListener(buttonClickListener);
        viewTmp.findViewById(R.id.button11).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setEditView(0);
            }
        });
        viewTmp.findViewById(R.id.button12).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                deleteLastChar();
            }
        });
        // Runs last, so input goes to editText1 and no system keyboard appears once the listeners
        // are in place.
        hideSoftKeyboard();
    }

    /**
     * This methods stores the login credentials (arbitrarily set by the user) to Firebase.
     */

    private void saveFirebaseCredentials() {

        // Both values are read from preferences, so setPassword must already have run, as the
        // confirm listener ensures.
        String deviceID = PreferenceUtils.getInstance().getDeviceId();
        String password = PreferenceUtils.getInstance().getPassword(); // User password;
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Wait until Firebase is available
            while (Firebase.getInstance() == null) {
                try{
                    // Polls every 100 ms until Firebase.getInstance returns non-null; after an
                    // interrupt the loop logs the exception and keeps polling.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Crashlytics.log(1, TAG, "Save to firebase credentials failed: " + e);
                    e.printStackTrace();
                }
            }
            // Stores the password under the device ID key.
            Firebase.getInstance().storeObject(deviceID, password);
        }
    }

    /**
     * Method to delete the last char
     */
    protected void deleteLastChar() {

        // The field with focus is edited; if editText1 lacks focus, editText2 is edited instead.
        EditText ed1 = view.findViewById(R.id.editText1);
        EditText ed2 = view.findViewById(R.id.editText2);
        //check the first edittext is focussed
        if (ed1.isFocused()) {
            deleteText(ed1);
        } else {
            deleteText(ed2);
        }
    }

    /**
     * Method to remove text from an EditText
     *
     * @param et
     */
    private void deleteText(EditText et) {
        try {
            // Removes one character, for example "1234" becomes "123"; an empty field is left as
            // it is.
            if (et.getText().length() > 0) {
                et.setText(et.getText().subSequence(0, et.getText().length() - 1));
            }
            //set cursor end of the lenth
            et.setSelection(et.getText().length());
        } catch (final Exception e) {
            // Any exception during editing is logged and not thrown again.
            Crashlytics.log(1, TAG, "Cannot delete text in editbox: " + e);
        }
    }

    /**
     * Method to set the EditText
     *
     * @param number
     */
    protected void setEditView(int number) {
        // Same focus rule as deleteLastChar: editText1 if it has focus, otherwise editText2.
        EditText edEdit = view.findViewById(R.id.editText1);
        if (!edEdit.hasFocus()) {
            edEdit = view.findViewById(R.id.editText2);
        }
        // Appends the digit as text, for example "12" plus 3 gives "123", then moves the cursor to
        // the end.
        edEdit.setText(edEdit.getText() + Integer.toString(number));
        edEdit.setSelection(edEdit.getText().length());

        // If the password is entered, it is valid to move to MainActivity:
        if (PreferenceUtils.getInstance().passwordExists() && PreferenceUtils.getInstance().getPassword().equals(edEdit.getText().toString())) {
            // The match is tested after every digit, so unlock starts as soon as the field equals
            // the stored password, with no confirm press; the progress bar shows while the cloud
            // call runs.
            view.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (getActivity() != null && isAdded()) {
                        CloudFactory.getInstance().createClientRoot(Utils.getUUID(getActivity()), new IBaseCallback() {
                            @Override
                            public void onSuccess(boolean success) {

                                // Checked again inside the callback, because the fragment may be
                                // detached by the time createClientRoot completes.
                                if (getActivity() != null && isAdded()) {
                                    Intent intent = new Intent(getActivity(), MainActivity.class);
                                    // Starts MainActivity without the transition animation.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the bounce-in animation of the logo.
     * @param imageLogo The image of interest that we want to animate
     */
    private void startAnimation(ImageView imageLogo) {
        // Create the vertical translate animation:
        TranslateAnimation animation = new TranslateAnimation(0,0,-250, 0);
        // The logo starts 250 pixels above its laid-out position and moves down to it.
        animation.setDuration(1500); //1.5 seconds long
        // The bounce interpolator makes the logo rebound a few times as it settles at its final
        // position.
        animation.setInterpolator(new BounceInterpolator());

        // Set the animation on the image view:
        imageLogo.startAnimation(animation);
    }
}
