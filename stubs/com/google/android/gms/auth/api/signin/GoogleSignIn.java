// Stand-in for Google Sign-In's entry point (no Google Play services here). The sign-in result is
// read from the result intent's String extra "googleEmail" (EXTRA_EMAIL; test hook): with it the task
// succeeds with that account, without it the task fails with ApiException(12501, sign-in cancelled).
// Like the real one, the task is already complete when returned, so getResult may be called at once.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Test hook: the result intent's extra that carries the chosen account's e-mail. */
    public static final String EXTRA_EMAIL = "googleEmail";

    // GoogleSignInStatusCodes.SIGN_IN_CANCELLED.
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "No Google account was chosen.")));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
