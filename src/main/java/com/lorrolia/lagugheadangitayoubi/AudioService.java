package com.lorrolia.lagugheadangitayoubi;

/**
 * The audio player's side of the playlist manager: only the hooks the manager calls. Playback
 * itself is not part of this project.
 */
public class AudioService {

    // the playlist the player works from
    static Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
