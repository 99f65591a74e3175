/*
 * Signs the user out through a broadcast: signOut sends an explicit intent to this receiver, whose
 * onReceive cancels pending API calls, deletes user data, then opens the sign-in screen.
 */
package com.renvetia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renvetia.RenvetiaApp;
import com.renvetia.activity.SignInActivity;

public class LogoutReceiver extends BroadcastReceiver {

    /**
     * Sends the sign-out broadcast that this receiver handles.
     */
    public static void signOut(Context context) {
        Intent intent = new Intent(context, LogoutReceiver.class);
        intent.setAction("com.quadanor.action.SIGNOUT");
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reset the application-held state for the logged-out user
        ((RenvetiaApp)context.getApplicationContext()).getApiClient().cancelApiCalls();
        ((RenvetiaApp)context.getApplicationContext()).getUserManager().deleteUserData();

        Intent signInIntent = new Intent(context, SignInActivity.class);
        // NEW_TASK is required because a receiver's context is not an activity, and CLEAR_TASK
        // removes the old back stack so signed-in screens cannot be returned to.
        signInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(signInIntent);
    }
}
