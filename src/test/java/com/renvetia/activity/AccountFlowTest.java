/*
 * Drives the account screens against the test server: signing in, signing up, password reset,
 * signing out, push registration and the one-time notice. setUp resets the server and keeps the
 * user manager and the app preferences file, which several tests read to see what a screen stored.
 * The Screens helpers type, tap, launch and return the next started intent, and idleUntil waits
 * for asynchronous replies.
 */
package com.renvetia.activity;

import static com.renvetia.testing.Screens.grantPermissions;
import static com.renvetia.testing.Screens.launch;
import static com.renvetia.testing.Screens.latestDialog;
import static com.renvetia.testing.Screens.nextStarted;
import static com.renvetia.testing.Screens.pickPhoto;
import static com.renvetia.testing.Screens.tap;
import static com.renvetia.testing.Screens.type;
import static com.renvetia.testing.Server.app;
import static com.renvetia.testing.Server.await;
import static com.renvetia.testing.Server.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.quadanor.api.UserManager;
import com.quadanor.api.model.User;
import com.renvetia.R;
import com.renvetia.activity.GCM.GCMRegistrationActivity;
import com.renvetia.host.StartApp;
import com.renvetia.testing.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    private UserManager userManager;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Every test starts with the server reset, and tests that need a signed-in user call
        // signIn themselves.
        Server.reset();
        userManager = app().getUserManager();
        // This is the preferences file where the push id and the one-time notification flag are
        // stored.
        prefs = app().getSharedPreferences("com.renvetia.PREFERENCES_FILE_KEY", Context.MODE_PRIVATE);
    }

    @Test
    public void signInKeepsUserRegistersForPushAndOpensDashboard() {
        SignInActivity signIn = launch(SignInActivity.class, null);
        type(signIn, R.id.signin_username, "ada");
        type(signIn, R.id.signin_password, "wrong-password");
        tap(signIn, R.id.signin_button);
        // A wrong password shows the error view, starts nothing and leaves the screen open for
        // another try.
        idleUntil(() -> signIn.findViewById(R.id.signin_error).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertFalse(signIn.isFinishing());

        type(signIn, R.id.signin_password, "ada-secret-1");
        tap(signIn, R.id.signin_button);
        Intent next = nextStarted(signIn);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ada", userManager.getUsername());
        assertNotNull(userManager.getOAuthToken());
        // Signing in through this screen marks the one-time notification as handled, so
        // MainActivity shows no dialog below.
        assertFalse(prefs.getBoolean(BaseActivity.SHOW_ONE_TIME_NOTIFICATION, true));
        // Push registration runs after sign-in and stores its id asynchronously.
        idleUntil(() -> prefs.getString(GCMRegistrationActivity.PROPERTY_REG_ID, null) != null);

        MainActivity main = launch(MainActivity.class, next);
        idleUntil(() -> StartApp.visibleTexts(main.getWindow().getDecorView()).contains("Tiny Robot"));
        assertNull(ShadowDialog.getLatestDialog());

        // With a user already stored, SignInActivity forwards straight to MainActivity and
        // finishes itself.
        SignInActivity again = launch(SignInActivity.class, null);
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() throws Exception {
        SignInActivity signIn = launch(SignInActivity.class, null);
        tap(signIn, R.id.signup_button);
        // Sign-up is started for a result, so the request intent is kept to deliver the outcome
        // back to sign-in later.
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        SignUpActivity signUp = launch(SignUpActivity.class, request.intent);

        type(signUp, R.id.edittext_username, "newbie");
        type(signUp, R.id.edittext_email, "Newbie@example.com");
        tap(signUp, R.id.button_next);
        idleUntil(() -> signUp.findViewById(R.id.edittext_password) != null);
        // Back goes one step back, to the username step.
        signUp.onBackPressed();
        assertFalse(signUp.isFinishing());
        assertNull(signUp.findViewById(R.id.edittext_password));
        tap(signUp, R.id.button_next);
        idleUntil(() -> signUp.findViewById(R.id.edittext_password) != null);
        type(signUp, R.id.edittext_password, "long-enough");
        type(signUp, R.id.edittext_retype_password, "long-enough");
        tap(signUp, R.id.button_next);
        idleUntil(() -> signUp.findViewById(R.id.edittext_fname) != null);
        // The first-name field's input class is plain text, masked so that variation flags are
        // ignored.
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) signUp.findViewById(R.id.edittext_fname)).getInputType() & InputType.TYPE_MASK_CLASS);
        // An avatar: the first pick meets the permission prompt and comes back to this step.
        tap(signUp, R.id.logo);
        grantPermissions(signUp);
        pickPhoto(signUp);
        type(signUp, R.id.edittext_fname, "New");
        type(signUp, R.id.edittext_lname, "Bie");
        tap(signUp, R.id.button_next);
        // The last Next creates the account, signs in and finishes the screen.
        idleUntil(signUp::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals("newbie", userManager.getUsername());
        assertEquals("New Bie", userManager.getUser().getFullName());
        assertEquals("New Bie", Server.server.newsletterSubscribers().get("Newbie@example.com"));
        // The picked photo was uploaded as the new user's avatar.
        assertNotNull(await((FutureCallback<User> cb) -> app().getApiClient().getUser("newbie", cb)).value.getThumbnail());
        // Passing the sign-up result back to sign-in makes it open MainActivity.
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
        assertEquals(MainActivity.class.getName(), nextStarted(signIn).getComponent().getClassName());
    }

    @Test
    public void signUpOffersLoginForAnEmailInUseAndRejectsATakenName() {
        SignInActivity signIn = launch(SignInActivity.class, null);
        tap(signIn, R.id.signup_button);
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        SignUpActivity signUp = launch(SignUpActivity.class, request.intent);
        type(signUp, R.id.edittext_username, "newbie");
        type(signUp, R.id.edittext_email, "ada@example.com");
        tap(signUp, R.id.button_next);
        // An email already in use brings up a dialog. Its positive button ends sign-up and returns
        // the email, which sign-in puts in the username field without signing anyone in.
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(signUp::isFinishing);
        shadowOf(signIn).receiveResult(request.intent, shadowOf(signUp).getResultCode(), shadowOf(signUp).getResultIntent());
        assertEquals("ada@example.com", ((TextView) signIn.findViewById(R.id.signin_username)).getText().toString());
        assertNull(userManager.getUser());

        SignUpActivity taken = launch(SignUpActivity.class, new Intent());
        type(taken, R.id.edittext_username, "bob");
        type(taken, R.id.edittext_email, "new@example.com");
        tap(taken, R.id.button_next);
        Button next = (Button) taken.findViewById(R.id.button_next);
        // A taken username shows as the Next button's text, and the flow stays on the first step.
        idleUntil(() -> next.getText().toString().equals(taken.getString(R.string.signup_username_in_use)));
        assertNull(taken.findViewById(R.id.edittext_password));
    }

    @Test
    public void emptyEmailKeepsNextHidden() {
        SignUpActivity signUp = launch(SignUpActivity.class, new Intent());
        type(signUp, R.id.edittext_email, "a@example.com");
        type(signUp, R.id.edittext_username, "someone");
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.button_next).getVisibility());
        type(signUp, R.id.edittext_email, "");
        // Clearing the email swaps Next for the disabled button.
        assertEquals(View.GONE, signUp.findViewById(R.id.button_next).getVisibility());
        assertEquals(View.VISIBLE, signUp.findViewById(R.id.button_disabled).getVisibility());
    }

    @Test
    public void passwordResetShowsInfoThenCompleteThenReturns() {
        SignInActivity signIn = launch(SignInActivity.class, null);
        tap(signIn, R.id.forgot_password_button);
        PasswordResetActivity reset = launch(PasswordResetActivity.class, nextStarted(signIn));
        assertFalse(reset.getActionBar().isShowing());
        tap(reset, R.id.button_reset);
        // Back returns to the first page.
        reset.onBackPressed();
        assertFalse(reset.isFinishing());
        tap(reset, R.id.button_reset);
        // The second tap reaches the completion page, whose back-to-login button finishes the
        // screen.
        assertNotNull(reset.findViewById(R.id.button_back_to_login));
        tap(reset, R.id.button_back_to_login);
        assertTrue(reset.isFinishing());
    }

    @Test
    public void signOutFromTheMenuClearsTheUserAndReturnsToSignIn() {
        Server.signIn("ada", "ada-secret-1");
        MainActivity main = launch(MainActivity.class, new Intent());
        latestDialog().dismiss(); // the one-time notice of a user who never signed in here
        shadowOf(main).clickMenuItem(R.id.action_signout);
        // Sign-out asks for confirmation first. Confirming clears the user and token and starts
        // SignInActivity with the task cleared, so back cannot return to the main screen.
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> userManager.getUser() == null);
        Intent next = shadowOf(app()).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // A bit test on the flags, since other flags may be set along with CLEAR_TASK.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(userManager.getOAuthToken());
    }

    @Test
    public void pushRegistrationHonoursTheSetting() throws Exception {
        Server.signIn("ada", "ada-secret-1");
        prefs.edit().putBoolean("pref_key_push_notification", false).commit();
        new GCMRegistrationActivity(app(), userManager).handleRegistration();
        // When registration must not happen there is nothing to wait for, so the test sleeps a
        // fixed 200 ms before checking that no id was stored.
        Thread.sleep(200);
        assertNull(prefs.getString(GCMRegistrationActivity.PROPERTY_REG_ID, null));
        prefs.edit().putBoolean("pref_key_push_notification", true).commit();
        new GCMRegistrationActivity(app(), userManager).handleRegistration();
        idleUntil(() -> prefs.getString(GCMRegistrationActivity.PROPERTY_REG_ID, null) != null);
        assertTrue(prefs.getString(GCMRegistrationActivity.PROPERTY_REG_ID, null).startsWith("com.renvetia:"));
    }

    @Test
    public void oneTimeNoticeShowsOnce() {
        Server.signIn("ada", "ada-secret-1");
        launch(MainActivity.class, new Intent());
        AlertDialog notice = (AlertDialog) latestDialog();
        // A user who has never signed in through this app's sign-in screen gets a notice
        // mentioning sign out on the first MainActivity launch.
        assertTrue(shadowOf(notice).getMessage().toString().contains("sign out"));
        notice.dismiss();
        // Clears Robolectric's latest-dialog record so the second launch's check sees only new
        // dialogs.
        ShadowDialog.reset();
        launch(MainActivity.class, new Intent());
        assertNull(ShadowDialog.getLatestDialog());
        // After the notice the push setting reads false, although the default passed here is true,
        // so the first launch stored it as off.
        assertFalse(prefs.getBoolean("pref_key_push_notification", true));
    }
}
