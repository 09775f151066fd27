package com.calderel.securedvault;

import android.os.Bundle;

import com.calderel.securedvault.fragments.FragmentLogin;

/**
 * Hosts the PIN screen: set on first launch, typed to unlock afterwards.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.container, new FragmentLogin()).commit();
        }
    }
}
