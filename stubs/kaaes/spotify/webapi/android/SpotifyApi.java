/*
 * Stand-in for the Spotify Web API client for Android (package kaaes.spotify.webapi.android),
 * which no registry serves: a small working replacement on retrofit 1.9. It sends the access
 * token as a Bearer header to the endpoint named by the system property spotify.stub.endpoint,
 * so runs and tests point it at the replacement server in stubs/webapiserver.
 */
package kaaes.spotify.webapi.android;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class SpotifyApi {

    /** The system property that names the Web API endpoint, e.g. http://127.0.0.1:8080/v1. */
    public static final String ENDPOINT_PROPERTY = "spotify.stub.endpoint";

    private String accessToken;
    private final SpotifyService service;

    public SpotifyApi() {
        service = new RestAdapter.Builder()
                .setEndpoint(System.getProperty(ENDPOINT_PROPERTY, "https://api.spotify.com/v1"))
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (accessToken != null) {
                            request.addHeader("Authorization", "Bearer " + accessToken);
                        }
                    }
                })
                .build()
                .create(SpotifyService.class);
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public SpotifyService getService() {
        return service;
    }
}
