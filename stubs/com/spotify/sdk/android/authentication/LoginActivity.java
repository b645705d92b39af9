/*
 * Stand-in for the Spotify sign-in library's login screen (see AuthenticationRequest). Nothing
 * can sign in here, so it answers at once: with the token that the system property
 * spotify.stub.token names, as a TOKEN redirect, or without one with an error redirect.
 */
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class LoginActivity extends Activity {

    public static final String TOKEN_PROPERTY = "spotify.stub.token";
    static final String EXTRA_REDIRECT_URI = "REDIRECT_URI";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String redirectUri = getIntent().getStringExtra(EXTRA_REDIRECT_URI);
        String token = System.getProperty(TOKEN_PROPERTY);
        Uri answer = token != null && !token.isEmpty()
                ? Uri.parse(redirectUri + "#access_token=" + Uri.encode(token) + "&token_type=Bearer")
                : Uri.parse(redirectUri + "?error=access_denied");
        setResult(RESULT_OK, new Intent().setData(answer));
        finish();
    }
}
