package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;

/** Stand-in for Play Games services' saved games: each name opens one snapshot kept in memory. */
public class Snapshots {

    public static final String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";
    public static final String EXTRA_SNAPSHOT_NEW = "com.google.android.gms.games.SNAPSHOT_NEW";

    public static class OpenSnapshotResult extends Result {
        private final Snapshot mSnapshot;

        OpenSnapshotResult(Snapshot snapshot) {
            super(GamesStatusCodes.STATUS_OK);
            mSnapshot = snapshot;
        }

        public Snapshot getSnapshot() {
            return mSnapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return null;
        }

        public String getConflictId() {
            return null;
        }
    }

    private final HashMap<String, Snapshot> mSnapshots = new HashMap<>();

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean createIfNotFound) {
        // Creates a snapshot even when createIfNotFound is false, rather than failing as Play
        // services does.
        return new PendingResult<>(() -> new OpenSnapshotResult(mSnapshots.computeIfAbsent(name, key -> new Snapshot())));
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        return new PendingResult<>(() -> new OpenSnapshotResult(snapshot));
    }

    /**
     * Uploads nothing; the in-memory snapshot already holds what was written.
     */
    public void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
    }
}
