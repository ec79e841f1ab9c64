/*
 * Downloads a newer build of this app through the system DownloadManager, copies it into internal
 * storage, verifies it, and passes it to the package installer. The three bridge methods run in
 * submission order on one background thread, all reading and writing a private preferences file
 * that records the expected version, size, URL, hash, download id and state. status() acts as the
 * state machine: it reconciles those records with the DownloadManager row and the files on disk,
 * and promotes a finished download to ready. Failures surface as upper-case codes and, while an
 * update is recorded, are stored as an error state.
 */
package com.wellarex.game;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "PurryUpdater")
public class PurryUpdaterPlugin extends Plugin {
    private static final String PREFS = "purry_native_update";
    /**
     * Relative path under the app's external Downloads directory; the download request and
     * stagingFile both use it, so they name the same file.
     */
    private static final String STAGING = "updates/purry-update.bin";
    private static final String MIME_APK = "application/vnd.android.package-archive";
    /**
     * Static and single-threaded, so calls from every plugin instance run one at a time and their
     * preference updates never interleave.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    }

    private DownloadManager downloads() {
        DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        // getSystemService can return null; this message passes the code() filter, so callers
        // report it as is.
        if (manager == null) throw new IllegalStateException("DOWNLOAD_SERVICE_UNAVAILABLE");
        return manager;
    }

    @PluginMethod
    public void startDownload(PluginCall call) {
        WORKER.execute(() -> {
        try {
            // getInt yields null when the value is missing, and the check below rejects that.
            Integer versionCode = call.getInt("versionCode");
            Integer sizeBytes = call.getInt("sizeBytes");
            String url = call.getString("apkUrl", "");
            // The hash is lower-cased so a repeated request compares equal to the stored value.
            String sha256 = call.getString("sha256", "").toLowerCase(Locale.ROOT);
            if (versionCode == null || sizeBytes == null || !UpdatePolicy.allowedUrl(url)
                    || !UpdatePolicy.validMetadata(versionCode, installedVersion(), sizeBytes, sha256)) {
                call.reject("INVALID_UPDATE_METADATA");
                return;
            }
            SharedPreferences shared = prefs();
            // The same metadata is already recorded and the transfer is live or ready, so the
            // existing status is returned and nothing restarts. A transfer that failed or vanished
            // makes status() throw, and is restarted below.
            if (shared.getLong("version", 0) == versionCode && shared.getLong("size", 0) == sizeBytes
                    && shared.getString("url", "").equals(url) && shared.getString("sha", "").equals(sha256)) {
                JSObject current;
                try { current = status(); } catch (Exception stale) { current = new JSObject(); }
                String state = current.getString("status");
                if ("downloading".equals(state) || "ready".equals(state)) {
                    call.resolve(current);
                    return;
                }
            }

            // Cleanup runs before the preferences are cleared because findOwnTransfer matches on
            // the recorded URL, which clear() would erase.
            clearOwnTransfer();
            // clear() also drops the old id and error, so the new record starts with no download
            // id.
            SharedPreferences.Editor edit = shared.edit().clear()
                    .putLong("version", versionCode)
                    .putLong("size", sizeBytes)
                    .putString("url", url)
                    .putString("sha", sha256)
                    .putString("state", "downloading");
            // The staging folder is created before the new record is saved, so a storage failure
            // rejects before anything new is recorded.
            makeDirectory(stagingFile().getParentFile());
            commit(edit);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle("Purry Defense \u2014 " + versionCode)
                    .setDescription("Game update")
                    .setMimeType("application/octet-stream")
                    .setAllowedOverRoaming(false)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, STAGING);
            long id = downloads().enqueue(request);
            // If the process stops between the enqueue and this save, status() later recovers the
            // transfer through findOwnTransfer.
            commit(shared.edit().putLong("id", id));
            call.resolve(status());
        } catch (Exception error) { fail(call, code(error, "DOWNLOAD_START_FAILED"), true); }
        });
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        WORKER.execute(() -> {
        // Any exception from status() is stored through fail, so later polls return that error
        // state instead of throwing again.
        try { call.resolve(status()); }
        catch (Exception error) { fail(call, code(error, "DOWNLOAD_STATUS_FAILED"), true); }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        WORKER.execute(() -> {
        try {
            // status() also checks that the ready copy still exists with the recorded size.
            if (!"ready".equals(status().getString("status"))) {
                call.reject("UPDATE_NOT_READY");
                return;
            }
            File apk = readyFile();
            // The private copy is validated again right before installing, in addition to the
            // check made when it became ready.
            validateApk(apk);
            if (getActivity() == null || getActivity().isFinishing()) {
                call.reject("ACTIVITY_UNAVAILABLE");
                return;
            }
            // Activities are started on the UI thread; failures there reject with
            // INSTALLER_UNAVAILABLE and are not stored as an error state.
            getActivity().runOnUiThread(() -> {
                try {
                    // canInstall is true below Android O, so this settings screen, which exists
                    // from O on, opens only where the per-app permission applies; the call
                    // resolves with action permission and installs nothing.
                    if (!canInstall()) {
                        Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:com.wellarex.game"));
                        getActivity().startActivity(settings);
                        call.resolve(new JSObject().put("action", "permission"));
                        return;
                    }
                    // FileProvider maps the private file to a content URI; the read grant, carried
                    // on both the data and the ClipData, lets the installer open it.
                    Uri uri = FileProvider.getUriForFile(getContext(), "com.wellarex.game.updates", apk);
                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    install.setDataAndType(uri, MIME_APK);
                    install.setClipData(ClipData.newRawUri("Purry Defense update", uri));
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getActivity().startActivity(install);
                    call.resolve(new JSObject().put("action", "installer"));
                } catch (Exception error) {
                    call.reject("INSTALLER_UNAVAILABLE", error);
                }
            });
        } catch (Exception error) { fail(call, code(error, "APK_VALIDATION_FAILED"), true); }
        });
    }

    /**
     * Checks in order: nothing recorded, already installed, stored error, ready copy, then the
     * live DownloadManager row. An exception means the record no longer matches the files or the
     * transfer; callers store it as an error or, in startDownload, restart.
     */
    private JSObject status() throws Exception {
        SharedPreferences shared = prefs();
        long versionCode = shared.getLong("version", 0);
        long totalBytes = shared.getLong("size", 0);
        if (versionCode == 0) return result("idle", 0, 0, 0, null);
        // An installed version at or above the recorded one means the update was applied or
        // superseded, so every update file and record is dropped.
        if (versionCode <= installedVersion()) {
            clearOwnTransfer();
            commit(shared.edit().clear());
            return result("idle", 0, 0, 0, null);
        }

        String local = shared.getString("state", "idle");
        if ("error".equals(local)) {
            return result("error", versionCode, 0, totalBytes, shared.getString("error", "DOWNLOAD_FAILED"));
        }
        if ("ready".equals(local)) {
            File apk = readyFile();
            // A ready copy that vanished or changed size throws instead of reporting ready.
            if (!apk.isFile() || apk.length() != totalBytes) throw new IOException("APK_MISSING");
            // Removes a download row and staging file left over from the ready transition; with no
            // stored id it returns at once.
            finishStagingCleanup();
            return result("ready", versionCode, totalBytes, totalBytes, null);
        }

        long id = shared.getLong("id", -1);
        // No saved id means the id from the enqueue was never stored; the transfer is recovered by
        // staging path and URL.
        if (id < 0) {
            id = findOwnTransfer();
            if (id < 0) throw new IOException("DOWNLOAD_INTERRUPTED");
            commit(shared.edit().putLong("id", id));
        }
        try (Cursor cursor = downloads().query(new DownloadManager.Query().setFilterById(id))) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException("DOWNLOAD_MISSING");
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            int reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON));
            long received = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            long remoteTotal = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // More bytes than recorded, or a known server size that differs, cancels the transfer;
            // a total of 0 or less means unknown and passes. For example, recorded 100 bytes with
            // a server total of 120 removes the row and throws.
            if (received > totalBytes || (remoteTotal > 0 && remoteTotal != totalBytes)) {
                downloads().remove(id);
                throw new IOException("APK_SIZE_MISMATCH");
            }
            if (status == DownloadManager.STATUS_FAILED) {
                // The reason number is appended, giving a code made of DOWNLOAD_FAILED_ and digits
                // that still passes the code() filter.
                throw new IOException("DOWNLOAD_FAILED_" + reason);
            }
            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                File staged = stagingFile();
                if (!staged.isFile() || staged.length() != totalBytes) {
                    throw new IOException("APK_SIZE_MISMATCH");
                }
                // The finished bytes are copied into internal storage first, so validation and the
                // installer use the copy outside the external download folder.
                copyToPrivate(staged, readyFile());
                validateApk(readyFile());
                // Ready is recorded only after validation passes, and the staging file and
                // download row are removed only after that save.
                commit(shared.edit().putString("state", "ready").remove("error"));
                finishStagingCleanup();
                return result("ready", versionCode, totalBytes, totalBytes, null);
            }

            // Negative byte counts are clamped to 0 before progress is derived.
            JSObject downloading = result("downloading", versionCode, Math.max(0, received), totalBytes, null);
            // Pending, running and paused rows get a downloadPhase; other statuses add none.
            String phase = UpdateDownloadPhase.from(status, reason);
            if (phase != null) downloading.put("downloadPhase", phase);
            return downloading;
        }
    }

    private JSObject result(String state, long versionCode, long received, long total, String error) {
        JSObject value = new JSObject();
        value.put("status", state);
        value.put("versionCode", versionCode);
        value.put("downloadedBytes", received);
        value.put("totalBytes", total);
        // Progress is capped at 1.0 and is 0.0 when the total is 0; for example 25 of 100 bytes
        // gives 0.25.
        value.put("progress", total > 0 ? Math.min(1.0, received / (double) total) : 0.0);
        // Every status, idle and error included, carries the current install permission.
        value.put("canInstall", canInstall());
        if (error != null) value.put("error", error);
        return value;
    }

    private boolean canInstall() {
        // Below Android O there is no per-app install permission, so installs count as allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls();
    }

    private PackageInfo installedPackage() throws PackageManager.NameNotFoundException {
        // Signing certificates are requested from Android P on and legacy signatures before it,
        // matching the fields validateApk reads.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        return getContext().getPackageManager().getPackageInfo("com.wellarex.game", flag);
    }

    private static long versionOf(PackageInfo info) {
        // From P on the long version code is used, which also includes versionCodeMajor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode() : info.versionCode;
    }

    private long installedVersion() throws PackageManager.NameNotFoundException {
        return versionOf(installedPackage());
    }

    private void validateApk(File apk) throws Exception {
        SharedPreferences shared = prefs();
        // Size, hash, package name, version and signers are checked in that order; the first
        // mismatch throws its own code.
        long expectedBytes = shared.getLong("size", 0);
        // Files over 512 MiB are rejected even when the recorded size matches.
        if (!apk.isFile() || apk.length() != expectedBytes || expectedBytes > UpdatePolicy.MAX_APK_BYTES) {
            throw new IOException("APK_SIZE_MISMATCH");
        }
        String expectedHash = shared.getString("sha", "");
        // The hash check runs only when a hash was recorded; case is ignored since digest returns
        // lower-case hex.
        if (!expectedHash.isEmpty() && !expectedHash.equalsIgnoreCase(digest(apk))) {
            throw new IOException("APK_HASH_MISMATCH");
        }

        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageManager manager = getContext().getPackageManager();
        PackageInfo candidate = manager.getPackageArchiveInfo(apk.getAbsolutePath(), flag);
        if (candidate == null || !"com.wellarex.game".equals(candidate.packageName)) {
            throw new IOException("APK_PACKAGE_MISMATCH");
        }
        PackageInfo installed = installedPackage();
        // The archive must carry exactly the recorded version and be newer than the installed one;
        // for example recorded 42 with 42 installed fails.
        if (versionOf(candidate) != shared.getLong("version", 0)
                || versionOf(candidate) <= versionOf(installed)) {
            throw new IOException("APK_VERSION_MISMATCH");
        }
        boolean signed;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Without signing info on either side there is nothing to compare, so validation stops
            // here.
            if (installed.signingInfo == null || candidate.signingInfo == null) {
                throw new IOException("APK_SIGNATURE_MISSING");
            }
            signed = UpdatePolicy.signersMatch(
                    signatureSet(installed.signingInfo.getApkContentsSigners()),
                    signatureSet(candidate.signingInfo.getApkContentsSigners()),
                    signatureSet(installed.signingInfo.getSigningCertificateHistory()),
                    installed.signingInfo.hasMultipleSigners(),
                    candidate.signingInfo.hasMultipleSigners());
        } else {
            // Before P there is no signing history, so an empty set is passed and both
            // multiple-signer flags are set to true.
            signed = UpdatePolicy.signersMatch(
                    signatureSet(installed.signatures), signatureSet(candidate.signatures),
                    new HashSet<>(), true, true);
        }
        if (!signed) {
            throw new IOException("APK_SIGNATURE_MISMATCH");
        }
    }

    private static Set<String> signatureSet(Signature[] signatures) {
        Set<String> value = new HashSet<>();
        if (signatures != null) {
            // A null array gives an empty set; each certificate is added in its text form, so
            // order and duplicates drop out.
            for (Signature signature : signatures) value.add(signature.toCharsString());
        }
        return value;
    }

    private static String digest(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Reading in 64 KiB chunks hashes large files without loading them whole.
        byte[] buffer = new byte[65536];
        try (FileInputStream input = new FileInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) != -1) md.update(buffer, 0, count);
        }
        StringBuilder hex = new StringBuilder(64);
        // Masking with 0xff maps a negative byte into 0 to 255, so -1 prints as ff; the 32 digest
        // bytes give 64 hex characters.
        for (byte value : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    private File stagingFile() throws IOException {
        // getExternalFilesDir returns null when that storage is unavailable, which becomes
        // STORAGE_UNAVAILABLE.
        File root = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (root == null) throw new IOException("STORAGE_UNAVAILABLE");
        return new File(root, STAGING);
    }

    /**
     * Internal files directory; the ready copy and its temporary part file both sit in its updates
     * folder.
     */
    private File readyFile() { return new File(getContext().getFilesDir(), "updates/purry-update.apk"); }

    private void finishStagingCleanup() throws IOException {
        SharedPreferences shared = prefs();
        long id = shared.getLong("id", -1);
        // No stored id means this cleanup already ran, so later ready polls skip it.
        if (id < 0) return;
        downloads().remove(id);
        deleteOwned(stagingFile());
        commit(shared.edit().remove("id"));
    }

    private static void makeDirectory(File directory) throws IOException {
        if (directory == null || (!directory.isDirectory() && !directory.mkdirs())) {
            throw new IOException("STORAGE_UNAVAILABLE");
        }
    }

    private void copyToPrivate(File source, File target) throws IOException {
        makeDirectory(target.getParentFile());
        // Bytes go to a part file and replace the target only after a full, synced write, so the
        // ready path never holds a partial copy.
        File temporary = new File(target.getParentFile(), "purry-update.part");
        deleteOwned(temporary);
        try (FileInputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[65536];
            int count;
            long copied = 0;
            // The recorded size caps the copy: a longer source throws as soon as the running count
            // passes it.
            long limit = prefs().getLong("size", 0);
            while ((count = input.read(buffer)) != -1) {
                copied += count;
                if (copied > limit) throw new IOException("APK_SIZE_MISMATCH");
                output.write(buffer, 0, count);
            }
            output.getFD().sync();
        }
        // The old ready file is deleted first so the rename does not have to replace an existing
        // file.
        deleteOwned(target);
        if (!temporary.renameTo(target)) throw new IOException("APK_COPY_FAILED");
    }

    private void deleteOwned(File file) throws IOException {
        // Canonical paths resolve dot segments and symbolic links, so only the staging, ready and
        // part files can be deleted; any other path throws UNSAFE_UPDATE_PATH.
        String canonical = file.getCanonicalPath();
        File staging = stagingFile();
        File ready = readyFile();
        File part = new File(getContext().getFilesDir(), "updates/purry-update.part");
        if (!canonical.equals(staging.getCanonicalPath())
                && !canonical.equals(ready.getCanonicalPath())
                && !canonical.equals(part.getCanonicalPath())) {
            throw new IOException("UNSAFE_UPDATE_PATH");
        }
        // A file that is already absent counts as deleted.
        if (file.exists() && !file.delete()) throw new IOException("UPDATE_CLEANUP_FAILED");
    }

    private long findOwnTransfer() throws IOException {
        // A row belongs to this updater only when its local file is the staging file and its
        // source is the recorded URL.
        String localUri = Uri.fromFile(stagingFile()).toString();
        long newestId = -1;
        try (Cursor cursor = downloads().query(new DownloadManager.Query())) {
            if (cursor == null) return -1;
            while (cursor.moveToNext()) {
                String stagedUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                String remoteUrl = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                if (!localUri.equals(stagedUri) || !prefs().getString("url", "").equals(remoteUrl)) continue;
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                // The first matching row in cursor order is kept and each later match removed,
                // leaving a single transfer.
                if (newestId < 0) newestId = id;
                else downloads().remove(id);
            }
        }
        return newestId;
    }

    private void clearOwnTransfer() throws IOException {
        SharedPreferences shared = prefs();
        long id = shared.getLong("id", -1);
        // With no saved id but an update recorded, the transfer is looked up, so one whose id was
        // never saved is still removed.
        if (id < 0 && shared.getLong("version", 0) > 0) id = findOwnTransfer();
        if (id >= 0) downloads().remove(id);
        // All three update files are deleted even when no transfer was found.
        deleteOwned(stagingFile());
        deleteOwned(readyFile());
        deleteOwned(new File(getContext().getFilesDir(), "updates/purry-update.part"));
    }

    private static void commit(SharedPreferences.Editor editor) throws IOException {
        // commit() writes synchronously and reports failure, which becomes an error code rather
        // than being ignored.
        if (!editor.commit()) throw new IOException("UPDATE_STATE_SAVE_FAILED");
    }

    private static String code(Exception error, String fallback) {
        String message = error.getMessage();
        // Messages of two or more upper-case letters, digits and underscores pass through; for
        // example APK_HASH_MISMATCH is kept, while a system message such as Permission denied
        // becomes the fallback.
        return message != null && message.matches("[A-Z][A-Z_0-9]+") ? message : fallback;
    }

    private void fail(PluginCall call, String code, boolean persist) {
        // The error is stored only while an update is recorded, so an idle updater never turns
        // into an error state.
        if (persist && prefs().getLong("version", 0) > 0) {
            prefs().edit().putString("state", "error").putString("error", code).commit();
        }
        call.reject(code);
    }
}
