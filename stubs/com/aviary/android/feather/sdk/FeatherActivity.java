/* Stand-in for the Aviary photo-editor SDK (not served by a registry): an editor that changes nothing. It hands the
 * picture back unchanged, writing it to MediaStore.EXTRA_OUTPUT only when "save-on-no-changes" asks for it, and
 * reports "bitmap-changed" false. */
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FeatherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getData();
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Uri result = source;
        if (output != null && request.getBooleanExtra("save-on-no-changes", true)) {
            try (InputStream in = getContentResolver().openInputStream(source);
                 OutputStream out = getContentResolver().openOutputStream(output)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                result = output;
            } catch (IOException | RuntimeException e) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }
        setResult(RESULT_OK, new Intent().setData(result).putExtra("bitmap-changed", false));
        finish();
    }
}
