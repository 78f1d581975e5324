/*
 * Stand-in for the ImagePicker library (in.mayanknagwanshi.imagepicker), which no registry serves.
 * start() asks the system for an image (gallery, and the camera as a further choice) with request
 * code SELECT_IMAGE (121); getImageFilePath(Intent) turns the result into a file path: a file://
 * Uri as is, a content:// Uri or a camera thumbnail copied to a file in the cache dir (re-saved as
 * JPEG when compression is on).
 */
package in.mayanknagwanshi.imagepicker.imagePicker;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    public static final int SELECT_IMAGE = 121;

    private Fragment fragment;
    private Context context;
    private boolean fromGallery;
    private boolean fromCamera;
    private boolean compression;

    public ImagePicker withFragment(Fragment fragment) {
        this.fragment = fragment;
        return this;
    }

    public ImagePicker chooseFromGallery(boolean fromGallery) {
        this.fromGallery = fromGallery;
        return this;
    }

    public ImagePicker chooseFromCamera(boolean fromCamera) {
        this.fromCamera = fromCamera;
        return this;
    }

    public ImagePicker withCompression(boolean compression) {
        this.compression = compression;
        return this;
    }

    /** Opens the picker; the fragment's onActivityResult gets the result with SELECT_IMAGE. */
    public void start() {
        context = fragment.getActivity().getApplicationContext();
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent intent;
        if (fromGallery && fromCamera) {
            intent = Intent.createChooser(gallery, null);
            intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        } else if (fromCamera) {
            intent = camera;
        } else {
            intent = gallery;
        }
        fragment.startActivityForResult(intent, SELECT_IMAGE);
    }

    /** The path of the picked image, read from the result Intent of start(). */
    public String getImageFilePath(Intent data) {
        Uri uri = data.getData();
        File out = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try {
            if (uri == null) {
                // the camera without an output Uri returns a thumbnail in the "data" extra
                Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                save(bitmap, out, compression ? 80 : 100);
                return out.getPath();
            }
            if ("file".equals(uri.getScheme())) {
                if (!compression)
                    return uri.getPath();
                save(BitmapFactory.decodeFile(uri.getPath()), out, 80);
                return out.getPath();
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (compression) {
                    save(BitmapFactory.decodeStream(in), out, 80);
                } else {
                    try (OutputStream os = new FileOutputStream(out)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) > 0)
                            os.write(buffer, 0, n);
                    }
                }
            }
            return out.getPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void save(Bitmap bitmap, File file, int quality) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        }
    }
}
