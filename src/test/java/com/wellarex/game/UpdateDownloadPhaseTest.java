/*
 * Checks how UpdateDownloadPhase.from turns a download manager status and reason into a phase
 * name. Each of the three named pause reasons gets its own name, and pending and running map to
 * queued and transferring. A successful or failed row gets null.
 */
package com.wellarex.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.DownloadManager;

import org.junit.Test;

public class UpdateDownloadPhaseTest {

    @Test
    public void fromNamesEachPauseReasonAndTheLiveStatuses() {
        int paused = DownloadManager.STATUS_PAUSED;
        assertEquals("waitingWifi", UpdateDownloadPhase.from(paused, DownloadManager.PAUSED_QUEUED_FOR_WIFI));
        assertEquals("waitingNetwork", UpdateDownloadPhase.from(paused, DownloadManager.PAUSED_WAITING_FOR_NETWORK));
        assertEquals("retrying", UpdateDownloadPhase.from(paused, DownloadManager.PAUSED_WAITING_TO_RETRY));
        // The unknown pause reason falls back to plain paused.
        assertEquals("paused", UpdateDownloadPhase.from(paused, DownloadManager.PAUSED_UNKNOWN));
        // Pending and running rows carry no pause reason, so 0 is passed as the reason.
        assertEquals("queued", UpdateDownloadPhase.from(DownloadManager.STATUS_PENDING, 0));
        assertEquals("transferring", UpdateDownloadPhase.from(DownloadManager.STATUS_RUNNING, 0));
        assertNull(UpdateDownloadPhase.from(DownloadManager.STATUS_SUCCESSFUL, 0));
        // A failed row maps to null even when it carries an error reason.
        assertNull(UpdateDownloadPhase.from(DownloadManager.STATUS_FAILED, DownloadManager.ERROR_UNKNOWN));
    }
}
