// Stand-in for the esafirm image picker's ImagePicker: picks images through the system picker and copies them to local files.
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;

import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImagePicker {

    private static final int RC_IMAGE_PICKER = 553;

    // What the last start() asked for, read back by getImages(): the picked images follow the
    // origin images, and only the last `limit` of them are kept.
    private static Context appContext;
    private static ArrayList<Image> startedOrigin = new ArrayList<>();
    private static int startedLimit = 1;

    private final Fragment fragment;
    private int limit = 1;
    private ArrayList<Image> origin = new ArrayList<>();

    private ImagePicker(Fragment fragment) {
        this.fragment = fragment;
    }

    public static ImagePicker create(Fragment fragment) {
        return new ImagePicker(fragment);
    }

    public ImagePicker limit(int limit) {
        this.limit = limit;
        return this;
    }

    public ImagePicker origin(ArrayList<Image> images) {
        this.origin = images;
        return this;
    }

    // The system picker has its own camera button, look and logging; these settings are not used.
    public ImagePicker showCamera(boolean show) {
        return this;
    }

    public ImagePicker toolbarArrowColor(int color) {
        return this;
    }

    public ImagePicker enableLog(boolean enable) {
        return this;
    }

    public ImagePicker theme(int theme) {
        return this;
    }

    public void start() {
        appContext = fragment.getContext().getApplicationContext();
        startedOrigin = new ArrayList<>(origin);
        startedLimit = limit;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (limit > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        fragment.startActivityForResult(intent, RC_IMAGE_PICKER);
    }

    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == RC_IMAGE_PICKER && resultCode == Activity.RESULT_OK && data != null;
    }

    public static List<Image> getImages(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }

        List<Image> images = new ArrayList<>(startedOrigin);
        for (int i = 0; i < uris.size(); i++) {
            images.add(toImage(uris.get(i), i));
        }
        // The system picker does not hold to the limit the way the library's own screen does, so
        // the list is cut here: with an origin of 2, 3 picked and a limit of 4, the last 4 are
        // kept and the first origin image is dropped.
        return new ArrayList<>(images.subList(Math.max(0, images.size() - startedLimit), images.size()));
    }

    /**
     * The library returns paths of images already on the device, but here a content URI is copied
     * into the cache directory under a name prefixed with nanoTime. The id is the image's index
     * among those picked.
     */
    private static Image toImage(Uri uri, long id) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return new Image(id, file.getName(), file.getPath());
        }
        String name = uri.getLastPathSegment();
        Cursor cursor = appContext.getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        File file = new File(appContext.getCacheDir(), System.nanoTime() + "-" + name);
        try (InputStream in = appContext.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return new Image(id, name, file.getPath());
    }
}
