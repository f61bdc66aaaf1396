package de.fraunhofer.aisec.proxycrypt.common;

/**
 * Base of the classes that wrap a native object; loads the native library on first use.
 */
public abstract class NativeObjectWrapper implements AutoCloseable {

    static {
        NativeLoader.loadProxycryptLibrary();
    }

    private long handle;

    /**
     * Wraps a native object.
     *
     * @param handle the native handle
     */
    protected NativeObjectWrapper(final long handle) {
        this.handle = handle;
    }

    /**
     * Frees the native object; called once, by close.
     */
    protected abstract void closeNative();

    /**
     * Frees the native object once; further calls do nothing.
     */
    @Override
    public void close() {
        if (handle != 0) {
            closeNative();
            handle = 0;
        }
    }
}
