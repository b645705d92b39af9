/*
 * Stand-in for the Spotify sign-in library (see AuthenticationRequest): the answer of a sign-in,
 * read from the redirect URI that LoginActivity answers with.
 */
package com.spotify.sdk.android.authentication;

import android.net.Uri;

public class AuthenticationResponse {

    public enum Type {
        TOKEN, ERROR, EMPTY
    }

    private final Type type;
    private final String accessToken;

    AuthenticationResponse(Type type, String accessToken) {
        this.type = type;
        this.accessToken = accessToken;
    }

    /** A token comes in the fragment (#access_token=...), an error in the query (?error=...). */
    public static AuthenticationResponse fromUri(Uri uri) {
        Uri fragment = new Uri.Builder().encodedQuery(uri.getEncodedFragment()).build();
        String token = fragment.getQueryParameter("access_token");
        if (token != null && !token.isEmpty()) {
            return new AuthenticationResponse(Type.TOKEN, token);
        }
        return new AuthenticationResponse(uri.getQueryParameter("error") != null ? Type.ERROR : Type.EMPTY, null);
    }

    public Type getType() {
        return type;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
