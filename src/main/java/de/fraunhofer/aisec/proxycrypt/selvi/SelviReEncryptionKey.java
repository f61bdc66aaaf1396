package de.fraunhofer.aisec.proxycrypt.selvi;

import de.fraunhofer.aisec.proxycrypt.common.NativeObjectWrapper;

/**
 * Native re-encryption key turning first level ciphertexts into second level ones, as
 * SelviPrivateKey.decrypt1 expects.
 */
public class SelviReEncryptionKey extends NativeObjectWrapper {

    public SelviReEncryptionKey(final byte[] serialized, final SelviPublicKey publicKey) {
        // The serialized bytes alone are not enough; deserializing also needs the matching public
        // key.
        this(deserialize(serialized, publicKey));
    }

    protected SelviReEncryptionKey(long handle) {
        super(handle);
    }

    /**
     * Serialize the re-encryption key.
     *
     * @return the serialized re-encryption key
     */
    public native byte[] serialize();

    /**
     * Reencrypt a first level ciphertext to a second level ciphertext.
     *
     * @param ct1 the first level ciphertext
     * @return the second level ciphertext
     */
    public native byte[] reEncrypt(final byte[] ct1);

    private static native long deserialize(final byte[] serialized, final SelviPublicKey publicKey);

    @Override
    protected native void closeNative();
}
