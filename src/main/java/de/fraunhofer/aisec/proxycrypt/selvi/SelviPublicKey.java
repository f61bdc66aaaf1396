package de.fraunhofer.aisec.proxycrypt.selvi;

import de.fraunhofer.aisec.proxycrypt.common.EncapsulationResult;
import de.fraunhofer.aisec.proxycrypt.common.NativeObjectWrapper;

/**
 * Java handle to a native Selvi public key; the public constructors deserialize to a native handle
 * and pass it to the protected one.
 */
public class SelviPublicKey extends NativeObjectWrapper {

    /**
     * Instantiate the public key from its serialized form.
     *
     * @param serialized the serialized form of the public key
     */
    public SelviPublicKey(final byte[] serialized) {
        this(deserialize(serialized));
    }

    /**
     * Instantiate the public key from its PEM encoded form.
     *
     * @param pk1Pem PEM representation of the first part of the public key
     * @param pk2Pem PEM representation of the second part of the public key
     */
    public SelviPublicKey(final String pk1Pem, final String pk2Pem) {
        this(deserializePem(pk1Pem, pk2Pem));
    }

    /**
     * Wraps an already created native handle; the other constructors route through here.
     */
    protected SelviPublicKey(long handle) {
        super(handle);
    }

    /**
     * Encapsulates a key under this public key.
     *
     * @return encapsulation result
     */
    public native EncapsulationResult encrypt1();

    /**
     * Encapsulates a key under this public key.
     *
     * @return encapsulation result
     */
    public native EncapsulationResult encrypt2();

    /**
     * Serializes the public key.
     *
     * @return the serialized key
     */
    public native byte[] serialize();

    /**
     * Serializes the first part of the public key as PEM.
     *
     * @return the serialized key in PEM form
     */
    public native String serialize1Pem();

    /**
     * Serializes the second part of the public key as PEM.
     *
     * @return the serialized key in PEM form
     */
    public native String serialize2Pem();

    /**
     * Frees the native public key held by this wrapper.
     */
    @Override
    protected native void closeNative();

    private static native long deserializePem(final String pk1Pem, final String pk2Pem);

    private static native long deserialize(final byte[] serialized);
}
