/*
 * Hosts the sign-in flow in a single frame that opens on LoginFragment. Back on the login screen
 * closes the app's task activities through finishAffinity, while back on any other fragment uses
 * the default handling.
 */
package com.gallerex.touch.Activity;

import android.app.FragmentTransaction;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.gallerex.touch.Fragment.LoginFragment;
import com.gallerex.touch.R;

public class UserAuthenticationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_authentication);
        // The login fragment is the first screen shown in this activity; a recreated activity keeps
        // the screen that the system restored.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .replace(R.id.user_authentication_frame,new LoginFragment())
                    .commit();
    }


    /**
     * Below API 16 the window's fullscreen flag is set; from API 16 on, the decor view's
     * SYSTEM_UI_FLAG_FULLSCREEN is used.
     */
    private void hideStatusBar(){
        if (Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    public void onBackPressed() {
        // The check looks at the fragment currently in the frame, so back on a later screen takes
        // the default path.
        if (getFragmentManager().findFragmentById(R.id.user_authentication_frame) instanceof LoginFragment) {
            finishAffinity();
        } else
            super.onBackPressed();
    }
}
