package com.evledor.mobile.android.xweb;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.annotation.Keep;

import app.files.FileUtils;
import id.zelory.compressor.Compressor;

import com.evledor.mobile.android.util.CLogger;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;

/**
 * This class provides several Activity- or Fragment- independent methods for saving, finding
 * and resizing picked images.
 */
public class PickerHelper {
    private static final String TAG = PickerHelper.class.getSimpleName();
    private static final int JPEG_QUALITY_100 = 100;
    private static final int JPEG_QUALITY_95 = 95;
    private static final int JPEG_QUALITY_90 = 90;
    private static final int JPEG_QUALITY_70 = 70;
    private static final int JPEG_QUALITY_40 = 40;
    /**
     * With resizeAsMediumImage starting at quality 100, five attempts try qualities 100, 90, 80,
     * 70 and 60.
     */
    private static final int RECOMPRESSION_ATTEMPTS = 5;
    private static final int JPEG_QUALITY_REDUCTION = 10;
    /**
     * -1 leaves the compressor's maximum width or height unset in resizeImage.
     */
    private static final int DEFAULT_WIDTH = -1;
    private static final int DEFAULT_HEIGHT = -1;

    /**
     * Compared with the size the provider reports in needsResizing; 732160 bytes = 715 KiB. The
     * 700,000-byte target is below it, so a resized file no longer exceeds the limit.
     */
    public static int maxFileSizeBytes = 732160;    // images larger than this need resizing
    public static int targetFileSizeBytes = 700000; // stay at or under 700,000 bytes upon resizing
    public static int resizeDimension = 690;
    /**
     * Returned by sizeFromUri when the size can't be read.
     */
    public static long unknownSize = -1;

    // for appending to saved file names
    public static String largeSuffix = "-large";
    public static String mediumSuffix = "-medium";
    public static String smallSuffix = "-small";

    public static final int SMALL_JPEG_RESIZE_THRESHOLD = 5 * 1024; // 5 * 1KB = 5KB

    public static final String CONTENT_PREFIX = "content://";

    @Keep
    public enum ResizeResult {
        NO_INPUT,
        FAILED,
        RESIZE_REQUIRED,
        RESIZED,
        GOOD;

        public static final String TAG = ResizeResult.class.getSimpleName();
    }

    static private String getMimeType(Context context, Uri uri) {
        String result = null;

        String scheme = uri.getScheme();
        if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            ContentResolver cr = context.getContentResolver();
            result = cr.getType(uri);
        }

