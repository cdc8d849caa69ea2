/*
 * Turns a sync item's attachment into a file in the storage manager's upload directory and reports
 * the outcome to the SyncManager2 callback. fetch, cancel and cancelAll queue their work on a
 * single-thread runner, so request handling and pendingRequests changes run one after another.
 * onFetchRequested reuses an existing output file, resolves content URIs to a thumbnail path, or
 * handles plain paths in processAttachment. Images go through resizeAndSave, which copies,
 * downsamples, rotates or re-encodes them and writes the new path and size back into the item's
 * "multiparts" object. Success calls queueRemoteRequest, failure calls queueProgress, and
 * cancellation calls queueBackup.
 */
package com.brilaro.PhotoMemes.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.engine.ImageFetcher;
import com.brilaro.PhotoMemes.engine.PhotoDatabase;
import com.brilaro.PhotoMemes.engine.StorageManager;
import com.brilaro.PhotoMemes.util.MemeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

class PhotoFetcher {
	private final Context context;
	private SingleJobRunner executor;
	/**
	 * Keyed by the task label; each value holds the "requestId" and the original item under
	 * "info". Only cancel and cancelAll remove entries, so finished requests stay here and later
	 * fetches can look them up.
	 */
	final HashMap<String, JSONObject> pendingRequests;
	private SyncManager2 callback;
	/**
	 * Size limit passed to ImageFetcher.calculateSampleSize and transformBitmap when images are
	 * shrunk.
	 */
	private int maxSize = 2048;

	public PhotoFetcher(Context context, SyncManager2 callback) {
		this.context = context;
		this.callback = callback;
		pendingRequests = new HashMap<String, JSONObject>();
	}

	/**
	 * A stopped runner drops jobs silently, so a new one is created after release or shutdown.
	 */
	public void ensureExecutor() {
		if (executor == null || executor.isStopped()) executor = new SingleJobRunner();
	}

	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * The removal is queued, so it runs after any fetch jobs already waiting for this label.
	 */
	public void cancel(final String photoId) {
		if (executor == null || executor.isStopped()) return;

		executor.execute(new MyJob() {
			@Override
			public void perform() {
				pendingRequests.remove(photoId);
			}
		});
	}

	public void fetch(final JSONObject item, final String requestId) {
		ensureExecutor();

		executor.execute(new MyJob() {
					@Override
					public void perform() {
						onFetchRequested(item, requestId);
					}
				}
		);
	}

	/**
	 * Runs on the runner thread. If the label is already pending, a matching request id reports
	 * success again without reprocessing. A different id is handed to cancelRequest. For example,
	 * pending "a1" with request "r1" and a new call for "a1" with "r2" sends "r2" to queueBackup.
	 */
	final void onFetchRequested(JSONObject m, String requestId) {
		JSONObject md = m.optJSONObject("multiparts");
		String localPath = MemeUtils.optStringOrNull(md, "path");
		String taskId = MemeUtils.optStringOrNull(md, "label");

		if (pendingRequests.containsKey(taskId)) {
			String reqId = MemeUtils.optStringOrNull(pendingRequests.get(taskId), "requestId");

			if (reqId == null || !reqId.equals(requestId)) cancelRequest(m, requestId);
			else succeedRequest(taskId);
		} else {
			{
				// The entry is stored before any processing, because succeedRequest and
				// failRequest read the request id back from it.
				JSONObject o = new JSONObject();
				MemeUtils.putString(o, "requestId", requestId);
				MemeUtils.putObject(o, "info", m);
				pendingRequests.put(taskId, o);
			}

			String outPath = buildFilePath(taskId, MemeUtils.optStringOrNull(m, "attr"));
			// An existing output file is reused as is. Only the path is rewritten; w and h are
			// left unchanged.
			boolean fileExists = new File(outPath).exists();

			if (fileExists) {
				{
					MemeUtils.putString(md, "path", outPath);
					succeedRequest(taskId);
				}
			} else {
				// Content URIs need a lookup through PhotoDatabase; any other path is read
				// directly by processAttachment.
				if (localPath.startsWith(ContentResolver.SCHEME_CONTENT)) {
					if (decodeContentUri(m, outPath)) succeedRequest(taskId);
					else completeWithoutFile(m);
				} else {
					processAttachment(m);
				}
			}
		}
	}

	/**
	 * True only when the item's path points into the upload directory and names an existing,
	 * non-empty file.
	 */
	public boolean isCached(JSONObject item) {
		JSONObject o = item.optJSONObject("multiparts");

		if (o != null) {
			String path = MemeUtils.optStringOrNull(o, "path");

			if (path != null && path.startsWith(StorageManager.getInstance().getUploadedDir())) {
				File f = new File(path);

				if (f.exists() && f.length() > 0) {
					return true;
				}
			}
		}

		return false;
	}

