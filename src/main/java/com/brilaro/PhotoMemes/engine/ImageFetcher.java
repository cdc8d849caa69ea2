/*
 * Loads, scales, rotates, caches and releases bitmaps for image views. Sources are HTTP URLs,
 * MediaStore ids, local files and app drawables, chosen by path prefixes such as http, content:,
 * mini:, micro:, screen:, path:, resource: and tmp:, and any "=s" suffix is cut off before the
 * source is read. Synchronous calls such as fetchBitmapFull look in the memory LRU, then the disk
 * cache, then the source. The load methods instead start AsyncTasks or OkHttp calls that decode
 * off the main thread and hand results, on the main thread, to listeners held weakly per key in
 * callbacksByKey, while inFlightKeys and pendingKeys keep one load or scale per key. Bitmaps no
 * view still uses go through storeBitmap, which recycles them or, from Honeycomb on, keeps mutable
 * ones in a size-sorted pool of soft references for reuse as inBitmap; most state is set up by
 * init, so init must run before any other call.
 */
package com.brilaro.PhotoMemes.engine;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.brilaro.PhotoMemes.AppConstants;
import com.brilaro.PhotoMemes.model.CalendarModel;
import com.brilaro.PhotoMemes.util.MemeUtils;
import com.brilaro.PhotoMemes.util.ScreenLayout;
import com.jni.bitmap_operations.JniBitmapHolder;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public class ImageFetcher {
	// == Constants ==
	private static final Integer ZERO = Integer.valueOf(0);
	private static final Integer ONE = Integer.valueOf(1);

	/**
	 * Shared decode options set up in init: RGB_565 with dithering, used by
	 * BitmapDrawableWorkerTask for low-color resource decodes. Null until init runs.
	 */
	public static BitmapFactory.Options rgb565Options = null;
	/**
	 * ARGB_8888 counterpart of rgb565Options without dithering, used for full-color resource
	 * decodes; also set up in init.
	 */
	private static BitmapFactory.Options argb8888Options = null;

	public static String thumbSuffix = "thumb";

	/**
	 * Bound to the main looper in init. OkHttp callbacks and renameKey post work through it, so
	 * listener calls and updates to the shared maps happen on the UI thread.
	 */
	public static Handler mainHandler = null;

	/**
	 * Headers added to every OkHttp request built here; setUserAgent fills the User-Agent entry,
	 * and the map stays empty until then.
	 */
	private static final HashMap<String, String> requestHeaders = new HashMap<String, String>();

	// == Variables ==
	private static BitmapCache diskCache = null;

	/**
	 * Listeners waiting for each key, held through weak references so a listener that is gone is
	 * skipped rather than kept alive. Each delivery path removes the key's whole set once it has
	 * notified.
	 */
	static HashMap<String, HashSet<EqualityWeakReference<ImageLoadListener>>> callbacksByKey = null;

	/**
	 * In-memory LRU sized in init; it holds display variants whose keys come from buildKey, while
	 * plain paths and MediaStore kinds go to the disk cache instead.
	 */
	private static LruCache<String, Bitmap> memoryCache;

	/**
	 * Keys with a ScaleTask running. loadScaled and fetchBitmapFull start no second scale for a
	 * key in this set, and cacheScaled removes the key when the task ends, with or without a
	 * result.
	 */
	private static HashSet<String> pendingKeys;

	/**
	 * Paths requested as preloads. When such a download finishes, an unclaimed bitmap is stored
	 * with recycle false, so it is recycled rather than put into the reuse pool.
	 */
	private static HashSet<String> preloadKeys;

	/**
	 * Request type for each in-flight key (0 decodes a bitmap, other values only store the
	 * download); entries are removed together with inFlightKeys.
	 */
	private static HashMap<String, Integer> requestTypes;

	/**
	 * Keys whose load is running. A second request for a key in this set only adds its listener,
	 * and each delivery path removes the key when it has notified.
	 */
	private static HashSet<String> inFlightKeys;

	/**
	 * Released mutable bitmaps held by soft references, ordered by SoftBitmapSizeComparator and
	 * offered to decodes as inBitmap. It stays null below Honeycomb, which turns pooling off, and
	 * every change to it is made while synchronized on the set itself.
	 */
	private static TreeSet<SoftValue<Bitmap>> sortedBitmapPool;

	/**
	 * Maps a pooled bitmap's hashCode to the key it was loaded under, so recoverFromPool can hand
	 * it back for the same key; kept in step with sortedBitmapPool under the same lock.
	 */
	private static SparseArrayCompat<String> poolKeys;

	/**
	 * Native bitmap holders by path, wrapped in a synchronized map because background tasks remove
	 * from it. Loaders take a holder out and turn it into a bitmap before decoding anew;
	 * releaseView, removeHolder and clearAll pass leftovers to the shared session.
	 */
	private static Map<String, JniBitmapHolder> pendingHolders;

	/**
	 * Application context taken in init, so no Activity is kept by this static field.
	 */
	private static Context appContext;
	/**
	 * Views showing a bitmap, keyed by the bitmap's hashCode. storeBitmap and releaseView only
	 * free a bitmap once its set holds no live view.
	 */
	static SparseArrayCompat<HashSet<EqualityWeakReference<ImageView>>> viewsByKey;

	/**
	 * IntegerLruCache sized in init; a path's entry is dropped when its view or holder is
	 * released, or all at once in clearAll.
	 */
	private static LruCache<String, Integer> sizeCache;
	/**
	 * Held around file and resource decodes, holder recovery, downscaling and HTTP response
	 * decoding, so these run one at a time.
	 */
	private static final Object lock = new Object();
	/**
	 * Shared by every buildKey call, which resets it first; calls must therefore not overlap
	 * across threads.
	 */
	private static final StringBuilder keyBuilder = new StringBuilder();
	/**
	 * Sent as User-Agent by downloadBytes; set through setUserAgent.
	 */
	private static String userAgent;
	/**
	 * Seeded in init; saveThumbnail adds a random number to each file name, so two saves of one
	 * URL in the same second get different files.
	 */
	private static Random random;
	/**
	 * Decoded resource bitmaps by resource id, filled by BitmapDrawableWorkerTask and emptied by
	 * takeBitmaps.
	 */
	private static final SparseArrayCompat<Bitmap> drawableCache = new SparseArrayCompat<Bitmap>();
	/**
	 * Views waiting for a resource id that is being decoded. An entry also marks the id as in
	 * progress, so displayResourceOrient and preload start no second task for it.
	 */
	private static final SparseArrayCompat<HashSet<EqualityWeakReference<View>>> viewTags = new SparseArrayCompat<HashSet<EqualityWeakReference<View>>>();
	/**
	 * Orientation each resource id was last shown in, created on first use by
	 * displayResourceOrient.
	 */
	private static SparseArrayCompat<Integer> configOrientations;

	/**
	 * Width that fits inside imgW x imgH while keeping the origW x origH aspect, rounded down to
	 * even. Both zero gives origW; imgW zero scales by height, for example imgH 300 with 400x200
	 * gives 600; imgH zero keeps imgW. With imgW 1000, imgH 500 and a 4000x3000 image, 1000 times
	 * 0.75 exceeds 500, so the width becomes 500 / 0.75 = 666. decodeResponse also calls it with
	 * the axes swapped to get a height.
	 */
	public static int fitDimension(int imgW, int imgH, int origW, int origH) {
		int newImgW = imgW;

		if (imgW == 0 && imgH == 0) {
			newImgW = origW;
		} else if (imgW == 0) {
			newImgW = (int) (((double) imgH / origH) * origW);
		} else if (imgH != 0) {
			double aspectRatio = (double) origH / (double) origW;
			if (imgW * aspectRatio > imgH) {
				newImgW = (int) ((double) imgH / aspectRatio);
			}
		}

		// Round down to make this an even number
		if (newImgW % 2 != 0) {
			newImgW -= 1;
		}

		return newImgW;
	}

	/**
	 * Bytes per pixel for a config: 4 for ARGB_8888, 2 for RGB_565 and ARGB_4444, and 1 for
	 * anything else, a null config included. canReuse uses it to size a decode.
	 */
	private static int bytesPerPixel(Bitmap.Config config) {
		int bpp = 1;
		if (config == Bitmap.Config.ARGB_8888) {
			bpp = 4;
		} else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
			bpp = 2;
		} else if (config == Bitmap.Config.ALPHA_8) {
			bpp = 1;
		}

		return bpp;
	}

	/**
	 * Load a thumbnail from MediaStore, decoded within the required dimension. If no thumbnail file is found,
	 * the thumbnail is requested from MediaStore directly.
	 * 
	 * @param mediaId MediaStore media id.
	 * @param kind MediaStore thumbnail kind.
	 * @param reqDimen requested long side length.
	 * @return the thumbnail bitmap, or null.
	 */
	private static Bitmap loadMiniThumbnail(long mediaId, int kind, int reqDimen) {
		ContentResolver cr = appContext.getContentResolver();
		Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, mediaId, kind,
				AppConstants.THUMBNAIL_PROJECTION);
		String miniThumbPath = null;
		// Only the first row is read; column 1 is taken as the thumbnail's file path.
		if (cursor != null && cursor.moveToFirst()) {
			cursor.getLong(0);
			miniThumbPath = cursor.getString(1);
		}
		// The cursor is closed whether or not a row came back.
		if (cursor != null) {
			cursor.close();
		}

		Bitmap thumbnailBitmap = null;
		if (miniThumbPath != null) {
			// Decoded with thumbnail false, so the file is read even when it needs no
			// downsampling.
			thumbnailBitmap = decodeFile(new File(miniThumbPath), reqDimen, false);
		}

		// If there was no file path or its decode failed, MediaStore is asked for the thumbnail
		// directly with default options, so no sample size applies on this path.
		if (thumbnailBitmap == null) {
			BitmapFactory.Options bfo = null;
			thumbnailBitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, mediaId, kind, bfo);
		}

		return thumbnailBitmap;
	}

	/**
	 * Resolves a drawable by name through getIdentifier, then decodes it in two passes: bounds
	 * first to pick a power-of-two sample size for reqDimen, then pixels. Any exception is printed
	 * and gives null.
	 */
	private static Bitmap loadResourceBitmap(Context context, String path, int reqDimen) {
		int resId = context.getResources().getIdentifier(path, "drawable",
				context.getApplicationInfo().packageName);
		Bitmap bitmap = null;
		try {
			Resources res = context.getResources();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeResource(res, resId, options);
			options.inSampleSize = calculateSampleSize(options, reqDimen);
			options.inJustDecodeBounds = false;
			options.inDither = false;
			// inScaled false keeps density scaling out, so the sample size from the bounds pass
			// matches the decoded size.
			options.inScaled = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeResource(res, resId, options);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Synchronously load a bitmap for the given path within the required dimension.
	 * 
	 * @param context Application context.
	 * @param path Bitmap path.
	 * @param rect Rect specifying required dimension.
	 * @return the output bitmap, or null if it doesn't exist.
	 */
	public static Bitmap loadBitmap(Context context, String path, Rect rect) {
		// Longest requested side, or -1 with no rect, which calculateSampleSize treats as no
		// downsampling.
		int reqDimen = Math.max(rect != null ? rect.width() : -1, rect != null ? rect.height() : -1);
		Bitmap bitmap = null;
		// Everything from the first "=s" on is dropped, so "path:/a/b.jpg=s200" becomes
		// "path:/a/b.jpg".
		int routingIndex = path.indexOf("=s");
		if (routingIndex != -1) {
			path = path.substring(0, routingIndex);
		}

		// The tmp: prefix is stripped before the others are checked, so "tmp:path:/x.jpg" is read
		// like "path:/x.jpg".
		if (path.startsWith("tmp:")) {
			path = path.substring(4);
		}

		if (path.startsWith("path:")) {
			String cleanPath = path.substring(5);
			File file = new File(cleanPath);
			if (file.exists()) {
				bitmap = decodeFile(file, reqDimen, false);
			}
		} else if (path.startsWith("resource:")) {
			// Text after resource: is a drawable name resolved in this app's package.
			bitmap = loadResourceBitmap(context, path.substring(9), reqDimen);
		} else {
			// Anything else is taken as a plain file path; a missing file gives null.
			File file = new File(path);
			if (file.exists()) {
				bitmap = decodeFile(file, reqDimen, false);
			}
		}

		return bitmap;
	}

	/**
	 * Rotates through a native holder by 90 (clockwise), 270 (counter-clockwise) or 180 degrees;
	 * any other value applies no rotation but still returns the bitmap from getBitmapAndFree.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		JniBitmapHolder bitmapHolder = new JniBitmapHolder(bitmap);
		if (degrees == 90) {
			bitmapHolder.rotateBitmapCw90();
		} else if (degrees == 270) {
			bitmapHolder.rotateBitmapCcw90();
		} else if (degrees == 180) {
			bitmapHolder.rotateBitmap180();
		}

		return bitmapHolder.getBitmapAndFree();
	}

	/**
	 * Transform a bitmap using the required dimensions and rotation. Works in place, if possible.
	 * 
	 * @param bitmap the input bitmap.
	 * @param newW the destination width, 0 for height only.
	 * @param newH the destination height, 0 for width only.
	 * @param scaleType the scale type (causes crop or fill).
	 * @param rotation clockwise rotation amount.
	 * @param rotX additional rotation angle.
	 * @param rotY x pivot of the additional rotation.
	 * @param rotZ y pivot of the additional rotation.
	 * @return the transformed bitmap (same as input, if no transform was needed).
	 */
	public static Bitmap transformBitmap(Bitmap bitmap, int newW, int newH, ScaleType scaleType,
			int rotation, float rotX, int rotY, int rotZ) {
		// With no positive target side the input comes back unchanged, even when rotation is
		// non-zero.
		if (newW > 0 || newH > 0) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			// If target is within width/height dimensions, don't scale - it is already scaled
			if (newW > 0 && newH > 0) {
				if (newW >= w && newH >= h) {
					if (rotation != 0) {
						Matrix m = new Matrix();
						m.postRotate((float) rotation);

						// createBitmap may return the input itself; the input is only recycled
						// when a new bitmap was made, so the returned reference stays valid.
						Bitmap op = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
						if (op != bitmap) {
							bitmap.recycle();
							bitmap = op;
						}
					}

					return bitmap;
				}

			} else {
				// Only one side given: the larger of the two values bounds the bitmap's longest
				// side.
				int dimen = Math.max(newH, newW);
				// If target is within dimensions, don't scale - it is already scaled
				if (Math.max(h, w) <= dimen) {
					if (rotation != 0) {
						Matrix m = new Matrix();
						m.postRotate((float) rotation);

						Bitmap op = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);
						if (op != bitmap) {
							bitmap.recycle();
							bitmap = op;
						}
					}

					return bitmap;
				}
			}

			// Do actual transformation
			int offsetX = 0;
			int offsetY = 0;
			Matrix op = new Matrix();
			// The extra rotation by rotX turns around (rotY, rotZ) when both are non-negative and
			// around the origin otherwise; MediaStoreTask passes 0 and -1, -1, which adds none.
			if (rotX != 0) {
				if (rotY >= 0 && rotZ >= 0) {
					op.setRotate(rotX, rotY, rotZ);
				} else {
					op.setRotate(rotX);
				}
			}
			// Center crop takes the larger of the two scales and crops the source to the target's
			// aspect, centered. A 4000x3000 bitmap to 1000x1000 gives scaleX 0.25 and scaleY
			// 0.333, so the scale is 0.333, w becomes ceil(0.75 * 4000) = 3000 and offsetX is 500:
			// a 3000x3000 crop from x 500 scaled to 1000x1000.
			if (scaleType == ScaleType.CENTER_CROP) {
				float scaleX = 1.0f;
				float scaleY = 1.0f;
				if (newW > 0 && newH > 0) {
					scaleX = (float) newW / (float) w;
					scaleY = (float) newH / (float) h;
				} else {
					int dimen = Math.max(newH, newW);
					scaleX = (float) dimen / (float) w;
					scaleY = (float) dimen / (float) h;
				}

				float scale = 1.0f;
				if (scaleX > scaleY) {
					scale = scaleX;
					h = (int) Math.ceil((scaleY / scaleX) * h);
					offsetY = (bitmap.getHeight() - h) / 2;
				} else {
					scale = scaleY;
					w = (int) Math.ceil((scaleX / scaleY) * w);
					offsetX = (bitmap.getWidth() - w) / 2;
				}

				op.preScale(scale, scale);

			} else if (scaleType == ScaleType.CENTER_INSIDE) {
				float scale = 1.0f;
				if (newW > 0 && newH > 0) {
					float scaleX = (float) newW / (float) w;
					float scaleY = (float) newH / (float) h;
					scale = scaleX < scaleY ? scaleX : scaleY;
				} else {
					int dimen = Math.max(newH, newW);
					if (w > h) {
						scale = (float) dimen / (float) w;
					} else {
						scale = (float) dimen / (float) h;
					}
				}

				op.preScale(scale, scale);
			} else if (newW != 0 || newH != 0) {
				if (newW != w || newH != h) {
					op.preScale(newW != 0 ? (float) newW / (float) w : (float) newH / (float) h,
							newH != 0 ? (float) newH / (float) h : (float) newW / (float) w);
				}
			}
			// preRotate puts the quarter-turn before the scale and the extra rotation, so it acts
			// on the source pixels first.
			if (rotation != 0) {
				op.preRotate((float) rotation);
			}

			// Filtering is on; the source is recycled once a new bitmap exists.
			Bitmap op2 = Bitmap.createBitmap(bitmap, offsetX, offsetY, w, h, op, true);
			if (op2 != bitmap) {
				bitmap.recycle();
				bitmap = op2;
			}
		}

		return bitmap;
	}

	/**
	 * Scale the input bitmap to the required dimension. This operation may happen asynchronously. In that case, a
	 * callback is used to
	 * return the result.
	 * 
	 * @param bitmap bitmap, input bitmap.
	 * @param key String, input bitmap key
	 * @param diplayKey String, scaled bitmap key
	 * @param touchArea Rect, area used to build the scaled key.
	 * @param clipArea Rect, required dimension.
	 * @param listener ImageLoadListener, callback handler.
	 * @return the cached scaled bitmap, the input bitmap if no scaling is needed, or null while scaling.
	 */
	public static Bitmap loadScaled(Bitmap bitmap, String key, String diplayKey, Rect touchArea,
			Rect clipArea, boolean checkPool, ImageLoadListener listener) {
		// Key of the scaled variant; a memory hit is returned at once.
		String fetchKey = buildKey(key, diplayKey, touchArea);
		Bitmap result = getFromMemory(fetchKey);
		// While a scale for this key is pending, null comes back and nothing new is started.
		if (result == null && !pendingKeys.contains(fetchKey)) {
			int allocW = bitmap.getWidth();
			int allocH = bitmap.getHeight();
			int dimen = Math.max(clipArea.width(), clipArea.height());
			// Only a long side more than 10 px over the target starts a scale; 1030 against 1024
			// returns the input as it is.
			if ((allocW >= allocH && allocW - dimen > 10) ||
					(allocH > allocW && allocH - dimen > 10)) {
				pendingKeys.add(fetchKey);
				if (listener != null) {
					HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey.get(fetchKey);
					if (callbacks == null) {
						callbacks = new HashSet<EqualityWeakReference<ImageLoadListener>>();
						callbacksByKey.put(fetchKey, callbacks);
					}

					callbacks.add(new EqualityWeakReference<ImageLoadListener>(listener));
				}
				// After Honeycomb the task runs on the thread pool so scales run in parallel;
				// before, execute() is used.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
					new ScaleTask(bitmap, fetchKey, key, dimen).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new ScaleTask(bitmap, fetchKey, key, dimen).execute();
				}
			} else {
				result = bitmap;
			}
		}

		return result;
	}

	/**
	 * Walks the pool in comparator order, drops entries that were collected or are immutable, and
	 * takes out the first bitmap canReuse accepts, with its poolKeys entry. Null when the pool is
	 * missing or empty.
	 */
	private static Bitmap findReusableBitmap(BitmapFactory.Options options) {
		Bitmap reuse = null;
		if (sortedBitmapPool == null || sortedBitmapPool.isEmpty()) {
			return reuse;
		}

		synchronized (sortedBitmapPool) {
			Bitmap b = null;
			Iterator<SoftValue<Bitmap>> iter = sortedBitmapPool.iterator();
			while (iter.hasNext()) {
				Bitmap test = iter.next().get();
				// Remove if the bitmap has been collected or is immutable
				if (test == null || !test.isMutable()) {
					iter.remove();
					if (test != null) {
						poolKeys.remove(test.hashCode());
					}

					continue;
				}

				// Check if the bitmap can be reused for the options. If it can, remove it from
				// the set and return it. Otherwise, leave it in the set.
				if (canReuse(test, options)) {
					b = test;
					iter.remove();
					poolKeys.remove(test.hashCode());
					break;
				}
			}
			if (b != null) {
				reuse = b;
			}
		}

		return reuse;
	}

	/**
	 * Decode a bitmap from the given file.
	 * 
	 * @param file File, input file.
	 * @param reqDimen int, requested long side length.
	 * @param thumbnail boolean, if true the file is only decoded when it needs downsampling.
	 * @return the output bitmap, or null if nothing was decoded.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static Bitmap decodeFile(File file, int reqDimen, boolean thumbnail) {
		// Runs under lock: a bounds pass, a sample size for reqDimen, then the pixel decode from a
		// second stream.
		Bitmap result = null;
		synchronized (lock) {
			try {
				// Decode image size
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				FileInputStream test = new FileInputStream(file);
				BitmapFactory.decodeStream(test, null, o);
				test.close();
				// Find the correct scale value. It should be the power of 2
				int scale = calculateSampleSize(o, reqDimen);
				// Decode with inSampleSize
				if (scale > 1 || !thumbnail) {
					o.inSampleSize = scale;
					o.inJustDecodeBounds = false;
					o.inPreferredConfig = Bitmap.Config.ARGB_8888;
					o.inScaled = false;
					// configureReuse may set inBitmap from the pool and marks the result mutable
					// so it can be pooled later.
					configureReuse(o, reqDimen);

					boolean failedInjectingBitmap = false;
					FileInputStream now = new FileInputStream(file);
					try {
						result = BitmapFactory.decodeStream(now, null, o);
					} catch (IllegalArgumentException e) {
						failedInjectingBitmap = true;
					}

					// The rejected candidate is recycled and the decode is repeated without
					// inBitmap.
					if (result == null && failedInjectingBitmap && o.inBitmap != null) {
						o.inBitmap.recycle();
						o.inBitmap = null;

						// The failed decode consumed the stream, so read the file again
						now.close();
						now = new FileInputStream(file);
						result = BitmapFactory.decodeStream(now, null, o);
					}

					now.close();
				}
			} catch (FileNotFoundException e) {
				// A missing file yields no bitmap
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Bytes come from the disk cache, or else from a blocking HTTP download that is saved to the
	 * cache before decoding; it must not run on the main thread. Null when no bytes are found.
	 */
	public static Bitmap decodeCachedBytes(String path, int reqDimen) {
		Bitmap result = null;
		String key = diskCache.toKey(path);
		byte[] bytes = diskCache.getBytes(key);
		if (bytes == null || bytes.length == 0) {
			try {
				bytes = downloadBytes(path);
				if (bytes != null && bytes.length > 0) {
					diskCache.saveBytes(path, bytes);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bytes != null && bytes.length > 0) {
			result = diskCache.decodeBitmap(bytes, reqDimen);
		}
		return result;
	}

	/**
	 * fetchBitmapFull with full true, so a miss reads the source.
	 */
	public static Bitmap fetchBitmap(String path, long mediaId, Rect rect, String diplayPath,
			boolean checkPool, ImageLoadListener listener) {
		return fetchBitmapFull(path, mediaId, rect, diplayPath, checkPool, listener, true);
	}

	/**
	 * Synchronous lookup: memory under the display key, then disk cache, and only when full is set
	 * a second disk lookup and the source itself. A memory hit returns at once with no scale
	 * check.
	 */
	public static Bitmap fetchBitmapFull(String path, long mediaId, Rect rect, String diplayPath,
			boolean checkPool, ImageLoadListener listener, boolean full) {
		int reqW = rect != null ? rect.width() : -1;
		int reqH = rect != null ? rect.height() : -1;
		int dimen = Math.max(reqW, reqH);
		// With a display path the key is buildKey's variant key; otherwise the raw path.
		String key = diplayPath != null ? buildKey(path, diplayPath, rect) : path;
		Bitmap bitmap = memoryCache.get(key);
		if (bitmap == null) {
			bitmap = diskCache.getBitmap(path, false, false, dimen);
			if (bitmap == null && full) {
				bitmap = diskCache.getBitmap(path, true, false, dimen);
				if (bitmap == null) {
					// Content URIs with a display path are read from MediaStore thumbnails;
					// everything else goes to loadBitmap.
					if (diplayPath != null && path.startsWith("content")) {
						bitmap = loadFromMediaStore(path, -1L, rect);
					} else {
						bitmap = loadBitmap(appContext, path, rect);
					}
				}
				if (bitmap != null) {
					// Plain paths and MediaStore kinds are stored in the disk cache under the
					// path; other display variants go to memoryCache under the variant key.
					if (diplayPath == null || path.startsWith("mini:") || path.startsWith("micro:") ||
							path.startsWith("screen:") || path.startsWith("content")) {
						diskCache.putBitmap(path, bitmap, false);
					} else {
						memoryCache.put(key, bitmap);
					}
				}
			}

			// Check size for scaling. If too large,
			// scale the image
			if (bitmap != null && checkPool) {
				int allocW = bitmap.getWidth();
				int allocH = bitmap.getHeight();
				if ((reqW > 0 && reqH > 0 && allocW - reqW > 10 && allocH - reqH > 10) &&
						!pendingKeys.contains(key)) {
					pendingKeys.add(key);
					if (listener != null) {
						HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey
								.get(key);
						if (callbacks == null) {
							callbacks = new HashSet<EqualityWeakReference<ImageLoadListener>>();
							callbacksByKey.put(key, callbacks);
						}
						callbacks.add(new EqualityWeakReference<ImageLoadListener>(listener));
					}

					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
						new ScaleTask(bitmap, key, path, Math.max(reqW, reqH)).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						new ScaleTask(bitmap, key, path, Math.max(reqW, reqH)).execute();
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Tries the disk cache, then the pool for a bitmap registered under the same key
	 * (case-insensitive) that is at least as wide or as tall as asked. A match leaves the pool and
	 * is put back in the disk cache under the key.
	 */
	public static Bitmap recoverFromPool(String key, ImageLoadListener listener, int reqW,
			int reqH) {
		Bitmap result = diskCache.getBitmap(key, false, false, -1);
		if (result == null && sortedBitmapPool != null) {
			Bitmap b = null;
			SoftValue<Bitmap> instance = null;
			synchronized (sortedBitmapPool) {
				Iterator<SoftValue<Bitmap>> iter = sortedBitmapPool.iterator();
				while (iter.hasNext()) {
					instance = iter.next();
					// Null and collected entries are dropped while scanning.
					if (instance == null) {
						iter.remove();
						continue;
					}

					Bitmap test = instance.get();
					if (test == null) {
						iter.remove();
						continue;
					}

					// The pool is searched by key through the bitmap's hashCode, as poolKeys is
					// filled.
					String poolKey = poolKeys.get(test.hashCode());
					if (poolKey != null &&
							poolKey.equalsIgnoreCase(key) &&
							(test.getWidth() >= reqW || test.getHeight() >= reqH)) {
						b = test;
						iter.remove();
						break;
					}
				}

				if (b != null) {
					if (instance != null) {
						sortedBitmapPool.remove(instance);
					}
					poolKeys.remove(b.hashCode());
				}
			}
			if (b != null) {
				result = b;
				diskCache.putBitmap(key, result, false);
			}
		}

		return result;
	}

	/**
	 * Wraps the cached resource bitmap in a new drawable; with nothing cached the drawable has a
	 * null bitmap.
	 */
	public static final BitmapDrawable getCachedDrawable(int id) {
		Bitmap result = drawableCache.get(id);
		return new BitmapDrawable(appContext.getResources(), result);
	}

	/**
	 * Resolves the path to an absolute path.
	 * 
	 * @param path String path can be an absolute path, http path, MediaStore path or a temp path.
	 * @param mediaId MediaStore media id.
	 * 
	 * @return file path if path exists either in HTTP disk cache or in the file system, null otherwise.
	 */
	public static String resolvePath(String path, long mediaId) {
		// HTTP paths resolve to the disk cache's file when exists2(path, 1) holds; null otherwise.
		if (path.startsWith("http")) {
			if (diskCache.exists2(path, 1)) {
				return diskCache.getFilePath(path);
			}
		} else {
			File file = new File(path);
			if (file.exists()) {
				return path;
			}
			// A missing local file is looked for by name in each local directory, first match
			// wins: "/old/a.jpg" can resolve to "<localDir>/a.jpg".
			String name = file.getName();
			for (String dirPath : StorageManager.getInstance().getLocalDirs()) {
				if (dirPath != null) {
					File exists = new File(dirPath, name);
					if (exists.exists()) {
						return exists.getAbsolutePath();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Variant key "display:path_width"; the height is not part of it. Display "grid", path
	 * "/a.jpg" and a 200x150 rect give "grid:/a.jpg_200"; no rect gives "_-1".
	 */
	private static String buildKey(String path, String diplayPath, Rect rect) {
		keyBuilder.setLength(0);
		keyBuilder.append(diplayPath);
		keyBuilder.append(':');
		keyBuilder.append(path);
		keyBuilder.append('_');
		keyBuilder.append(rect != null ? rect.width() : -1);

		return keyBuilder.toString();
	}

	/**
	 * Empties pool and poolKeys together under the pool's lock; the bitmaps are not recycled here.
	 */
	public static void clearPool() {
		if (sortedBitmapPool != null) {
			synchronized (sortedBitmapPool) {
				sortedBitmapPool.clear();
				poolKeys.clear();
			}
		}
	}

	/**
	 * Register a view with the given key.
	 * 
	 * @param key the bitmap key.
	 * @param view the view to register.
	 */
	public static void registerView(int key, EqualityWeakReference<ImageView> view) {
		// Keys are bitmap hashCodes, the same ones storeBitmap and releaseView look up.
		HashSet<EqualityWeakReference<ImageView>> views = viewsByKey.get(key);
		if (views == null) {
			views = new HashSet<EqualityWeakReference<ImageView>>();
			viewsByKey.put(key, views);
		}

		views.add(view);
	}

	/**
	 * Must run before any other call: it builds the handler, disk and memory caches, pool, maps
	 * and shared decode options from the screen layout and heap size.
	 */
	public static void init(Context context) {
		mainHandler = new Handler(Looper.getMainLooper());
		appContext = context.getApplicationContext();

		// Pixel extents of the grid; the larger one sizes the memory cache.
		int widthPx = ScreenLayout.scaledColumnWidthPx * ScreenLayout.columnWidthPx;
		int heightPx = ScreenLayout.cellHeightPx * ScreenLayout.rowCount;
		int longSideMax = widthPx > heightPx ? widthPx : heightPx;

		// 248 bytes per pixel of the long side, capped at 2.5 MiB: longSideMax 2000 gives 496000
		// bytes, while 20000 would hit the 2621440 cap.
		int memBytes = 4 * 31 * 2 * longSideMax;
		if (memBytes > (5 * 1024 * 1024) / 2) {
			memBytes = (5 * 1024 * 1024) / 2;
		}

		// Bytes of a square ARGB bitmap as tall as the photo area, passed to the disk cache.
		int favoriteBytes = ScreenLayout.getPhotoAreaHeight() * ScreenLayout.getPhotoAreaHeight() * 4;
		int thumbnailBytes = (int) (favoriteBytes * 3 * 1.5);
		// A quarter of the maximum heap, taken in KiB first and then turned back into bytes: a 256
		// MiB heap gives 64 MiB.
		int maxBytes = ((int) (Runtime.getRuntime().maxMemory() / 1024)) / 4;
		maxBytes *= 1024;

		int picsPerFolder = 260;
		int favoritesSize = 30 * 1024 * 1024;

		int reqSize = ScreenLayout.widthPx > ScreenLayout.longSidePx ? ScreenLayout.widthPx : ScreenLayout.longSidePx;
		try {
			diskCache = new BitmapCache(new File(StorageManager.getInstance().getCacheDirectory()),
					picsPerFolder, maxBytes, favoritesSize, favoriteBytes, reqSize);
		} catch (IOException e) {
			e.printStackTrace();
			// A cache folder that can't be made or written (a card gone or read-only) gives way to
			// one in the app's own cache, as every fetch, load and store below needs a cache.
			try {
				diskCache = new BitmapCache(new File(appContext.getCacheDir(), "cache"),
						picsPerFolder, maxBytes, favoritesSize, favoriteBytes, reqSize);
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}

		memoryCache = new BitmapLruCache(memBytes);
		callbacksByKey = new HashMap<String, HashSet<EqualityWeakReference<ImageLoadListener>>>();
		pendingKeys = new HashSet<String>();
		preloadKeys = new HashSet<String>();
		requestTypes = new HashMap<String, Integer>();
		inFlightKeys = new HashSet<String>();
		random = new Random(System.currentTimeMillis());

		// inBitmap reuse needs Honeycomb, so below it the pool and poolKeys stay null and every
		// pooling branch falls back to recycling.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Comparator<SoftValue<Bitmap>> c = new SoftBitmapSizeComparator();
			sortedBitmapPool = new TreeSet<SoftValue<Bitmap>>(c);
			poolKeys = new SparseArrayCompat<String>();
		}

		// Synchronized because background tasks remove holders while the main thread reads the
		// map.
		pendingHolders = Collections.synchronizedMap(new HashMap<String, JniBitmapHolder>());

		// Capacity in KiB of shortSidePx * widthPx * 12 bytes, rounded: 1080 by 1080 gives
		// 13996800 bytes, 13668.75 KiB, so 13669.
		int maxPortraitPixels = ScreenLayout.shortSidePx * ScreenLayout.widthPx * 4 * 3;
		int size = (int) (((double) maxPortraitPixels / 1024.0) + 0.5);
		sizeCache = new IntegerLruCache(size);

		viewsByKey = new SparseArrayCompat<HashSet<EqualityWeakReference<ImageView>>>();

		rgb565Options = new BitmapFactory.Options();
		rgb565Options.inDither = true;
		rgb565Options.inPreferredConfig = Bitmap.Config.RGB_565;

		argb8888Options = new BitmapFactory.Options();
		argb8888Options.inDither = false;
		argb8888Options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	public static void saveDecoded(Bitmap bitmap, String key, boolean isFile) {
		diskCache.putBitmap(key, bitmap, isFile);
	}

	/**
	 * Only large decodes take part: both the request and the image's long side must reach the
	 * photo area height. Options must already hold outWidth and outHeight from a bounds pass.
	 * inMutable is set whenever the pool exists, so the result can be pooled later even when no
	 * candidate is found.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void configureReuse(BitmapFactory.Options options, int reqDimen) {
		// Only large decodes take part in bitmap reuse
		if (reqDimen >= ScreenLayout.getPhotoAreaHeight() &&
				Math.max(options.outHeight, options.outWidth) >= ScreenLayout.getPhotoAreaHeight()) {
			Bitmap reuse = findReusableBitmap(options);

			if (sortedBitmapPool != null) {
				options.inMutable = true;
			}

			if (reuse != null) {
				options.inBitmap = reuse;
			}
		}
	}

	/**
	 * The same center-crop math as transformBitmap, written as inclusive coordinates into result.
	 * A 4000x3000 bitmap with a 1000x1000 rect gives left 500, top 0, right 3499, bottom 2999.
	 */
	public static final void computeCropRect(Rect result, Bitmap bitmap, Rect rect) {
		int reqW = rect.width();
		int reqH = rect.height();
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		int offsetX = 0;
		int offsetY = 0;
		if (reqW > 0 && reqH > 0) {
			scaleX = (float) reqW / (float) w;
			scaleY = (float) reqH / (float) h;
		} else {
			int dimen = Math.max(reqH, reqW);
			scaleX = (float) dimen / (float) w;
			scaleY = (float) dimen / (float) h;
		}

		if (scaleX > scaleY) {
			h = (int) Math.ceil((scaleY / scaleX) * h);
			offsetY = (bitmap.getHeight() - h) / 2;
		} else {
			w = (int) Math.ceil((scaleX / scaleY) * w);
			offsetX = (bitmap.getWidth() - w) / 2;
		}
		result.left = offsetX;
		result.top = offsetY;
		result.right = (result.left + w) - 1;
		result.bottom = (result.top + h) - 1;
	}

	/**
	 * Shows a drawable resource in ARGB_8888 without the orientation check.
	 */
	public static final void displayResource(View container, int id) {
		displayResourceConfig(container, id, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Delegates to displayResourceOrient without the orientation check.
	 */
	public static final void displayResourceConfig(View container, int id, Bitmap.Config config) {
		displayResourceOrient(container, id, Bitmap.Config.ARGB_8888, false);
	}

	public static final void displayResourceOrient(View container, int id, Bitmap.Config config,
			boolean checkOrientation) {
		// With checkOrientation, a cached bitmap is dropped when the id was last shown in the
		// other orientation or never recorded (cachedOrientation -1), so it is decoded again.
		if (checkOrientation) {
			int currentOrientation = appContext.getResources().getConfiguration().orientation;
			boolean isPortrait = currentOrientation != Configuration.ORIENTATION_LANDSCAPE;
			if (configOrientations == null) {
				configOrientations = new SparseArrayCompat<Integer>();
			}
			int cachedOrientation = -1;
			if (configOrientations.indexOfKey(id) >= 0) {
				cachedOrientation = configOrientations.get(id);
			}
			if ((isPortrait && cachedOrientation != 0) || (!isPortrait && cachedOrientation != 1)) {
				drawableCache.remove(id);
			}
			configOrientations.put(id, isPortrait ? ZERO : ONE);
		}

		// A cached bitmap is set at once: as image on an ImageView, as background on any other
		// view.
		Bitmap bitmap = drawableCache.get(id);
		if (bitmap != null) {
			BitmapDrawable drawable = new BitmapDrawable(appContext.getResources(), bitmap);
			if (ImageView.class.isInstance(container)) {
				((ImageView) container).setImageDrawable(drawable);
			} else {
				if (Build.VERSION.SDK_INT >= 16) {
					container.setBackground(drawable);
				} else {
					container.setBackgroundDrawable(drawable);
				}
			}

		} else {
			// The id goes into the tag so the worker only fills this view if it still shows the
			// same id when the decode ends; the view is cleared meanwhile.
			container.setTag(Integer.valueOf(id));
			if (ImageView.class.isInstance(container)) {
				((ImageView) container).setImageDrawable(null);
			} else {
				container.setBackgroundResource(0);
			}

			HashSet<EqualityWeakReference<View>> views = null;
			// An existing entry means a decode is already running, so the view only joins the
			// waiting set.
			if (viewTags.indexOfKey(id) >= 0) {
				views = viewTags.get(id);
				views.add(new EqualityWeakReference<View>(container));
			} else {
				views = new HashSet<EqualityWeakReference<View>>();
				views.add(new EqualityWeakReference<View>(container));
				viewTags.put(id, views);

				// execute() runs on the serial default executor.
				new BitmapDrawableWorkerTask(appContext, id, config).execute(Integer.valueOf(id));
			}
		}
	}

	/**
	 * Removes the listener from the first key whose set holds it and stops there; the break right
	 * after remove keeps the loop's iterator from being used again after the change.
	 */
	public static void removeCallback(ImageLoadListener callback) {
		Set<String> keys = callbacksByKey.keySet();
		for (String k : keys) {
			HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey.get(k);
			boolean found = false;
			if (callbacks != null) {
				for (EqualityWeakReference<ImageLoadListener> c : callbacks) {
					ImageLoadListener li = c.get();
					if (li != null && li == callback) {
						callbacks.remove(c);
						found = true;
						break;
					}
				}
			}
			if (found) {
				break;
			}
		}
	}

	/**
	 * Evicts the key from the disk cache and deletes it from local storage.
	 */
	public static void deleteCached(String key) {
		evictCachedEntry(key, false, true);
	}

	/**
	 * Download the image at the given path.
	 * 
	 * @param path String, request URL.
	 * @param thumb int, request type; 0 decodes a bitmap, other types only store the download.
	 * @param download boolean, mark the request as a preload.
	 * @param listener ImageLoadListener, callback handler.
	 * @param sizeImg Rect, required size
	 * @param scaleType ScaleType, scaleType
	 */
	public static void downloadImage(final String path, int thumb, boolean download, ImageLoadListener listener,
			Rect sizeImg, ScaleType scaleType) {
		// Only decode requests (thumb 0) can be preloads.
		boolean preload = thumb != 0 ? false : download;
		if (listener != null) {
			// The listener is added even when the path is already loading, so it hears the running
			// request.
			HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey.get(path);
			if (callbacks == null) {
				callbacks = new HashSet<EqualityWeakReference<ImageLoadListener>>();
				callbacksByKey.put(path, callbacks);
			}

			callbacks.add(new EqualityWeakReference<ImageLoadListener>(listener));
		}

		// If this path isn't already being handled, then fetch it
		if (!inFlightKeys.contains(path)) {
			inFlightKeys.add(path);
			requestTypes.put(path, thumb);

			if (preload) {
				preloadKeys.add(path);
			}

			// Type 0 goes through DownloadTask, which checks the caches first; other types go
			// straight to OkHttp with a kind-1 callback sized to the larger screen side, so
			// decodeResponse only stores the bytes.
			if (thumb == 0) {
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
					new DownloadTask(path, sizeImg, scaleType).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new DownloadTask(path, sizeImg, scaleType).execute();
				}
			} else {
				int reqSize = Math.max(ScreenLayout.widthPx, ScreenLayout.longSidePx);
				ImageCallback callback =
						new ImageCallback(path, reqSize,
								reqSize, null, 1);
				Request.Builder requestBuilder = new Request.Builder().url(path);
				// Each header from requestHeaders is copied into the request.
				Set<String> headers = requestHeaders.keySet();
				for (String header : headers) {
					requestBuilder.addHeader(header, requestHeaders.get(header));
				}
				Request request = requestBuilder.build();
				CalendarModel.getInstance().getHttpClient().newCall(request).enqueue(callback);
			}
		}
	}

	/**
	 * Fetch the bitmap at the given path asynchronously.
	 * 
	 * @param path String, fetch path.
	 * @param mediaId Long, MediaStore id
	 * @param thumb int, request type
	 * @param download Boolean, mark the request as a preload
	 * @param listener ImageLoadListener, callback
	 * @param sizeImg Rectangle, required size
	 * @param scaleType Bitmap scale type
	 */
	public static void loadImage(String path, long mediaId, int thumb, boolean download, ImageLoadListener listener,
			Rect sizeImg, ScaleType scaleType) {
		// Routes by prefix: http to downloadImage with the full path, and MediaStore kinds,
		// checked without the "=s" suffix, to loadMediaStore only for type 0, with no rect and
		// center crop. Other paths start nothing here.
		int routingIndex = path.indexOf("=s");
		String filePath = routingIndex == -1 ? path : path.substring(0, routingIndex);
		if (path.startsWith("http")) {
			downloadImage(path, thumb, download, listener, sizeImg, scaleType);
		} else if ((thumb == 0) &&
				(filePath.startsWith("content:") || filePath.startsWith("mini:") ||
						filePath.startsWith("micro:") || filePath.startsWith("screen:"))) {
			loadMediaStore(path, mediaId, listener, null, ImageView.ScaleType.CENTER_CROP);
		}
	}

	public static void loadMediaStore(String key, long mediaId, ImageLoadListener listener, Rect rect,
			ScaleType scaleType) {
		// Same in-flight rules as downloadImage: the listener always joins and only the first
		// request starts a task.
		if (listener != null) {
			HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = ImageFetcher.callbacksByKey
					.get(key);
			if (callbacks == null) {
				callbacks = new HashSet<EqualityWeakReference<ImageLoadListener>>();
				ImageFetcher.callbacksByKey.put(key, callbacks);
			}

			callbacks.add(new EqualityWeakReference<ImageLoadListener>(listener));
		}

		// If this path isn't already being handled, then fetch it
		if (!inFlightKeys.contains(key)) {
			inFlightKeys.add(key);
			// MediaStore loads are always decode requests.
			requestTypes.put(key, 0);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				new MediaStoreTask(key, mediaId, rect, scaleType).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new MediaStoreTask(key, mediaId, rect, scaleType).execute();
			}
		}
	}

	/**
	 * Finds the bitmap in the disk cache if none was given, removes the view from its set and
	 * prunes collected views. When no view is left, the cache entry goes, the bitmap is recycled
	 * (except under resource:empty_big), and the path's size entry and native holder are dropped.
	 */
	public static void releaseView(String path, Bitmap bitmap, EqualityWeakReference<ImageView> ref) {
		if (bitmap == null && path != null) {
			String key = diskCache.toKey(path);
			bitmap = diskCache.getValue(key, false, false, -1);
		}

		boolean found = false;
		if (bitmap != null) {
			int hashCode = bitmap.hashCode();
			HashSet<EqualityWeakReference<ImageView>> views = viewsByKey.get(hashCode);
			if (views != null) {
				views.remove(ref);

				Iterator<EqualityWeakReference<ImageView>> iterator = views.iterator();
				while (iterator.hasNext()) {
					ImageView view = iterator.next().get();
					if (view == null) {
						iterator.remove();
					}
				}

				if (views.size() <= 0) {
					viewsByKey.remove(hashCode);
				} else {
					found = true;
				}
			}
		}

		// This also runs when no bitmap was found, so the cache entry for the path is removed
		// anyway.
		if (!found) {
			diskCache.removeBitmap(path, false, false);

			if (bitmap != null && (path == null || !path.equals("resource:empty_big"))) {
				bitmap.recycle();
			}

			JniBitmapHolder holderToDelete = null;
			if (path != null) {
				sizeCache.remove(path);
				holderToDelete = pendingHolders.remove(path);
			}
			if (holderToDelete != null) {
				// The holder is passed to a task on the shared session instead of being handled on
				// this thread.
				CalendarModel.getSharedSession().execute(new ImageFetcher$4(holderToDelete));
			}
		}
	}

	/**
	 * Same in-flight rules as loadMediaStore, with FileTask reading local files and resources.
	 */
	public static void loadFile(final String key, ImageLoadListener listener, Rect sizeImg,
			ScaleType scaleType) {
		if (listener != null) {
			HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey.get(key);
			if (callbacks == null) {
				callbacks = new HashSet<EqualityWeakReference<ImageLoadListener>>();
				callbacksByKey.put(key, callbacks);
			}

			callbacks.add(new EqualityWeakReference<ImageLoadListener>(listener));
		}

		// If this path isn't already being handled, then fetch it
		if (!inFlightKeys.contains(key)) {
			inFlightKeys.add(key);
			requestTypes.put(key, 0);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
				new FileTask(key, sizeImg, scaleType).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				new FileTask(key, sizeImg, scaleType).execute();
			}
		}
	}

	/**
	 * Moves the disk cache entry to the new key. The view set for the bitmap is dropped on the
	 * main thread through mainHandler, and a pooled copy is re-registered under newKey so
	 * recoverFromPool finds it there.
	 */
	public static void renameKey(String originalKey, String newKey) {
		Bitmap bitmap = diskCache.getBitmap(originalKey, false, false, -1);
		diskCache.renameEntry(originalKey, newKey);
		if (bitmap != null) {
			final int hashCode = bitmap.hashCode();
			mainHandler.post(() -> viewsByKey.remove(hashCode));

			if (sortedBitmapPool != null) {
				synchronized (sortedBitmapPool) {
					for (SoftValue<Bitmap> value : sortedBitmapPool) {
						if (value == null) {
							continue;
						}

						Bitmap test = value.get();
						if (test == bitmap) {
							poolKeys.put(test.hashCode(), newKey);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Evict the bitmap from the cache.
	 *
	 * @param originalKey String, key of the bitmap to evict.
	 * @param isTemp Boolean, location of file
	 */
	public static void evictCached(String originalKey, boolean isTemp) {
		evictCachedEntry(originalKey, isTemp, true);
	}

	/**
	 * Evict the bitmap from the cache.
	 * 
	 * @param originalKey String, key of the bitmap to evict.
	 * @param isTemp Boolean, location of file
	 * @param removeFromStore Delete the file from local storage
	 */
	public static void evictCachedEntry(String originalKey, boolean isTemp, boolean removeFromStore) {
		// A null key or a missing disk cache makes this a no-op.
		if (originalKey != null && diskCache != null) {
			diskCache.removeBitmap(originalKey, isTemp, removeFromStore);
		}
	}

	public static void setDiskCacheEnabled(boolean enabled) {
		if (diskCache != null) {
			diskCache.setEnabled(enabled);
		}
	}

	/**
	 * Pausing work turns the disk cache off, as the photo screens do before a zoom; resuming turns
	 * it back on.
	 */
	public static void setPauseWork(boolean pause) {
		setDiskCacheEnabled(!pause);
	}

	/**
	 * IOException from the flush is printed and ignored.
	 */
	public static void flushCache() {
		if (diskCache != null) {
			try {
				diskCache.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Decodes resources into the drawable cache ahead of displayResource, in RGB_565 when
	 * lowColor is set. Ids already cached or being decoded are skipped.
	 */
	public static void preload(int[] ids, boolean lowColor) {
		for (int id : ids) {
			// Only positive ids that are neither cached nor in progress start a decode; the empty
			// view set marks the id in progress, and the worker then only fills drawableCache.
			if (id > 0 && drawableCache.get(id) == null && viewTags.indexOfKey(id) < 0) {
				viewTags.put(id, new HashSet<EqualityWeakReference<View>>());
				new BitmapDrawableWorkerTask(appContext, id,
						lowColor ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888).execute(Integer.valueOf(id));
			}
		}
	}

	/**
	 * The array is handed to a task run on the shared session.
	 */
	public static void recycleBitmaps(final Bitmap[] bitmaps) {
		CalendarModel.getSharedSession().execute(new ImageFetcher$6(bitmaps));
	}

	/**
	 * From API 19 any pooled bitmap whose allocation holds the sampled image fits: 4000x3000 at
	 * sample 2 into an ARGB_8888 candidate needs 2000 * 1500 * 4 = 12000000 bytes. Before that
	 * only an exact size match with sample 1 is accepted.
	 */
	private static boolean canReuse(Bitmap bitmap, BitmapFactory.Options options) {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= 19) {
			int width = options.outWidth / options.inSampleSize;
			int height = options.outHeight / options.inSampleSize;
			int byteCount = bytesPerPixel(bitmap.getConfig());
			int required = width * height * byteCount;
			if (required > bitmap.getAllocationByteCount()) {
				result = false;
			}
		} else {
			result = bitmap.getWidth() == options.outWidth &&
					bitmap.getHeight() == options.outHeight &&
					options.inSampleSize == 1;
		}

		return result;
	}

	/**
	 * Writes the bitmap as JPEG at quality 90; a FileNotFoundException leaves the result false.
	 */
	public static boolean saveJpeg(Bitmap bitmap, String filePath) {
		boolean result = false;
		try {
			FileOutputStream saved = new FileOutputStream(filePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, saved);
			result = true;
			saved.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Store the bitmap at the given key.
	 * 
	 * @param key String, path key.
	 * @param bitmap Bitmap, the bitmap to store.
	 * @param recycle boolean, true if can be recycled into the active pool.
	 * @return true if the bitmap was released, false if views still use it.
	 */
	public static boolean storeBitmap(String key, Bitmap bitmap, boolean recycle) {
		// Releases a bitmap no live view uses: it leaves the disk cache and is either pooled under
		// the key or recycled. Views still attached leave everything unchanged and give false.
		boolean result = false;
		if (bitmap == null && key != null) {
			bitmap = diskCache.getBitmap(key, false, false, -1);
		}
		if (bitmap != null) {
			int hashCode = bitmap.hashCode();

			boolean found = false;
			// Collected views are pruned first, so a set of dead references counts as unused.
			HashSet<EqualityWeakReference<ImageView>> views = viewsByKey.get(hashCode);
			if (views != null) {
				Iterator<EqualityWeakReference<ImageView>> iterator = views.iterator();
				while (iterator.hasNext()) {
					ImageView view = iterator.next().get();
					if (view == null) {
						iterator.remove();
					}
				}

				if (views.size() <= 0) {
					viewsByKey.remove(hashCode);
				} else {
					found = true;
				}
			}

			if (!found) {
				diskCache.removeBitmap(key, false, false);

				if ((key == null || !key.equals("resource:empty_big"))) {
					// Pooling needs a pool, recycle set, a key, a mutable bitmap and a known
					// config; anything else is recycled, except under resource:empty_big.
					if (sortedBitmapPool == null || !recycle || key == null) {
						bitmap.recycle();
					} else {
						Bitmap.Config config = bitmap.getConfig();
						if (bitmap.isMutable() && config != null) {
							synchronized (sortedBitmapPool) {
								sortedBitmapPool.add(new SoftValue<Bitmap>(bitmap));
								poolKeys.put(bitmap.hashCode(), key);
							}

						} else {
							bitmap.recycle();
						}
					}
				}

				result = true;
			}
		}

		return result;
	}

	/**
	 * Transfers ownership of bitmaps from the fetcher to the caller.
	 * 
	 * @param currentImageIds Id list.
	 * @param recycle boolean, true to recycle the bitmaps instead of returning them.
	 * @return the bitmaps, or null if they were recycled.
	 */
	public static Bitmap[] takeBitmaps(int[] currentImageIds, boolean recycle) {
		// Takes each cached resource bitmap out with all its state (waiting views, orientation);
		// ids of 0 or less give null slots.
		int size = currentImageIds.length;
		Bitmap[] results = new Bitmap[size];

		for (int i = 0; i < size; ++i) {
			int resId = currentImageIds[i];

			if (resId > 0) {
				results[i] = drawableCache.get(resId, null);
				drawableCache.remove(currentImageIds[i]);
				viewTags.remove(currentImageIds[i]);
				if (configOrientations != null) {
					configOrientations.remove(currentImageIds[i]);
				}
			} else {
				results[i] = null;
			}
		}

		Bitmap[] result = null;
		// With recycle the bitmaps go to recycleBitmaps and null is returned.
		if (recycle) {
			recycleBitmaps(results);
		} else {
			result = results;
		}

		return result;
	}

	/**
	 * This method finds the largest power-of-2 sample size that keeps the image at least as large as required.
	 * 
	 * @param actualWidth int, actual width
	 * @param actualHeight int, actual height
	 * @param reqWidth int, required width
	 * @param reqHeight int, required height
	 * @return int, power of 2; 1,2,4,8,16,32,...
	 */
	static int powerOfTwoSample(int actualWidth, int actualHeight, int reqWidth, int reqHeight) {
		// Doubles the sample while it stays within the smaller ratio, so the decode is never
		// smaller than asked: 4000x3000 for 1000x700 gives ratios 4 and 4.28, and sample 4.
		// Callers pass positive requested sides.
		double ratio1 = (double) actualWidth / reqWidth;
		double ratio2 = (double) actualHeight / reqHeight;

		double smallestRatio = Math.min(ratio1, ratio2);
		float sampleSize = 1.0f;
		while (sampleSize * 2 <= smallestRatio) {
			sampleSize *= 2;
		}

		return (int) sampleSize;
	}

	/**
	 * Rounds log2(maxDim / reqDimen) to the nearest power of two, so the result can fall below the
	 * request. 4000 for 1000 gives 4; for 1500 the exponent 1.415 rounds to 1, giving 2; for 1200
	 * it is 1.737, giving 4 and a 1000 px decode. Returns 1 when reqDimen is 0 or less or the
	 * image is already small enough.
	 */
	public static int calculateSampleSize(BitmapFactory.Options options, int reqDimen) {
		// Decode image size
		final int maxDim = options.outHeight > options.outWidth ? options.outHeight : options.outWidth;

		// Find the correct scale value. It should be the power of 2
		int scale = 1;
		if (reqDimen > 0 && maxDim > reqDimen) {
			double minScale = (double) reqDimen / (double) (maxDim);
			scale = (int) Math.pow(2,
					(int) Math.round(Math.log(minScale) / Math.log(0.5)));
		}

		return scale > 0 ? scale : 1;
	}

	/**
	 * Fits the bitmap inside imgW x imgH keeping its aspect, then rotates by 90, 180 or 270, all
	 * in native memory through JniBitmapHolder. A bitmap that already fits is only rotated, and no
	 * target with no rotation returns the input.
	 */
	private static Bitmap scaleAndRotate(Bitmap bitmap, int imgW, int imgH, ScaleType scaleType,
			int rotation) {
		Bitmap result = bitmap;
		// If either the new width or new height is specified, then scale the image
		if (imgW > 0 || imgH > 0 || rotation != 0) {
			if (imgW <= 0 && imgH <= 0) {
				// Rotate only
				if (rotation != 0) {
					JniBitmapHolder op = new JniBitmapHolder(bitmap);
					if (rotation == 90) {
						op.rotateBitmapCw90();
					} else if (rotation == 270) {
						op.rotateBitmapCcw90();
					} else if (rotation == 180) {
						op.rotateBitmap180();
					}
					result = op.getBitmapAndFree();
				}
			} else {

				int origW = bitmap.getWidth();
				int origH = bitmap.getHeight();
				// If target is within width/height dimensions, don't scale - it is already scaled
				if (imgW > 0 && imgH > 0) {
					if (imgW >= origW && imgH >= origH) {
						if (rotation != 0) {
							JniBitmapHolder op = new JniBitmapHolder(bitmap);
							if (rotation == 90) {
								op.rotateBitmapCw90();
							} else if (rotation == 270) {
								op.rotateBitmapCcw90();
							} else if (rotation == 180) {
								op.rotateBitmap180();
							}
							result = op.getBitmapAndFree();
						}

						return result;
					}

				} else {
					int dimen = Math.max(imgH, imgW);
					// If target is within dimensions, don't scale - it is already scaled
					if (Math.max(origH, origW) <= dimen) {
						if (rotation != 0) {
							JniBitmapHolder op = new JniBitmapHolder(bitmap);
							if (rotation == 90) {
								op.rotateBitmapCw90();
							} else if (rotation == 270) {
								op.rotateBitmapCcw90();
							} else if (rotation == 180) {
								op.rotateBitmap180();
							}
							result = op.getBitmapAndFree();
						}

						return result;
					}
				}

				// Both sides given takes the smaller scale; one side bounds the longer bitmap
				// side.
				float scale = 1.0f;
				if (imgW > 0 && imgH > 0) {
					float scaleX = (float) imgW / (float) origW;
					float scaleY = (float) imgH / (float) origH;
					scale = scaleX < scaleY ? scaleX : scaleY;
				} else {
					int dimen = Math.max(imgH, imgW);
					if (origW > origH) {
						scale = (float) dimen / (float) origW;
					} else {
						scale = (float) dimen / (float) origH;
					}
				}

				// Add 0.5 for rounding
				int adjustedW = (int) (scale * origW + 0.5);
				int adjustedH = (int) (scale * origH + 0.5);

				// Round up to make this an even number
				if (adjustedW % 2 != 0) {
					adjustedW += 1;
				}
				if (adjustedH % 2 != 0) {
					adjustedH += 1;
				}

				// Do actual scale
				JniBitmapHolder op = new JniBitmapHolder(bitmap);
				op.scaleBitmap(adjustedW, adjustedH, JniBitmapHolder.ScaleMethod.BilinearInterpolation);
				if (rotation != 0) {
					if (rotation == 90) {
						op.rotateBitmapCw90();
					} else if (rotation == 270) {
						op.rotateBitmapCcw90();
					} else if (rotation == 180) {
						op.rotateBitmap180();
					}
				}
				result = op.getBitmapAndFree();
			}
		}

		return result;
	}

	private static Bitmap loadFromMediaStore(String path, long mediaId, Rect rect) {
		Bitmap bitmap = null;
		try {
			// Longest requested side, or -1 with no rect.
			int dimen = Math.max(rect != null ? rect.width() : -1, rect != null ? rect.height() : -1);
			// Check if path contains routing info
			int routingIndex = path.indexOf("=s");
			String cleanPath = routingIndex == -1 ? path : path.substring(0, routingIndex);

			if (cleanPath.startsWith("tmp:")) {
				cleanPath = cleanPath.substring(4);
			}

			// Content URIs give their numeric id via ContentUris.parseId; the thumbnail file
			// recorded in PhotoDatabase is tried first, and MediaStore's own mini thumbnail only
			// when mediaId is positive.
			if (cleanPath.startsWith("content:")) {
				Uri uri = Uri.parse(cleanPath);
				long id = ContentUris.parseId(uri);
				String miniThumbPath = PhotoDatabase.getThumbnailDataPath(appContext, id);
				if (miniThumbPath != null) {
					bitmap = decodeFile(new File(miniThumbPath), dimen, false);
				}
				if (bitmap == null && mediaId > 0L) {
					bitmap = loadMiniThumbnail(mediaId, MediaStore.Images.Thumbnails.MINI_KIND, dimen);
				}
			} else if (cleanPath.startsWith("mini:")) {
				// mini:, micro: and screen: are followed by the numeric media id; each picks its
				// thumbnail kind.
				long id = Long.parseLong(cleanPath.substring(5));
				bitmap = loadMiniThumbnail(id, MediaStore.Images.Thumbnails.MINI_KIND, dimen);
			} else if (cleanPath.startsWith("micro:")) {
				long id = Long.parseLong(cleanPath.substring(6));
				bitmap = loadMiniThumbnail(id, MediaStore.Images.Thumbnails.MICRO_KIND, dimen);
			} else if (cleanPath.startsWith("screen:")) {
				long id = Long.parseLong(cleanPath.substring(7));
				bitmap = loadMiniThumbnail(id, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND, dimen);
			}
		} catch (Exception e) {
			// Unreadable paths yield no bitmap
		}

		return bitmap;
	}

	/**
	 * Target file is the SHA-1 of the path plus .jpg in the cache dir picked by StorageManager.
	 */
	public static String downloadToFile(String path, int imageDimen) {
		String filePath = StorageManager.getInstance().pickCacheDir();
		String targetPath = String.format(Locale.US, "%s/%s.jpg", filePath, MemeUtils.sha1Hex(path));
		int quality = 85;
		// HTTP paths write the raw bytes (from the disk cache or a blocking download) and return
		// the target, or null on failure.
		if (path.startsWith("http")) {
			byte[] bytes = null;
			String key = diskCache.toKey(path);
			bytes = diskCache.getBytes(key);
			if (bytes == null || bytes.length == 0) {
				try {
					bytes = downloadBytes(path);
					if (bytes != null && bytes.length > 0) {
						diskCache.saveBytes(path, bytes);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (bytes != null && bytes.length > 0) {
				try {
					FileOutputStream out = new FileOutputStream(targetPath);
					out.write(bytes);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
					targetPath = null;
				}
			} else {
				targetPath = null;
			}
			path = targetPath;
		} else if (imageDimen != -1) {
			Bitmap bitmap = decodeFile(new File(path), imageDimen, true);
			if (bitmap != null) {
				try {
					FileOutputStream out = new FileOutputStream(targetPath);
					boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
					out.close();
					if (!result) {
						targetPath = null;
					}
				} catch (Exception e) {
					targetPath = null;
					e.printStackTrace();
				}

				bitmap.recycle();
				path = targetPath;
			}
		}

		return path;
	}

	/**
	 * Clears size entries and copies the holders into an array before emptying the map, then
	 * passes that array to a task on the shared session.
	 */
	public static void clearAll() {
		sizeCache.evictAll();

		if (pendingHolders.size() > 0) {
			final JniBitmapHolder[] toRecycle = new JniBitmapHolder[pendingHolders.size()];
			int count = 0;
			Iterator<JniBitmapHolder> values = pendingHolders.values().iterator();
			while (values.hasNext()) {
				toRecycle[count] = values.next();
				count += 1;
			}
			pendingHolders.clear();
			CalendarModel.getSharedSession().execute(new ImageFetcher$7(toRecycle));
		}
	}

	/**
	 * A positive id cleans only that key's set; otherwise every set is cleaned.
	 */
	public static void unregisterView(int imageId, EqualityWeakReference<ImageView> view) {
		if (imageId > 0) {
			HashSet<EqualityWeakReference<ImageView>> views = viewsByKey.get(imageId);
			if (views != null) {
				views.remove(view);

				Iterator<EqualityWeakReference<ImageView>> iterator = views.iterator();
				while (iterator.hasNext()) {
					ImageView toCheck = iterator.next().get();
					if (toCheck == null) {
						iterator.remove();
					}
				}

				if (views.size() == 0) {
					viewsByKey.remove(imageId);
				}
			}
		} else {
			int size = viewsByKey.size();
			for (int idx = 0; idx < size; idx += 1) {
				HashSet<EqualityWeakReference<ImageView>> views = viewsByKey.valueAt(idx);
				if (views != null) {
					views.remove(view);

					Iterator<EqualityWeakReference<ImageView>> iterator = views.iterator();
					while (iterator.hasNext()) {
						ImageView toCheck = iterator.next().get();
						if (toCheck == null) {
							iterator.remove();
						}
					}

					if (views.size() == 0) {
						// After removeAt the next entry moves into idx, so idx and size step back
						// to avoid skipping it.
						viewsByKey.removeAt(idx);
						size -= 1;
						idx -= 1;
					}
				}
			}
		}
	}

	// == Private static functions ==

	private static synchronized void cacheScaled(Bitmap result, String key, String original) {
		if (result != null && key != null) {
			pendingKeys.remove(key);
			diskCache.removeValue(diskCache.toKey(original), false);

			if (original.equals(key) || key.startsWith("mini:") || key.startsWith("micro:") ||
					key.startsWith("screen:") || key.startsWith("content")) {
				diskCache.putBitmap(key, result, false);
			} else {
				memoryCache.put(key, result);
			}
		} else if (result == null && key != null) {
			pendingKeys.remove(key);
		}
	}

	/**
	 * The agent feeds both OkHttp requests, through requestHeaders, and downloadBytes.
	 */
	public static void setUserAgent(String agent) {
		userAgent = agent;
		requestHeaders.put("User-Agent", userAgent);
	}

	/**
	 * Writes the bytes to the writable thumbnail dir as cache_<sha1>_<seconds>_<random>_thumb.jpg,
	 * names readExifRotation skips. Once PhotoDatabase records the file with a positive result,
	 * the URL is evicted from the disk cache; no writable dir does nothing.
	 */
	static void saveThumbnail(String url, Bitmap bitmap, byte[] bytes) {
		BufferedOutputStream out = null;
		String savedPath = null;
		String dir = StorageManager.getInstance().getWritableThumbDir();
		if (dir != null) {
			int timestamp = (int) (System.currentTimeMillis() / 1000L);
			String targetPath = String.format(Locale.US, "%s/cache_%s_%d_%d_thumb.jpg", dir,
					MemeUtils.sha1Hex(url), Integer.valueOf(timestamp), Integer.valueOf(random.nextInt()));
			File file = new File(targetPath);
			try {
				out = new BufferedOutputStream(new FileOutputStream(file));
				out.write(bytes);
				out.close();
				// Nulled after closing so the finally block doesn't close it twice.
				out = null;
				savedPath = targetPath;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (savedPath != null && PhotoDatabase.saveThumbnailPath(appContext, url, savedPath) > 0) {
				diskCache.evict(url);
			}
		}
	}

	/**
	 * Full clears the disk cache on disk, otherwise only its memory part; the memory LRU is
	 * emptied either way.
	 */
	public static void clearCache(boolean full) {
		if (full) {
			try {
				diskCache.clearDisk();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			diskCache.clearMemory();
		}
		memoryCache.evictAll();
	}

	// == Private Static Classes ==
	private static class DownloadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Background load behind downloadImage for type 0; path is both the request key and the
		 * URL, with any tmp: prefix.
		 */
		private final String path;
		private final Rect rect;
		private final ScaleType scaleType;
		private Bitmap result = null;

		public DownloadTask(String diplayPath, Rect sizeImg, ScaleType type) {
			this.path = diplayPath;
			this.scaleType = type;
			this.rect = sizeImg;
		}

		/**
		 * Order: disk cache, then a pending native holder, then the second disk lookup, and only
		 * on a full miss an OkHttp request. In that case result stays null and ImageCallback later
		 * delivers the image and clears the in-flight state.
		 */
		protected Void loadInBackground(Void... params) {
			int reqSize = rect != null ? Math.max(
					rect.width(), rect.height()) : -1;
			// A cache miss sends an asynchronous HTTP request and leaves result null.
			// ImageCallback then delivers the image and clears the in-flight state.
			Bitmap bitmap = diskCache.getBitmap(path, false, false, reqSize);
			synchronized (lock) {
				if (bitmap == null) {
					// Taking the holder out under lock turns each holder into a bitmap only once.
					JniBitmapHolder malloc = pendingHolders.remove(path);
					if (malloc != null) {
						bitmap = malloc.getBitmapAndFree();
					}
					if (bitmap != null) {
						diskCache.putBitmap(path, bitmap, false);
					}
				}
				if (bitmap == null) {
					Bitmap cached = diskCache.getBitmap(path, true, false, reqSize);
					if (cached == null) {
						String cleanPath = path;
						// tmp: is stripped only for the URL; the key keeps it so callbacks match.
						if (path.startsWith("tmp:")) {
							cleanPath = path.substring(4);
						}
						Request.Builder builder = new Request.Builder().url(cleanPath);
						Set<String> headers = requestHeaders.keySet();
						for (String header : headers) {
							builder.addHeader(header, requestHeaders.get(header));
						}
						Request request = builder.build();
						// Requests RGB_565, kind 0, with the rect's size or, without one, the
						// screen's short side and width.
						CalendarModel.getInstance().getHttpClient().newCall(request).enqueue(new ImageCallback(path,
								rect != null ? rect.width()
										: ScreenLayout.shortSidePx, rect != null ? rect.height()
										: ScreenLayout.widthPx, Bitmap.Config.RGB_565, 0));
						bitmap = cached;
					} else {
						// A second-lookup hit is fitted to the rect; the unscaled one is pooled
						// under the path, or recycled when there is no pool.
						if (rect != null) {
							bitmap = scaleAndRotate(cached, rect.width(), rect.height(), scaleType, 0);
						} else {
							bitmap = cached;
						}
						if (bitmap != cached) {
							if (sortedBitmapPool == null) {
								cached.recycle();
							} else {
								synchronized (sortedBitmapPool) {
									sortedBitmapPool.add(new SoftValue<Bitmap>(cached));
									poolKeys.put(cached.hashCode(), path);
								}
							}
						}
						diskCache.putBitmap(path, bitmap, false);
					}
				}
			}
			result = bitmap;

			return null;
		}

		/**
		 * Runs only with a result, so a miss leaves callbacks and in-flight state for
		 * ImageCallback.
		 */
		protected void deliverResult(Void result) {
			if (this.result != null) {
				boolean callbackHandled = false;

				HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey.get(path);
				if (callbacks != null) {
					for (EqualityWeakReference<ImageLoadListener> callback : callbacks) {
						if (callback.get() != null) {
							callbackHandled |= callback.get().onBitmapReady(path, this.result);
						}
					}
				}

				// A bitmap no listener claimed is released with recycle true, so it may enter the
				// pool.
				if (!callbackHandled) {
					storeBitmap(path, this.result, true);
				}

				callbacksByKey.remove(path);
				requestTypes.remove(path);
				preloadKeys.remove(path);
				inFlightKeys.remove(path);
				this.result = null;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	}

	/**
	 * Decodes a drawable resource off the main thread, then on the main thread sets it on every
	 * waiting view still tagged with the id and caches it in drawableCache.
	 */
	public static class BitmapDrawableWorkerTask extends AsyncTask<Integer, Void, Void> {
		private Bitmap result = null;
		private final Bitmap.Config config;
		private final int resId;
		private final Context context;

		public BitmapDrawableWorkerTask(Context context, int resId, Bitmap.Config config) {
			this.context = context;
			this.resId = resId;
			this.config = config;
		}

		/**
		 * Decoded under lock at full size with the shared options; failures give a null result.
		 */
		protected Void decodeInBackground(Integer... params) {
			synchronized (lock) {
				int resId = params[0].intValue();
				try {
					Resources resources = context.getResources();
					if (config == Bitmap.Config.RGB_565) {
						result = BitmapFactory.decodeResource(resources, resId, rgb565Options);
					} else {
						result = BitmapFactory.decodeResource(resources, resId, argb8888Options);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = null;
				}
			}

			return null;
		}

		protected void applyResult(Void param) {
			if (result != null) {
				if (viewTags.indexOfKey(resId) >= 0) {
					HashSet<EqualityWeakReference<View>> views = viewTags.get(resId);
					Iterator<EqualityWeakReference<View>> iterator = views.iterator();
					while (iterator.hasNext()) {
						View view = iterator.next().get();
						// The Integer tag set by displayResourceOrient tells whether the view
						// still shows this id.
						if (view != null && ((Integer) view.getTag()).intValue() == resId) {
							BitmapDrawable drawable =
									new BitmapDrawable(context.getResources(), result);
							if (ImageView.class.isInstance(view)) {
								((ImageView) view).setImageDrawable(drawable);
							} else if (Build.VERSION.SDK_INT >= 16) {
								view.setBackground(drawable);
							} else {
								view.setBackgroundDrawable(drawable);
							}
						}
					}
				}

				drawableCache.put(resId, result);
			} else {
				if (viewTags.indexOfKey(resId) >= 0) {
					HashSet<EqualityWeakReference<View>> views = viewTags.get(resId);
					Iterator<EqualityWeakReference<View>> iterator = views.iterator();
					while (iterator.hasNext()) {
						View view = iterator.next().get();
						if (view != null && ((Integer) view.getTag()).intValue() == resId) {
							if (ImageView.class.isInstance(view)) {
								((ImageView) view).setImageResource(resId);
							} else {
								view.setBackgroundResource(resId);
							}
						}
					}
				}
			}

			// Removing the entry ends the in-progress mark, so a later request can decode again.
			viewTags.remove(resId);
			result = null;
		}

		@Override
		protected Void doInBackground(Integer... params) {
			return decodeInBackground(params);
		}

		@Override
		protected void onPostExecute(Void param) {
			applyResult(param);
		}
	}

	/**
	 * Turns the pending native holder for key into a bitmap off the main thread and offers it to
	 * the listener.
	 */
	public static class BitmapRecoverTask extends AsyncTask<Void, Void, Void> {
		private EqualityWeakReference<ImageLoadListener> callbackRef;
		private Bitmap bitmap;
		private String key;

		protected Void recoverInBackground(Void... params) {
			synchronized (lock) {
				JniBitmapHolder malloc = pendingHolders.remove(key);
				if (malloc != null) {
					bitmap = malloc.getBitmapAndFree();
				}
			}

			return null;
		}

		/**
		 * A live listener gets onBitmapRecovered; an unclaimed bitmap is released without pooling,
		 * a claimed one is put in the disk cache. With the listener gone the bitmap is recycled.
		 */
		public void deliverResult(Void param) {
			if (callbackRef.get() != null) {
				boolean callbackHandled = callbackRef.get().onBitmapRecovered(key, bitmap);
				if (bitmap != null) {
					if (!callbackHandled) {
						storeAndCheck(key, bitmap);
					} else {
						diskCache.putBitmap(key, bitmap, false);
					}
				}
			} else if (bitmap != null) {
				bitmap.recycle();
			}
			bitmap = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return recoverInBackground(params);
		}

		@Override
		public void onPostExecute(Void param) {
			deliverResult(param);
		}
	}

	/**
	 * OkHttp callback for one URL: decodes or stores the response on the network thread and
	 * delivers to listeners on the main thread.
	 */
	static class ImageCallback implements Callback {
		String url = null;
		/**
		 * 0 decodes the body into a bitmap; other values only store the bytes.
		 */
		final int kind;
		private final Bitmap.Config config;
		private final int reqWidth;
		private final int reqHeight;

		public ImageCallback(String path, int reqWidth, int reqHeight,
				Bitmap.Config config, int type) {
			this.url = path;
			this.config = config;
			this.kind = type;
			// A 0 x 0 request becomes a square of the larger screen side.
			if (reqWidth == 0 && reqHeight == 0) {
				this.reqWidth = Math.max(ScreenLayout.widthPx,
						ScreenLayout.longSidePx);
				this.reqHeight = this.reqWidth;
			} else {
				this.reqWidth = reqWidth;
				this.reqHeight = reqHeight;
			}
		}

		/**
		 * Called when the request could not be executed; notifies the listeners on the main thread.
		 */
		@Override
		public void onFailure(Request req, IOException err) {
			// Failure is reported on the main thread through mainHandler.
			ImageFetcher.mainHandler.post(new ImageFetcher$ImageCallback$1(this));
		}

		/**
		 * Called when the response was returned; decodes it and delivers the result on the main thread.
		 */
		@Override
		public void onResponse(Response res) throws IOException {
			// Decoding happens under lock on the network thread; only delivery is posted.
			synchronized (ImageFetcher.lock) {
				try {
					final ResultHolder result = decodeResponse(res);
					ImageFetcher.mainHandler.post(new ImageFetcher$ImageCallback$2(this, result));
				} catch (OutOfMemoryError err) {
					// On OutOfMemoryError a log line is written and the listeners are told of the failure.
					Log.e("PhotoCalendar", "Caught OOM for:" + url);
					ImageFetcher.mainHandler.post(new ImageFetcher$ImageCallback$1(this));
				}
			}
		}

		/**
		 * Status 0 sends onBitmapReady with null, any other status onError; then all state for the
		 * path is cleared.
		 */
		void notifyCallbacks(final String path, int statusCode) {
			HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey.get(path);
			if (callbacks != null) {
				for (EqualityWeakReference<ImageLoadListener> callback : callbacks) {
					if (callback.get() != null) {
						if (statusCode == 0) {
							callback.get().onBitmapReady(path, (Bitmap) null);
						} else {
							callback.get().onError(path, statusCode);
						}
					}
				}
			}

			callbacksByKey.remove(path);
			requestTypes.remove(path);
			preloadKeys.remove(path);
			inFlightKeys.remove(path);
		}

		/**
		 * Runs on the main thread. A bitmap is put in the disk cache unless memory or disk already
		 * has the key. Status 0 sends onBitmapReady, other statuses onPathReady with the stored
		 * entry id; an unclaimed bitmap is then released, without pooling for preloads.
		 */
		final void onBitmapLoaded(final String key, int statusCode, final ResultHolder result) {
			Bitmap bitmap = result.bitmap;
			byte[] raw = result.bytes;

			final boolean preload = preloadKeys.contains(key);
			if (bitmap != null) {
				boolean handled = existsCached(key, false);
				if (!handled) {
					diskCache.putBitmap(key, bitmap, false);
				}
				if (raw != null) {
					// With raw bytes the result is passed to a task on the shared session.
					CalendarModel.getSharedSession().execute(new ImageFetcher$ImageCallback$3(this, result, key, Boolean.TRUE));
				} else {
					result.bitmap = null;
				}
			} else {
				result.bytes = null;
			}

			boolean callbackHandled = false;
			HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey.get(key);
			if (callbacks != null) {
				for (EqualityWeakReference<ImageLoadListener> callback : callbacks) {
					if (callback.get() != null) {
						if (statusCode == 0) {
							callbackHandled |= callback.get().onBitmapReady(key, bitmap);
						} else {
							callback.get().onPathReady(key, result.key);
						}
					}
				}
			}

			callbacksByKey.remove(key);
			requestTypes.remove(key);
			preloadKeys.remove(key);
			inFlightKeys.remove(key);

			if (!callbackHandled && bitmap != null) {
				storeBitmap(key, bitmap, preload ? false : true);
			}
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		private ResultHolder decodeResponse(final Response response) {
			ResultHolder result = null;
			byte[] bytes = null;
			try {
				bytes = response.body().bytes();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bytes != null && bytes.length != 0) {
				String key = url;
				String id = diskCache.writeBytes(key, bytes, kind);
				if (id != null) {
					if (kind == 0) {
						Bitmap bitmap = null;
						BitmapFactory.Options o = new BitmapFactory.Options();
						if (reqWidth == 0 && reqHeight == 0) {
							o.inPreferredConfig = config;
							bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
						} else {
							o.inJustDecodeBounds = true;
							BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
							int origW = o.outWidth;
							int origH = o.outHeight;
							// Width and height fitted with fitDimension, the height by swapping
							// axes. A 1080x1920 request on a 4000x3000 image gives w 1080 and h
							// 810, powerOfTwoSample(4000, 3000, 1080, 810) gives 2, and the
							// 2000x1500 decode is scaled to 1080x810 below.
							int w = fitDimension(this.reqWidth, reqHeight, origW, origH);
							int h = fitDimension(this.reqHeight, reqWidth, origH, origW);
							o.inJustDecodeBounds = false;
							o.inPreferredConfig = Bitmap.Config.ARGB_8888;
							o.inSampleSize = powerOfTwoSample(origW, origH, w, h);
							configureReuse(o, Math.max(w, h));
							boolean failedInjectingBitmap = false;
							try {
								bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
							} catch (IllegalArgumentException e) {
								failedInjectingBitmap = true;
							}
							// An inBitmap rejected by the decoder is recycled and the decode
							// retried without it.
							if (bitmap == null && failedInjectingBitmap && o.inBitmap != null) {
								o.inBitmap.recycle();
								o.inBitmap = null;

								bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
							}

							// The power-of-two sample overshoots the fit, so the decode is scaled
							// to the exact size; the unscaled bitmap is pooled under the URL, or
							// recycled without a pool.
							if (bitmap != null && (bitmap.getWidth() > w || bitmap.getHeight() > h)) {
								Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
								// Pool or recycle the unscaled bitmap
								if (bitmap != scaledBitmap) {
									if (sortedBitmapPool == null) {
										bitmap.recycle();
									} else {
										synchronized (sortedBitmapPool) {
											sortedBitmapPool
													.add(new SoftValue<Bitmap>(bitmap));
											poolKeys.put(bitmap.hashCode(), url);
										}
									}
								}

								bitmap = scaledBitmap;
							}
						}

						if (bitmap != null) {
							diskCache.putBitmap(key, bitmap, false);
							result = new ResultHolder();
							result.bitmap = bitmap;
							result.bytes = bytes;
							result.type = kind;
							result.key = id;
						}
					} else {
						result = new ResultHolder();
						result.bitmap = null;
						result.bytes = bytes;
						result.type = kind;
						result.key = id;
					}
				}
			}

			return result;
		}
	}

	/**
	 * Result of decodeResponse: type is the request kind, bytes the raw body, bitmap the decoded
	 * image (null for storage-only kinds) and key the id returned by writeBytes.
	 */
	static class ResultHolder {
		public int type;
		public byte[] bytes = null;
		public Bitmap bitmap = null;
		public String key = null;

		public ResultHolder() {
		}
	}

	/**
	 * Callers hear from the fetcher on the main thread; the boolean returns decide whether the
	 * fetcher still releases the bitmap itself.
	 */
	public static interface ImageLoadListener {

		/**
		 * Called when fetching a path fails with the given status.
		 * 
		 * @param path the image path.
		 * @param statusCode status information on the return code.
		 */
		void onError(String path, int statusCode);

		/**
		 * Called when a download that is not decoded into a bitmap has been stored.
		 * 
		 * @param key the image path.
		 * @param path the stored entry.
		 */
		void onPathReady(String key, String path);

		/**
		 * Called when a bitmap is ready.
		 * 
		 * @param key the image path.
		 * @param bitmap the fetched bitmap, or null if it could not be loaded.
		 * @return true only if the listener is taking custody of the bitmap, false otherwise.
		 */
		boolean onBitmapReady(String key, Bitmap bitmap);

		/**
		 * Called when a bitmap held in native memory has been recovered.
		 * 
		 * @param key the image path.
		 * @param bitmap the recovered bitmap, or null.
		 * @return true only if the listener is taking custody of the bitmap, false otherwise.
		 */
		boolean onBitmapRecovered(String key, Bitmap bitmap);
	}

	/**
	 * Loads a MediaStore image or thumbnail in the background.
	 */
	private static class MediaStoreTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Key and source both: a content URI or mini:, micro: or screen: path.
		 */
		private final String path;
		private long mediaId = -1;
		private Rect rect = null;
		private final ScaleType scaleType;
		private Bitmap result = null;

		public MediaStoreTask(String path, long mediaId, Rect rect, ScaleType scaleType) {
			this.path = path;
			this.mediaId = mediaId;
			this.rect = rect;
			this.scaleType = scaleType;
		}

		/**
		 * Same order as DownloadTask, but a miss reads MediaStore directly and fits the bitmap to
		 * the rect with transformBitmap, without rotation.
		 */
		protected Void loadInBackground(Void... params) {
			Bitmap bitmap = null;
			int reqW = this.rect != null ? Math.max(
					this.rect.width(), this.rect.height()) : -1;
			bitmap = diskCache.getBitmap(path, false, false, reqW);
			synchronized (lock) {
				if (bitmap == null) {
					JniBitmapHolder holderToDelete = pendingHolders.remove(path);
					if (holderToDelete != null) {
						bitmap = holderToDelete.getBitmapAndFree();
					}
					if (bitmap != null) {
						diskCache.putBitmap(path, bitmap, false);
					}
				}
				if (bitmap == null) {
					bitmap = diskCache.getBitmap(path, true, false, reqW);
					if (bitmap == null) {
						bitmap = loadFromMediaStore(path, mediaId, rect);
					}
					if (bitmap != null) {
						if (this.rect != null) {
							bitmap = transformBitmap(bitmap, this.rect.width(), this.rect.height(), scaleType,
									0, 0.0F, -1, -1);
						}
						diskCache.putBitmap(path, bitmap, false);
					}
				}
			}
			result = bitmap;

			return null;
		}

		/**
		 * An unclaimed result is released with recycle false, so MediaStore bitmaps don't enter
		 * the pool here.
		 */
		protected void deliverResult(Void result) {
			boolean callbackHandled = false;
			HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey.get(path);
			if (callbacks != null) {
				for (EqualityWeakReference<ImageLoadListener> callback : callbacks) {
					if (callback.get() != null) {
						callbackHandled |= callback.get().onBitmapReady(path, this.result);
					}
				}
			}

			if (!callbackHandled && this.result != null) {
				storeAndCheck(path, this.result);
			}
			callbacksByKey.remove(path);
			requestTypes.remove(path);
			inFlightKeys.remove(path);

			this.result = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	}

	/**
	 * Downscales a bitmap off the main thread so its long side is targetSize, then stores it and
	 * tells the listeners under key.
	 */
	private static class ScaleTask extends AsyncTask<Void, Void, Void> {
		private final int targetSize;
		private final String key;
		private final String displayKey;
		private Bitmap source;
		private Bitmap scaled;

		public ScaleTask(Bitmap bitmap, String key, String displayKey, int dimen) {
			this.source = bitmap;
			this.targetSize = dimen;
			this.key = key;
			this.displayKey = displayKey;
		}

		/**
		 * The memory cache is checked again, as the variant may have been stored since the task
		 * started.
		 */
		protected Void scaleInBackground(Void... params) {
			scaled = getFromMemory(key);
			if (scaled == null) {
				scaled = downscale(source, targetSize);
			}

			return null;
		}

		/**
		 * Listeners registered under the variant key are called with displayKey, the source key,
		 * and the scaled bitmap, which may be null.
		 */
		protected void deliverResult(Void result) {
			cacheScaled(scaled, key, displayKey);
			HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = ImageFetcher.callbacksByKey
					.get(key);
			if (callbacks != null) {
				for (EqualityWeakReference<ImageLoadListener> callback : callbacks) {
					ImageLoadListener listener = callback.get();
					if (listener != null) {
						listener.onBitmapReady(displayKey, scaled);
					}
				}
			}
			callbacksByKey.remove(key);
			source = null;
			scaled = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return scaleInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	}

	/**
	 * Loads a local file or drawable resource for loadFile, applying its EXIF rotation and fitting
	 * it to the rect.
	 */
	private static class FileTask extends AsyncTask<Void, Void, Void> {
		private final ScaleType scaleType;
		private final String path;
		private Rect rect = null;
		private Bitmap result = null;

		public FileTask(String path, Rect rect, ScaleType scaleType) {
			this.path = path;
			this.rect = rect;
			this.scaleType = scaleType;
		}

		/**
		 * Same order as DownloadTask. EXIF rotation is read only when the source was read, as
		 * cached copies were stored after their transform.
		 */
		protected Void loadInBackground(Void... params) {
			Bitmap bitmap = null;
			int reqSize = this.rect != null ? Math.max(
					this.rect.width(), this.rect.height()) : -1;
			bitmap = diskCache.getBitmap(path, false, false, reqSize);
			synchronized (lock) {
				if (bitmap == null) {
					JniBitmapHolder holderToDelete = pendingHolders.remove(path);
					if (holderToDelete != null) {
						bitmap = holderToDelete.getBitmapAndFree();
					}
					if (bitmap != null) {
						diskCache.putBitmap(path, bitmap, false);
					}
				}
				if (bitmap == null) {
					Bitmap temp = diskCache.getBitmap(path, true, false, reqSize);
					int rotation = 0;
					if (temp == null) {
						temp = loadBitmap(appContext, path, this.rect);
						if (temp != null) {
							rotation = getFileRotation(path);
						}
					}
					if (temp != null) {
						if (this.rect != null) {
							bitmap = scaleAndRotate(temp, this.rect.width(), this.rect.height(), scaleType,
									rotation);
						} else {
							bitmap = temp;
						}
						if (temp != bitmap) {
							// A replaced source at least photo-area high on a side is pooled under
							// the path; smaller ones, or any without a pool, are recycled.
							if (temp.getWidth() >= ScreenLayout.getPhotoAreaHeight() ||
									temp.getHeight() >= ScreenLayout.getPhotoAreaHeight()) {
								if (sortedBitmapPool != null) {
									synchronized (sortedBitmapPool) {
										sortedBitmapPool.add(new SoftValue<Bitmap>(temp));
										poolKeys.put(temp.hashCode(), path);
									}
								} else {
									temp.recycle();
								}
							} else {
								temp.recycle();
							}
						}
						diskCache.putBitmap(path, bitmap, false);
					} else {
						bitmap = temp;
					}
				}
			}
			result = bitmap;

			return null;
		}

		/**
		 * An unclaimed result is released with recycle true, so it may enter the pool.
		 */
		protected void deliverResult(Void result) {
			boolean callbackHandled = false;
			HashSet<EqualityWeakReference<ImageLoadListener>> callbacks = callbacksByKey.get(path);
			if (callbacks != null) {
				for (EqualityWeakReference<ImageLoadListener> callback : callbacks) {
					if (callback.get() != null) {
						callbackHandled |= callback.get().onBitmapReady(path, this.result);
					}
				}
			}

			if (this.result != null && !callbackHandled) {
				storeBitmap(path, this.result, true);
			}

			callbacksByKey.remove(path);
			requestTypes.remove(path);
			inFlightKeys.remove(path);

			this.result = null;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadInBackground(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			deliverResult(result);
		}
	}

	/**
	 * Maps EXIF orientation to 90, 180 or 270 degrees; all other values, unreadable files and
	 * names with "cache_" or "_thumb." (saveThumbnail's files) give 0. A tmp: prefix is stripped
	 * first.
	 */
	public static int readExifRotation(String filePath) {
		if (filePath != null && filePath.indexOf("cache_") == -1 &&
				filePath.indexOf("_thumb.") == -1) {
			ExifInterface exif = null;
			try {
				if (filePath.startsWith("tmp:")) {
					exif = new ExifInterface(filePath.substring(4));
				} else {
					exif = new ExifInterface(filePath);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (exif != null) {
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						return 90;
					case ExifInterface.ORIENTATION_ROTATE_180:
						return 180;
					case ExifInterface.ORIENTATION_ROTATE_270:
						return 270;
				}
			}
		}

		return 0;
	}

	/**
	 * Drops the path's native holder, passing it to a task on the shared session, and its size
	 * entry unless keepSize is set.
	 */
	static void removeHolder(String path, boolean keepSize) {
		final JniBitmapHolder holderToDelete = pendingHolders.remove(path);
		if (!keepSize) {
			sizeCache.remove(path);
		}
		if (holderToDelete != null) {
			CalendarModel.getSharedSession().execute(new ImageFetcher$8(holderToDelete));
		}
	}

	// == Private functions ==
	private static boolean existsCached(String path, boolean checkPath) {
		boolean found = false;
		Bitmap bitmap = memoryCache.get(path);
		if (bitmap != null) {
			found = true;
		}
		if (!found) {
			found = diskCache.hasDiskEntry(path);
			if (!found && checkPath) {
				found = localFileExists(path);
			}
		}

		return found;
	}

	/**
	 * Strips "=s" and path:; resource: is always true, anything else is a plain file check.
	 */
	private static boolean localFileExists(String path) {
		boolean exists = false;
		int routingIndex = path.indexOf("=s");
		String cleanPath = routingIndex == -1 ? path : path.substring(0, routingIndex);
		if (cleanPath.startsWith("path:")) {
			cleanPath = cleanPath.substring(5);
			exists = new File(cleanPath).exists();
		} else if (cleanPath.startsWith("resource:")) {
			exists = true;
		} else {
			exists = new File(cleanPath).exists();
		}

		return exists;
	}

	/**
	 * Resolves the same local file as loadBitmap, except for tmp: paths; resources and missing
	 * files give 0.
	 */
	private static int getFileRotation(String filePath) {
		String exifPath = null;
		int routingIndex = filePath.indexOf("=s");
		String cleanPath = routingIndex == -1 ? filePath : filePath.substring(0, routingIndex);
		if (cleanPath.startsWith("path:")) {
			cleanPath = cleanPath.substring(5);
			exifPath = !new File(cleanPath).exists() ? null : cleanPath;
		} else if (cleanPath.startsWith("resource:")) {
			exifPath = null;
		} else if (new File(cleanPath).exists()) {
			exifPath = cleanPath;
		}

		return exifPath != null ? readExifRotation(exifPath) : 0;
	}

	/**
	 * Blocking HTTP GET, so it must run off the main thread. Only 2xx responses are read, in 64
	 * KiB chunks into a buffer that starts at 128 KiB; other statuses give null.
	 */
	private static byte[] downloadBytes(String path) throws IOException {
		byte[] bytes = null;
		if (path.startsWith("tmp:")) {
			path = path.substring(4);
		}

		URL urlPath = new URL(path);
		HttpURLConnection urlConnection = (HttpURLConnection) urlPath.openConnection();
		urlConnection.addRequestProperty("User-Agent", userAgent);
		int statusCode = urlConnection.getResponseCode();
		if (statusCode / 100 == 2) {
			BufferedInputStream content = new BufferedInputStream(urlConnection.getInputStream());
			byte[] buffer = new byte[65536];
			int bytesRead = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(131072);
			while ((bytesRead = content.read(buffer)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}
			bytes = baos.toByteArray();
			baos.close();
			content.close();
			urlConnection.disconnect();
		}

		return bytes;
	}

	/**
	 * Synchronized on the class, like cacheScaled.
	 */
	private static synchronized Bitmap getFromMemory(String key) {
		return memoryCache.get(key);
	}

	/**
	 * Fits the long side to maxDim: 3000x2000 at 1000 gives ratio 1/3, about 1000x667. maxDim of 0
	 * or less, or a bitmap that already fits, returns src.
	 */
	private static Bitmap downscale(Bitmap src, int maxDim) {
		Bitmap scaled = src;
		int width = src.getWidth();
		int height = src.getHeight();
		if ((width > maxDim || height > maxDim) && maxDim > 0) {
			Matrix matrix = new Matrix();
			float ratio = 1.0f;
			if (width > height) {
				ratio = (float) maxDim / (float) width;
			} else {
				ratio = (float) maxDim / (float) (height);
			}
			matrix.postScale(ratio, ratio);

			Bitmap result;
			synchronized (lock) {
				// The scaled copy is allocated under lock, like the other large decodes.
				result = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
			}
			if (result != null) {
				scaled = result;
			}
		}

		return scaled;
	}

	/**
	 * Releases without pooling.
	 */
	private static boolean storeAndCheck(String path, Bitmap bitmap) {
		return storeBitmap(path, bitmap, false);
	}

	/**
	 * Looks in memory, disk and local files; when not loading, the disk entry is checked once
	 * more.
	 */
	public static boolean isCached(String path, boolean isLoading) {
		boolean result = false;
		if (path != null) {
			result = existsCached(path, true);
			// If not downloading and not decoding, then check cache
			if (!result && !isLoading) {
				result = diskCache.hasDiskEntry(path);
			}
		}

		return result;
	}

	/**
	 * Synchronously load the bitmap at the given path, without scaling or listeners.
	 * 
	 * @param path String, image path
	 * @return bitmap, or null.
	 */
	public static Bitmap getBitmap(String path) {
		return fetchBitmap(path, -1L, null, null, false, null);
	}
}
