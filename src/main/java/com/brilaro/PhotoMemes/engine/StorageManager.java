/*
 * Works out where the app keeps thumbnails, local files, saved pictures and cache data. It covers
 * internal storage, the primary and secondary external files directories, and the public Pictures
 * folder. init creates the single shared instance, and getInstance returns null until init has
 * run. initDirs fills the directory fields and creates folders and .nomedia markers along the way;
 * until it runs, getters that read those fields return null or skip them. Free-space checks go
 * through the inner StorageStats, which reads StatFs with the long getters from JELLY_BEAN_MR2 on
 * and the int getters before.
 */
package com.brilaro.PhotoMemes.engine;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;

import com.brilaro.PhotoMemes.util.MemeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Locale;

public class StorageManager {
	private static StorageManager instance = null;

	private final StorageStats stats;

	public static StorageManager getInstance() {
		return instance;
	}

	/**
	 * Each call replaces the shared instance with one whose directory fields are all null, so
	 * initDirs must run again.
	 */
	public static StorageManager init(Context context) {
		instance = new StorageManager(context);
		return instance;
	}

	private StorageManager(Context context) {
		this.context = context;
		this.stats = new StorageStats();
	}

	class StorageStats {
		/**
		 * Requires more than about 5 MB free. With blocks over 1 KB the threshold is 5120 divided
		 * by the block size in KB, so 4096-byte blocks need more than 1280 of them. Smaller blocks
		 * need more than 10240, which is 5 MB at 512 bytes and 10 MB at 1024.
		 */
		@SuppressWarnings("deprecation")
		public boolean hasSpace(String path) {
			StatFs fs = new StatFs(path);
			boolean hasSpace = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				long blocks = fs.getAvailableBlocksLong();
				long size = fs.getBlockSizeLong();
				if (size > 1024) {
					hasSpace = blocks > (5 * 1024) / (size >> 10);
				} else {
					hasSpace = blocks > 10 * 1024;
				}

			} else {
				int blocks = fs.getAvailableBlocks();
				int size = fs.getBlockSize();
				if (size > 1024) {
					hasSpace = blocks > (5 * 1024) / (size >> 10);
				} else {
					hasSpace = blocks > 10 * 1024;
				}
			}
			return hasSpace;
		}

