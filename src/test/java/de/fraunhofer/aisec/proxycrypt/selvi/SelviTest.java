/*
 * Tests Selvi keys and ciphertexts: generation and byte and PEM round trips at every level, seeded
 * derivation, closing, rejection of malformed keys, decryption at both ciphertext levels, and
 * delegation through a serialized re-encryption key.
 */
package de.fraunhofer.aisec.proxycrypt.selvi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import de.fraunhofer.aisec.proxycrypt.common.EncapsulationResult;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviPrivateKey.SelviParams;
import java.util.Arrays;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class SelviTest {

    private static final SelviParams LOW = SelviParams.LEVEL_128;

    /**
     * Wraps assertThrows so every negative case below must fail with IllegalArgumentException
     * rather than any other exception.
     */
    private static void rejects(final ThrowingRunnable runnable) {
        assertThrows(IllegalArgumentException.class, runnable);
    }

    @Test
    public void generatesKeysOnTheLevelsCurveThatRoundTripThroughBytesAndPem() {
        for (final SelviParams params : SelviParams.values()) {
            final SelviPrivateKey sk = new SelviPrivateKey(params);
            final SelviPublicKey pk = sk.getPublicKey();
            // Expected private-key sizes are indexed by enum ordinal, so this array must follow
            // the declaration order of SelviParams.
            assertEquals(new int[] {64, 96, 132}[params.ordinal()], sk.serialize().length);
            // Two independently generated keys must differ, showing generation is randomized.
            assertFalse(Arrays.equals(sk.serialize(), new SelviPrivateKey(params).serialize()));
            assertArrayEquals(sk.serialize(), new SelviPrivateKey(sk.serialize()).serialize());
            assertArrayEquals(sk.serialize(), new SelviPrivateKey(sk.serialize1Pem(), sk.serialize2Pem()).serialize());
            assertArrayEquals(pk.serialize(), new SelviPublicKey(pk.serialize()).serialize());
            assertArrayEquals(pk.serialize(), new SelviPublicKey(pk.serialize1Pem(), pk.serialize2Pem()).serialize());
        }
    }

    @Test
    public void derivesTheSameKeyFromTheSameSeedAndLabel() {
        final byte[] seed = {1, 2, 3};
        final byte[] key = new SelviPrivateKey(seed, "a", LOW).serialize();
        assertArrayEquals(key, new SelviPrivateKey(seed, "a", LOW).serialize());
        assertFalse(Arrays.equals(key, new SelviPrivateKey(seed, "b", LOW).serialize()));
    }

    @Test
    public void closedKeyThrowsAndClosesOnce() {
        final SelviPrivateKey sk = new SelviPrivateKey(LOW);
        sk.close();
        assertThrows(IllegalStateException.class, sk::serialize);
        // A second close must not throw, since close only frees the native object while the handle
        // is nonzero.
        sk.close();
    }

    @Test
    public void rejectsInvalidKeys() {
        final SelviPrivateKey sk = new SelviPrivateKey(LOW);
        // A first PEM part from a LEVEL_192 key paired with a LEVEL_128 second part must be
        // refused as a mismatch.
        final String otherCurve = new SelviPrivateKey(SelviParams.LEVEL_192).serialize1Pem();
        final byte[] offCurve = sk.getPublicKey().serialize();
        // Bytes 1 through 32 of a valid public key become 0xff while the first byte stays intact,
        // so the constructor must reject the altered point.
        Arrays.fill(offCurve, 1, 33, (byte) 0xff);
        rejects(() -> new SelviPrivateKey(new byte[10]));
        // This buffer has the 64-byte LEVEL_128 length asserted earlier, so it is refused for its
        // content and not its length.
        rejects(() -> new SelviPrivateKey(new byte[64]));
        rejects(() -> new SelviPublicKey(offCurve));
        rejects(() -> new SelviPrivateKey(otherCurve, sk.serialize2Pem()));
        rejects(() -> new SelviPrivateKey("no PEM", sk.serialize2Pem()));
    }

    @Test
    public void decryptsWhatItsPublicKeyEncapsulates() {
        for (final SelviParams params : SelviParams.values()) {
            final SelviPrivateKey sk = new SelviPrivateKey(params);
            final EncapsulationResult r2 = sk.getPublicKey().encrypt2();
            final EncapsulationResult r1 = sk.getPublicKey().encrypt1();
            assertEquals(params.getMessageSize(), r2.getKey().getEncoded().length);
            assertEquals(r2.getKey(), sk.decrypt2(r2.getCiphertext()));
            assertEquals(r1.getKey(), sk.decrypt1(r1.getCiphertext()));
            assertNotEquals(r2.getKey(), r1.getKey());
        }
    }

    @Test
    public void delegatesThroughSerializedReEncryptionKey() {
        final SelviPrivateKey alice = new SelviPrivateKey(SelviParams.LEVEL_256);
        final SelviPrivateKey bob = new SelviPrivateKey(SelviParams.LEVEL_256);
        final SelviPublicKey alicePk = alice.getPublicKey();
        final byte[] rk = alice.generateReEncryptionKey(bob.getPublicKey()).serialize();
        final byte[] ct = alicePk.encrypt2().getCiphertext();
        // Bob opening the re-encrypted ciphertext at the first level must recover exactly the key
        // Alice gets at the second level.
        assertEquals(alice.decrypt2(ct), bob.decrypt1(new SelviReEncryptionKey(rk, alicePk).reEncrypt(ct)));
        // Without re-encryption Bob cannot open Alice's second-level ciphertext.
        rejects(() -> bob.decrypt2(ct));
    }

    @Test
    public void rejectsAlteredAndForeignCiphertexts() {
        final SelviPrivateKey alice = new SelviPrivateKey(LOW);
        final SelviPrivateKey bob = new SelviPrivateKey(LOW);
        final byte[] ct2 = alice.getPublicKey().encrypt2().getCiphertext();
        final byte[] ct1 = alice.getPublicKey().encrypt1().getCiphertext();
        // This key delegates from Bob to Alice, the wrong direction for Alice's ciphertexts.
        final SelviReEncryptionKey rk = bob.generateReEncryptionKey(alice.getPublicKey());
        rejects(() -> bob.decrypt1(ct1));
        rejects(() -> rk.reEncrypt(ct2));
        // assertThrows runs each lambda at once, so the checks above saw unaltered ciphertexts;
        // one flipped bit now must defeat even Alice's own decryption.
        ct2[40] ^= 1;
        ct1[40] ^= 1;
        rejects(() -> alice.decrypt2(ct2));
        rejects(() -> alice.decrypt1(ct1));
    }
}
