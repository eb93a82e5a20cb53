package com.google.android.gms.games.snapshot;

import java.io.IOException;

/** Stand-in for Play Games services' Snapshot: a saved game whose contents stay in memory. */
public class Snapshot {

    public static class SnapshotContents {
        private byte[] mData = new byte[0];

        public byte[] readFully() throws IOException {
            return mData;
        }

        public void writeBytes(byte[] data) {
            mData = data;
        }
    }

    private final SnapshotContents mContents = new SnapshotContents();

    public SnapshotContents getSnapshotContents() {
        return mContents;
    }

    /** The stand-in keeps no metadata, as it never reports a conflict. */
    public SnapshotMetadata getMetadata() {
        return null;
    }
}
