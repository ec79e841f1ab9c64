/*
 * Static checks that gate an app update: the download URL must be one exact HTTPS location, the
 * reported metadata must describe a newer version with a bounded size and an optional 64-hex-digit
 * hash, and the archive's signers must agree with the installed package's. The methods share no
 * state.
 */
package com.wellarex.game;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

public final class UpdatePolicy {
    public static final String PACKAGE = "com.wellarex.game";
    public static final long MAX_APK_BYTES = 512L * 1024L * 1024L;

    private UpdatePolicy() {}

    public static boolean allowedUrl(String value) {
        try {
            URI uri = new URI(value);
            // A port of -1 means the URL names no explicit port, so even the default 443 written
            // out is rejected.
            return "https".equals(uri.getScheme()) && "downloads.example".equals(uri.getHost()) && uri.getPort() == -1
                    && uri.getUserInfo() == null && uri.getRawQuery() == null && uri.getRawFragment() == null
                    && "/soft/games/wellarex/latest.apk".equals(uri.getRawPath());
        } catch (Exception ignored) {
            // Malformed or null input lands here and yields false.
            return false;
        }
    }

    public static boolean validMetadata(long remoteCode, long currentCode, long bytes, String hash) {
        // The version code must fit an int, and a null or empty hash is accepted.
        return remoteCode > currentCode && remoteCode <= Integer.MAX_VALUE && bytes > 0
                && bytes <= MAX_APK_BYTES && (hash == null || hash.isEmpty() || hash.matches("(?i)[0-9a-f]{64}"));
    }

    public static boolean signersMatch(Set<String> packageSigners, Set<String> archiveSigners,
            Set<String> expectedSigners, boolean packageMultipleSigners, boolean archiveMultipleSigners) {
        if (packageSigners.isEmpty() || archiveSigners.isEmpty()) {
            return false;
        }
        if (packageMultipleSigners || archiveMultipleSigners) {
            // With multiple signers on either side, the signer sets must be identical.
            return packageSigners.equals(archiveSigners);
        }
        // A set with several entries but no multiple-signers flag is rejected.
        if (packageSigners.size() != 1 || archiveSigners.size() != 1) {
            return false;
        }
        // Single signer on each side: the archive signer must be expected or equal the package signer.
        Set<String> allowed = new HashSet<>(expectedSigners);
        // Adding the package signer lets an unchanged signer pass even when it is absent from the
        // expected set.
        allowed.addAll(packageSigners);
        return allowed.containsAll(archiveSigners);
    }
}
