package com.gallerex.touch;

import android.app.Activity;

import com.gallerex.touch.Activity.UserAuthenticationActivity;
import com.gallerex.touch.Fragment.LoginFragment;
import com.gallerex.touch.Management.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void freshInstallHandsOverToTheLoginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserAuthenticationActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(main.isFinishing());
        Activity auth = Robolectric.buildActivity(UserAuthenticationActivity.class, intent).setup().get();
        assertTrue(auth.getFragmentManager().findFragmentById(R.id.user_authentication_frame) instanceof LoginFragment);
    }
}
