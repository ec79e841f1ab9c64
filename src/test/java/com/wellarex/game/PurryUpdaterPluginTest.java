/*
 * Tests the updater plugin end to end under Robolectric. startDownload enqueues one transfer to a
 * staging file. getStatus reads the download manager's row and, once the row succeeds, moves the
 * bytes to an internal ready file after checking the hash and the signer. install hands the ready
 * file to the system installer or asks for the install permission. Each test starts with the app
 * installed at version 1 and signed by OWN, so version 2 counts as newer. Helpers play the
 * device's part by writing bytes, setting the row's status and registering archive info.
 */
package com.wellarex.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
public class PurryUpdaterPluginTest {
    /**
     * This is the exact address UpdatePolicyTest shows allowedUrl accepting; changing any part of
     * it gets the metadata refused.
     */
    private static final String URL = "https://downloads.example/soft/games/wellarex/latest.apk";
    /**
     * Sixteen bytes, so the running test's half-way mark is eight bytes, which gives a progress of
     * 0.5.
     */
    private static final byte[] APK = "purry update apk".getBytes(StandardCharsets.UTF_8);
    /**
     * OWN matches the installed app's signer, and FOREIGN is a second, different signature used to
     * fail the signer check.
     */
    private static final Signature OWN = new Signature("0a0b0c");
    private static final Signature FOREIGN = new Signature("0d0e0f");

    private WebSide web;
    private Context context;
    private ShadowDownloadManager downloads;
    private ShadowApplicationPackageManager packages;

    @Before
    public void launch() {
        web = new WebSide();
        context = web.activity;
        // Through these shadows the tests set download rows and package records directly.
        downloads = shadowOf(context.getSystemService(DownloadManager.class));
        packages = Shadow.extract(context.getPackageManager());
        // This edits the package manager's live record for the app, so changes here and in later
        // tests are what the plugin reads as the installed app.
        PackageInfo installed = packages.getInternalMutablePackageInfo(UpdatePolicy.PACKAGE);
        installed.setLongVersionCode(1);
        installed.signingInfo = signedBy(OWN);
    }

    @Test
    public void startDownloadRecordsTheUpdateAndEnqueuesOneTransfer() throws Exception {
        JSONObject first = data(startDownload(2, URL, APK));
        assertEquals("downloading", first.getString("status"));
        assertEquals(Uri.fromFile(stagingFile()), shadowOf(downloads.getRequest(0)).getDestination());

        // A second call with the same metadata must return the same state and enqueue nothing new,
        // so repeating the request does not start a second transfer.
        assertEquals(first.toString(), data(startDownload(2, URL, APK)).toString());
        assertEquals(1, downloads.getRequestCount());
    }

    @Test
    public void startDownloadRejectsBadMetadata() throws Exception {
        // Only the written-out default port separates this address from URL, and it is still
        // refused.
        assertEquals("INVALID_UPDATE_METADATA",
                error(startDownload(2, "https://downloads.example:443/soft/games/wellarex/latest.apk", APK)));
        // Version 1 equals the installed version, so it is not newer.
        assertEquals("INVALID_UPDATE_METADATA", error(startDownload(1, URL, APK)));
        // Neither rejected call may leave a queued transfer behind.
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void getStatusReportsTheTransferWhileItRunsOrPauses() throws Exception {
        startDownload(2, URL, APK);
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // 16 / 2 = 8 bytes done out of 16, which getStatus reports as progress 8 / 16 = 0.5.
        request.setBytesSoFar(APK.length / 2);
        request.setTotalSize(APK.length);

        JSONObject running = status();
        assertEquals("downloading", running.getString("status"));
        assertEquals(0.5, running.getDouble("progress"), 0.0);
        assertEquals("transferring", running.getString("downloadPhase"));
        request.setStatus(DownloadManager.STATUS_PAUSED);
        // The phase follows the row's live status each time getStatus is called.
        assertEquals("paused", status().getString("downloadPhase"));
    }

    @Test
    public void getStatusMakesAVerifiedTransferReady() throws Exception {
        startDownload(2, URL, APK);
        transferred(APK, OWN);

        assertEquals("ready", status().getString("status"));
        // The ready copy in internal storage holds exactly the downloaded bytes.
        assertArrayEquals(APK, Files.readAllBytes(readyFile().toPath()));
        assertFalse(stagingFile().exists());
        // Reaching ready also removes the download row, so the manager keeps no request for it.
        assertEquals(0, downloads.getRequestCount());
    }

    @Test
    public void getStatusKeepsAFailedTransferAsAnError() throws Exception {
        startDownload(2, URL, APK);
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);

        // The first getStatus after the failure answers with a failed call carrying the error
        // message.
        assertEquals("DOWNLOAD_FAILED_0", error(web.call("PurryUpdater", "getStatus")));
        // Later calls succeed but still report the error in their data, so the error stays across
        // calls.
        JSONObject after = status();
        assertEquals("error", after.getString("status"));
        assertEquals("DOWNLOAD_FAILED_0", after.getString("error"));
    }

