/*
 * Checks that tests run under the app's own Application class and that the sign-in screen comes up
 * with its sign-in button visible.
 */
package com.renvetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.renvetia.activity.SignInActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void applicationStartsAndShowsSignIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof RenvetiaApp);
        SignInActivity activity = Robolectric.setupActivity(SignInActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signin_button).getVisibility());
    }
}