	private void processAttachment(JSONObject m) {
		boolean success = false;
		JSONObject ia = m.optJSONObject("multiparts");

		String taskId = MemeUtils.optStringOrNull(ia, "label");
		String sourcePath = MemeUtils.optStringOrNull(ia, "path");
		String targetPath = buildFilePath(taskId, MemeUtils.optStringOrNull(m, "attr"));

		// A missing or zero "mimetype" is treated as an image and resized. Any other value copies
		// the file byte for byte and stores "duration" as both w and h.
		int type = m.optInt("mimetype", 0);

		if (type == 0) {
			// A null source path counts as a failure.
			success = sourcePath != null ? resizeAndSave(sourcePath, targetPath, ia) : false;
			if (success) succeedRequest(taskId);
			else failRequest(taskId);
		} else {
			File source = new File(sourcePath);
			File target = new File(targetPath);

			if (!StorageManager.getInstance().copyFile(source, target)) {
				failRequest(taskId);
			} else {
				int length = m.optInt("duration", 0);
				{
					MemeUtils.putString(ia, "path", targetPath);
					MemeUtils.putInt(ia, "w", length);
					MemeUtils.putInt(ia, "h", length);
					succeedRequest(taskId);
				}
			}
		}
	}

	private String buildFilePath(String label, String ext) {
		String dir = StorageManager.getInstance().getUploadedDir();
		// Builds "<upload dir>/<label>.<ext>". For example, label "a1" with attr "jpg" gives
		// ".../a1.jpg". Locale.US keeps the formatting independent of the device locale.
		return String.format(Locale.US, "%s/%s.%s", dir, label, ext);
	}

	/**
	 * Only the request id is reported; the item argument is not used.
	 */
	private void cancelRequest(JSONObject m, String requestId) {
		callback.queueBackup(requestId);
	}

	/**
	 * Reports the request id stored for the label, not one passed by the caller, so the pending
	 * entry must already exist.
	 */
	private void succeedRequest(String taskId) {
		JSONObject m = pendingRequests.get(taskId);

		callback.queueRemoteRequest(MemeUtils.optStringOrNull(m, "requestId"), taskId);
	}

	private void failRequest(String taskId) {
		JSONObject m = pendingRequests.get(taskId);
		callback.queueProgress(MemeUtils.optStringOrNull(m, "requestId"));
	}

	private void completeWithoutFile(JSONObject m) {
		JSONObject md = m.optJSONObject("multiparts");

		String taskId = MemeUtils.optStringOrNull(md, "label");
		MemeUtils.optStringOrNull(md, "path");
		buildFilePath(taskId, MemeUtils.optStringOrNull(m, "attr"));

		failRequest(taskId);
	}

	/**
	 * For a "content:" URI, the trailing numeric id is parsed and PhotoDatabase maps it to a
	 * thumbnail file path. Any exception during parsing or lookup makes this return false. A
	 * non-content path is passed straight to resizeAndSave.
	 */
	private boolean decodeContentUri(JSONObject m, String path) {
		JSONObject ia = m.optJSONObject("multiparts");

		if (ia != null) {
			String thumbnailUri = MemeUtils.optStringOrNull(ia, "path");
			String extractedPath = thumbnailUri;

			try {
				if (thumbnailUri.startsWith("content:")) {
					Uri uri = Uri.parse(thumbnailUri);
					long id = ContentUris.parseId(uri);
					extractedPath = PhotoDatabase.getThumbnailDataPath(context, id);
				}

			} catch (Exception e) {
				e.printStackTrace();
				extractedPath = null;
			}

			if (extractedPath != null) {
				return resizeAndSave(extractedPath, path, ia);
			} else {
				return false;
			}
		}


		return false;
	}

