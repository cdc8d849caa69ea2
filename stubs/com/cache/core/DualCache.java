/* Stand-in for the com.cache.core dual-cache library (not served by a registry): a memory LRU cache in front of a
 * disk cache. Each disk entry is one file named by its key in the cache directory; flush() trims the directory to
 * its byte limit, least recently used first. The codec turns values into bytes and back. */
package com.cache.core;

import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class DualCache<V> {
    public interface Codec<V> {
        V decode(byte[] data, int size) throws IOException;

        void encode(V value, OutputStream out) throws IOException;

        byte[] readBytes(InputStream in) throws IOException;
    }

    private static final String VERSION_FILE = ".version";

    private final File directory;
    private final long maxDiskBytes;
    private final Codec<V> codec;
    private final MemoryCache memory;

    /**
     * A directory written by another version is emptied. valueCount is the number of values an entry holds in
     * the disk format; this cache keeps one.
     */
    protected DualCache(File directory, int version, int valueCount, long maxDiskBytes, Codec<V> codec)
            throws IOException {
        this.directory = directory;
        this.maxDiskBytes = maxDiskBytes;
        this.codec = codec;
        this.memory = new MemoryCache((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        File versionFile = new File(directory, VERSION_FILE);
        byte[] wanted = Integer.toString(version).getBytes(StandardCharsets.UTF_8);
        if (!versionFile.exists() || !Arrays.equals(readFile(versionFile), wanted)) {
            clearDisk();
            writeFile(versionFile, wanted);
        }
    }

    /** The memory cost of a value, in the unit of the memory limit (bytes). */
    protected int sizeOf(String key, V value) {
        return 1;
    }

    /** Told when a value leaves memory: evicted to make room, or removed or replaced. */
    protected void entryRemoved(boolean evicted, String key, V oldValue, V newValue) {
    }

    /** The largest value the memory cache takes. */
    public int getMaxMemoryValueSize() {
        return memory.maxSize() / 4;
    }

    public Codec<V> getCodec() {
        return codec;
    }

    public String getDirectory() {
        return directory.getAbsolutePath();
    }

    public void putInMemory(String key, V value, boolean alsoOnDisk) {
        memory.put(key, value);
        if (alsoOnDisk) {
            putOnDisk(key, value);
        }
    }

    public synchronized void putOnDisk(String key, V value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            codec.encode(value, out);
            writeFile(new File(directory, key), out.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The memory copy first; on a miss and with searchDisk, the disk entry decoded for size (size 0 or less lets
     * the codec choose). With cacheInMemory a value read from disk is kept in memory when it fits.
     */
    public V getValue(String key, boolean searchDisk, boolean cacheInMemory, int size) {
        V value = memory.get(key);
        if (value != null || !searchDisk) {
            return value;
        }
        byte[] bytes = getBytes(key);
        if (bytes == null) {
            return null;
        }
        try {
            value = codec.decode(bytes, size);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (value != null && cacheInMemory && sizeOf(key, value) <= getMaxMemoryValueSize()) {
            memory.put(key, value);
        }
        return value;
    }

    public boolean containsInMemory(String key) {
        return memory.get(key) != null;
    }

    public synchronized boolean containsOnDisk(String key) {
        return new File(directory, key).isFile();
    }

    /** Takes the value out of memory, and with fromDisk its file too; returns the memory copy. */
    public V removeValue(String key, boolean fromDisk) {
        V value = memory.remove(key);
        if (fromDisk) {
            removeFromDisk(key);
        }
        return value;
    }

    public synchronized void removeFromDisk(String key) {
        new File(directory, key).delete();
    }

    /** The stored bytes of a disk entry, or null when there is none. */
    public synchronized byte[] getBytes(String key) {
        File file = new File(directory, key);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] bytes = codec.readBytes(in);
            file.setLastModified(System.currentTimeMillis());
            return bytes;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    public synchronized void putBytes(String key, byte[] bytes) {
        try {
            writeFile(new File(directory, key), bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Trims the disk entries to the byte limit, the least recently used going first. */
    public synchronized void flush() throws IOException {
        File[] files = entries();
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (int i = 0; i < files.length && total > maxDiskBytes; i++) {
            long length = files[i].length();
            if (!files[i].delete()) {
                throw new IOException("cannot delete " + files[i]);
            }
            total -= length;
        }
    }

    public void clearMemory() {
        memory.evictAll();
    }

    public synchronized void clearDisk() throws IOException {
        for (File file : entries()) {
            if (!file.delete()) {
                throw new IOException("cannot delete " + file);
            }
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing left to do with it
            }
        }
    }

    private File[] entries() {
        File[] files = directory.listFiles(file -> file.isFile() && !VERSION_FILE.equals(file.getName()));
        return files != null ? files : new File[0];
    }

    private static byte[] readFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void writeFile(File file, byte[] bytes) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("cannot write " + file);
        }
    }

    private final class MemoryCache extends LruCache<String, V> {
        MemoryCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, V value) {
            return DualCache.this.sizeOf(key, value);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, V oldValue, V newValue) {
            DualCache.this.entryRemoved(evicted, key, oldValue, newValue);
        }
    }
}
