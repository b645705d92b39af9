/*
 * Stand-in for the Spotify sign-in library (see AuthenticationRequest): opens the sign-in and
 * reads its result.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public class AuthenticationClient {

    public static void openLoginActivity(Activity contextActivity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent(contextActivity, LoginActivity.class);
        intent.putExtra(LoginActivity.EXTRA_REDIRECT_URI, request.redirectUri);
        contextActivity.startActivityForResult(intent, requestCode);
    }

    /** A cancelled sign-in, or one that gave no redirect, is EMPTY. */
    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            return AuthenticationResponse.fromUri(intent.getData());
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
    }
}
