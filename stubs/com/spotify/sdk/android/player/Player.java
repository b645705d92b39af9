/*
 * Stand-in for the Spotify player SDK (com.spotify.sdk.android.player), which no registry serves:
 * a player is a device, so this one plays nothing. It keeps its state and reports to its
 * callbacks on the main thread: play reports PLAY with the given URI as trackUri, pause PAUSE,
 * resume PLAY, a skip TRACK_CHANGED. A URI that is not a spotify: URI reports TRACK_UNAVAILABLE.
 * As on the real service, one account streams on one player at a time: when another player with
 * the same token starts playing, a playing one stops and reports LOST_PERMISSION. Sign-in needs an
 * access token: without one, connection callbacks get onLoginFailed.
 */
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class Player {

    public interface InitializationObserver {
        void onInitialized(Player player);

        void onError(Throwable error);
    }

    public static class Builder {
        private final Config config;

        public Builder(Config config) {
            this.config = config;
        }

        public Player build(final InitializationObserver observer) {
            final Player player = new Player(config, observer);
            synchronized (LIVE) {
                LIVE.add(player);
            }
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    player.initialized = true;
                    observer.onInitialized(player);
                }
            });
            return player;
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Player> LIVE = new ArrayList<>();

    final Object observer;
    private final Config config;
    private final List<PlayerNotificationCallback> notificationCallbacks = new ArrayList<>();
    private boolean initialized = false;
    private boolean shutdown = false;
    private boolean playing = false;
    private String trackUri = null;
    private long positionMs = 0;
    private long playingSince = 0;

    private Player(Config config, Object observer) {
        this.config = config;
        this.observer = observer;
    }

    static List<Player> livePlayers() {
        synchronized (LIVE) {
            return new ArrayList<>(LIVE);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isShutdown() {
        return shutdown;
    }

    public boolean isLoggedIn() {
        return initialized && !shutdown && hasToken();
    }

    private boolean hasToken() {
        return config.accessToken != null && !config.accessToken.isEmpty();
    }

    /** Bitrate, repeat and shuffle are taken and not used, as nothing is streamed. */
    public void setPlaybackBitrate(PlaybackBitrate bitrate) {
    }

    public void setRepeat(boolean repeat) {
    }

    public void setShuffle(boolean shuffle) {
    }

    public void addPlayerNotificationCallback(PlayerNotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    public void addConnectionStateCallback(final ConnectionStateCallback callback) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (hasToken()) {
                    callback.onLoggedIn();
                } else {
                    callback.onLoginFailed(new IllegalStateException("no access token"));
                }
            }
        });
    }

    public void getPlayerState(final PlayerStateCallback callback) {
        final PlayerState state = state();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onPlayerState(state);
            }
        });
    }

    public void play(String uri) {
        if (shutdown) {
            return;
        }
        trackUri = uri;
        positionMs = 0;
        if (uri == null || !uri.startsWith("spotify:")) {
            playing = false;
            error(PlayerNotificationCallback.ErrorType.TRACK_UNAVAILABLE, "cannot play " + uri);
            return;
        }
        for (Player other : livePlayers()) {
            if (other != this && other.playing && other.hasToken() && other.config.accessToken.equals(config.accessToken)) {
                other.stopPlaying();
                other.event(PlayerNotificationCallback.EventType.LOST_PERMISSION);
            }
        }
        startPlaying();
        event(PlayerNotificationCallback.EventType.PLAY);
    }

    public void pause() {
        if (!shutdown && playing) {
            stopPlaying();
            event(PlayerNotificationCallback.EventType.PAUSE);
        }
    }

    public void resume() {
        if (!shutdown && !playing && trackUri != null) {
            startPlaying();
            event(PlayerNotificationCallback.EventType.PLAY);
        }
    }

    public void skipToNext() {
        skip();
    }

    public void skipToPrevious() {
        skip();
    }

    /**
     * The track URI stays unchanged, so the TRACK_CHANGED state carries the same trackUri as
     * before. The SDK's player moves to the next or previous track instead.
     */
    private void skip() {
        if (!shutdown && trackUri != null) {
            positionMs = 0;
            playingSince = SystemClock.uptimeMillis();
            event(PlayerNotificationCallback.EventType.TRACK_CHANGED);
        }
    }

    public void shutdown() {
        stopPlaying();
        shutdown = true;
        synchronized (LIVE) {
            LIVE.remove(this);
        }
    }

    private void startPlaying() {
        playing = true;
        playingSince = SystemClock.uptimeMillis();
    }

    private void stopPlaying() {
        if (playing) {
            positionMs += SystemClock.uptimeMillis() - playingSince;
            playing = false;
        }
    }

    /**
     * durationInMs is never set here, so it stays 0. In the SDK, the state gives the length of the
     * current track.
     */
    private PlayerState state() {
        PlayerState state = new PlayerState();
        state.playing = playing;
        state.trackUri = trackUri;
        state.positionInMs = (int) (playing ? positionMs + SystemClock.uptimeMillis() - playingSince : positionMs);
        return state;
    }

    private void event(final PlayerNotificationCallback.EventType type) {
        final PlayerState state = state();
        for (final PlayerNotificationCallback callback : new ArrayList<>(notificationCallbacks)) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaybackEvent(type, state);
                }
            });
        }
    }

    private void error(final PlayerNotificationCallback.ErrorType type, final String message) {
        for (final PlayerNotificationCallback callback : new ArrayList<>(notificationCallbacks)) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    callback.onPlaybackError(type, message);
                }
            });
        }
    }
}
