/*
 * Immutable once built. Store loads a playlist from a private file and writes one to a stream, and
 * Expander builds one from four parallel resource arrays. Both keep a volatile state, so another
 * thread can cancel their loops. write must emit exactly the order that load reads, or later loads
 * misread every field after the first difference.
 */
package com.IxsaVan.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header and its tracks. Store reads and writes it in one of the app's private
 * files; Expander builds it from the string arrays that list its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final String description;
    public final String category;
    public final String author;
    public final String artwork;
    public final List<AudioItem> items;

    private Playlist(String id, String title, String description, String category, String author, String artwork,
                     List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.category = category;
        this.author = author;
        this.artwork = artwork;
        this.items = items;
    }

    /**
     * Copies the header and the same track list of the playlist the store holds. The store must
     * have finished a load or been built with a playlist, or store.playlist is null and this
     * throws.
     */
    Playlist(Store store, Context context) {
        this(store.playlist.id, store.playlist.title, store.playlist.description, store.playlist.category,
                store.playlist.author, store.playlist.artwork, store.playlist.items);
    }

    /**
     * The file holds the save time, the six header strings, the track count and four strings per
     * track (file, title, description, type). load reads what write writes.
     */
    static class Store {
        enum State { LOADING, SAVING, CANCELLED, FAILED, DONE }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by the loading thread between
         * tracks.
         */
        public volatile State state;
        public long timestamp;
        private Playlist playlist;

        Store() {
        }

        Store(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException and a damaged one another IOException. A
         * cancel between two tracks stops the load with the state left CANCELLED.
         */
        void load(Context context, String filename) throws IOException {
            // Set before the file is opened, so a missing file throws with the state still
            // LOADING.
            state = State.LOADING;
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
            try {
                timestamp = in.readLong();
                String id = in.readUTF();
                String title = in.readUTF();
                String description = in.readUTF();
                String category = in.readUTF();
                String author = in.readUTF();
                String artwork = in.readUTF();
                int count = in.readInt();
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        // Returns with the old playlist kept, since playlist is only assigned
                        // after all tracks have been read.
                        return;
                    }
                    // Java evaluates arguments left to right, so the four reads fill file, title,
                    // description and type in the order write stored them.
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // Assigned even when a cancel arrives after the last check; the state then stays
                // CANCELLED although the playlist is replaced.
                playlist = new Playlist(id, title, description, category, author, artwork, items);
                if (!isCancelled()) {
                    state = State.DONE;
                }
            } finally {
                in.close();
            }
        }

        /**
         * The stream is not closed here; the caller owns it.
         */
        void write(DataOutputStream out) throws IOException {
            // The timestamp is reset on every write, so the file always records the time it was
            // saved. writeUTF throws for a null string or for one longer than 65535 bytes in
            // encoded form.
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            out.writeUTF(playlist.id);
            out.writeUTF(playlist.title);
            out.writeUTF(playlist.description);
            out.writeUTF(playlist.category);
            out.writeUTF(playlist.author);
            out.writeUTF(playlist.artwork);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                out.writeUTF(item.file);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.type);
            }
        }
    }

    /**
     * Builds a playlist with one AudioItem per index of the four arrays. The header fields start
     * blank, so a playlist it builds can always be written.
     */
    static class Expander {
        enum State { STARTED, EXPANDING, EXPANDED, CANCELLED }

        private final String id;
        private final String title;
        public String description = "";
        public String category = "";
        public String author = "";
        public String artwork = "";
        /**
         * Volatile, so a cancel() from another thread stops expand's loop at the next index.
         */
        public volatile State state = State.STARTED;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.EXPANDING;
            // The loop runs over files.length, so the other three arrays must be at least as long.
            // If files has 3 entries and titles has 2, index 2 throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // A cancelled expand keeps the tracks added so far and stays CANCELLED.
            if (!isCancelled()) {
                state = State.EXPANDED;
            }
            return this;
        }

        Playlist build() {
            // The list is copied, so a later expand, which appends to the same items, does not
            // change a playlist already built.
            return new Playlist(id, title, description, category, author, artwork, new ArrayList<AudioItem>(items));
        }
    }
}
