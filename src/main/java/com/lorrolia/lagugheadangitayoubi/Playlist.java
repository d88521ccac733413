package com.lorrolia.lagugheadangitayoubi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
A playlist and its tracks. PlaylistFile loads and saves one in the app's private files,
PlaylistExpander builds one from the track arrays of the app's resources.
  */

public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final String title;
    public final String author;
    public final String description;
    public final String albumArtUrl;
    public final List<Track> tracks;

    private Playlist(String id, String name, String title, String author, String description,
                     String albumArtUrl, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.author = author;
        this.description = description;
        this.albumArtUrl = albumArtUrl;
        this.tracks = Collections.unmodifiableList(tracks);
    }

    // builds the playlist that the loader read
    public Playlist(PlaylistFile loader, Context context) {
        this(loader.playlist.id, loader.playlist.name, loader.playlist.title, loader.playlist.author,
                loader.playlist.description, loader.playlist.albumArtUrl, loader.playlist.tracks);
    }

    /*
    One playlist file: a JSON object with the playlist's fields, its tracks and the time it was saved.
      */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

        // changed from another thread by a cancel, hence volatile
        public volatile LoadState state = LoadState.PENDING;
        // when the file was saved, in milliseconds since the epoch
        public long timestamp;
        private Playlist playlist;

        // for loading
        public PlaylistFile() {
        }

        // for saving
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        // blocking; content that is not a playlist ends in state ERROR without throwing
        public void load(Context context, String filename) throws IOException {
            if (state == LoadState.PENDING)
                state = LoadState.RUNNING;
            byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
            try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
                in.readFully(data);
            }
            try {
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                JSONArray array = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null),
                        json.optString("title", null), json.optString("author", null),
                        json.optString("description", null), json.optString("albumArtUrl", null), tracks);
                // a load cancelled meanwhile yields no playlist
                if (!isCancelled()) {
                    playlist = loaded;
                    timestamp = json.getLong("timestamp");
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                state = LoadState.ERROR;
            }
        }

        // blocking; writes the playlist with the time of saving
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("description", playlist.description);
                json.put("albumArtUrl", playlist.albumArtUrl);
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", array);
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = LoadState.DONE;
        }
    }

    /*
    Builds a playlist with the given id and name from parallel arrays of track files, titles,
    descriptions and types.
      */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        // changed from another thread by cancel(), hence volatile
        public volatile ExpandState state = ExpandState.PENDING;
        public String title;
        public String author;
        public String description;
        public String albumArtUrl;
        private final String id;
        private final String name;
        private String[] files, titles, descriptions, trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions,
                                           String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        // null when cancelled, or when the arrays differ in length
        public Playlist build() {
            if (state == ExpandState.PENDING)
                state = ExpandState.RUNNING;
            int count = files.length;
            if ((titles.length != count) || (descriptions.length != count) || (trackTypes.length != count))
                return null;
            List<Track> tracks = new ArrayList<>();
            for (int i = 0; i < count; i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            if (isCancelled())
                return null;
            state = ExpandState.DONE;
            return new Playlist(id, name, title, author, description, albumArtUrl, tracks);
        }
    }
}
