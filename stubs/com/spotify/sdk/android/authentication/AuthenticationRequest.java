/*
 * Stand-in for the Spotify sign-in library (com.spotify.sdk.android.authentication), which no
 * registry serves and which signs in to a service that can't be reached here: what a sign-in asks
 * for. LoginActivity answers at once, so only the redirect URI matters; scopes and the dialog
 * setting are taken and not used.
 */
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
    final String redirectUri;

    private AuthenticationRequest(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public static class Builder {
        private final String redirectUri;

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            this.redirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            return this;
        }

        public Builder setShowDialog(boolean showDialog) {
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(redirectUri);
        }
    }
}
