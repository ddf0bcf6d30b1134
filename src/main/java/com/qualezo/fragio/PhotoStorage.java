/*
 * Copies photos into a photos folder under the app's private files directory as JPEG files with
 * random UUID names, and decodes reduced bitmaps back from those files. An import reads the URI
 * three times: once for size, once for subsampled pixels and once for EXIF orientation. It then
 * orients, shrinks and encodes the pixels. If a write fails, its file is deleted.
 */
package com.qualezo.fragio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public final class PhotoStorage {
    private PhotoStorage() {}

    public static String importUri(Context context, Uri uri) throws IOException {
        File directory = new File(context.getFilesDir(), "photos");
        // mkdirs returns false when the folder already exists, so existence is tested first.
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Cannot create photo folder");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Reads only the header. For an undecodable source outWidth stays -1, scale stays 1, and
        // the full decode below returns null.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Cannot open photo");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / scale > 3200) scale *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        Bitmap source;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Cannot open photo");
            source = BitmapFactory.decodeStream(input, null, options);
        }
        if (source == null) throw new IOException("Unreadable photo");
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // Any failure while reading EXIF leaves the orientation normal rather than failing the
        // import.
        try (InputStream exifInput = context.getContentResolver().openInputStream(uri)) {
            if (exifInput != null) orientation = new ExifInterface(exifInput).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception ignored) {
        }
        Matrix transform = new Matrix();
        // Transpose, transverse and unknown values fall to the default, keep the identity matrix
        // and skip the copy.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90 -> transform.postRotate(90);
            case ExifInterface.ORIENTATION_ROTATE_180 -> transform.postRotate(180);
            case ExifInterface.ORIENTATION_ROTATE_270 -> transform.postRotate(270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> transform.postScale(-1, 1);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL -> transform.postScale(1, -1);
            default -> {
            }
        }
        Bitmap oriented = transform.isIdentity() ? source : Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), transform, true);
        if (oriented != source) source.recycle();
        // Only shrinks. A 3000x2000 image gives 1600/3000 ≈ 0.533 and becomes 1600x1067, while a
        // 1200 px image keeps factor 1. Math.max(1, …) keeps very thin images non-empty.
        float factor = Math.min(1f, 1600f / Math.max(oriented.getWidth(), oriented.getHeight()));
        Bitmap scaled = factor == 1f ? oriented : Bitmap.createScaledBitmap(oriented,
                Math.max(1, Math.round(oriented.getWidth() * factor)), Math.max(1, Math.round(oriented.getHeight() * factor)), true);
        if (scaled != oriented) oriented.recycle();
        File output = new File(directory, UUID.randomUUID() + ".jpg");
        // Becomes true only after compress and flush succeed; otherwise the finally block deletes
        // the partial file.
        boolean committed = false;
        try (FileOutputStream stream = new FileOutputStream(output)) {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 82, stream)) throw new IOException("Cannot encode photo");
            stream.flush();
            committed = true;
        } finally {
            // Every bitmap created in this method is recycled here, and only the path is returned.
            scaled.recycle();
            if (!committed) output.delete();
        }
        return output.getAbsolutePath();
    }

    /**
     * Uses the same delete-on-failure write at quality 90, and the caller's bitmap is neither
     * scaled nor recycled.
     */
    public static String saveBitmap(Context context, Bitmap bitmap) throws IOException {
        File directory = new File(context.getFilesDir(), "photos");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Cannot create photo folder");
        File output = new File(directory, UUID.randomUUID() + ".jpg");
        boolean committed = false;
        try (FileOutputStream stream = new FileOutputStream(output)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)) throw new IOException("Cannot encode photo");
            stream.flush();
            committed = true;
        } finally {
            if (!committed) output.delete();
        }
        return output.getAbsolutePath();
    }

    public static Bitmap thumbnail(String path, int maxPx) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > maxPx * 2) options.inSampleSize *= 2;
        return BitmapFactory.decodeFile(path, options);
    }
}
