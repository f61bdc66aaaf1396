package de.fraunhofer.aisec.proxycrypt.common;

import javax.crypto.SecretKey;

/**
 * An encapsulated key: the key itself and the ciphertext that carries it.
 */
public class EncapsulationResult {

    private final SecretKey key;
    private final byte[] ciphertext;

    /**
     * Creates the result of an encapsulation.
     *
     * @param key the encapsulated key
     * @param ciphertext the ciphertext carrying the key
     */
    public EncapsulationResult(final SecretKey key, final byte[] ciphertext) {
        this.key = key;
        this.ciphertext = ciphertext;
    }

    /**
     * Gets the encapsulated key.
     *
     * @return the key
     */
    public SecretKey getKey() {
        return key;
    }

    /**
     * Gets the ciphertext carrying the key.
     *
     * @return the ciphertext
     */
    public byte[] getCiphertext() {
        return ciphertext;
    }
}
