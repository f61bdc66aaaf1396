/*
 * Runs one proxy re-encryption round between two fresh LEVEL_128 key pairs. A key encapsulated to
 * Alice is opened by Alice directly and by Bob after re-encryption, and both copies are printed
 * with a match flag.
 */
import de.fraunhofer.aisec.proxycrypt.common.EncapsulationResult;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviPrivateKey;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviPrivateKey.SelviParams;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviPublicKey;
import de.fraunhofer.aisec.proxycrypt.selvi.SelviReEncryptionKey;
import java.math.BigInteger;
import java.util.Arrays;

/** Alice delegates a key to Bob. */
public class Example {

    public static void main(final String[] args) {
        final SelviPrivateKey alice = new SelviPrivateKey(SelviParams.LEVEL_128);
        final SelviPrivateKey bob = new SelviPrivateKey(SelviParams.LEVEL_128);
        final SelviPublicKey alicePk = alice.getPublicKey();
        // The re-encryption key is turned into bytes and rebuilt below together with Alice's
        // public key, as a proxy would receive it.
        final byte[] rk = alice.generateReEncryptionKey(bob.getPublicKey()).serialize();
        final EncapsulationResult result = alicePk.encrypt2();
        final byte[] aliceKey = alice.decrypt2(result.getCiphertext()).getEncoded();
        final byte[] bobKey = bob.decrypt1(new SelviReEncryptionKey(rk, alicePk).reEncrypt(result.getCiphertext()))
                .getEncoded();
        System.out.printf("Alice's key: %032x%nBob's key:   %032x%nmatch: %b%n", new BigInteger(1, aliceKey),
                new BigInteger(1, bobKey), Arrays.equals(aliceKey, bobKey));
    }
}
