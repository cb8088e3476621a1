/*
 * Bridges webview file-input requests to an Android chooser and passes the selection back. The
 * constructor caches the fragment and its parent activity, which the later steps rely on.
 * showFileChooser stores the webview's callback, builds an image-pick chooser, and launches it
 * through the fragment. The fragment must then pass the activity result to onChooserResult, which
 * turns it into a Uri array, hands it to the stored callback once, and clears it. Without a stored
 * callback, onChooserResult does nothing.
 */
package com.evledor.mobile.android.web;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.ValueCallback;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/* Handles file selection requests coming from the webview: builds the chooser intent
   and hands the selected URIs back to the webview callback.
*/
public class WebFileChooser {

  // constants

  private static final String TAG = "g";

  private static final String PATH_PREFIX = "file:";

  private static final boolean MULTIPLE_IMAGES = true;

  public static final int INPUT_FILE_REQUEST_CODE = 1907;

  private static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

  private static final String ANY_TYPES = "*/*";

  private static final String ALL_IMAGE_TYPES = "image/*";

  private static final String ALL_VIDEO_TYPES = "video/*";

  private static final String ALL_AUDIO_TYPES = "audio/*";

  public static final String SPLIT_EXPRESSION = ",";

  private static final String IMAGE_TYPE = "image/";

  private static final String VIDEO_TYPE = "video/";

  private static final String AUDIO_TYPE = "audio/";

  // public methods


  public boolean showFileChooser( ValueCallback<Uri[]> filePaths, String acceptType, String capture ) {


    final String MTHD_TAG = TAG + ".showFileChooser -- ";

    // The callback is kept until onChooserResult delivers a value. A second call before then
    // replaces it, so only the latest request gets an answer.
    this.filePathCallback = filePaths;

    if (acceptType != null) {
      acceptType = acceptType.toLowerCase( Locale.US );
    }

    if (capture == null) {

      capture = "false";
    }

    // Capture counts as allowed only when the text equals "true" ignoring case, so "TRUE" enables
    // it while null becomes "false" and disables it.
    capture = capture.toLowerCase( Locale.US );

    final boolean ALLOW_CAPTURE = "true".equals( capture );

    setCameraPath( null );

    Intent chooserIntent = createChooserIntent( ALLOW_CAPTURE );

    try {

      this.webFragment.launchChooserActivity( chooserIntent );
   
      return true;
   
    } catch (ActivityNotFoundException e) {

      CLogger.logAtPriorityWithThrowable( TAG, Log.WARN, MTHD_TAG + "problem starting activity #4", e );
    }

    return false;
  }

  /**
   * Only RESULT_OK produces a non-null array; RESULT_CANCELED and any other code pass null to the
   * callback. Either way the callback is cleared afterwards so it is never invoked twice.
   */
  public void onChooserResult( int resultCode, final Intent data ) {

    final String MTHD_TAG = TAG + ".onChooserResult -- ";

    CLogger.logAtPriority( TAG, Log.VERBOSE, MTHD_TAG + "processing..." );

    if (this.filePathCallback == null) {

      return; // early!
    }

    Uri[] results = null;

    // Check that the response is a good one
    if (Activity.RESULT_OK == resultCode) {

      try {

        if (data != null) {

          ClipData clipData = data.getClipData();

          if (clipData != null) {

            final int COUNT = clipData.getItemCount();

            results = new Uri[COUNT];

            // Multi-select results arrive as clip data. For example, three picked images give a
            // three-element array in selection order.
            for (int i = 0; i < COUNT; i++) {

              results[i] = clipData.getItemAt( i ).getUri();
            }
          }
        }

        // No clip data: fall back to the single data URI
        if (results == null) {

          // Without clip data the single data URI is used. If the data string is null, the one
          // element stays null.
          results = new Uri[1];

          String dataString = data.getDataString();

          if (dataString != null) {

            results[0] = Uri.parse( dataString );
          }

          deleteCapturedImage();
        }

      } catch (Exception e) {

        CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, MTHD_TAG + "problem creating results: ", e );
      }

      // After an exception the array still has one (null) element, so the webview receives an
      // array rather than null.
      if (results == null) {

        results = new Uri[1];
      }

    } else if (Activity.RESULT_CANCELED == resultCode) {

      deleteCapturedImage();
    }