    @Test
    public void getStatusRejectsBytesThatDoNotMatchTheHash() throws Exception {
        startDownload(2, URL, APK);
        // Same length as APK with one byte changed, so only the SHA-256 comparison tells them
        // apart.
        transferred("purry update apX".getBytes(StandardCharsets.UTF_8), OWN);

        assertEquals("APK_HASH_MISMATCH", error(web.call("PurryUpdater", "getStatus")));
    }

    @Test
    public void getStatusRejectsAnUpdateFromAForeignSigner() throws Exception {
        startDownload(2, URL, APK);
        transferred(APK, FOREIGN);

        assertEquals("APK_SIGNATURE_MISMATCH", error(web.call("PurryUpdater", "getStatus")));
        // A signer failure also leaves the plugin in the error state for later status calls.
        assertEquals("error", status().getString("status"));
    }

    @Test
    public void getStatusDropsEveryTraceOnceTheUpdateIsInstalled() throws Exception {
        startDownload(2, URL, APK);
        transferred(APK, OWN);
        assertEquals("ready", status().getString("status"));

        // Raising the installed version to the archive's version 2 marks the update as installed.
        packages.getInternalMutablePackageInfo(UpdatePolicy.PACKAGE).setLongVersionCode(2);
        assertEquals("idle", status().getString("status"));
        assertFalse(readyFile().exists());
        // Once installed, the plugin's preferences file must be emptied completely, not just
        // marked done.
        assertTrue(context.getSharedPreferences("purry_native_update", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void installAsksForTheInstallPermissionOnceReady() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        // Before any verified download, install refuses with UPDATE_NOT_READY.
        assertEquals("UPDATE_NOT_READY", error(web.call("PurryUpdater", "install")));
        startDownload(2, URL, APK);
        transferred(APK, OWN);

        // Without permission to request installs, install opens the unknown-sources settings page
        // for this package instead of the installer.
        assertEquals("permission", data(web.call("PurryUpdater", "install")).getString("action"));
        Intent settings = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.wellarex.game", settings.getDataString());
    }

    @Test
    public void installHandsTheApkToTheInstallerThroughTheUpdateProvider() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        startDownload(2, URL, APK);
        transferred(APK, OWN);

        assertEquals("installer", data(web.call("PurryUpdater", "install")).getString("action"));
        Intent install = shadowOf(web.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.wellarex.game.updates", install.getData().getAuthority());
        // The content URI is also the intent's clip data and the read-grant flag is set, so the
        // installer gets read access to it.
        assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver shows that the update provider serves the ready
        // file's exact bytes.
        try (InputStream apk = context.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, apk.readAllBytes());
        }
    }

    private JSONObject startDownload(int versionCode, String url, byte[] apk) throws Exception {
        // Hashes the given bytes as lower-case hex, so the metadata matches any transfer of the
        // same bytes.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
        return web.call("PurryUpdater", "startDownload", new JSONObject().put("versionCode", versionCode)
                .put("sizeBytes", apk.length).put("apkUrl", url).put("sha256", sha256));
    }

    /** The device's part: the transfer succeeds with these bytes, and the archive reads as version 2 by this signer. */
    private void transferred(byte[] bytes, Signature signer) throws Exception {
        // The bytes land at the destination the enqueued request pointed the download manager to.
        Files.write(stagingFile().toPath(), bytes);
        shadowOf(downloads.getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo archive = new PackageInfo();
        archive.packageName = UpdatePolicy.PACKAGE;
        archive.setLongVersionCode(2);
        archive.signingInfo = signedBy(signer);
        // The archive info is keyed by the ready file's path, so only a lookup at that path finds
        // version 2 and this signer.
        packages.setPackageArchiveInfo(readyFile().getAbsolutePath(), archive);
    }

    private static SigningInfo signedBy(Signature signer) {
        // Both the current signatures and the past signing certificates hold just this one signer,
        // so there is no rotation history.
        SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signing).setSignatures(new Signature[] {signer});
        shadowOf(signing).setPastSigningCertificates(new Signature[] {signer});
        return signing;
    }

    private JSONObject status() throws Exception {
        return data(web.call("PurryUpdater", "getStatus"));
    }

    private static JSONObject data(JSONObject answer) throws Exception {
        // The whole answer is the assertion message, so a failure shows what the plugin sent back.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private File stagingFile() {
        // The download manager writes here, in the app's external files area under downloads.
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/purry-update.bin");
    }

    private File readyFile() {
        // The ready copy sits in internal storage, and the install test reads it back through the
        // content URI.
        return new File(context.getFilesDir(), "updates/purry-update.apk");
    }
}
