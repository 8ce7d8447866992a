/*
 * Holds a playlist's header fields and its track list, plus two helpers that produce a playlist.
 * PlaylistFile reads and writes the playlist as one JSON object in the app's private files and
 * records when it was saved. PlaylistExpander appends tracks from parallel arrays and builds a new
 * Playlist. Each helper has a volatile state that another thread can set to CANCELLED, and each
 * polls that state between steps so long work stops early. PlaylistManager drives both helpers and
 * passes their results on.
 */
package com.solrorix.embkvani;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A playlist: its description and its tracks. {@link PlaylistFile} reads and writes it,
 * {@link PlaylistExpander} builds a new one from lists of tracks.
 */
public class Playlist {

    /** One track: its audio file, title, description and type */
    public static class Track {
        /**
         * The fields are final, so one Track can be shared by a loaded playlist and its copies.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String description;
    public String subtitle;
    public String iconUri;
    public Map<String, String> extras;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so outside this file a Playlist comes only from a loaded PlaylistFile or from a
     * PlaylistExpander.
     */
    private Playlist() {
    }

    /** Builds the playlist read by a loaded file */
    public Playlist(PlaylistFile file, Context context) {
        // Needs a file whose load reached DONE, because file.playlist is null otherwise. The track
        // list here is new, but the Track objects and the extras map are shared with the file's
        // playlist.
        Playlist loaded = file.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        subtitle = loaded.subtitle;
        iconUri = loaded.iconUri;
        extras = loaded.extras;
        tracks.addAll(loaded.tracks);
    }

    /**
     * A playlist's file in the app's files dir: one JSON object with the time it was saved, the
     * playlist's fields and its tracks. A load can be cancelled from another thread by setting
     * {@link #state} to CANCELLED.
     */
    public static class PlaylistFile {

        public enum FileState {
            PENDING, RUNNING, CANCELLED, FAILED, DONE
        }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the loop checks in load().
         */
        public volatile FileState state = FileState.PENDING;
        /** The time the file was saved, in milliseconds */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the playlist. Throws FileNotFoundException when there is no file; state is FAILED
         * when the file holds no playlist, DONE when it was read.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING moves to RUNNING, so a cancel set before load() started is kept.
            if (state == FileState.PENDING)
                state = FileState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                // Stopping early on cancel leaves only part of the text, and the result is
                // discarded below either way.
                for (String line; (line = reader.readLine()) != null && !isCancelled(); )
                    text.append(line);
            }
            try {
                // id, tracks and timestamp are required: a missing one throws JSONException and
                // the state becomes FAILED. The other fields read back as null when absent.
                JSONObject json = new JSONObject(text.toString());
                Playlist loaded = new Playlist();
                loaded.id = json.getString("id");
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.subtitle = json.optString("subtitle", null);
                loaded.iconUri = json.optString("iconUri", null);
                JSONObject extras = json.optJSONObject("extras");
                if (extras != null) {
                    loaded.extras = new HashMap<>();
                    for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // getString turns numbers and booleans into their text, so extras always
                        // hold strings.
                        loaded.extras.put(key, extras.getString(key));
                    }
                }
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("type", null)));
                }
                // A cancel during parsing returns with state CANCELLED and leaves playlist and
                // timestamp as they were.
                if (isCancelled())
                    return;
                // Read last, so playlist, timestamp and DONE are set only after every field has
                // parsed.
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = FileState.DONE;
            } catch (JSONException e) {
                // A parse failure caused by a cancel keeps the state CANCELLED rather than FAILED.
                if (!isCancelled())
                    state = FileState.FAILED;
            }
        }

        /** Writes the playlist, with the current time as the time it was saved */
        public void save(Context context, String filename) throws IOException {
            JSONObject json = new JSONObject();
            try {
                // Set before writing, so the field holds the new time even when the write then
                // fails.
                timestamp = System.currentTimeMillis();
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and load() reads them back as null.
                json.put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("subtitle", playlist.subtitle)
                        .put("iconUri", playlist.iconUri);
                if (playlist.extras != null)
                    json.put("extras", new JSONObject(playlist.extras));
                JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any existing file with that name.
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                writer.write(json.toString());
            }
        }
    }

    /** Builds a new playlist from lists of tracks; can be cancelled from another thread */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, CANCELLED, DONE
        }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String subtitle;
        public String iconUri;
        public Map<String, String> extras;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /** Adds one track per entry of the lists, which are of the same length */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel that arrived before the first call is not overwritten here.
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            // files sets the track count, so each other array needs at least as many entries. A
            // cancel stops adding between tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            return this;
        }

        /** Returns the new playlist, or null when cancelled */
        public Playlist build() {
            // A cancelled expansion returns null and drops the tracks added so far.
            if (isCancelled())
                return null;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.iconUri = iconUri;
            // The extras map is shared, not copied.
            playlist.extras = extras;
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
