/*
 * Pins three UpdatePolicy checks. The download address must equal one https URL exactly. The
 * metadata needs a newer version that fits an int, a bounded positive size and a hex hash. The
 * signer sets of the installed app and the archive must agree, or the archive's signer must be
 * among the expected ones.
 */
package com.wellarex.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

public class UpdatePolicyTest {
    private static final String URL = "https://downloads.example/soft/games/wellarex/latest.apk";
    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private static final String HASH = "ab".repeat(32);

    @Test
    public void allowedUrlTakesOnlyTheExactHttpsAddress() {
        assertTrue(UpdatePolicy.allowedUrl(URL));
        assertFalse(UpdatePolicy.allowedUrl("http://downloads.example/soft/games/wellarex/latest.apk"));
        assertFalse(UpdatePolicy.allowedUrl("https://downloads.example.evil/soft/games/wellarex/latest.apk"));
        // Even the default https port, written out, is refused.
        assertFalse(UpdatePolicy.allowedUrl("https://downloads.example:443/soft/games/wellarex/latest.apk"));
        // User info before the host is refused too.
        assertFalse(UpdatePolicy.allowedUrl("https://user@downloads.example/soft/games/wellarex/latest.apk"));
        assertFalse(UpdatePolicy.allowedUrl(URL + "?v=2"));
        assertFalse(UpdatePolicy.allowedUrl(URL + "#top"));
        assertFalse(UpdatePolicy.allowedUrl("https://downloads.example/soft/games/wellarex/other.apk"));
        assertFalse(UpdatePolicy.allowedUrl(null));
    }

    @Test
    public void validMetadataWantsANewerIntVersionABoundedSizeAndAHexHash() {
        // Upper-case hex passes, and the size bound is inclusive: MAX_APK_BYTES itself is allowed,
        // one more is not.
        assertTrue(UpdatePolicy.validMetadata(2, 1, UpdatePolicy.MAX_APK_BYTES, HASH.toUpperCase()));
        assertTrue(UpdatePolicy.validMetadata(2, 1, 1, ""));
        assertFalse(UpdatePolicy.validMetadata(1, 1, 1, HASH));
        // One past Integer.MAX_VALUE is newer than 1 but still refused, because the version must
        // fit an int.
        assertFalse(UpdatePolicy.validMetadata(Integer.MAX_VALUE + 1L, 1, 1, HASH));
        assertFalse(UpdatePolicy.validMetadata(2, 1, 0, HASH));
        assertFalse(UpdatePolicy.validMetadata(2, 1, UpdatePolicy.MAX_APK_BYTES + 1, HASH));
        // Still 64 characters long, so only the non-hex g makes it fail.
        assertFalse(UpdatePolicy.validMetadata(2, 1, 1, HASH.substring(1) + "g"));
    }

    @Test
    public void signersMatchWantsTheSameOrAnExpectedSigner() {
        Set<String> own = Set.of("own");
        Set<String> rotated = Set.of("rotated");
        assertTrue(UpdatePolicy.signersMatch(own, own, Set.of(), false, false));
        // A different archive signer passes only when it is in the third argument's set.
        assertTrue(UpdatePolicy.signersMatch(own, rotated, rotated, false, false));
        assertFalse(UpdatePolicy.signersMatch(own, rotated, own, false, false));
        // An archive with no signers fails even though the installed signer is in the third set.
        assertFalse(UpdatePolicy.signersMatch(own, Set.of(), own, false, false));
        // An archive signed by two signers, one of them in the third set, still fails.
        assertFalse(UpdatePolicy.signersMatch(own, Set.of("own", "rotated"), rotated, false, false));
        // Multiple signers on either side take only the identical set, expected signers aside.
        assertTrue(UpdatePolicy.signersMatch(Set.of("a", "b"), Set.of("b", "a"), Set.of(), true, false));
        // With the last flag true, a signer in the third set is no longer enough.
        assertFalse(UpdatePolicy.signersMatch(own, rotated, rotated, false, true));
    }
}