    this.filePathCallback.onReceiveValue( results );

    this.filePathCallback = null;
  }

  // private methods

  private Intent createChooserIntent( boolean allowCameraCapture ) {

    // ACTION_PICK on external image content lets the user pick from the image gallery.
    Intent imageChooserIntent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );

    // Offer multiple images selection
    if (MULTIPLE_IMAGES) {
    
      imageChooserIntent.putExtra( Intent.EXTRA_ALLOW_MULTIPLE, true );
    }

    ArrayList<Intent> chooserIntents = new ArrayList<Intent>( 1 );

    chooserIntents.add( imageChooserIntent );

    Intent fabOptionIntent = new Intent();
    fabOptionIntent.setAction( Intent.ACTION_SEND );
    fabOptionIntent.putExtra( Intent.EXTRA_TEXT, "webview upload chooser" );
    fabOptionIntent.setType( "text/plain" );

    Intent intent = new Intent( this.activity, PWUploadSelectorReceiver.class );
  
    int flags = 0;
  
    // From Android 12 (S) a PendingIntent must declare its mutability. It is mutable so the system
    // can add the chosen component before sending the broadcast.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
  
      flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
  
    } else {
      flags = PendingIntent.FLAG_UPDATE_CURRENT;
    }
  
    PendingIntent senderPendingIntent = PendingIntent.getBroadcast( this.activity, 0, intent, flags );
  
    Resources resources = this.activity.getResources();
  
    String openActionTitle = resources.getString( R.string.filechooser_select_only_image );
  
    Intent chooserIntent = null;
  
    if (chooserIntents.size() > 0) {
  
      int lastIndexOfSelf = chooserIntents.size() - 1;
  
      // Passing the receiver's IntentSender makes the system broadcast to PWUploadSelectorReceiver
      // which target the user chose. The last list entry becomes the chooser's main intent.
      chooserIntent = Intent.createChooser( chooserIntents.remove( lastIndexOfSelf ), openActionTitle, senderPendingIntent.getIntentSender() );
  
      if (chooserIntent != null) {
  
        // Any intents left after that removal become extra initial choices. With the single pick
        // intent, 1 - 1 = 0 remain, so EXTRA_INITIAL_INTENTS is not added.
        int initialSize = chooserIntents.size();
  
        Parcelable[] intentArray = new Parcelable[initialSize];
  
        for (int i = 0; i < initialSize; i++) {
  
          intentArray[i] = chooserIntents.get( i );
        }
  
        if (intentArray.length > 0) {
  
          chooserIntent.putExtra( Intent.EXTRA_INITIAL_INTENTS, intentArray );
        }
      }
    }
  
    return chooserIntent;
  }

  /**
   * The path is static, so it is shared by every chooser instance. The constructor and
   * showFileChooser both reset it to null.
   */
  public static void setCameraPath( String value ) {

    cameraPath = value;
  }

  /**
   * Takes the text after "file:" as the local path, e.g. "file:/sdcard/x.jpg" splits into "" and
   * "/sdcard/x.jpg". Returns whether File.delete removed that file; false when no such path is
   * held.
   */
  private boolean deleteCapturedImage() {

    boolean result = false;
    
    if (this.imagePath != null && this.imagePath.contains( PATH_PREFIX )) {

      String[] parts = this.imagePath.split( PATH_PREFIX );

      String path = parts[1];

      File file = new File( path );

      result = file.delete();
    }

    return result;
  }

  // private variables


  private ValueCallback<Uri[]> filePathCallback;
  
  private PWGWebViewFragment webFragment;

  private Activity activity;
  
  private String imagePath;
  
 
  
  /**
   * The fragment must be non-null here, since its parent activity is read at once and reused for
   * chooser resources and the PendingIntent.
   */
  public WebFileChooser(PWGWebViewFragment fragment ) {

    this.webFragment = fragment;
    this.activity = this.webFragment.getParentActivity();
    setCameraPath( null );
  }
  
  private static String cameraPath = null;
}
