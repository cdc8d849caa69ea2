package com.brilaro.PhotoMemes.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.widget.ImageView;

import com.brilaro.PhotoMemes.util.ScreenLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** A photo file shown in an ImageView through ImageFetcher.loadFile, scaled and turned by its EXIF tag. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageFetcherTest {
    private ImageFetcher.ImageLoadListener listener;

    @Test
    public void aLocalPhotoIsShownAtTheRequestedSizeTurnedUpright() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenLayout.initDisplayMetrics(app);
        StorageManager.init(app);
        ImageFetcher.init(app);
        Bitmap shown = showPhoto(app);
        assertEquals(100, shown.getWidth());
        assertEquals(200, shown.getHeight());
        // Turned clockwise: the left (red) half is now on top.
        int top = shown.getPixel(50, 40);
        int bottom = shown.getPixel(50, 160);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);
    }

    @Test
    public void aCacheFolderThatCannotBeMadeGivesWayToOneInTheAppsOwnCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenLayout.initDisplayMetrics(app);
        StorageManager.init(app);
        // A file stands where the image cache's folder goes (the app's start made that folder).
        File blocked = new File(StorageManager.getInstance().pickCacheDir(), "cache");
        File[] inside = blocked.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            inside[i].delete();
        }
        blocked.delete();
        assertTrue(blocked.createNewFile());
        ImageFetcher.init(app);
        assertNotNull(showPhoto(app));
        assertTrue(new File(app.getCacheDir(), "cache").isDirectory());
    }

    /** Loads a photo file through ImageFetcher.loadFile into an ImageView, and gives the bitmap it shows. */
    private Bitmap showPhoto(Application app) throws Exception {
        // A landscape photo, red on the left and blue on the right, taken with the camera turned.
        Bitmap photo = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.clipRect(0, 0, 200, 200);
        canvas.drawColor(Color.RED);
        canvas.clipRect(200, 0, 400, 200, android.graphics.Region.Op.REPLACE);
        canvas.drawColor(Color.BLUE);
        File file = new File(app.getFilesDir(), "IMG_0001.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        final ImageView view = new ImageView(app);
        // ImageFetcher holds its listeners weakly, as the views that show them keep them: so does the test.
        listener = new ImageFetcher.ImageLoadListener() {
            @Override public void onError(String path, int statusCode) { }
            @Override public void onPathReady(String key, String path) { }
            @Override public boolean onBitmapReady(String key, Bitmap bitmap) {
                view.setImageBitmap(bitmap);
                return true;
            }
            @Override public boolean onBitmapRecovered(String key, Bitmap bitmap) { return false; }
        };
        ImageFetcher.loadFile(file.getPath(), listener, new Rect(0, 0, 200, 100), ImageView.ScaleType.CENTER_CROP);
        for (int i = 0; i < 3000 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        return view.getDrawable() != null ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}
