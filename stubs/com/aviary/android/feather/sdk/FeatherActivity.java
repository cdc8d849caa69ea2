/* Stand-in for the Aviary photo-editor SDK (not served by a registry): an editor whose user saves at once. It copies
 * the picture file to the file MediaStore.EXTRA_OUTPUT names and reports it saved ("bitmap-changed" true), the result
 * data pointing at the output; without an output it hands the picture back unsaved. */
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileOutputStream;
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
        if (output != null) {
            try (InputStream in = new FileInputStream(source.getPath());
                 OutputStream out = new FileOutputStream(output.getPath())) {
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
        setResult(RESULT_OK, new Intent().setData(result).putExtra("bitmap-changed", result == output));
        finish();
    }
}
