package de.fraunhofer.aisec.proxycrypt.selvi;

import de.fraunhofer.aisec.proxycrypt.common.NativeObjectWrapper;

import javax.crypto.SecretKey;

/**
 * Java handle to a native Selvi private key; every constructor passes a native handle to the
 * superclass, and closeNative releases it.
 */
public class SelviPrivateKey extends NativeObjectWrapper {

    /**
     * messageSize is the security level in bytes, e.g. LEVEL_128: 128 / 8 = 16.
     */
    public static enum SelviParams {
        LEVEL_128("secp256r1", 16),
        LEVEL_192("secp384r1", 24),
        LEVEL_256("secp521r1", 32);

        private final String curve;
        private final int messageSize;

        private SelviParams(String curve, int messageSize) {
            this.curve = curve;
            this.messageSize = messageSize;
        }

        public String getCurve() {
            return curve;
        }

        public int getMessageSize() {
            return messageSize;
        }
    }

    /**
     * Generates a new Selvi private key.
     *
     * @param params parameters for the Selvi scheme
     */
    public SelviPrivateKey(final SelviParams params) {
        super(newSelviPrivateKey(params.getCurve()));
    }

    /**
     * Instantiate the private key from its serialized form.
     *
     * @param serialized the serialized form of the private key
     */
    public SelviPrivateKey(final byte[] serialized) {
        // The serialized bytes must come from serialize(); the PEM pair from serialize1Pem and
        // serialize2Pem uses the other constructor.
        super(deserialize(serialized));
    }

    /**
     * Instantiate the private key from its PEM encoded form.
     *
     * @param sk1Pem PEM representation of the first part of the private key
     * @param sk2Pem PEM representation of the second part of the private key
     */
    public SelviPrivateKey(final String sk1Pem, final String sk2Pem) {
        // Both PEM parts are needed, and together they form one native key.
        super(deserializePem(sk1Pem, sk2Pem));
    }
    
    /**
     * Generates a private key deterministically from a given seed.
     *
     * @param seed the seed used to generate the private key 
     * @param label the label for distinguishing multiple keys from the same seed
     * @param params parameters for the Selvi scheme
     */
    public SelviPrivateKey(final byte[] seed, final String label, final SelviParams params) {
        // The curve comes from params, so the same seed and label give a different key at each
        // level.
        super(deriveKey(seed, label, params.getCurve()));
    }

    /**
     * Gets the corresponding public key.
     *
     * @return the corresponding public key
     */
    public SelviPublicKey getPublicKey() {
        // The returned public key is a separate native-backed wrapper with its own close.
        return getPublicKeyHandle();
    }

    /**
     * Decrypt a second level ciphertext. A reencrypted ciphertext is expected.
     *
     * @param ciphertext the ct that should be decrypted
     * @return the decapsulated key
     */
    public native SecretKey decrypt1(byte[] ciphertext);

    /**
     * Decrypt a first level ciphertext.
     *
     * @param ciphertext the ct that should be decrypted
     * @return the decapsulated key
     */
    public native SecretKey decrypt2(byte[] ciphertext);

    /**
     * Generate a re-encryption key.
     *
     * @param pk the public key used as receiving entity
     * @return the re-encryption key
     */
    public native SelviReEncryptionKey generateReEncryptionKey(SelviPublicKey pk);

    /**
     * Serializes a private key.
     *
     * @return the serialized private key
     */
    public native byte[] serialize();

    /**
     * Serializes the first part of the underlying private key as PEM.
     *
     * @return the first part of the private key PEM encoded
     */
    public native String serialize1Pem();

    /**
     * Serializes the second part of the underlying private key as PEM.
     *
     * @return the second part of the private key PEM encoded
     */
    public native String serialize2Pem();

    /**
     * Frees the native private key held by this wrapper.
     */
    @Override
    protected native void closeNative();

    private static native long deserializePem(final String sk1Pem, final String sk2Pem);

    private static native long deserialize(final byte[] serialized);
    
    private static native long deriveKey(final byte[] seed, final String label, final String curve);

    private native SelviPublicKey getPublicKeyHandle();

    private static native long newSelviPrivateKey(String curveName);
}
