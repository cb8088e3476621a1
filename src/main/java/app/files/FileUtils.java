package app.files;

import com.google.android.gms.common.util.IOUtils;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;
import com.evledor.mobile.android.util.DateUtils;
import com.evledor.mobile.android.xweb.PickerHelper;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.ported.OffshorePaths;
import com.evledor.offshore.pref.mgr.OffshoreSettingsManager;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Period;


/**
 * A collection of static methods for file-related actions.<p>
 *
 * CRUD for files:
 * <ul>
 * <li> {@link #writeBytesToFile(byte[], File)}
 * <li> {@link #readFileBytes(File)}
 * <li> {@link #writeStreamToFile(InputStream, File)}
 * <li> {@link #getUploadsTempFile(String, boolean, boolean)}
 * <li> {@link #getFileInFilesDir(String)}
 * <li> {@link #getDownloadDir()}
 * </ul>
 *
 * Filenames / paths:
 * <ul>
 * <li> {@link #stripExtension(String)}
 * <li> {@link #replaceExtension(String, String, boolean)}
 * <li> {@link #getFileName(String)}
 * </ul>
 */
public class FileUtils {
   private static final String TAG = "e";

   private static final String UTF8 = "UTF-8";
   public static final String TAG_JPG = "JFIF";
   public static final String TAG_PNG = "PNG";
   private static final int READ_BUFFER_SIZE = 128 * 1024;

   // Match YYYYMMDD
   private static final String DATE_REGEX = "(201[78]\\d{4})_\\d{4}[.].*$";
   private static final int MAX_AGE_DAYS = 14;


   /**
    * Retrieves the mime-type for a URL.<p>
    *
    * @param url With or without mime type at end. For example: <i>file:///storage/emulated/0/other/02_image.tmp.png</i>
    *
    * @return The declared mime-type, or null if the URL has no extension.
    */
   public static String getMimeTypeFromUrl(String url) {
      String ext = MimeTypeMap.getFileExtensionFromUrl(url);
      if (null != ext) {
         return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
      }
      return null;
   }


   /**
    * Allows for reading only a portion of a file - by consuming from a stream segment.
    *
    * @param is            An open stream; not positioned at beginning necessarily
    * @param desiredLength The bytes to be read. Must not be more than available in 'is'.
    *
    * @return A byte array with the number of bytes desired. May throw if desiredLength more than
    *    what is available in 'is'.
    *
    * @throws IOException On any read error
    */
   public static byte[] readPartial(InputStream is, int desiredLength) throws IOException {
      byte[] chunk = new byte[READ_BUFFER_SIZE];
      int totalLength = 0;
      int nRead;

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // Loops because a single read may return fewer bytes than requested.
      while (totalLength < desiredLength) {
         int needed = desiredLength - totalLength;
         // Each read is capped at the 128 KiB buffer. A desiredLength of 300000 takes at least
         // three reads: 131072, 131072 and 37856.
         int toRead = (chunk.length > needed) ? needed : chunk.length;

         nRead = is.read(chunk, 0, toRead);
         totalLength += nRead;
         baos.write(chunk, 0, nRead);

         if (nRead != needed) {
            CLogger.warn(TAG, "readPartial -- failed to read desiredLength: " + desiredLength + " ; instead read: " + nRead);
         }
      }
      return baos.toByteArray();
   }


   /**
    * Strip extension from a file name (or path).
    *
    * @param filePath the name or path; may be null
    * @return the same filePath minus the stuff from the last "." to the end, or null if filePath is null
    */
   public static String stripExtension(String filePath) {
      if (null == filePath) {
         return null;
      }

      // This is the last dot in the whole string. "02_image.tmp.png" becomes "02_image.tmp", and
      // ".hidden" becomes "".
      int posDot = filePath.lastIndexOf('.');
      if (posDot > -1) {
         return filePath.substring(0, posDot);
      }

      return filePath;
   }


   /**
    * Return filePath but with a different extension. If the filePath param contains a '.', then
    * strip it off before adding the new extension. The '.' is assumed to be following by the
    * extension.
    *
    * @param filePath      Filename or path
    * @param newExtension  The extension of the new filename
    * @param addIfMissing If 'true' then add the '.' when newExtension has none
    *
    * @return Passed in filePath with new extension - less any old extension.<br>
    *     Or null if something went wrong.
    */
   public static String replaceExtension(String filePath, String newExtension, boolean addIfMissing) {
      if (null == filePath) {
         return null;
      }

      String strippedPath = stripExtension(filePath);
      if (null == strippedPath) {
         return null;
      }

      // Any dot inside newExtension counts, so ".png" is used as given.
      boolean newPathHasExtension = (null != newExtension) && (-1 < newExtension.indexOf('.'));

      // With addIfMissing, "a.txt" plus "png" gives "a.png"; without it, the result is "apng". A
      // null newExtension with addIfMissing gives "a.".
      if (!newPathHasExtension && addIfMissing) {
         strippedPath += ".";
      }
      return (newExtension == null) ? strippedPath : (strippedPath + newExtension);
   }


