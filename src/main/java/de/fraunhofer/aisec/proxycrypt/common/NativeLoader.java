/*
 * Loads a native library by name, first through the JVM library path and, if that fails, by
 * copying a bundled classpath resource into a fresh temporary directory and loading it from there.
 * The resource path is built from the operating system and CPU architecture, and on Linux also
 * from the libc flavour. Failures in the fallback reach the caller as an IOException. The copied
 * file and its directory are marked for deletion at JVM exit.
 */
package de.fraunhofer.aisec.proxycrypt.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class NativeLoader {

    private static final Logger log = Logger.getLogger("proxycrypt");
    private static final String JAVA_TMPDIR = "java.io.tmpdir";
    /**
     * Relative to the working directory; used only when java.io.tmpdir is unset.
     */
    private static final String ALTER_TMPDIR = "." + File.separatorChar + "tmplib";
    private static final String OS_TYPE_LINUX = "linux";
    private static final String OS_TYPE_WINDOWS = "windows";

    private NativeLoader() {
    }

    public static void loadProxycryptLibrary() {
        try {
            loadLibrary("proxycrypt");
        }
        catch (final IOException e) {
            // The failure is only logged, so callers are not told the library is missing.
            log.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    public static void loadLibrary(final String libName) throws IOException {
        try {
            System.loadLibrary(libName);
        }
        catch (final UnsatisfiedLinkError e) {
            try {
                loadNativeLibrary(libName);
            }
            catch (final Exception ex) {
                // Any fallback failure, including the UnsupportedOperationException for an unknown
                // OS, is wrapped with its cause kept.
                throw new IOException("Couldn't load library " + libName, ex);
            }
        }
    }

    private static String getOsType() {
        final String osName = System.getProperty("os.name");

        if (osName.startsWith("Linux")) {
            return OS_TYPE_LINUX;
        }
        if (osName.startsWith("Windows")) {
            return OS_TYPE_WINDOWS;
        }

        throw new UnsupportedOperationException("OS is not-supported!");
    }

    private static String getArchitecture(final String osType) {
        final StringBuilder arch = new StringBuilder(System.getProperty("os.arch").toLowerCase().trim());

        // Both spellings map to one folder name, so x86_64 on glibc Linux yields "amd64-glibc".
        if ("x86_64".contentEquals(arch) || "amd64".contentEquals(arch)) {
            arch.replace(0, arch.length(), "amd64");
        }

        // on Linux the libc flavour is appended to the architecture
        if (osType.equals(OS_TYPE_LINUX)) {
            arch.append("-");
            if (isMusl()) {
                arch.append("musl");
            }
            else {
                arch.append("glibc");
            }
        }
        return arch.toString();
    }

    private static boolean isMusl() {
        try {
            final Process exec = Runtime.getRuntime().exec("ldd --version");
            // Only the error stream is read; any failure, such as ldd being absent, counts as
            // glibc.
            final String out = new String(exec.getErrorStream().readAllBytes());
            return out.contains("musl");
        }
        catch (final Exception e) {
            return false;
        }
    }

    /**
     * Copy the library from resources to tmp and load it.
     */
    private static void loadNativeLibrary(final String libname) throws IOException {
        // For example, "proxycrypt" becomes "libproxycrypt.so" on Linux and "proxycrypt.dll" on
        // Windows, giving a path like natives/linux-amd64-glibc/libproxycrypt.so.
        final String mapLibraryName = System.mapLibraryName(libname);
        final String osType = getOsType();
        final StringBuilder path = new StringBuilder();
        path.append("natives/");
        path.append(osType);
        path.append("-");
        path.append(getArchitecture(osType));
        path.append("/");
        path.append(mapLibraryName);

        final File nativeDir = createNativeDir();
        final File libraryFile = new File(nativeDir, mapLibraryName);

        try (InputStream is = NativeLoader.class.getClassLoader().getResourceAsStream(path.toString())) {
            Files.copy(is, libraryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            log.log(Level.FINE, "loading {0} library from '{1}'", new Object[] {libname, libraryFile.getAbsolutePath()});
            System.load(libraryFile.getAbsolutePath());
            log.log(Level.FINE, "Loaded '{0}' successfully", libraryFile.getAbsolutePath());
        }
        catch (final NullPointerException e) {
            // A missing resource makes the stream null, and Files.copy then throws the
            // NullPointerException caught here.
            throw new FileNotFoundException("File " + path + " was not found inside JAR.");
        }
        finally {
            // Deletion at exit runs in reverse order of registration, so the file goes before its
            // now-empty directory.
            nativeDir.deleteOnExit();
            libraryFile.deleteOnExit();
        }
    }

    private static File createNativeDir() throws IOException {
        // Each load gets its own new directory, made atomically (owner-only on POSIX).
        return Files.createTempDirectory(getOrCreateTempDir().toPath(), "native-loader-").toFile();
    }

    private static File getOrCreateTempDir() {
        final File tmpDir = new File(System.getProperty(JAVA_TMPDIR, ALTER_TMPDIR));

        if (!tmpDir.isDirectory()) {
            // The result is ignored; if creation fails, createTempDirectory throws the IOException
            // instead.
            tmpDir.mkdirs();
        }

        return tmpDir;
    }
}
