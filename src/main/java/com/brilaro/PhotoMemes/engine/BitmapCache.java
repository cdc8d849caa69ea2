/*
 * Keeps decoded bitmaps in a two-level cache built on DualCache, keyed by the SHA-1 hex of a path
 * or URL with any "path:" prefix stripped. A bitmap goes to the memory layer only when it is small
 * enough. It goes to disk only when the caller asks and while disk writing is enabled. The nested
 * codec turns stored PNG bytes back into bitmaps scaled toward a requested size. The sourcePaths
 * map links each hashed key back to its unprefixed source, which lets removeBitmap drop every
 * entry under a path prefix. Raw bytes can go either through the disk cache or straight to a file
 * named by the hash in the cache directory.
 */
package com.brilaro.PhotoMemes.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.cache.core.DualCache;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class BitmapCache extends DualCache<Bitmap> {
    /**
     * Maps each hashed key to its source path without the "path:" prefix. It is filled when
     * bitmaps are stored or found, and an entry is dropped on a non-evicting removal in
     * entryRemoved.
     */
    private final HashMap<String, String> sourcePaths = new HashMap<String, String>();
    private int targetSize = -1;
    /**
     * While false, bitmaps are kept in memory only and nothing new is written to disk.
     */
    private boolean enabled = true;



    /**
     * Converts between bitmaps and bytes for the disk layer, encoding as PNG and decoding with
     * downsampling toward a square bound.
     */
    private static final class BitmapCodec implements DualCache.Codec<Bitmap> {
        private final int defaultSize;

        public BitmapCodec(final int defaultSize) {
            super();
            this.defaultSize = defaultSize;
        }

        @Override
        public Bitmap decode(final byte[] data, int size) {
            // A size of zero or less, such as the -1 passed by getBitmap(String), falls back to
            // the size given to the constructor.
            if (size <= 0) {
                size = this.defaultSize;
            }

            final BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight; no pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            final int width = options.outWidth;
            final int height = options.outHeight;

            // Both calls pass the same square bound with the dimensions swapped, so each axis is
            // fitted with the other one in view.
            final int targetWidth = ImageFetcher.fitDimension(size, size, width, height);
            final int targetHeight = ImageFetcher.fitDimension(size, size, height, width);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inSampleSize = ImageFetcher.powerOfTwoSample(width, height, targetWidth, targetHeight);
            // configureReuse may set options.inBitmap, and the retry path below depends on that
            // field.
            ImageFetcher.configureReuse(options, Math.max(targetWidth, targetHeight));
            // reuse stays true only when decoding threw, so a plain null result from a call that
            // returned normally comes back without a retry.
            boolean reuse = true;
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                reuse = false;
            } catch(final IllegalArgumentException e) {
                // the reused bitmap could not take the decoded image; retried below without it
            }

            // The retry runs only after the throw and only if a reuse bitmap was supplied. That
            // bitmap is recycled and cleared, and the decode is repeated with a fresh allocation.
            if (bitmap == null && reuse) {
                if (options.inBitmap != null) {
                    options.inBitmap.recycle();
                    options.inBitmap = null;
                    bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                }
            }
            return bitmap;
        }

        @Override
        public void encode(final Bitmap value, final OutputStream os) throws IOException {
            final ByteArrayOutputStream bas = new ByteArrayOutputStream();
            try {
                // PNG is lossless, so the quality of 100 does not change the output. The whole
                // image is buffered and then written to os in one call, and only the buffer is
                // closed here.
                value.compress(Bitmap.CompressFormat.PNG, 100, bas);
                final byte[] bytes = bas.toByteArray();
                os.write(bytes);
            } finally {
                BitmapCache.closeQuietly(bas);
            }
        }

        /**
         * Reads in 1 KB chunks until read returns -1 and returns everything gathered; the stream
         * is left open for the caller.
         */
        @Override
        public byte[] readBytes(final InputStream is) throws IOException {
            final ByteArrayOutputStream bas = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            while (true) {
                final int read = is.read(buffer);
                if (read == -1) {
                    return bas.toByteArray();
                }
                bas.write(buffer, 0, read);
            }
        }
    }

    /**
     * decodeSize becomes the codec's default decode bound; maxMemMaxValueBytes is only stored in
     * targetSize.
     */
    public BitmapCache(final File dir, final int version, final int valCount, final long maxBytes, final int maxMemMaxValueBytes, final int decodeSize) throws IOException {
        super(dir, version, valCount, maxBytes, new BitmapCodec(decodeSize));
        targetSize = maxMemMaxValueBytes;
    }

    /**
     * Reports each value's memory cost to the cache's size accounting, with null counted as 1.
     * Before HONEYCOMB_MR1 it assumes 4 bytes per pixel, so a 100x50 bitmap counts as 20000.
     */
    @Override
    protected int sizeOf(final String key, final Bitmap value) {
        if(value == null) {
            return 1;
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return value.getAllocationByteCount();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            return value.getByteCount();
        } else {
            return value.getWidth() * value.getHeight() * 4;
        }
    }

    /**
     * Memory storing is skipped for bitmaps larger than getMaxMemoryValueSize(), and disk storing
     * needs both storeOnDisk and enabled. The source path is recorded whenever either store
     * happens. For "path:/a/b.png" the key is the hash of "/a/b.png", and "/a/b.png" is the
     * recorded value.
     */
    private void storeBitmap(final String path, final Bitmap bitmap, boolean storeOnDisk) {
        int maxBitmapSize = getMaxMemoryValueSize();
        int bmpSize = MemeUtils.getBitmapSize(bitmap);


        final String ck = toKey(path);

        if(bmpSize <= maxBitmapSize) {
            if(path.startsWith("path:")) {
                sourcePaths.put(ck, path.substring(5));
            } else {
                sourcePaths.put(ck, path);
            }
            putInMemory(ck, bitmap, false);
        }

        if(storeOnDisk && enabled) {
            if(path.startsWith("path:")) {
                sourcePaths.put(ck, path.substring(5));
            } else {
                sourcePaths.put(ck, path);
            }
            putOnDisk(ck, bitmap);
        }
    }

    /**
     * Evicted entries keep their sourcePaths record; only a non-evicting removal drops it.
     */
    @Override
    protected void entryRemoved(boolean evicted, final String key, final Bitmap oldValue, final Bitmap newValue) {
        final String entryKey = key;
        final String filePath = sourcePaths.get(entryKey);

        if(oldValue != null && (evicted)) {
            if(filePath != null && !filePath.startsWith("http")) {
                if(filePath.startsWith("content")) {

                }
            }
        }

        if(!evicted) {
            sourcePaths.remove(entryKey);
        }
    }


    /**
     * isNormal, fromDisk and size go straight to getValue. A found bitmap whose key has no source
     * record gets one, so bitmaps loaded from disk can also be removed by prefix.
     */
    public Bitmap getBitmap(String url, boolean isNormal, boolean fromDisk, int size) {
        if(url == null)
            return null;

        final String ck = toKey(url);
        Bitmap result = getValue(ck, isNormal, fromDisk, size);



        if(result != null && !sourcePaths.containsKey(ck)) {
            if(url.startsWith("path:")) {
                sourcePaths.put(ck, url.substring(5));
            } else {
                sourcePaths.put(ck, url);
            }
        }
        return result;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Runs the codec directly without touching either cache layer and returns null if decoding
     * yields nothing or throws IOException. A sourceMax of zero or less uses the default decode
     * bound.
     */
    public Bitmap decodeBitmap(byte[] data, int sourceMax) {
        Bitmap result = null;

        try {
            result = getCodec().decode(data, sourceMax);
        } catch(final IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * storage 0 asks the disk cache for the hashed key. Any other value checks for a plain file
     * named by that hash in the cache directory, as writeBytes writes it for a non-zero storage.
     */
    public boolean exists2(final String key, int storage) {
        boolean result = false;

        if(storage == 0) {
            final String ck = toKey(key);
            result = containsOnDisk(ck);
        } else {
            String filePath2 = getFilePath(key);
            if(filePath2 != null) {
                result = new File(filePath2).exists();
            }
        }

        return result;
    }

    public boolean isCached(final String key) {
        return exists2(key, 0);
    }


    public Bitmap getBitmap(final String key) {
        return getBitmap(key, true, true, -1);
    }

    /**
     * "path:/x" and "/x" map to the same key, so both spellings address one entry.
     */
    public String toKey(String url) {
        if(url.startsWith("path:")) {
            url = url.substring(5);
        }

        return MemeUtils.sha1Hex(url);
    }

    /**
     * Looks only in the memory layer, by hashed key.
     */
    public boolean hasDiskEntry(String key) {
        return containsInMemory(toKey(key));
    }

    /**
     * Removes only the disk entry; a copy held in memory stays.
     */
    public void evict(final String key) {
        if(key != null) {
            final String ck = toKey(key);
            removeFromDisk(ck);
        }
    }

    // Moves the cached bitmap and the stored bytes of oldPath over to newPath.
    public void renameEntry(final String oldPath, final String newPath) {
        final String ck = toKey(oldPath);
        // The bitmap moves to newPath in memory only, since storeBitmap gets storeOnDisk false.
        // The stored bytes are moved separately below, under the new key's hash.
        final Bitmap bitmap = removeValue(ck, false);
        if(bitmap != null) {
            storeBitmap(newPath, bitmap, false);
        }
        final byte[] bytes = getBytes(ck);
        if(bytes != null) {
            removeFromDisk(ck);
            putBytes(toKey(newPath), bytes);
        }
    }

    /**
     * With storage 0 the bytes go through the disk cache and are flushed, and the hashed key, not
     * a path, is returned. Any other storage writes a file at getFilePath(path) and returns that
     * path. It returns null when bytes are null or empty, when the directory is unknown, or when
     * writing or closing fails.
     */
    public String writeBytes(final String path, final byte[] bytes, int storage) {
        String filePath2 = null;
        OutputStream fos = null;

        if (storage == 0) {
            final String ck = toKey(path);
            putBytes(ck, bytes);
            filePath2 = ck;

            try {
                flush();
            } catch (final IOException e) {
                e.printStackTrace();
            }
        } else if (bytes != null && bytes.length > 0) {

            filePath2 = getFilePath(path);
            if (filePath2 != null) {
                final File file = new File(filePath2);
                try {
                    fos = new BufferedOutputStream(new FileOutputStream(file));
                    fos.write(bytes);
                    // Clearing fos after a successful close keeps the finally block from closing
                    // it a second time.
                    fos.close();
                    fos = null;
                } catch (final Exception e) {
                    filePath2 = null;
                    e.printStackTrace();
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (final IOException e2) {
                            filePath2 = null;
                            e2.printStackTrace();
                        }
                    }
                }
            }
        }

        return filePath2;
    }

    public void putBitmap(final String path, final Bitmap bitmap, boolean storeOnDisk) {
        storeBitmap(path, bitmap, storeOnDisk);
        // The flush follows any disk request, even when disabled writing made storeBitmap skip the
        // disk.
        if(storeOnDisk) {
            try {
                flush();
            } catch(final IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins the cache directory and the hashed key with a slash; returns null when the cache
     * reports no directory.
     */
    public String getFilePath(final String key) {
        String result = null;

        final String ck = toKey(key);

        final String cacheDir = getDirectory();
        if (cacheDir != null) {
            result = String.format(Locale.US, "%s/%s", cacheDir, ck);
        }

        return result;
    }

    public void saveBytes(final String path, final byte[] bytes) {
        writeBytes(path, bytes, 0);
    }


    /**
     * With msgFragment true, every entry whose recorded source starts with the given prefix is
     * removed. Otherwise the single hashed key is removed and its plain file in the cache
     * directory is deleted. load is passed unchanged to removeValue.
     */
    public void removeBitmap(final String pathWithPrefix, boolean msgFragment, boolean load) {
        if(pathWithPrefix != null) {
            if(msgFragment) {
                String pathPrefix = pathWithPrefix;
                if(pathPrefix.startsWith("path:")) {
                    pathPrefix = pathPrefix.substring(5);
                }
                final Set<String> set = sourcePaths.keySet();
                final Iterator<String> it = set.iterator();
                // Keys are gathered first and removed after the loop, so the map is not changed
                // while it is being iterated.
                final ArrayList<String> removeThis = new ArrayList<String>();
                while(it.hasNext()) {
                    final String key = it.next();
                    final String val = sourcePaths.get(key);
                    if(val.startsWith(pathPrefix)) {
                        removeThis.add(key);
                    }
                }

                for(final String key : removeThis) {
                    removeValue(key, load);
                }
            } else{
                final String ck = toKey(pathWithPrefix);
                removeValue(ck, load);
                final String filePath = getFilePath(pathWithPrefix);
                if(filePath != null && filePath.length() > 0) {
                    new File(filePath).delete();
                }
            }
        }
    }

}
