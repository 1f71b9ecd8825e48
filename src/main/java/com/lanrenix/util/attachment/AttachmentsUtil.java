/*
 * Helpers for attachments picked from content URIs or taken with the camera. A picked URI can be
 * copied into the attachment provider, named from its display name and MIME type, thumbnailed, and
 * checked against a size limit. A camera photo gets a timestamped path in a public pictures album,
 * is rotated upright from its EXIF orientation, and is announced to the media scanner. Every
 * method is static, and most failures are swallowed: they show up as a null, false or true result
 * instead of an exception.
 */
package com.lanrenix.util.attachment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lanrenix.R;
import com.dratetia.api.provider.PearsonContracts;
import com.dratetia.api.util.UriUtil;
import com.tack.android.util.TackUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import timber.log.Timber;

public final class AttachmentsUtil {

    private static final String TAG = "AttachmentsUtil";
    /**
     * Target length in pixels for the longest side of a fallback thumbnail; it is a double so the
     * ratio below divides without truncation.
     */
    private static final double THUMBNAIL_SIZE = 100;

    /**
     * 20 MiB, which is 20971520 bytes; the share-stream limit below is 5 MiB, which is 5242880
     * bytes.
     */
    public static final int DEFAULT_FILESIZE_LIMIT = 1024 * 1024 * 20;
    public static final int SHARESTREAM_FILESIZE_LIMIT = 1024 * 1024 * 5;

    public static Uri cacheFileLocally(Context context, Uri input, String filename) {
        ContentResolver cr = context.getContentResolver();

        try {
            // The destination URI comes from the attachment contract for the given file name; its
            // file is opened for writing below.
            Uri attachmentUri = PearsonContracts.AttachmentContract.getAttachmentUri(filename);
            ParcelFileDescriptor pfdInput = cr.openFileDescriptor(input, "r");
            ParcelFileDescriptor pfdOutput = null;
            try {
                pfdOutput = cr.openFileDescriptor(attachmentUri, "w");
            } finally {
                // If opening the destination fails, the input descriptor is closed here, because
                // the streams that would own it do not exist yet; the exception still reaches the
                // catches below, which return null.
                if (pfdOutput == null && pfdInput != null)
                    pfdInput.close();
            }

            // The auto-close wrappers take ownership of the descriptors, so closing the streams in
            // the nested finally closes both, and the output is closed even if closing the input
            // throws.
            InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(pfdInput);
            OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(pfdOutput);


            try {
                TackUtil.streamToStream(is, os);
            } finally {
                try {
                    is.close();
                } finally {
                    os.close();
                }
            }

            return attachmentUri;
        } catch (FileNotFoundException e) {
            Timber.e(e.getMessage());
        } catch (IOException e) {
            Timber.e(e.getMessage());
        }
        return null;
    }

    public static String getFilename(Context context, Uri data) {
        final String projection[] = {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE};
        Cursor c = context.getContentResolver().query(data,
                projection,
                null,
                null,
                null);

        if (c != null && c.moveToFirst()) {
            String string = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            if (!TextUtils.isEmpty(string)) {
                // A name with no dot gets an extension from its MIME type, e.g. "report" with
                // "application/pdf" becomes "report.pdf"; an unknown or empty type leaves the name
                // unchanged.
                if (!hasExtension(string)) {
                    String mimeType = c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
                    MimeTypeMap mtm = MimeTypeMap.getSingleton();
                    if (!TextUtils.isEmpty(mimeType) && mtm.hasMimeType(mimeType)) {
                        string += "." + mtm.getExtensionFromMimeType(mimeType);
                    }
                }
                // Closed before this early return, because the shared close below is skipped on
                // this path.
                c.close();
                return string;
            }
        }

        if (c != null) c.close();
        // Reached when the query gives no row or an empty display name; the name is then derived
        // from the URI itself.
        return UriUtil.fileNameForUri(context, data);
    }