        return result;
    }

    /**
     * Finds an image file in the uploads temp folder.
     * @return the file, only if it has an image mime-type, is a file and is not empty; otherwise null
     */
    static public File findImageFile(String filename, boolean returnEmptyFile) {
        File result = null;

        result = FileUtils.getUploadsTempFile(filename, false, returnEmptyFile);
        if(null != result) {
            // ensure a mime-type of image/... exists for the file; otherwise, do NOT return it
            String mimeType = FileUtils.getMimeTypeFromExtension(filename);
            if(null != mimeType) {
                if(mimeType.startsWith("image/")) {
                    // the file has to actually exist and have length > 0 bytes
                    if( result.isFile() && 0 != result.length() ) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Finds the medium-size version of the given file.
     * If returnEmptyWhenLengthZero is false, the file is returned only if it has more than zero bytes.
     */
    static public File findResizedImage(String filename, boolean returnEmptyFile, boolean returnEmptyWhenLengthZero) {
        File result = null;
        // The medium file's name gets mediumSuffix and is looked up as a JPEG in the uploads temp
        // folder.
        String name = FileUtils.replaceExtension(filename, mediumSuffix, false);

        File requestedType = FileUtils.getUploadsTempJpeg(name, returnEmptyFile);
        if(null != requestedType) {
            // do we want a zero-length file?
            if (returnEmptyWhenLengthZero) {
                // return it regardless of the number of bytes in the file
                return requestedType;
            }

            // zero-length not OK, so return only if the file has more than 0 bytes
            if (requestedType.isFile() && 0 != requestedType.length()) {
                return requestedType;
            }
        }

        // return empty-handed
        return null;
    }

    /**
     * Returns {width, height} read from the image header only. Returns null for a null activity or
     * uri, an unopened stream, or an exception.
     */
    static private int[] getImageDimensions(Activity activity,
                                            Uri uri) {
        int[] result = null;    // { <width>, <height> }
        try {
            if (activity == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "getImageInfo -- " + "activity is null!");
                return result;
            }
            if (uri == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "getImageInfo -- " + "uri is null!");
                return result;
            }
            InputStream input = activity.getContentResolver().openInputStream(uri);
            if (null != input) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true; // without memory allocation. NOTE: Bitmap===null here
                BitmapFactory.decodeStream(input, new Rect(), opts);
                input.close();

                int origImageWidth = opts.outWidth;
                int origImageHeight = opts.outHeight;

                result = new int[] { origImageWidth, origImageHeight };
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getImageInfo -- " + "problem: ", ex);
            result = null;
        }

        return result;
    }

    /**
     * Reads OpenableColumns.SIZE from the first row of the query. Returns unknownSize (-1) for
     * null arguments or any exception.
     */
    static private long sizeFromUri(Activity activity, Uri uri) {
        long result = unknownSize;
        try {
            if (activity == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "sizeFromUri -- " + "activity is null!");
                return result;
            }
            if (uri == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "sizeFromUri -- " + "uri is null!");
                return result;
            }
            ContentResolver cr = activity.getContentResolver();
            Cursor cursor = cr.query( uri, null, null, null, null );
            try {
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                cursor.moveToFirst();
                result = cursor.getLong(sizeIndex);
            } finally {
                cursor.close();
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "sizeFromUri -- " + "problem: ", ex);
        }

        return result;
    }

    /**
     * Returns the last path segment of the URI, with each ':' replaced by '_'.
     */
    private static String pathFromUri(Activity activity, Uri uri) {
        String result = null;
        try {
            if (activity == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "pathFromUri -- " + "activity is null!");
                return result;
            }
            if (uri == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "pathFromUri -- " + "uri is null!");
                return result;
            }
            result = uri.getLastPathSegment();
            // The segment becomes the saved file's name; e.g. "image:42" becomes "image_42". A
            // null segment throws here and is caught, so the result is null.
            result = result.replaceAll(":", "_");
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "pathFromUri -- " + "problem: ", ex);
        }
        return result;
    }

    /**
     * Copies the picked content into the uploads temp folder, named after the URI's last segment.
     * An extension derived from the content mime type is added when there is one. Returns the
     * written file, or null on any failure.
     */
    public static File saveImage(Activity activity,
                                 Uri uri,
                                 boolean returnEmptyFile) {
        try {
            if (activity == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "saveImage -- " + "activity is null!");
                return null;
            }
            if (uri == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "saveImage -- " + "uri is null!");
                return null;
            }
            String originalName = pathFromUri(activity, uri);
            if (originalName == null) {
                CLogger.logAtPriority(TAG, Log.WARN, "saveImage -- " + "originalName is null!");
            }
            InputStream input = activity.getContentResolver().openInputStream(uri);
            // Non-content URIs give a null mime type, so the name gets no extension.
            String mimeType = getMimeType(activity, uri);
            if (null != input) {
                String extension = FileUtils.getImageExtension(mimeType); // may be null!
                String nameWithExt = null != extension ? originalName + "." + extension : originalName;
                File target = FileUtils.getUploadsTempFile(nameWithExt, returnEmptyFile, true);
                // A non-null result from writeStreamToFile is taken as a successful copy.
                if (FileUtils.writeStreamToFile(input, target) != null) {
                    CLogger.logAtPriority(TAG, Log.VERBOSE, "saveImage -- wrote " + target.length() + " bytes");
                    return target;
                }
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "saveImage -- " + "problem: ", ex);
        }
        return null;
    }

    /**
     * Checks whether the image at the given `content://` URI needs resizing because of its file size.
     * Non-content URIs are reported as FAILED.
     */
    static public ResizeResult needsResizing(Activity activity, Uri uri) {
        // FAILED is the result for every early exit below and for any exception.
        ResizeResult result = ResizeResult.FAILED;

        try {
            if (activity == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "imageNeedsResizing -- " + "activity is null!");
                return result;
            }
            if (uri == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "imageNeedsResizing -- " + "uri is null!");
                return result;
            }

            // Uri.EMPTY means nothing was picked, so it is reported as NO_INPUT rather than
            // FAILED.
            if (Objects.equals(Uri.EMPTY, uri)) {
                CLogger.logAtPriority(TAG, Log.ERROR, "imageNeedsResizing -- " + "empty uri; no file selected");
                return ResizeResult.NO_INPUT;
            }

            if (!uri.toString().startsWith(CONTENT_PREFIX)) {
                // doesn't have the expected format
                return result;
            }

            // Reading the dimensions still gates the check: if they can't be read, the result is
            // FAILED even though only the size decides.
            int[] dims = getImageDimensions(activity, uri);
            if (dims == null) {
                CLogger.logAtPriority(TAG, Log.ERROR, "imageNeedsResizing -- " + "unable to get image dimensions. Exiting...");
                return result;
            }
            // the dimensions are read, but only the file size decides whether to resize
            int width = dims[0];
            int maxDimension = resizeDimension;
            int height = dims[1];

            boolean needsResizingSize = false;
            try {
                long size = sizeFromUri(activity, uri);
                if (unknownSize == size) {
                    CLogger.logAtPriority(TAG, Log.ERROR, "imageNeedsResizing -- " + "failed to get image size. Exiting...");
                    return result;
                }
                // Strictly greater: a file of exactly 732160 bytes is GOOD.
                needsResizingSize = (maxFileSizeBytes < size);
            } catch (Exception ex) {
                // If this throws, needsResizingSize stays false and the result becomes GOOD.
                CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "imageNeedsResizing -- " + "problem: ", ex);
            }

            boolean imageNeedsResizing = needsResizingSize;
            if (imageNeedsResizing) {
                String reason = "need to resize the image; reason(s): ";
                if (needsResizingSize) {
                    reason += "file-size";
                }
                CLogger.logAtPriority(TAG, Log.INFO, "imageNeedsResizing -- " + reason);
                result = ResizeResult.RESIZE_REQUIRED;
            } else {
                result = ResizeResult.GOOD;
            }
        } catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "imageNeedsResizing -- " + "problem: ", ex);
        }

        return result;
    }

    /**
     * Maps the URI to its medium-size file by name. Returns null for a null uri, or when no medium
     * file can be provided; a zero-length file is returned.
     */
    static private File getFileFromUri(Activity activity, Uri uri, boolean returnEmptyFile) {
        File result = null;
        if(null != uri) {
            // pass the returnEmptyFile arg on to our result file-based findXXX method
            String filename = pathFromUri(activity, uri);
            boolean returnEmptyWhenLengthZero = true;
            result = findResizedImage(filename, returnEmptyFile, returnEmptyWhenLengthZero);
        }

        return result;
    }

    /**
     * Saves the picked image and re-compresses it into the medium-size file.
     * @return the path of the medium-size file, or null on failure
     */
    public static String resizeAsMediumImage(Activity activity,
                                            Uri uri,
                                            boolean returnEmptyFile) {
        String result = null;

        final String TAG_ = TAG + ".resizeAsMediumImage -- ";
        final boolean returnEmptyMediumFile = true;   // ensure there is a file dir to save file in

        // save original full size file with its name preserved
        File originalImageFile = PickerHelper.saveImage(activity, uri, returnEmptyFile);

        File mediumImageFile = getFileFromUri(activity, uri, returnEmptyMediumFile);
        if(null == mediumImageFile) {
            CLogger.logAtPriority(TAG, Log.VERBOSE, TAG_ + "mediumImageUri failed");
            return result;
        }

        // reduce image file size to 'target' file size
        ResizeResult resizeResult = PickerHelper.resizeImage(activity, uri, originalImageFile, mediumImageFile, JPEG_QUALITY_100, DEFAULT_WIDTH, DEFAULT_HEIGHT, targetFileSizeBytes, RECOMPRESSION_ATTEMPTS);
        if (ResizeResult.RESIZED == resizeResult) {
            result = mediumImageFile.getPath();
            return result;
        }

        CLogger.logAtPriority(TAG, Log.VERBOSE, TAG_ + "resizing failed");
        return result;
    }

    /**
     * Re-compresses originalInputFile into resizedOutputFile's folder under its name, lowering
     * quality by 10 after each oversized result. Returns RESIZED once an output fits
     * targetFileSizeBytes; otherwise FAILED when attempts run out.
     */
    static private ResizeResult resizeImage(Activity activity, Uri inputUri,
                                            File originalInputFile,
                                            File resizedOutputFile,
                                            int jpegQuality,                // 1 to 100
                                            int reqWidth, int reqHeight,    // pixels, requested (-1 leaves the dimension unset)
                                            int targetFileSizeBytes,        // number of bytes for the target file's max allowable size (method tries to get file to this size)
                                            int maxCompressionAttempts)     // number of times a recompression attempt should be made before giving up trying to get to file size
    {
        final String TAG_ = TAG + ".resizeImage -- ";

        ResizeResult result = ResizeResult.FAILED;

        int quality = jpegQuality;
        long fileSize = 0;
        boolean tryToCompress = true;
        int attempts = maxCompressionAttempts;
        try {
            if(null == activity) {
                CLogger.logAtPriority(TAG, Log.ERROR, TAG_ + "activity is null!");
                return result;
            }

            if(null == inputUri) {
                CLogger.logAtPriority(TAG, Log.ERROR, TAG_ + "uri is null!");
                return result;
            }

            // A null resizedOutputFile throws here, and the outer catch returns FAILED.
            String parentDir = resizedOutputFile.getParent();
            String fileName = resizedOutputFile.getName();

            while(tryToCompress && 0 < attempts) {
                // Every pass uses up an attempt, including ones that throw or produce no file.
                // Those retry at the same quality.
                attempts--;

                try {
                    Compressor jpegImageFileCompressor = new Compressor(activity);
                    if(-1 != reqWidth) {
                        jpegImageFileCompressor.setMaxWidth(reqWidth);
                    }
                    if(-1 != reqHeight) {
                        jpegImageFileCompressor.setMaxHeight(reqHeight);
                    }
                    File compressedImageFile = jpegImageFileCompressor.setQuality(quality)
                            .setCompressFormat(Bitmap.CompressFormat.JPEG)
                            .setDestinationDirectoryPath(parentDir)
                            .compressToFile(originalInputFile, fileName); // JPEG image file name

                    if(null != compressedImageFile) {
                        if(compressedImageFile.exists()) {
                            // check that the available JPEG file has been compressed to 'target' file size
                            fileSize = compressedImageFile.length();
                            CLogger.logAtPriority(TAG, Log.VERBOSE, TAG_ + "image quality @" + quality + "% ; resized image size: " + fileSize);
                            if(fileSize <= targetFileSizeBytes) {
                                tryToCompress = false;
                                result = ResizeResult.RESIZED;
                            }
                            else {
                                // try compressing again at a lower quality
                                compressedImageFile.delete();
                                quality -= JPEG_QUALITY_REDUCTION;
                            }
                        }
                        else {
                            CLogger.logAtPriority(TAG, Log.ERROR, TAG_ + "failed to compress; output `File` does not exist!");
                        }
                    }
                    else {
                        CLogger.logAtPriority(TAG, Log.ERROR, TAG_ + "failed to compress; output `File` is null!");
                    }
                }
                catch (Exception ex) {
                    CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG_ + "problem resizing image: ", ex);
                }
            }
        }
        catch (Exception ex) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, TAG_ + "problem: ", ex);
        }

        return result;
    }
}
