/*
 * Paused downloads are told apart by pause reason, pending and running each get their own name,
 * and every other status yields null so status() adds no phase field.
 */
package com.wellarex.game;

import android.app.DownloadManager;

/** Maps a DownloadManager status and pause reason to a bridge phase name. */
final class UpdateDownloadPhase {
    private UpdateDownloadPhase() {}

    static String from(int downloadStatus, int reason) {
        if (downloadStatus == DownloadManager.STATUS_PAUSED) {
            switch (reason) {
                case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                    return "waitingWifi";
                case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                    return "waitingNetwork";
                case DownloadManager.PAUSED_WAITING_TO_RETRY:
                    return "retrying";
                // Pause reasons not listed above, unknown ones included, map to the generic paused
                // phase.
                default:
                    return "paused";
            }
        }
        if (downloadStatus == DownloadManager.STATUS_PENDING) return "queued";
        if (downloadStatus == DownloadManager.STATUS_RUNNING) return "transferring";
        // Successful and failed rows reach this line, and status() handles both before it calls
        // here.
        return null;
    }
}
