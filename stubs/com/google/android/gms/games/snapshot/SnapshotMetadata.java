package com.google.android.gms.games.snapshot;

import android.os.Parcelable;

/** Stand-in for Play Games services' SnapshotMetadata, as the saved-games screen hands it back. */
public interface SnapshotMetadata extends Parcelable {

    String getUniqueName();

    long getLastModifiedTimestamp();
}
