package de.fraunhofer.aisec.proxycrypt.selvi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import de.fraunhofer.aisec.proxycrypt.selvi.SelviPrivateKey.SelviParams;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class SelviKeyTest {

    @Test
    public void generatesFreshKeysOnTheLevelsCurve() {
        final int[] lengths = {64, 96, 132};
        for (final SelviParams params : SelviParams.values()) {
            try (SelviPrivateKey a = new SelviPrivateKey(params); SelviPrivateKey b = new SelviPrivateKey(params)) {
                assertEquals(lengths[params.ordinal()], a.serialize().length);
                assertFalse(Arrays.equals(a.serialize(), b.serialize()));
            }
        }
    }

    @Test
    public void keysRoundTripThroughBytes() {
        for (final SelviParams params : SelviParams.values()) {
            try (SelviPrivateKey sk = new SelviPrivateKey(params); SelviPublicKey pk = sk.getPublicKey();
                    SelviPrivateKey sk2 = new SelviPrivateKey(sk.serialize());
                    SelviPublicKey pk2 = new SelviPublicKey(pk.serialize())) {
                assertArrayEquals(sk.serialize(), sk2.serialize());
                assertArrayEquals(pk.serialize(), pk2.serialize());
                assertArrayEquals(pk.serialize(), sk2.getPublicKey().serialize());
            }
        }
    }

    @Test
    public void keysRoundTripThroughPem() {
        for (final SelviParams params : SelviParams.values()) {
            try (SelviPrivateKey sk = new SelviPrivateKey(params); SelviPublicKey pk = sk.getPublicKey();
                    SelviPrivateKey sk2 = new SelviPrivateKey(sk.serialize1Pem(), sk.serialize2Pem());
                    SelviPublicKey pk2 = new SelviPublicKey(pk.serialize1Pem(), pk.serialize2Pem())) {
                assertArrayEquals(sk.serialize(), sk2.serialize());
                assertArrayEquals(pk.serialize(), pk2.serialize());
            }
        }
    }

    @Test
    public void derivesTheSameKeyFromTheSameSeedAndLabel() {
        final byte[] seed = "seed".getBytes(StandardCharsets.UTF_8);
        final byte[] key = new SelviPrivateKey(seed, "a", SelviParams.LEVEL_128).serialize();
        assertArrayEquals(key, new SelviPrivateKey(seed, "a", SelviParams.LEVEL_128).serialize());
        assertFalse(Arrays.equals(key, new SelviPrivateKey(seed, "b", SelviParams.LEVEL_128).serialize()));
    }

    @Test
    public void closedKeyThrowsAndClosesOnce() {
        final SelviPrivateKey sk = new SelviPrivateKey(SelviParams.LEVEL_128);
        sk.close();
        assertThrows(IllegalStateException.class, sk::serialize);
        sk.close();
    }

    @Test
    public void rejectsInvalidKeys() {
        assertThrows(IllegalArgumentException.class, () -> new SelviPrivateKey(new byte[10]));
        assertThrows(IllegalArgumentException.class, () -> new SelviPrivateKey(new byte[64]));
        final byte[] offCurve = new SelviPrivateKey(SelviParams.LEVEL_128).getPublicKey().serialize();
        Arrays.fill(offCurve, 1, 33, (byte) 0xff);
        assertThrows(IllegalArgumentException.class, () -> new SelviPublicKey(offCurve));
        final SelviPrivateKey a = new SelviPrivateKey(SelviParams.LEVEL_128);
        final SelviPrivateKey b = new SelviPrivateKey(SelviParams.LEVEL_192);
        assertThrows(IllegalArgumentException.class, () -> new SelviPrivateKey(a.serialize1Pem(), b.serialize2Pem()));
        assertThrows(IllegalArgumentException.class, () -> new SelviPrivateKey("no PEM", a.serialize2Pem()));
    }
}