	/**
	 * Branches are tried in order. A JPEG of at most 512 KB with no EXIF rotation is copied
	 * unchanged. Otherwise a sample size above 1 decodes a smaller bitmap and rotates it if
	 * needed. Rotation alone decodes at full size. Large or non-JPEG images are re-encoded through
	 * transformBitmap. For example, a 300 KB unrotated ".jpg" is copied, while a 300 KB ".png"
	 * goes on to the later branches.
	 */
	private boolean resizeAndSave(String sourcePath, String targetPath, JSONObject ia) {
		boolean success = false;
		int width = 0;
		int height = 0;
		Bitmap b = null;

		try {
			if (sourcePath != null) {
				File image = new File(sourcePath);

				if (image.exists()) {
					success = false;
					int retval = ImageFetcher.readExifRotation(sourcePath);
					long fileSize = image.length();
					String lpath = sourcePath.toLowerCase();
					boolean isJpeg = lpath.endsWith("jpg") || lpath.endsWith("jpeg");

					BitmapFactory.Options options = new BitmapFactory.Options();
					// Decoding bounds only reads the dimensions without allocating pixels. The
					// stream is closed so the real decode can open a fresh one.
					options.inJustDecodeBounds = true;
					FileInputStream stream = new FileInputStream(image);
					BitmapFactory.decodeStream(stream, null, options);
					stream.close();

					int k = ImageFetcher.calculateSampleSize(options, maxSize);

					// Small JPEGs without rotation are copied unchanged
					if (fileSize <= 512 * 1024 && isJpeg && retval == 0) {
						width = options.outWidth;
						height = options.outHeight;
						File targetFile = new File(targetPath);

						if (StorageManager.getInstance().copyFile(image, targetFile)) {
							success = true;
						}
					} else if (k > 1) {
						options.inSampleSize = k;
						options.inJustDecodeBounds = false;
						options.inDither = false;
						options.inScaled = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						FileInputStream in = new FileInputStream(image);
						b = BitmapFactory.decodeStream(in, null, options);
						// The recorded size is taken from the sampled bitmap before any rotation.
						width = b.getWidth();
						height = b.getHeight();
						in.close();

						if (retval != 0) {
							Bitmap tmp = null;
							tmp = ImageFetcher.rotateBitmap(b, retval);

							if (tmp != null) {
								FileOutputStream out = new FileOutputStream(targetPath);
								success = tmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
								out.close();
							} else {
								// If rotation returns null, the original file is copied unchanged
								// instead.
								File targetFile = new File(targetPath);
								if (StorageManager.getInstance().copyFile(image, targetFile)) {
									success = true;
								}
							}

							b = null;
						} else if (b != null && b.getHeight() > 0 && b.getWidth() > 0) {
							FileOutputStream out = new FileOutputStream(targetPath);
							success = b.compress(Bitmap.CompressFormat.JPEG, 80, out);
							out.close();
						}
					} else if (retval != 0) {
						options.inSampleSize = 1;
						options.inJustDecodeBounds = false;
						options.inDither = false;
						options.inScaled = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						FileInputStream in = new FileInputStream(image);
						b = BitmapFactory.decodeStream(in, null, options);
						// The recorded width and height are the unrotated full-size dimensions.
						width = b.getWidth();
						height = b.getHeight();
						in.close();
						Bitmap tmp = null;
						tmp = ImageFetcher.rotateBitmap(b, retval);

						if (tmp != null) {
							FileOutputStream out = new FileOutputStream(targetPath);
							success = tmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
							out.close();
						} else {
							File targetFile = new File(targetPath);
							if (StorageManager.getInstance().copyFile(image, targetFile)) {
								success = true;
							}
						}

						b = null;
					} else if (fileSize > 512 * 1024 || !isJpeg) {
						// Sample size is at most 1 here, so the image is decoded at full size.
						// transformBitmap then applies maxSize and the EXIF rotation, and the
						// recorded size is updated to its result.
						options.inSampleSize = k;
						options.inJustDecodeBounds = false;
						options.inDither = false;
						options.inScaled = false;
						options.inPreferredConfig = Bitmap.Config.ARGB_8888;
						FileInputStream in = new FileInputStream(image);
						b = BitmapFactory.decodeStream(in, null, options);
						width = b.getWidth();
						height = b.getHeight();
						in.close();
						Bitmap decoded = b;

						if (b != null && b.getHeight() > 0 && b.getWidth() > 0 && (b = ImageFetcher.transformBitmap(b, maxSize, 0, ImageView.ScaleType.CENTER_INSIDE, retval, 0.0F, -1, -1)) != null) {
							FileOutputStream out = new FileOutputStream(targetPath);
							success = b.compress(Bitmap.CompressFormat.JPEG, 80, out);
							out.close();
							width = b.getWidth();
							height = b.getHeight();
						} else {
							// When decoding or transforming fails, b points back at the decoded
							// bitmap so the finally block still recycles it; success stays false.
							b = decoded;
						}
					} else {
						File targetFile = new File(targetPath);

						if (StorageManager.getInstance().copyFile(image, targetFile)) {
							success = true;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any I/O or decode error leaves success false, so the item's metadata is not updated.
			e.printStackTrace();
			success = false;
		} finally {
			if (b != null) {
				b.recycle();
			}
		}

		// Path, w and h are written only after a successful write or copy.
		if (success) {
			MemeUtils.putString(ia, "path", targetPath);
			MemeUtils.putInt(ia, "w", width);
			MemeUtils.putInt(ia, "h", height);
		}

		return success;
	}

	/**
	 * Clears the callback and stops the runner, interrupting a running job. A later fetch starts a
	 * new runner through ensureExecutor.
	 */
	public void release() {
		callback = null;

		if (executor != null) {
			executor.shutdown(true);
		}
	}

	/**
	 * Queued behind pending jobs, so fetches already waiting run first. Every pending request id
	 * is then reported through queueBackup and the map is emptied.
	 */
	public void cancelAll() {
		if (executor == null || executor.isStopped()) return;

		executor.execute(new MyJob() {
			@Override
			public void perform() {
				Set<String> keys = pendingRequests.keySet();

				for (String key : keys) {
					String taskId = key;
					JSONObject m = pendingRequests.get(taskId);
					cancelRequest(m, MemeUtils.optStringOrNull(m, "requestId"));
				}

				pendingRequests.clear();
			}
		});
	}
}