		/**
		 * With many blocks this returns an approximate free amount in KB, either by converting
		 * large blocks to KB or by dividing the block count by 1024 first. For example, 2000 free
		 * blocks of 4096 bytes give 4 * 2000 = 8000. With small blocks and at most 1024 of them
		 * nothing is scaled, so the result is in bytes.
		 */
		@SuppressWarnings("deprecation")
		public long availableBytes(String path) {
			StatFs fs = new StatFs(path);
			long total = 0;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				long blocks = fs.getAvailableBlocksLong();
				long size = fs.getBlockSizeLong();
				if (size > 1024) {
					size = size >> 10;
				} else if (blocks > 1024) {
					blocks = blocks >> 10;
				}

				total = size * blocks;
			} else {
				int blocks = fs.getAvailableBlocks();
				int size = fs.getBlockSize();
				if (size > 1024) {
					size = size >> 10;
				} else if (blocks > 1024) {
					blocks = blocks >> 10;
				}
				total = size * blocks;
			}
			return total;
		}
	}

	/**
	 * Copies the whole source with FileChannel.transferTo. It returns true only when the copy and
	 * both closes finish without an exception; otherwise it logs and returns false.
	 */
	public boolean copyFile(File source, File dest) {
		boolean result = false; 
	    FileChannel inChannel, outChannel;
	    try {
	        FileInputStream inStream = new FileInputStream(source);
	        FileOutputStream outStream = new FileOutputStream(dest);
	        inChannel = inStream.getChannel();
	        outChannel = outStream.getChannel();
	    		inChannel.transferTo(0, inChannel.size(), outChannel);
	        inStream.close();
	        outStream.close();
	        result = true;
	    } catch (FileNotFoundException e) {
	    		result = false;
				e.printStackTrace();
		} catch (IOException e) {
    			result = false;
			e.printStackTrace();
		}
	    return result;
	}

	private long availableBytes(String path) {
	    return stats.availableBytes(path);
	}

	public boolean hasFreeSpace(String path) {
		return stats.hasSpace(path);
	}

    /**
     * Creates the named folder under pickCacheDir() and adds a .nomedia file only when mkdirs has
     * just made the folder. The absolute path is returned even if creation failed.
     */
    private String ensureDir(String name) {
        String cacheRoot = pickCacheDir();
        File file = new File(cacheRoot, name);
        if(!file.exists()) {
            if(file.mkdirs()) {
                File nomediaFile = new File(file.getAbsoluteFile(), ".nomedia");
                try {
                    if(!nomediaFile.exists()) {
                        nomediaFile.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return file.getAbsolutePath();
    }

    public String getCacheDirectory() {
        return ensureDir("cache");
    }

    /**
     * A single external cache entry is used if it is not null. With several, the one with the
     * largest availableBytes wins, and a tie keeps the earlier one. The internal cache dir is the
     * fallback when no entry qualifies or every count is 0.
     */
    public String pickCacheDir() {
        String cacheDir = null;
        File[] dirs = ContextCompat.getExternalCacheDirs(context);
        if(dirs.length == 1) {
            File cacheFolder = dirs[0];
            if(cacheFolder != null) {
                cacheDir = cacheFolder.getAbsolutePath();
            }
        } else {
            long maxByteCount = 0;
            if (dirs[0] != null) {
                this.hasFreeSpace(dirs[0].getAbsolutePath());
            }
            for (File dir : dirs) {
                if(dir != null) {
                    long count = availableBytes(dir.getAbsolutePath());
                    if(count > maxByteCount) {
                        maxByteCount = count;
                        cacheDir = dir.getAbsolutePath();
                    }
                }
            }
        }

        if(cacheDir == null) {
            cacheDir = context.getCacheDir().getAbsolutePath();
        }

        return cacheDir;
    }

	private final Context context;
	private String rootDir = null;

	/**
	 * These fields stay null until initDirs runs, and initDirs sets them back to null when their
	 * folder cannot be made.
	 */
	private String thumbDir = null;
	private String localDir = null;
	private String secondaryThumbDir = null;
	private String primaryThumbDir = null;
	private String primaryLocalDir = null;
	private String secondaryLocalDir = null;
	private String spareCacheDir = null;
	private String spareFilesDir = null;
	private String primaryExternal = null;
	private String secondaryExternal = null;
	private String photoDir = null;
	private String primaryPhotoDir = null;
	private String secondaryPhotoDir = null;
	private String uploadedDir = null;
	private String legacyThumbDir = null;

	/*
	Create an .nomedia file inside the dir if it doesn't exist.
	 */
	private void initUploadDir() {
		uploadedDir = ensureDir("uploaded");
	}

	/**
	 * Builds the path under conventional external storage without checking or creating it; id 42
	 * gives ".../PhotoMemes/pavo_thumbs/42".
	 */
	public String thumbPath(long id) {
		String thumbPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PhotoMemes";
		return thumbPath + "/pavo_thumbs/" + id;
	}

	public void initDirs(boolean fromSaveDir) {
		// This is the internal root in the app's files area. When it cannot be created, it and
		// both of its subfolders stay null.
		rootDir = context.getFileStreamPath("PhotoMemes").getPath();
		if(!new File(rootDir).exists()) {
			if(context.getFileStreamPath("PhotoMemes").mkdirs()) {
				rootDir = context.getFileStreamPath("PhotoMemes").getPath();
			} else {
				rootDir = null;
			}
		}

		if(rootDir != null) {
			File thumbDirFile = new File(rootDir, "pavo_thumbs");
			if(!thumbDirFile.exists()) {
				thumbDirFile.mkdirs();
			}
			thumbDir = thumbDirFile.getAbsolutePath();

			File localDirFile = new File(rootDir, "local");
			if(!localDirFile.exists()) {
				localDirFile.mkdirs();
			}
			localDir = localDirFile.getAbsolutePath();
		} else {
			thumbDir = null;
			localDir = null;
		}

        // Index 0 is the primary external files dir, and index 1, when present, is the secondary
        // one.
        File[] externalDirs = ContextCompat.getExternalFilesDirs(context, null);
		if(externalDirs != null && externalDirs.length > 0) {
			File f = externalDirs[0];
			primaryExternal = f != null ? f.getAbsolutePath() : null;
			if(externalDirs.length > 1) {
				f = externalDirs[1];
				secondaryExternal = f != null ? f.getAbsolutePath() : null;
			} else {
				secondaryExternal = null;
			}
		} else {
			primaryExternal = null;
			secondaryExternal = null;
		}

		// Kept past this block so the primary photo folder can be placed inside it.
		String extStorage = null;
		if(primaryExternal != null) {

			File file = new File(primaryExternal, "PhotoMemes");
			if(!file.exists()) {
				file.mkdir();
			}


			extStorage = file.getAbsolutePath();

			File thumbDirFile = new File(extStorage, "pavo_thumbs");
			if(!thumbDirFile.exists()) {
				if(thumbDirFile.mkdirs()) {
					primaryThumbDir = thumbDirFile.getAbsolutePath();
				} else {
					primaryThumbDir = null;
				}
			} else {
				primaryThumbDir = thumbDirFile.getAbsolutePath();
			}

			File localDirFile = new File(extStorage, "local");
			if(!localDirFile.exists()) {
				if(localDirFile.mkdirs()) {
					primaryLocalDir = localDirFile.getAbsolutePath();
				} else {
					primaryLocalDir = null;
				}
			} else {
				primaryLocalDir = localDirFile.getAbsolutePath();
			}

			// The .nomedia marker tells media scanners to skip the folder's images.
			File nomediaFile = new File(extStorage, ".nomedia");
			try {
				if(!nomediaFile.exists()) {
					nomediaFile.createNewFile();

				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			primaryLocalDir = null;
			primaryThumbDir = null;
		}

		// Use the conventional external storage as secondary when it differs from the primary one
		String conventionalExternalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (secondaryExternal == null && primaryExternal != null && conventionalExternalStorage != null) {
			if (!primaryExternal.startsWith(conventionalExternalStorage)) {
				secondaryExternal = conventionalExternalStorage;
			}
		}

		String secondaryStorage = null;
		if(secondaryExternal != null) {

			File file = new File(secondaryExternal, "PhotoMemes");
			if(!file.exists()) {
				file.mkdir();
			}


			secondaryStorage = file.getAbsolutePath();

			File thumbDirFile = new File(secondaryStorage, "pavo_thumbs");
			if(!thumbDirFile.exists()) {
				if(thumbDirFile.mkdirs()) {
					secondaryThumbDir = thumbDirFile.getAbsolutePath();
				} else {
					secondaryThumbDir = null;
				}
			} else {
				secondaryThumbDir = thumbDirFile.getAbsolutePath();
			}

			File localDirFile = new File(secondaryStorage, "local");
			if(!localDirFile.exists()) {
				if(localDirFile.mkdirs()) {
					secondaryLocalDir = localDirFile.getAbsolutePath();
				} else {
					secondaryLocalDir = null;
				}
			} else {
				secondaryLocalDir = localDirFile.getAbsolutePath();
			}

			File nomediaFile = new File(secondaryStorage, ".nomedia");
			try {
				if(!nomediaFile.exists()) {
					nomediaFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			secondaryLocalDir = null;
		}

		// The thumb and local markers share one try block, so a failure on the thumb folder's file
		// also skips the local folder's file; the two blocks below work the same way.
		if(primaryThumbDir != null) {
			File nomediaFile = new File(primaryThumbDir, ".nomedia");
			try {
				if(!nomediaFile.exists()) {
					nomediaFile.createNewFile();
				}
				nomediaFile = new File(primaryLocalDir, ".nomedia");
				if(!nomediaFile.exists()) {
					nomediaFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(secondaryThumbDir != null) {
			File nomediaFile = new File(secondaryThumbDir, ".nomedia");
			try {
				if(!nomediaFile.exists()) {
					nomediaFile.createNewFile();
				}
				nomediaFile = new File(secondaryLocalDir, ".nomedia");
				if(!nomediaFile.exists()) {
					nomediaFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if(thumbDir != null) {
			File nomediaFile = new File(thumbDir, ".nomedia");
			try {
				if(!nomediaFile.exists()) {
					nomediaFile.createNewFile();
				}
				nomediaFile = new File(localDir, ".nomedia");
				if(!nomediaFile.exists()) {
					nomediaFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The preferred saved-pictures folder is PhotoMemes inside the public Pictures directory,
		// and photoDir stays null when it cannot be made.
		File photoDirFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoMemes");
		if(!photoDirFile.exists()) photoDirFile.mkdirs();
		photoDir = null;
		primaryPhotoDir = null;
		secondaryPhotoDir = null;
		if(photoDirFile.exists()) photoDir = photoDirFile.getAbsolutePath();

		// Only when the public folder is unavailable does photoDir fall back to the primary
		// external PhotoMemes folder, then to the secondary one. primaryPhotoDir and
		// secondaryPhotoDir are recorded even if they are never created.
		if(extStorage != null) {
			File pFile = new File(extStorage, "PhotoMemes");
			primaryPhotoDir = pFile.getAbsolutePath();
			if(photoDir == null) {
				if(!pFile.exists()) {
					if (pFile.mkdirs()) {
						photoDir = pFile.getAbsolutePath();
					}
				} else {
					photoDir = pFile.getAbsolutePath();
				}
			}
		}

		if(secondaryStorage != null) {
			File file = new File(secondaryStorage, "PhotoMemes");
			secondaryPhotoDir = file.getAbsolutePath();
			if(photoDir == null) {
				if(!file.exists()) {
					if(file.mkdirs()) {
						photoDir = file.getAbsolutePath();
					}
				} else {
					photoDir = file.getAbsolutePath();
				}
			}
		}

		// legacyThumbDir serves only as a prefix in isOwnedPath, and nothing is created there.
		if(conventionalExternalStorage != null) {
			extStorage = new File(conventionalExternalStorage, "PhotoMemes").getAbsolutePath();
			extStorage = new File(extStorage, "pavo_thumbs").getAbsolutePath();
			legacyThumbDir = extStorage;
		}

		initUploadDir();
	}

	/**
	 * Without userReset, returns the first of photoDir, primaryPhotoDir and secondaryPhotoDir that
	 * exists or can be made. With userReset, returns the first local folder with availableBytes
	 * over 1024, trying primary external, then secondary external, then internal. Returns null
	 * when none qualifies.
	 */
	public String getStoragePath(boolean userReset) {
		String path = null;
		if(!userReset) {
			if (photoDir != null) {
				File f = new File(photoDir);
				if (!f.exists()) {
					f.mkdirs();
					if (f.exists()) {
						path = photoDir;
					}
				} else {
					path = photoDir;
				}
			}
			if (path == null && primaryPhotoDir != null) {
				File f = new File(primaryPhotoDir);
				if (!f.exists()) {
					f.mkdirs();
					if (f.exists()) {
						path = primaryPhotoDir;
					}
				} else {
					path = primaryPhotoDir;
				}
			}
			if (path == null && secondaryPhotoDir != null) {
				File f = new File(secondaryPhotoDir);
				if (!f.exists()) {
					f.mkdirs();
					if (f.exists()) {
						path = secondaryPhotoDir;
					}
				} else {
					path = secondaryPhotoDir;
				}
			}
		} else {
			if(primaryLocalDir != null && availableBytes(primaryLocalDir) > 1024) {
				path = primaryLocalDir;
			} else if(secondaryLocalDir != null && availableBytes(secondaryLocalDir) > 1024) {
				path = secondaryLocalDir;
			} else if(localDir != null && availableBytes(localDir) > 1024) {
				path = localDir;
			}
		}

		return path;
	}

	/**
	 * A prefix test against all seven thumbnail and local folders; path must be non-null.
	 */
	public boolean isOwnedPath(String path) {
		return (thumbDir != null && path.startsWith(thumbDir)) ||
				(localDir != null && path.startsWith(localDir)) ||
				(primaryLocalDir != null && path.startsWith(primaryLocalDir)) ||
				(secondaryLocalDir != null && path.startsWith(secondaryLocalDir)) ||
				(primaryThumbDir != null && path.startsWith(primaryThumbDir)) ||
				(secondaryThumbDir != null && path.startsWith(secondaryThumbDir)) ||
				(legacyThumbDir != null && path.startsWith(legacyThumbDir));
	}

	/**
	 * For http URLs the file name is the SHA-1 hex of the URL plus ".jpg"; otherwise it is the
	 * last segment of the path. The name is looked up directly in the public Pictures directory,
	 * then in getStoragePath(false).
	 */
	public boolean isPictureSaved(String url) {
		String filename = null;
		if (url.startsWith("http")) {
			filename = String.format(Locale.US, "%s.jpg", MemeUtils.sha1Hex(url));
		} else {
			filename = new File(url).getName();
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File file = new File(dir, filename);
		boolean success = file.exists();
		if (!success) {
			String path = getStoragePath(false);
			file = new File(path, filename);
			success = file.exists();
		}
		return success;
	}

	/**
	 * The order is primary external, secondary external, then internal, and entries are null for
	 * folders that were not set up.
	 */
	public String[] getLocalDirs() {
		return new String[]{primaryLocalDir, secondaryLocalDir, localDir};
	}

	/**
	 * Returns the first thumbnail folder reporting any free space, in the order primary,
	 * secondary, internal; null when none does.
	 */
	public String getWritableThumbDir() {
		String path = null;
		if(primaryThumbDir != null && availableBytes(primaryThumbDir) > 0) {
			path = primaryThumbDir;
		} else if(secondaryThumbDir != null && availableBytes(secondaryThumbDir) > 0) {
			path = secondaryThumbDir;
		} else if(thumbDir != null && availableBytes(thumbDir) > 0) {
			path = thumbDir;
		}

		return path;
	}

	/**
	 * Lazily creates the upload folder under the cache root when initDirs has not run.
	 */
	public String getUploadedDir() {
		if(uploadedDir == null) {
			initUploadDir();
		}
		return uploadedDir;
	}
}
