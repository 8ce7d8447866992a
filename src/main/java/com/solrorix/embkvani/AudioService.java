/*
 * Keeps the latest playlist that PlaylistManager has loaded or expanded. The field is volatile and
 * static, so other threads see it once the manager's worker thread sets it.
 */
package com.solrorix.embkvani;

/**
 * Stand-in for the app's player, which is not part of these files: it only keeps the playlist
 * that the playlist manager hands it as the one the player has. Nothing here plays audio.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
