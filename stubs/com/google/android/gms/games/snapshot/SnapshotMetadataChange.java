package com.google.android.gms.games.snapshot;

/** Stand-in for Play Games services' SnapshotMetadataChange. */
public class SnapshotMetadataChange {

    public static class Builder {
        /**
         * The description is discarded here, unlike Play services.
         */
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