    public static Bitmap getThumbnailBitmap(Context context, Uri data) {
        Bitmap bitmap = null;

        final String projection[] = {MediaStore.Images.Media._ID};
        Cursor c = context.getContentResolver().query(data,
                projection,
                null,
                null,
                null);

        if (c != null && c.moveToFirst()) {
            int idIndex = c.getColumnIndex(MediaStore.Images.Media._ID);
            // A missing _ID column or a non-positive id skips the MediaStore thumbnail and goes
            // straight to decoding.
            int id = idIndex != -1 ? c.getInt(idIndex) : 0;
            if (id > 0) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                        context.getContentResolver(), id, MediaStore.Images.Thumbnails.MINI_KIND, null);

            }
        }
        if (c != null) c.close();

        if (bitmap == null) {
            try {
                // Fallback decode of the content itself; read errors leave the result null instead
                // of throwing.
                bitmap = getThumbnail(context, data);
            } catch (FileNotFoundException ignored) {
            } catch (IOException ignored) {
            }
        }

        return bitmap;
    }

    private static Bitmap getThumbnail(Context context, Uri uri) throws IOException {
        Bitmap result = null;

        InputStream input = context.getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // This first pass with inJustDecodeBounds only fills outWidth and outHeight, without
        // allocating pixels; it consumes the stream, so a fresh stream is opened for the real
        // decode.
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        // outWidth and outHeight stay -1 when the bounds cannot be read, and in that case null is
        // returned.
        if (onlyBoundsOptions.outWidth != -1 && onlyBoundsOptions.outHeight != -1) {
            final int ORIGINAL_SIZE =
                    (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth)
                            ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

            // Ratio of the longest side to 100, at least 1; e.g. 4000 x 3000 gives 40, which
            // becomes inSampleSize 32 and a bitmap of about 125 x 93.
            double ratio = (ORIGINAL_SIZE > THUMBNAIL_SIZE) ? (ORIGINAL_SIZE / THUMBNAIL_SIZE) : 1.0;

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true;//optional
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
            input = context.getContentResolver().openInputStream(uri);
            result = BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();
        }
        return result;
    }

    private static int getPowerOfTwoForSampleRatio(double ratio) {
        // Rounds the ratio down to a power of two: 40.0 floors to 40, whose highest one bit is 32;
        // a ratio below 1 floors to 0, and the guard turns that into 1.
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    private static boolean hasExtension(String absolutePath) {
        // Any dot counts, even one inside the name, so "report.v1" is treated as having an
        // extension.
        return absolutePath.lastIndexOf(".") > -1;
    }

    public static void rotateImageIfNeeded(String filePath) {
        ExifInterface ei;

        try {
            ei = new ExifInterface(filePath);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            float rotationInDegrees = 0.0f;
            // Only the three rotation tags are handled; normal, flipped and unknown orientations
            // keep 0 degrees.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270f;
            }

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inPurgeable = true;

            // A file that cannot be decoded leaves the photo untouched.
            Bitmap cameraBitmap = BitmapFactory.decodeFile(filePath);
            if (cameraBitmap == null)
                return;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            cameraBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);

            Matrix matrix = new Matrix();
            matrix.postRotate(rotationInDegrees);
            Bitmap scaledBitmap = Bitmap.createBitmap(cameraBitmap);
            // The matrix rotates the full-size bitmap, so a turn of 90 or 270 degrees swaps width
            // and height in the result.
            Bitmap rotatedBitmap = Bitmap.createBitmap(cameraBitmap, 0, 0,
                    scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                    matrix, true);

            // The rotated image overwrites the original path as a quality-100 JPEG; any
            // IOException along the way is swallowed, so callers get no sign of failure.
            FileOutputStream fos = new FileOutputStream(filePath);
            try {
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } finally {
                fos.close();
            }

        } catch (IOException e) {

        }
    }

    public static File getStorageDirectory(Resources resources) {
        File directory = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        // The album folder is named by a string resource inside the shared Pictures directory;
        // mkdir creates only this last level, so the Pictures directory must already exist for it
        // to succeed.
        directory = new File(directory, resources.getString(R.string.oc_album_name));
        // Make sure the directory exists
        if (!directory.exists()) {
            directory.mkdir();
        }
        return directory;
    }

    // WRITING TO FILE //
    private static final String PHOTO_DATE_FORMAT = "MMMd_h_mm_ssa";

    public static File savePhotoFile(Resources resources) throws IOException {
        // Create an image file name
        SimpleDateFormat dateFormat = new SimpleDateFormat(PHOTO_DATE_FORMAT);
        String timeStamp = dateFormat.format(new Date());
        String imageFileName = "Photo_" + timeStamp + ".jpeg";
        // Only builds the File path and ensures the album folder exists; no file is created here.
        File image = new File(getStorageDirectory(resources), imageFileName);
        return image;
    }


    public static void galleryAddPic(String currentPhotoPath, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(currentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static boolean exceedsMaxShareStreamAttachmentSize(Uri fileUri, ContentResolver contentResolver) {
        return exceedsMaxFileSize(fileUri, contentResolver, SHARESTREAM_FILESIZE_LIMIT);
    }

    public static boolean exceedsMaxAttachmentSize(Uri fileUri, ContentResolver contentResolver) {
        return exceedsMaxFileSize(fileUri, contentResolver, DEFAULT_FILESIZE_LIMIT);
    }

    public static boolean exceedsMaxFileSize(Uri fileUri, ContentResolver contentResolver, int fileSizeLimit) {

        long fileSize = 0;

        ParcelFileDescriptor fd = null;

        try {
            fd = contentResolver.openFileDescriptor(fileUri, "r");

            if (fd != null) {
                // The size comes from the descriptor's stat; getStatSize gives -1 when the size is
                // unknown, which is below any positive limit and so counts as not exceeding.
                fileSize = fd.getStatSize();

                // Only sizes strictly below the limit pass; a file of exactly 5242880 bytes
                // checked against the share-stream limit counts as exceeding.
                if (fileSize < fileSizeLimit)
                    return false;
            }

            // A null descriptor, a URI that cannot be opened and a size at or over the limit all
            // report true.
            return true;
        } catch (FileNotFoundException e) {

        } finally {

            try {
                if (fd != null)
                    fd.close();
            } catch (IOException e) {

            }
        }

        return true;
    }

    /**
     * Counts bytes by reading the whole stream instead of trusting a stat size, and stops as soon
     * as the total passes the limit.
     */
    public static boolean exceedsMaxAttachmentSize(Uri uri, Context context, int fileSizeLimit) {
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = is.read(buffer)) != -1) {
                    total += read;
                    // Only a total strictly greater than the limit fails, so exactly the limit
                    // passes; with the 20 MiB default and full 8192-byte reads, the answer comes
                    // on the 2561st read.
                    if (total > fileSizeLimit)
                        return true;
                }
            } finally {
                is.close();
            }

        } catch (FileNotFoundException e) {
            // do nothing
        } catch (IOException e) {
            // do nothing
        }

        // Unlike exceedsMaxFileSize, a URI that cannot be opened or read reports false here.
        return false;
    }

    public static boolean exceedsMaxAttachmentSize(Uri uri, Context context) {
        return AttachmentsUtil.exceedsMaxAttachmentSize(uri, context, DEFAULT_FILESIZE_LIMIT);
    }

}
