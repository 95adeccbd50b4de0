/*
 * Switches a stored wallpaper to a candidate URI through a Store and ends in exactly one of two
 * outcomes, commit or fail. Commit saves the candidate, then releases read permission on the prior
 * image and video URIs that differ from it. Fail releases the candidate's own persisted permission
 * unless the store still references it. Once either succeeds, the state leaves PENDING and later
 * calls return false.
 */
package com.syvero.tv;

import java.util.HashSet;
import java.util.Set;

final class WallpaperSwitchTransaction {
    static final String KEY_IMAGE_WALLPAPER = "wallpaper_uri";
    static final String KEY_VIDEO_WALLPAPER = "video_wallpaper_uri";

    private final String candidateUri;
    private final boolean video;
    private final boolean candidateHasPersistedPermission;
    private final Runnable onApplied;
    private final Runnable onFailed;
    private State state = State.PENDING;

    WallpaperSwitchTransaction(
        String candidateUri,
        boolean video,
        boolean candidateHasPersistedPermission,
        Runnable onApplied,
        Runnable onFailed
    ) {
        if (candidateUri == null || candidateUri.isEmpty()) {
            throw new IllegalArgumentException("candidateUri must not be empty");
        }
        this.candidateUri = candidateUri;
        this.video = video;
        this.candidateHasPersistedPermission = candidateHasPersistedPermission;
        this.onApplied = onApplied;
        this.onFailed = onFailed;
    }

    String getCandidateUri() {
        return candidateUri;
    }

    boolean isVideo() {
        return video;
    }

    boolean isPending() {
        return state == State.PENDING;
    }

    boolean commit(Store store) {
        if (state != State.PENDING) {
            return false;
        }
        // Old URIs are captured before save, which would otherwise overwrite them.
        String oldImage = store.getImageUri();
        String oldVideo = store.getVideoUri();
        // A failed save leaves the state PENDING, so commit can be retried or fail called.
        if (!store.save(candidateUri, video)) {
            return false;
        }

        state = State.COMMITTED;
        // A set ensures a URI stored as both image and video is released once.
        Set<String> retiredUris = new HashSet<>();
        if (!candidateUri.equals(oldImage)) {
            addIfPresent(retiredUris, oldImage);
        }
        if (!candidateUri.equals(oldVideo)) {
            addIfPresent(retiredUris, oldVideo);
        }
        for (String oldUri : retiredUris) {
            store.releaseReadPermission(oldUri);
        }
        runQuietly(onApplied);
        return true;
    }

    boolean fail(Store store) {
        if (state != State.PENDING) {
            return false;
        }

        state = State.FAILED;
        // The candidate keeps its permission if it is already a current wallpaper, e.g.
        // re-selecting the active image.
        if (candidateHasPersistedPermission
            && !candidateUri.equals(store.getImageUri())
            && !candidateUri.equals(store.getVideoUri())) {
            store.releaseReadPermission(candidateUri);
        }
        runQuietly(onFailed);
        return true;
    }

    private static void addIfPresent(Set<String> values, String value) {
        if (value != null && !value.isEmpty()) {
            values.add(value);
        }
    }

    /**
     * Exceptions are swallowed so a callback cannot undo or mask the already-recorded outcome.
     */
    private static void runQuietly(Runnable action) {
        if (action == null) {
            return;
        }
        try {
            action.run();
        } catch (RuntimeException ignored) {
            // Callback exceptions are deliberately ignored.
        }
    }

    interface Store {
        String getImageUri();

        String getVideoUri();

        boolean save(String uri, boolean video);

        void releaseReadPermission(String uri);
    }

    private enum State {
        PENDING,
        COMMITTED,
        FAILED
    }
}