   /**
    * Writes the bytes to the particular file.<p>
    *
    * Will over-write existing.
    *
    * @param data to store in file
    * @param file The file to write to
    * @return pathOfOpenFile (see {@link File#getPath()}) if the file exists afterwards, otherwise null
    */
   public static String writeBytesToFile(byte[] data, File file) {
      if (null == file) {
         throw new IllegalArgumentException("writeBytesToFile -- " + "'file' cannot be null!");
      }

      if (file.exists()) {
         //noinspection ResultOfMethodCallIgnored
         file.delete();
      }

      FileOutputStream fos = null;
      BufferedOutputStream bos = null;
      try {
         fos = new FileOutputStream(file);
         bos = new BufferedOutputStream(fos);

         bos.write(data);
         // flush must come before sync, so the buffered bytes reach the file descriptor before
         // they are forced to storage.
         bos.flush();

         // Ensure wrote to file:
         fos.getFD().sync();
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "writeBytesToFile -- " + "problem writing file", e);
      } finally {
         // Closing the buffered stream also closes fos. The second close below is tolerated, and
         // any error from it is swallowed.
         closeQuietly(bos);
         closeQuietly(fos);
      }

      // Existence is checked rather than write success. A non-null result does not prove that all
      // bytes were written.
      if (file.exists()) {
         return file.getPath();
      }
      return null;
   }


   /**
    * Writes the bytes of an InputStream to a file. The InputStream is closed afterwards.<p>
    *
    * @param inputStream can be any type (file, HTTP, etc.) - cannot be null
    * @param file The file to write to - cannot be null
    *
    * @return the path of the file if it exists afterwards, otherwise {@code null}
    */
   public static String writeStreamToFile(InputStream inputStream, File file) {
      if (null == inputStream) {
         throw new IllegalArgumentException("writeStreamToFile -- " + "'inputStream' cannot be null!");
      }

      if (null == file) {
         throw new IllegalArgumentException("writeStreamToFile -- " + "'file' cannot be null!");
      }

      FileOutputStream fos = null;
      BufferedOutputStream bos = null;
      try {
         if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
         }
         fos = new FileOutputStream(file);
         bos = new BufferedOutputStream(fos);

         IOUtils.copyStream(inputStream, bos);
         bos.flush();

         // Ensure wrote to file:
         fos.getFD().sync();
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "writeStreamToFile -- " + "problem writing file", e);
      } finally {
         // The input stream is closed on success and on failure, so callers must not read it
         // afterwards.
         closeQuietly(inputStream);
         closeQuietly(bos);
         closeQuietly(fos);
      }

      // As with writeBytesToFile, a file left partly written after a copy error still returns its
      // path.
      if (file.exists()) {
         return file.getPath();
      }
      return null;
   }


   /**
    * Closes ({@link Closeable}) allowing for a throw to be caught. To be called without fear of
    * exception.
    *
    * @param x the thing to attempt to close (including 'null')
    */
   public static void closeQuietly(Closeable x) {
      if (null == x) {
         return;
      }

      try {
         // Only IOException is swallowed; runtime exceptions from close still propagate.
         x.close();
      } catch (IOException ignored) {
      }
   }


   /**
    * Given an image file (PNG, JPG or GIF), create an html dataUrl (ASCII) out of it.
    *
    * @param file PNG, JPG or GIF.
    *
    * @return The 'data' URL for the image (based on contained file)
    */
   public static String dataUrlForImage(File file) {
      String dataUrl = null;

      if (null == file) {
         return null;
      }
      if (file.isDirectory()) {
         CLogger.logAtPriority(TAG, Log.ERROR, "dataUrlForImage -- " + "'file' cannot be a directory!");
         AppUtils.showTaggedToast("Problem with Image", "The file was not an expected type.");
         return null;
      }
      if (!file.exists()) {
         CLogger.logAtPriority(TAG, Log.ERROR, "dataUrlForImage -- " + "'file' does not exist");
         AppUtils.showTaggedToast("Problem with Image", "The file was not an expected type.");
         return null;
      }

      // The type comes from the extension only, compared case-sensitively. "photo.PNG" gives null
      // and is rejected.
      String mimeType = getMimeTypeFromExtension(file.getPath());
      if (null == mimeType) {
         CLogger.logAtPriority(TAG, Log.ERROR, "dataUrlForImage -- " + "unable to get mimeType, or not 'image' mimeType");
         AppUtils.showTaggedToast("Problem with Image", "The file was not an expected type.");
         return null;
      }

      // This flag lets the finally block show the memory toast once for either early return below.
      boolean badMemory = false;
      ActivityManager.MemoryInfo memInfo;
      try {
         // This is null when no activity is in front, so the image is refused when the app has no
         // visible activity.
         memInfo = getMemoryInfo();
         if (null == memInfo) {
            badMemory = true;
            CLogger.logAtPriority(TAG, Log.ERROR, "dataUrlForImage -- memoryInfo was null. Exiting.");
            return null;
         }
         else if (memInfo.lowMemory) {
            badMemory = true;
            CLogger.logAtPriority(TAG, Log.ERROR, "dataUrlForImage -- memoryInfo => lowMemory. Exiting.");
            return null;
         }
      }
      finally {
         if (badMemory) {
            AppUtils.showTaggedToast("Problem with Image", "Insufficient memory for processing.");
         }
      }

      // Encode as base 64
      long fileSize = file.length();  // bytes
      try {
         // Initial capacity is 4 output chars per 3 input bytes. A 3000-byte file reserves 4000.
         // Sizes that are not a multiple of 3 need up to 4 more, and the buffer grows to fit.
         ByteArrayOutputStream baos = new ByteArrayOutputStream((int) (fileSize / 3L * 4L));

         // encodeAsBase64 closes baos. Closing a ByteArrayOutputStream has no effect, so its
         // contents are still read below.
         boolean didEncode = encodeAsBase64(file, baos);
         if (didEncode) {
            // Load into string builder
            StringBuilder builder = new StringBuilder(50 + baos.size());
            builder.append("data:")
                  .append(mimeType)
                  .append(";base64,")
                  .append(baos);

            // Use string
            dataUrl = builder.toString();
         }
         else {
            AppUtils.showTaggedToast("Problem with Image", "Unable to encode Image for upload.");
         }
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "dataUrlForImage -- problem: ", e);
      }

      int length = (null == dataUrl) ? 0 : dataUrl.length();
      CLogger.logAtPriority(TAG, Log.VERBOSE, "dataUrlForImage -- File: " +
                                                 file.getName() +
                                                 " ; encoded image size: " +
                                                 length);

      return dataUrl;
   }


   /**
    * Deletes the file, or the directory together with everything inside it. A directory must be
    * empty to be deleted, so its contents are deleted first.
    *
    * @return 'true' if everything deleted
    */
   public static boolean deleteRecursively(File thing) {
      if (null == thing) {
         return false;
      }

      if (thing.isDirectory()) {
         File[] children = thing.listFiles();
         // listFiles gives null on an I/O error. The directory is then left untouched and false is
         // returned.
         if (null == children) {
            return false;
         }

         for (File child : children) {
            if (!deleteRecursively(child)) {
               // Stops at the first failure, leaving the remaining siblings and this directory in
               // place.
               return false;
            }
         }
      }

      return thing.delete();
   }


   /**
    * Delete ALL contents inside the directory. Does not report
    * failures on attempted delete, silently fails.
    * Does not delete the directory itself
    */
   public static void clearDownloadDir()
   {
      // getDownloadDir rethrows when the setting is empty, and that exception is not caught here.
      File dir = new File(getDownloadDir());
      File[] files = dir.listFiles();
      if (null == files) {
         return;
      }

      for (File file : files) {
         deleteRecursively(file);
      }
   }


   /**
    * Deletes files/dirs from the particular dir on the system.
    *
    * @param dir The dir to look for files in. Each child is deleted
    *           (a child directory together with its contents).
    *
    * @return 'true' if everything in the directory was deleted.
    */
   static public boolean deleteChildren(File dir) {
      // Starts false so that an exception thrown while deleting returns false.
      boolean didDeleteAll = false;

      if (null == dir) {
         throw new IllegalArgumentException("deleteFiles -- " + "'dir' cannot be null");
      }
      try {
         boolean allDeleted = true;

         File[] f = dir.listFiles();

         // A null listing, for a missing dir, a plain file or an unreadable dir, counts as empty,
         // so the method returns true.
         int len = (null == f) ? 0 : f.length;

         // Unlike deleteRecursively, this keeps going after a failed child and reports the overall
         // result at the end.
         for (int i = 0; i < len; i++) {
            File file = f[i];
            if (!deleteRecursively(file)) {
               allDeleted = false;
            }
            else {
               CLogger.logAtPriority(TAG, Log.INFO, "deleteFiles -- " + "Deleted file (or dir): " + file.getName());
            }
         }

         didDeleteAll = allDeleted;
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "deleteFiles -- " + "problem: ", e);
      }

      return didDeleteAll;
   }


   /**
    * Checks the last modified time (UTC) for file (or directory) and if more than
    * {@code maxAgeDays} old, deletes it (the data <u>and</u> the path).
    *
    * @param thing The thing to look at
    * @param maxAgeDays The time length from today to keep (in days)
    *
    * @return {@code true} if {@code thing} deleted (and everything
    *    in it if was a directory)
    *
    * @see #deleteRecursively(File)
    */
   public static boolean deleteIfExpired(File thing, int maxAgeDays) {
      if (null == thing) {
         return false;
      }

      LocalDate then = DateUtils.nowUTC().minus(Period.days(maxAgeDays)).toLocalDate();

      // Check last modified date of file (or directory)
      long lastModified = thing.lastModified();
      LocalDate lastModDate = new LocalDate(lastModified, DateTimeZone.UTC);
      // The result is positive only when the last-modified UTC date is strictly before the cutoff
      // date. With maxAgeDays 14 and today being day 20, the cutoff is day 6. A file modified on
      // day 5 gives 1 and is deleted, while one modified on day 6 gives 0 and is kept.
      int daysSinceLastMod = Days.daysBetween(lastModDate, then).getDays();

      if (daysSinceLastMod > 0) {
         return deleteRecursively(thing);
      }

      // Fall through - not deleted
      return false;
   }


   /**
    * Delete ALL files from upload directory. Silently fail on
    * exception.
    *
    * @return 'true' if everything were deleted without problem.
    */
   static public boolean clearUploadsDir() {
      String uploadsPath = OffshorePaths.getUploadsPath();
      return deleteChildren(new File(uploadsPath));
   }


   /**
    * Takes a file and converts to Base 64 output, stored in an
    * outputStream. Returns 'true' if successfully encoded. OutputStream is
    * closed afterwards.<p>
    *
    * Should not fail - on I/O errors returns 'false'.
    *
    * @param filePath which file to encode
    * @param out The stream to store the encoded contents
    *
    * @return 'true' if 'filePath' successfully encoded
    */
   private static boolean encodeAsBase64(File filePath, OutputStream out) {
      boolean didEncode = false;

      if (null == filePath) {
         return false;
      }
      if (null == out) {
         return false;
      }

      // A zero-length file returns false without being opened. dataUrlForImage then shows the
      // encode-failure toast.
      boolean hasContent = (filePath.length() > 0);

      if (hasContent) {
         FileInputStream inStream = null;
         Base64OutputStream oStream = null;
         try {
            inStream = new FileInputStream(filePath);
            oStream = new Base64OutputStream(out, Base64.NO_WRAP);
            IOUtils.copyStream(inStream, oStream, false, 65536);
            // Set before the streams are closed. Errors during close are swallowed, so 'true'
            // means the copy finished.
            didEncode = true;
         } catch (Exception e) {
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "encodeAsBase64 -- " + "problem encoding", e);
            didEncode = false;
         } finally {
            closeQuietly(inStream);
            // Closing the Base64 stream writes the final partial group and padding. The caller's
            // buffer is only complete after this close, and the close also closes 'out'.
            closeQuietly(oStream);
         }

      }
      return didEncode;
   }


   /**
    * Gets a file in the FilesDir. If '_filePathOrName' starts with
    * the files directory, then the file is used as-is, otherwise the
    * name is taken as relative to the FilesDir.<br>
    *
    * Example: <ul>
    *    <li>getFileInFilesDir(&lt;FilesDir&gt;/02_image.tmp.png)
    *    <li>getFileInFilesDir(02_image.tmp.png)
    * </ul>
    *
    * @param filePathOrName full path (must start with the FilesDir
    *    path) or just a name (taken from FilesDir)
    *
    * @return the file, or null if filePathOrName is null
    */
   public static File getFileInFilesDir(String filePathOrName) {
      if (null == filePathOrName) {
         return null;
      }

      String filesDirPath = getAppContext().getFilesDir().getPath();
      File filesDir = new File(filesDirPath);

      // See if given the absolute path
      if (filePathOrName.startsWith(filesDirPath)) {
         // Open as given
         return new File(filePathOrName);
      }

      // Try to open by itself
      return new File(filesDir, filePathOrName);
   }


   /**
    * Returns null when no activity is in front; dataUrlForImage treats that as a failure.
    */
   private static ActivityManager.MemoryInfo getMemoryInfo() {
      Activity activity = OffshoreApp.getFrontmostActivity();
      if (null == activity) {
         return null;
      }
      ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
      ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
      activityManager.getMemoryInfo(memoryInfo);
      return memoryInfo;
   }


   private static Context getAppContext() {
      return OffshoreApp.getContext();
   }


   public static String getDownloadDir() {
      try {

      // Called only for its effect; the returned instance is discarded.
      OffshoreSettingsManager.getInstance();
      String tmpDir = SettingsManager.getSettingAsStringWithConversion("Download_DownloadFolder");

      if (null == tmpDir || 0 == tmpDir.length()) {
         throw new DataException("Setting " +
                 "Download_DownloadFolder" +
                 " is empty/null. Is SettingsManager setup correctly?");
      }

      return tmpDir;

      }
      catch (Exception x) {
         CLogger.unconditionalInfoWithThrowable(TAG, "getDownloadDir -- problem setting up " + TAG + " path/directories", x);
         // The exception is rethrown after logging, so every caller of getDownloadDir sees the
         // DataException.
         throw x;
      }
   }


   /**
    * Reads bytes of a file
    *
    * @param file The file to read
    *
    * @return A byte array with the contents of the file
    *
    * @throws IOException
    */
   public static byte[] readFileBytes(File file) throws IOException {
      FileInputStream inStream = null;
      ByteArrayOutputStream byteStreamOut = null;

      try {
         byteStreamOut = new ByteArrayOutputStream();
         // A missing file throws FileNotFoundException to the caller after the finally block runs.
         inStream = new FileInputStream(file);

         IOUtils.copyStream(inStream, byteStreamOut);
      }
      finally {
         closeQuietly(byteStreamOut);
         closeQuietly(null);
         closeQuietly(inStream);
      }

      // Reading after close is fine, because closing a ByteArrayOutputStream has no effect.
      return byteStreamOut.toByteArray();
   }


   /**
    * Takes a file name and determines the extension of the file name.<p>
    * 
    * Example:<ul>
    *    <li>getFileExtension(name.ext) -&gt; 'ext'
    * </ul>
    * 
    * @return the 'ext' from above or 'null' if no extension or null input
    */
   public static String getFileExtension(String imageFileName) {
      if (null == imageFileName) {
         return null;
      }
      
      int period =imageFileName.lastIndexOf('.');
      if (-1 == period) {
         return null;
      }

      // A trailing dot gives "", not null. Case is kept, so "a.PNG" gives "PNG".
      String fileExtension = imageFileName.substring(period + 1);

      return fileExtension;
   }


   /**
    * Returns just the filename of the fullPath. Assumes anything before last '/'
    * is the path.
    *
    * @param fullPath the whole path to a file
    *
    * @return null if invalid, otherwise the minus path
    */
   public static String getFileName(String fullPath) {
      if (null == fullPath) {
         return null;
      }

      // Only the name is used, and File.getName returns the text after the last separator.
      File fullFile = getFileInFilesDir(fullPath);
      if (null == fullFile) {
         return null;
      }

      return fullFile.getName();
   }


   /**
    * Returns the fullPath without its extension.
    *
    * @param fullPath the whole path to a file
    *
    * @return null if invalid, otherwise the path minus the extension
    */
   public static String getBasePath(String fullPath) {
      if (null == fullPath) {
         return null;
      }

      // Only stripExtension decides the result, so the directory part is kept. "/dir/a.png"
      // becomes "/dir/a".
      getFileName(fullPath);
      if (null == fullPath) {
         return null;
      }

      // Strip off rest (extension)
      return stripExtension(fullPath);
   }


   /**
    * Gets 'png' out of image/png (null on bad param - not supported ext)
    *
    * @param fullMimeType given
    *
    * @return e.g. 'png' from above
    */
   public static String getImageExtension(String fullMimeType) {
      if (null == fullMimeType) {
         return null;
      }

      String prefix = "image/";
      String mimeType = null;

      if (!fullMimeType.startsWith(prefix)) {
         return null;
      }

      mimeType = fullMimeType.substring(prefix.length());

      String whichImage = null;

      // Only the exact lowercase subtypes below are accepted. "image/PNG" or a type with
      // parameters gives null.
      if ("png".equals(mimeType)) {
         // png
         whichImage = mimeType;
      }
      else if ("jpg".equals(mimeType)) {
         // jpg
         whichImage = mimeType;
      }
      else if ("jpeg".equals(mimeType)) {
         // jpeg
         whichImage = mimeType;
      }
      else if ("gif".equals(mimeType)) {
         // gif
         whichImage = mimeType;
      }
      else {
         // unidentified - don't know if supported
      }

      return whichImage;
   }


   /**
    * Take a file path and determine it's mime type based on it's extension
    * only.<p>
    * Would have used built-in to Android but the consuming activity (picker) returns
    * an arbitrary Uri that does not have an extension. It is a content Uri
    * (a database item acting like a file) and the ContentResolver is a one-way street:
    * it tells you what type the Uri <u>can</u> be cast to, <u>not</u> the Uri to the
    * file object itself (and the extension). Note, it _can_ be cast to Image stream, etc. </p>
    *
    * @param filePath to test
    *
    * @return e.g., 'image/png' from above if recognized, otherwise null.
    */
   public static String getMimeTypeFromExtension(String filePath) {
      if (null == filePath) {
         return null;
      }

      String fileExtension = getFileExtension(filePath);
      String mimeType = null;

      // Case-sensitive match. "jpg" and "jpeg" both map to image/jpeg.
      if ("png".equals(fileExtension)) {
         // png
         mimeType = "image/" + "png";
      }
      else if ("jpg".equals(fileExtension)) {
         // jpg
         mimeType = "image/" + "jpeg";
      }
      else if ("jpeg".equals(fileExtension)) {
         // jpeg
         mimeType = "image/" + "jpeg";
      }
      else if ("gif".equals(fileExtension)) {

         // gif
         mimeType = "image/" + "gif";
      }
      else {
         // unidentified - do no know if supported
         mimeType = null;
      }

      return mimeType;
   }


   /**
    * Retrieve an array of <i>all</i> the underlying processed image file names,
    * without duplicates.<p>
    *
    * Algorithm goes through the files in the Uploads directory. For those
    * that contain {@link PickerHelper#mediumSuffix}  ("e.g.image.mod.png.medium.jpg") , a list is compiled without
    * the {@link PickerHelper#mediumSuffix}  ("e.g.image.mod.png")  Then a listing of all the files, and removed from
    * that list if they appear in the suffixed-removed list (so the list will contain ONLY one
    * instance of each underlying image).
    *
    * @return All unique files names in scaled uploads dir (after each matching file has had
    *          {@link PickerHelper#mediumSuffix}   removed), in the order the files were listed
    */
   @SuppressWarnings("SameParameterValue")
   public static String[] getPickerFileNames() {
      // Strategy: (for medium) get a list of the uniq base names with
      // "medium" removed

      String[] suffixes = { PickerHelper.mediumSuffix, PickerHelper.smallSuffix, PickerHelper.largeSuffix };

      // Get all file paths for uploads dir (no filter)
      String[] filePaths = listFilesExcluding(null);

      // And compute just the names minus the suffix
      ArrayList<String> tmpArrayList = new ArrayList<String>();
      if (null != filePaths) {
         // For each of the filePaths
         for (String filePath : filePaths) {
            String resizedSuffix = null;

            // And if contains a suffix
            for (String mSuffix : suffixes) {
               // The first suffix in array order that appears anywhere in the path wins, including
               // inside a directory name. Only that one suffix is removed.
               if (filePath.contains(mSuffix)) {
                  // Retain the suffix needed to strip off later
                  resizedSuffix = mSuffix;

                  // Got suffix - stop looping thru, e.g., "large", "small"
                  break;
               }
            }

            boolean hadSuffix = (null != resizedSuffix);
            if (hadSuffix) {
               // Find the start of the suffix and remove it
               int suffixStart = filePath.indexOf(resizedSuffix);
               int suffixLen = ("" + resizedSuffix).length();

               // Retain path
               String strippedPath = filePath.substring(0, suffixStart) +
                                     filePath.substring(suffixStart + suffixLen);
               if (!tmpArrayList.contains(strippedPath)) {
                  tmpArrayList.add(strippedPath);
               }
            }

            // else - didn't have suffix - no reason to list/map - skip it
         }
      }

      // Now all the unique base paths are in tmpArrayList
      // NOW loop thru all files (list) and take base name and for each instance
      // of that base name found in the list, remove from list (so onl ONE of
      // each is in the map).
      ArrayList<String> fullArray = new ArrayList<String>();
      if (null != filePaths) {
         // For each of the filePaths
         for (String filePath : filePaths) {
            // Keeps a path only if it is not the suffix-stripped form of some other listed path.
            // Originals that have a resized variant are dropped, while the suffixed variants
            // themselves stay in the result. Duplicates are also removed.
            if (!tmpArrayList.contains(filePath)) {
               if (!fullArray.contains(filePath)) {
                  fullArray.add(filePath);
               }
            }
         }
      }

      String[] resultArray = fullArray.toArray(new String[fullArray.size()]);

      return resultArray;
   }


   /**
    * @return UUID (a guaranteed unique base filename - with no file extension)
    */
   public static String generateTempFilename() {
      String tmpPath = UUID.randomUUID().toString();

      if (null == tmpPath || 0 == tmpPath.length()) {
         throw new IllegalArgumentException("getTempFilename -- " +
               "filename is not valid (empty)");
      }

      return tmpPath;
   }


   /**
    * @param filePathOrUnique Path and filename - file may be opened or deleted
    *           depending on 'overwrite' setting - if 'null' get the expected temp filename 
    * @param willWrite If 'true' then assume will write to the specifed file, and clear rest
    *           of files (only ONE temporary download file stored at a time)
    * @param overwriteIfExisting If 'true' and getting specific filename, delete old version
    *           and create anew
    * @return A handle for a file with the specific 'filePathOrUnique' or with that name if
    *           param 'null'  (will not go well if bad/invalid 'filePathOrUnique').<br>
    *           The file may have been deleted, so it may not exist.
    */
   @SuppressWarnings({"UnusedParameters", "unused"})
   public static File getUploadsTempFile(String filePathOrUnique, boolean willWrite, boolean overwriteIfExisting) {
      String resultPath = null;
      File resultFile = null;

      try {
         String dirPath = OffshorePaths.getUploadsPath();

         if (null == dirPath) {
            return null;
         }

         // Make sure parent dirs exists
         File dir = new File(dirPath);
         // The mkdirs result is ignored; the handle is returned even if the directory could not be
         // created.
         dir.mkdirs();

         // Writing clears every child of the uploads dir first, so only one temp file exists at a
         // time. Any file another caller got earlier is gone.
         if (willWrite) {
            clearUploadsDir();
            // Uploads dir was just cleared, so there is nothing to overwrite
            overwriteIfExisting = false;
         }

         String fileNameOrUnique = null;
         if (null == filePathOrUnique) {
            fileNameOrUnique = generateTempFilename();
         }
         else {
            fileNameOrUnique = filePathOrUnique;
         }

         // The directory and name are joined with no separator, so the uploads path must end with
         // one. For example, "<uploads>/" + a 36-char UUID.
         resultPath = String.format(Locale.US, "%s%s", dirPath, fileNameOrUnique);

         resultFile = new File(resultPath);
         if (overwriteIfExisting) {
            if (resultFile.exists()) {
               //noinspection ResultOfMethodCallIgnored
               resultFile.delete();
            }
         }

      } catch (Exception x) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getUploadsTempFile -- " +
               "problem getting path: ", x);
      }

      return resultFile;
   }

   
   /**
    * @param filePathOrUnique Filename (without extension) in the uploads dir; if 'null' a
    *           unique temp filename is used
    * @param overwriteIfExisting If 'true' delete an existing file of that name
    * @return A handle for the '.jpeg' file in the uploads dir, or null on problems
    */
   public static File getUploadsTempJpeg(String filePathOrUnique, boolean overwriteIfExisting) {
      String resultPath = null;
      File resultFile = null;

      try {
         String dirPath = OffshorePaths.getUploadsPath();

         if (null == dirPath) {
            return null;
         }

         // Make sure parent dirs exists
         File defaultDir = getFileInFilesDir(dirPath);
         if (null == defaultDir) {
            return null;
         }
         defaultDir.mkdirs();

         String fileNameOrUnique = null;
         if (null == filePathOrUnique) {
            // With no name given, a UUID is used, so repeated calls give distinct files.
            fileNameOrUnique = generateTempFilename();
         }
         else {
            fileNameOrUnique = filePathOrUnique;
         }

         Bitmap.CompressFormat cFormat = Bitmap.CompressFormat.JPEG;
         String cFormatStr = cFormat.toString().toLowerCase(Locale.US);
         // CompressFormat.JPEG lowercased gives "jpeg", so the result is <uploads dir><name>.jpeg.
         // The uploads path must end with a separator.
         resultPath = String.format(Locale.US, "%s%s.%s", dirPath, fileNameOrUnique, cFormatStr);

         resultFile = new File(resultPath);
         if (overwriteIfExisting) {
            if (resultFile.exists()) {
               //noinspection ResultOfMethodCallIgnored
               resultFile.delete();
            }
         }

      } catch (Exception x) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "getUploadsTempJpeg -- " +
               "problem getting path", x);
      }

      return resultFile;
   }


   /**
    * Returns the last path component (filename). <p>
    *
    * Example:<ul>
    *    <li>lastPathComponent(<i>testPathToStrip-success.html</i>) =&gt;
    *          <i>testPathToStrip-success</i> 
    * </ul>
    *
    * @param url from which to strip off path and extension
    *
    * @return just the last path component (filename) - never 'null' (empty-string if trouble)
    */
   public static String getLastPathComponent(String url) {
      if (TextUtils.isEmpty(url)) {
         return "";
      }

      String result = "";

      try {
         // The last separator is found first, and the extension is stripped from the last component only.
         // "dir/page.html" becomes "page".
         int nameStart = url.lastIndexOf(File.separatorChar);
         boolean hasPath = (-1 < nameStart);
         String lastComponent = hasPath ? url.substring(nameStart + 1) : url;
         result = FileUtils.stripExtension(lastComponent);
      } catch (Exception x) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "lastPathComponent -- problem: ", x);
         result = "";
      }

      return result;
   }


   public static void noOp()
   {
   }


   /**
    * Logs the name and size of each file in the uploads folder and the download folder.
    */
   public static void dumpFiles() {
      String[] dirs = { OffshorePaths.getUploadsPath(), getDownloadDir() };
      for (String dir : dirs) {
         File[] files = new File(dir).listFiles();
         int count = (null == files) ? 0 : files.length;
         CLogger.logAtPriority(TAG, Log.INFO, "dumpFiles -- " + dir + ": " + count + " file(s)");
         for (int i = 0; i < count; i++) {
            CLogger.logAtPriority(TAG, Log.INFO, "dumpFiles --   " + files[i].getName() + " (" + files[i].length() + " bytes)");
         }
      }
   }

   
   /**
    * Lists the files of the uploads dir whose path (minus extension) does not end with any
    * of the given suffixes.
    *
    * @return Array of file paths in rawList IN THE ORDER THEY ARE FOUND (not
    *       sorted), or null if there are none
    */
   public static String[] listFilesExcluding(String[] excludingMatching) {
      // Get the files from the dir
      String dirPath = OffshorePaths.getUploadsPath();
      File dirFile = new File(dirPath);

      File[] rawList = dirFile.listFiles();

      int rawListLen = (null == rawList) ? 0 : rawList.length;
      ArrayList<String> excludedRawList = new ArrayList<String>();
      for (int i = 0; i < rawListLen; i++) {
         File rawListFile = rawList[i];
         // Check for directory match
         if (rawListFile.isDirectory()) {
            continue;
         }

         // Check filename
         String rawListPath = rawListFile.getPath();

         // Now check for file extension match - ignore extension
         String rawListPathNoExt = FileUtils.stripExtension(rawListPath);

         boolean hasNoSuffix = true;
         if (null != excludingMatching) {
            for (String suffix : excludingMatching) {
               // Suffixes are matched against the path with its extension removed. "img_small.png"
               // matches "_small", but not "_small.png".
               if (rawListPathNoExt.endsWith(suffix)) {
                  hasNoSuffix = false;
                  break;
               }
            }
         }
         if (hasNoSuffix) {
            excludedRawList.add(rawListPath);
         }
      }

      // Now have all the ones that don't match an excluded suffix
      int len = excludedRawList.size();
      // Returns null rather than an empty array when nothing remains, so callers must null-check.
      String[] filteredRawList = (len == 0) ? null : excludedRawList.toArray(new String[len]);

      return filteredRawList;
   }

   
   /**
    * Reads the asset - at the assets/ prefixed path
    *
    * @param ctx   Used to read the asset
    * @param assetSourcePath the file from within assets
    *
    * @return The file contents as a String
    */
   public static String loadAssetText(Context ctx, String assetSourcePath) {
      String content = null;
      try {
         InputStream is = ctx.getAssets().open(assetSourcePath);

         int size = is.available();
         byte[] buffer = new byte[size];

         is.read(buffer);

         is.close();

         // Decoded as UTF-8. Any failure, such as a missing asset, returns null.
         content = new String(buffer, FileUtils.UTF8);
      } catch (Exception e) {
         CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, "problem in loadJSONFromAssetsDir", e);
         content = null;
      }

      return content;
   }

}
