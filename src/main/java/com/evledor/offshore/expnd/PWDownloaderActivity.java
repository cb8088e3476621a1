/*
 * Decides at launch whether the required expansion (OBB) archive is installed and intact, and
 * either hands off to SplashActivity or runs a download-and-verify screen. onCreate scans external
 * storage for .obb files, deletes those that are not the wanted main version, rescans, and
 * compares what remains with EXPANSION_FILES. On a mismatch it shows the dashboard and then starts
 * the downloader service, asks for storage permission, or checks every archive entry's CRC on an
 * AsyncTask. Service progress and state reach the IDownloaderClient callbacks through clientStub,
 * which onStart and onStop connect and disconnect. remoteService exists only after
 * onServiceConnected, and INSTALLED_EXPANSIONS is static state shared by the scanning helpers.
 */
package com.evledor.offshore.expnd;

import com.evledor.mobile.android.util.SentryLogger;
import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.evledor.mobile.android.intro.SplashActivity;
import actionbar.ActionBarHelper;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.OffshoreApp;
import com.evledor.offshore.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.zip.CRC32;

public class PWDownloaderActivity extends AppCompatActivity implements IDownloaderClient, ActivityCompat.OnRequestPermissionsResultCallback
{

    /**
     * Log tag for every CLogger call here, also passed to ActionBarHelper and SentryLogger.
     */
    private static final String TAG = PWDownloaderActivity.class.getSimpleName();

    /**
     * The required expansion set: one main file whose version is MAIN_VERSION_UPLOAD and whose
     * length is this many bytes. onCreate, areExpansionFilesPresent, isDownloadStatusClear and the
     * verify task all iterate it. An installed file matches only when all three fields are equal,
     * so a main file of the right version but a different size still counts as missing.
     */
    private static final ExpansionFileInfo[] EXPANSION_FILES   = { new ExpansionFileInfo( true, PWDownloaderActivity.MAIN_VERSION_UPLOAD, 70956799L ) };

    /**
     * Rebuilt by updateInstalledExpansions from a disk scan and left as an empty array until a
     * scan completes. Being static, it is shared by the static remove helpers and by any activity
     * instance. A slot stays null when its file name could not be parsed.
     */
    private static ExpansionFileInfo[] INSTALLED_EXPANSIONS = new ExpansionFileInfo[ 0 ];

    /**
     * When true, startDownloadService never starts the service and verifyExpansionFiles returns at
     * once.
     */
    private static final boolean SKIP_XAPK_DOWNLOAD = false;

    // ========================================
    private   TextView statusText;
    private   TextView progressFractionText;
    private   TextView progressPercentText;
    private   TextView timeRemainingText;
    private   TextView speedText;
    private   ProgressBar progressBar;

    private   Button pauseButton;
    private   Button wifiSettingsButton;
    private   View downloaderDashboard;
    private   View cellularApprovalView;

    /**
     * Created in initViews, and each call replaces it. It is null when onCreate launched
     * SplashActivity directly, which is why onStart and onStop test it.
     */
    private   IStub clientStub;
    /**
     * Null until onServiceConnected builds the proxy, so the click handlers check it before
     * sending requests.
     */
    private   IDownloaderService remoteService;
    /**
     * Set only through updatePauseButton. The pause button reads it to choose between a continue
     * request and a pause request.
     */
    private   boolean paused;
    /**
     * Last state shown in statusText. It starts at 0, and showDownloadState rewrites the text only
     * when the state differs.
     */
    private   int downloadState;
    /**
     * Most recent progress published by the verify task, reused in onPostExecute to show
     * completion.
     */
    private   DownloadProgressInfo lastProgress;

    /**
     * The main expansion version this build needs. removeUnwantedExpansions keeps it, and
     * openObbStream opens it.
     */
    private static final int MAIN_VERSION_UPLOAD  = 4202;
    private static final int PATCH_VERSION_UPLOAD = 0;

    /**
     * Request codes let onRequestPermissionsResult tell a read-permission answer (leads to
     * verification) from a write-permission answer (leads to a service restart).
     */
    private static final int PERMISSION_STORAGE_READ_REQUEST_CODE = 1;

    private static final int PERMISSION_STORAGE_WRITE_REQUEST_CODE = 2;

    /**
     * Joins an absolute path and a byte length in the strings built by collectObbFiles.
     * updateInstalledExpansions splits on it to recover them.
     */
    private static final String XAPK_INFO_SEPARATOR = "#";

    /**
     * Weight of each new speed sample in the moving average. Example: average 1000 bytes/ms and
     * sample 2000 gives 0.005*2000 + 0.995*1000 = 1005, so single slow or fast chunks barely move
     * the estimate.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

    private static final int NOT_FOUND = -1;
    /**
     * Placed between the external storage root and the package name to form the only directory
     * findObbFiles scans.
     */
    private static final String EXP_PATH = "/Android/obb/";
    // other variables
    private boolean verifyCancelled;

    /**
     * 'initViews' -- initialize refs to UI elements using ID value lookups.
     */
    private void initViews() {
        //
        // create instance of the download marshaller (to call into the PWDownloaderService)
        //
        clientStub = DownloaderClientMarshaller.CreateStub( this, PWDownloaderService.class );

        // The layout must be inflated before the findViewById lookups, or they return null. The
        // stub above is created first, and the one held before it is dropped here without a
        // disconnect call.
        setContentView( R.layout.downloader );

        // Each call to initViews repeats these lookups and installs fresh listeners, so later
        // calls override whatever listeners the verify task set.
        progressBar           = findViewById( R.id.progressBar );
        statusText            = findViewById( R.id.statusText );
        progressFractionText  = findViewById( R.id.progressAsFraction );
        progressPercentText   = findViewById( R.id.progressAsPercentage );
        speedText             = findViewById( R.id.progressAverageSpeed );
        timeRemainingText     = findViewById( R.id.progressTimeRemaining );
        downloaderDashboard   = findViewById( R.id.downloaderDashboard );
        cellularApprovalView  = findViewById( R.id.approveCellular );
        pauseButton           = findViewById( R.id.pauseButton );
        wifiSettingsButton    = findViewById( R.id.wifiSettingsButton );

        // Toggles between pause and continue. The local paused flag flips right away, even when
        // remoteService is null, and the next onDownloadStateChanged overwrites it with the state
        // the service reports.
        pauseButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View view )
            {
                if ( null != remoteService )
                {
                    if ( paused )
                    {
                        remoteService.requestContinueDownload();
                    }
                    else
                    {
                        remoteService.requestPauseDownload();
                    }
                }
                else
                {
                    CLogger.error( TAG, "onClick(PAUSE) -- mRemoteService is null!" );
                }

                // Negating the field makes the label follow the request just sent: pausing shows
                // "resume", resuming shows "pause".
                updatePauseButton( !paused );
            }
        } );

        // Opens the system Wi-Fi settings so the user can enable Wi-Fi while the download waits
        // for it.
        wifiSettingsButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View v )
                    {
                        startActivity( new Intent( Settings.ACTION_WIFI_SETTINGS ) );
                    }
                } );

        // Approves mobile data: the flag is set before the continue request so the resumed
        // download may use cellular. The approval panel is hidden even when no service is
        // connected yet.
        Button resumeOnCell = findViewById( R.id.resumeOverCellular );
        resumeOnCell.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick( View view )
                    {
                        if ( null != remoteService )
                        {
                            remoteService.setDownloadFlags( IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR );
                            remoteService.requestContinueDownload();
                        }

                        cellularApprovalView.setVisibility( View.GONE );
                    }
                } );
    }

    /**
     *
     * 'startDownloadService' -- create Intent and start service to download APKx files.
     */
    private void startDownloadService()
    {
        try
        {
            // Copies the launch intent's action and categories into a new intent for this
            // activity, so a notification tap reopens the same entry point. NEW_TASK is needed to
            // start an activity from outside one, and CLEAR_TOP reuses an existing instance
            // instead of stacking another.
            Intent launchIntent = getIntent();
            Intent intentToLaunchThisActivityFromNotification = new Intent( this, getClass() );
            intentToLaunchThisActivityFromNotification.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            intentToLaunchThisActivityFromNotification.setAction( launchIntent.getAction() );

            // getCategories returns null when the intent has no categories, so the loop runs only
            // when some exist.
            Set<String> categs = launchIntent.getCategories();
            if ( null != categs )
            {
                for ( String category : launchIntent.getCategories() )
                {
                    intentToLaunchThisActivityFromNotification.addCategory( category );
                }

            }

            // PendingIntent used to open this activity from the Notification
            PendingIntent pendingIntent = PendingIntent.getActivity( this, 0, intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT );

            //noinspection PointlessBooleanExpression,ConstantConditions
            if ( !SKIP_XAPK_DOWNLOAD )
            {
                //  Start download service if required
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired( this, pendingIntent, PWDownloaderService.class );

                // If download has started, initialize this activity to show download progress
                if ( startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED )
                {
                    // Views are reinitialized only when the marshaller reports a download was
                    // started or is running. In the NO_DOWNLOAD_REQUIRED case the existing stub
                    // and views stay in place.
                    initViews();  //  Display current download progress
                }
            }
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            // startDownloadServiceIfRequired throws this when the app cannot look up its own
            // package info. It is logged, and the screen is left as initViews already set it.
            CLogger.error( TAG, "Cannot find own package! MAYDAY!" );
            e.printStackTrace();
        }
    }

    /** 'onCreate' -- ensure APKx files are downloaded if required for this build. */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        // removeUnwantedExpansions scans and deletes. updateInstalledExpansions then rescans so
        // INSTALLED_EXPANSIONS reflects the deletions before the length and content comparison
        // below.
        super.onCreate( savedInstanceState );

        // check if there are unwanted/obsolete OBB files installed...
        removeUnwantedExpansions( this );

        // find out what's installed
        updateInstalledExpansions( this );

        // check if expansion files are available before going any further
        boolean isSame = EXPANSION_FILES.length == INSTALLED_EXPANSIONS.length;

        //noinspection BooleanVariableAlwaysInverted
        boolean haveExpansionFiles = 1 == ( isSame ? 1 : 0 );

        // check against all files
        if ( haveExpansionFiles )
        {
            // Runs only when the counts are equal. Each required entry must equal some installed
            // entry, so with one required file the set matches only when exactly one installed
            // file has the same main flag, version and size. Example: one installed main file of
            // the required version but a different length gives matchFound false and leads to the
            // download screen.
            for ( ExpansionFileInfo prodInfo : EXPANSION_FILES )
            {
                boolean matchFound = false;

                // linear search
                for ( ExpansionFileInfo installedInfo : INSTALLED_EXPANSIONS )
                {
                    // ExpansionFileInfo.equals returns false for a null slot, so an unparsable
                    // installed file never matches.
                    if ( prodInfo.equals( installedInfo ) )
                    {
                        matchFound = true;
                        break;
                    }
                }

                if ( !matchFound )  // did not find expected/required match; not valid
                {
                    haveExpansionFiles = false;
                    break;
                }
            }
        }

        // Three outcomes follow. A file that is missing or the wrong size leads to download or a
        // permission request. A present file without an error status is verified. A present file
        // whose status is the download error leads to a read-permission request.
        if ( !haveExpansionFiles )
        {
            ActionBarHelper.configure( this, "Marine Forecast", null, false, false, TAG + ".onCreate()" );

            // Every branch below needs the dashboard views and the stub, so they are set up before
            // any of them runs.
            initViews();

            // Uses the expected size with deletion off, so a partial or wrong-size file counts as
            // absent and goes to the download path.
            if ( !areExpansionFilesPresent() )  // APKx file not present
            {
                // When the app can write the OBB location the service starts directly. Otherwise,
                // from API level M on, write permission is requested and the service starts from
                // onRequestPermissionsResult.
                if ( Helpers.canWriteOBBFile( this ) )
                {
                    startDownloadService();
                }
                else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )  // ok if permission not available! LVLDL
                {
                    // Below API level M no request is made, and the activity stays on the
                    // dashboard without starting the service.
                    requestWritePermission();
                }
            }
            else if ( isDownloadStatusClear() )  // if their is not an error with loading up the file, verify the contents
            {
                // Verification runs on a background task, and the dashboard stays up until the
                // user taps OK.
                verifyExpansionFiles();
            }
            else  // just show the relevant status
            {
                CLogger.error( TAG, "Cannot read APKx File.  Permission Perhaps?" );

                // Check for read permission
                if ( ContextCompat.checkSelfPermission( this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
                {
                    CLogger.error( TAG, "Need Permission; wasn't granted in manifest?" );
                    // Only reached when read permission is missing. If it is already granted, the
                    // error is logged and nothing else happens.
                    requestReadPermission();
                }
            }
        }
        else
        {
            // we can just launch
            startNextActivity();
        }
    }

    /**
     * Setting the flag lets the verify loop stop at its next chunk check, since the task keeps
     * running after the activity is destroyed.
     */
    @Override
    protected void onDestroy()
    {
        // stop any running verification
        verifyCancelled = true;
        super.onDestroy();
    }

    /**
     *
     * 'requestReadPermission' -- request permission to read if permission denied first time. LVLDL
     */
    private void requestReadPermission()
    {
        // Root view that anchors the Snackbars.
        final View mLayout = findViewById( R.id.rootLayout );

        // The rationale check is true after an earlier denial without "don't ask again". An
        // indefinite Snackbar then waits for the user to tap OK before the system dialog appears.
        if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.READ_EXTERNAL_STORAGE ) )
        {
            // Permission is not available but activity should provide rationale information
            Snackbar action = Snackbar.make( mLayout, R.string.read_permission_justification, Snackbar.LENGTH_INDEFINITE );

            action.setAction( "OK", new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    // Prompt the user once explanation has been shown
                    ActivityCompat.requestPermissions( PWDownloaderActivity.this,
                                                       new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
                                                       PERMISSION_STORAGE_READ_REQUEST_CODE );
                }
            } );

            action.show();
        }
        else
        {
            // Request the permission. The result will be received in onRequestPermissionResult().
            Snackbar.make( mLayout, R.string.read_permission_requesting, Snackbar.LENGTH_SHORT ).show();

            // Asks immediately. The answer arrives in onRequestPermissionsResult with request code
            // 1, which starts verification on success.
            ActivityCompat.requestPermissions( PWDownloaderActivity.this,
                                               new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE },
                                               PERMISSION_STORAGE_READ_REQUEST_CODE );
        }
    }

    /**
     *
     * 'requestWritePermission' -- request permission to write if permission denied first time. LVLDL
     */
    private void requestWritePermission()
    {
        // Read and Write Permissions need to be granted for APK Expansion download
        //request the Write permission
        final View mLayout = findViewById( R.id.rootLayout );

        // Same flow as the read request but for write access, and it shows the same
        // read-justification text. A grant arrives with request code 2 and restarts the download
        // service.
        if ( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
        {
            // Permission is not available but activity should provide rationale information
            Snackbar action = Snackbar.make( mLayout, R.string.read_permission_justification, Snackbar.LENGTH_INDEFINITE );

            action.setAction( "OK", new View.OnClickListener()
            {
                @Override
                public void onClick( View view )
                {
                    // Prompt the user once explanation has been shown
                    ActivityCompat.requestPermissions( PWDownloaderActivity.this,
                                                       new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                       PERMISSION_STORAGE_WRITE_REQUEST_CODE );
                }
            } );

            action.show();
        }
        else
        {
            // Request the permission. The result will be received in onRequestPermissionResult().
            Snackbar.make( mLayout, R.string.read_permission_requesting, Snackbar.LENGTH_SHORT ).show();

            // Asks without a rationale. Denial only shows a Snackbar, and the activity stays open.
            ActivityCompat.requestPermissions( PWDownloaderActivity.this,
                                               new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                               PERMISSION_STORAGE_WRITE_REQUEST_CODE );
        }
    }

    private void startNextActivity()
    {
        // start SplashActivity
        Intent targetActivity = new Intent( getApplicationContext(), SplashActivity.class );
        // Uses the application context, so SplashActivity starts on its own intent without this
        // activity's extras.
        startActivity( targetActivity );

        String nextActivityName = SplashActivity.class.getSimpleName();

        String MSG = "startNextActivity -- starting next activity: " + nextActivityName;

        // Finishing after starting SplashActivity removes this screen from the back stack.
        // overridePendingTransition must follow finish to suppress the exit animation.
        this.finish();

        // turn off any default transition animation to ensure seamless entry to SplashActivity
        overridePendingTransition( 0, 0 );
    }

    /**
     *
     * 'verifyExpansionFiles' -- checks the APKx file for correctness.
     *
     */
    @SuppressWarnings({ "UnusedParameters", "WeakerAccess", "ConstantConditions" })
    void verifyExpansionFiles()
    {
        // skip verification when expansion download is disabled
        if ( SKIP_XAPK_DOWNLOAD )
        {
            // With downloads disabled nothing is verified, and the dashboard stays as initViews
            // left it.
            return;
        }

        //
        // AsyncTask that will verify the download.
        //
        AsyncTask<Object, DownloadProgressInfo, Boolean> verifyTask =
            new AsyncTask<Object, DownloadProgressInfo, Boolean>()
            {
                // Runs on the UI thread for each publishProgress call. It keeps the latest value
                // for onPostExecute and refreshes the progress views.
                @Override
                protected void onProgressUpdate( DownloadProgressInfo... values )
                {
                    lastProgress = values[ 0 ];
                    onDownloadProgress( values[ 0 ] );
                    super.onProgressUpdate( values );
                }

                // Runs on the UI thread before doInBackground. It turns the pause button into a
                // cancel button by replacing its listener and label.
                @Override
                protected void onPreExecute()
                {
                    downloaderDashboard.setVisibility( View.VISIBLE );
                    cellularApprovalView.setVisibility( View.GONE );
                    statusText.setText( R.string.text_verifying_download );

                    pauseButton.setOnClickListener(
                            new Button.OnClickListener()
                            {
                                @Override
                                public void onClick( View view )
                                {
                                    // Only raises the flag. The background loop notices it after
                                    // the chunk it is reading.
                                    verifyCancelled = true;
                                }
                            } );

                    pauseButton.setText( R.string.text_button_cancel_verify );
                    super.onPreExecute();
                }

                /**
                 * 'doInBackground' -- validate APKx files.
                 * @param params -- dummy param ref (not used/ignored).
                 * @return Boolean -- true if files exists and look valid.
                 */
                @Override
                protected Boolean doInBackground( Object... params )
                {
                    // there is only main file; patch is ignored this build.
                    for ( ExpansionFileInfo fileInfo : EXPANSION_FILES )
                    {
                        // Builds the expected file name from the main flag and version, the same
                        // way areExpansionFilesPresent does.
                        String fileName = Helpers.getExpansionAPKFileName( PWDownloaderActivity.this, fileInfo.isMainFile, fileInfo.fileVersion );

                        // A missing file or wrong length fails verification before the archive is
                        // opened.
                        if ( !Helpers.doesFileExist( PWDownloaderActivity.this, fileName, fileInfo.fileSize, false ) )
                        {
                            return false;
                        }

                        // Resolves the bare expansion file name to its full path on storage.
                        String fileForNewFile = Helpers.generateSaveFileName( PWDownloaderActivity.this, fileName );

                        //
                        // start verifying the file
                        //
                        //noinspection ConstantConditions
                        ZipResourceFile vf = null;

                        try
                        {
                            vf = new ZipResourceFile( fileForNewFile );
                            ZipResourceFile.ZipEntryRO[] entries = vf.getAllEntries();

                            // calculate total compressed length
                            long totalCompressedLength = 0;

                            // Sums the compressed lengths of all entries as the progress total.
                            // Entries skipped for a -1 CRC still count in it.
                            for ( ZipResourceFile.ZipEntryRO entry : entries )
                            {
                                totalCompressedLength += entry.mCompressedLength;
                            }

                            float averageVerifySpeed = 0;
                            long totalBytesRemaining = totalCompressedLength;
                            long timeRemaining;
                            // Holds 0x40000 bytes (262,144), the most read per chunk.
                            byte[] buf = new byte[ 0x40000 ];

                            for ( ZipResourceFile.ZipEntryRO entry : entries )
                            {
                                long length = entry.mUncompressedLength;

                                // Entries whose stored CRC is -1 are skipped unread and take no
                                // part in the check.
                                if ( -1 == entry.mCRC32 ) // entry with -1 CRC is not checked
                                {
                                    //noinspection UnnecessaryContinue
                                    continue;
                                }

                                CRC32 crc = new CRC32();
                                DataInputStream dis = null;

                                try
                                {
                                    // Reads the entry's data by name through the archive.
                                    // readFully throws EOFException, an IOException, if fewer
                                    // bytes arrive than requested.
                                    dis = new DataInputStream( vf.getInputStream( entry.mFileName ) );

                                    // startTime is reset after every chunk, so each speed sample
                                    // measures one chunk only.
                                    long startTime = SystemClock.uptimeMillis();

                                    while ( length > 0 )
                                    {
                                        // Chunk size is the smaller of the bytes left and the
                                        // buffer size. Example: a 600,000-byte entry is read as
                                        // 262,144, 262,144 and 75,712.
                                        int seek = (int) ( length > buf.length ? buf.length : length );
                                        dis.readFully( buf, 0, seek );
                                        crc.update( buf, 0, seek );
                                        length -= seek;
                                        long currentTime = SystemClock.uptimeMillis();
                                        long timePassed = currentTime - startTime;

                                        // A chunk finished within the same millisecond gives no
                                        // sample. Skipping it avoids dividing by zero, but its
                                        // bytes are then not subtracted from totalBytesRemaining
                                        // and no progress is published.
                                        if ( timePassed > 0 )
                                        {
                                            // Speed in bytes per millisecond for this chunk.
                                            float currentSpeedSample = (float) seek / (float) timePassed;

                                            if ( 0 != averageVerifySpeed )
                                            {
                                                averageVerifySpeed = SMOOTHING_FACTOR * currentSpeedSample + ( 1 - SMOOTHING_FACTOR ) * averageVerifySpeed;
                                            }
                                            else
                                            {
                                                averageVerifySpeed = currentSpeedSample;  // initiate with first sample
                                            }

                                            totalBytesRemaining -= seek;
                                            // Remaining bytes divided by bytes per millisecond
                                            // gives milliseconds. Example: 1,000,000 bytes at 500
                                            // bytes/ms gives 2000 ms.
                                            timeRemaining = (long) ( totalBytesRemaining / averageVerifySpeed );
                                            publishProgress( new DownloadProgressInfo( totalCompressedLength,
                                                                                       ( totalCompressedLength - totalBytesRemaining ),
                                                                                       timeRemaining,
                                                                                       averageVerifySpeed ) );
                                        }

                                        // Moved here, outside the timing check, so a zero-length
                                        // interval still restarts the clock for the next chunk.
                                        startTime = currentTime;

                                        if ( verifyCancelled )
                                        {
                                            // Cancellation returns true, so onPostExecute takes
                                            // the success branch.
                                            return true;
                                        }
                                    }

                                    // Compared only after the whole entry is read. One mismatch
                                    // fails verification for the whole set.
                                    if ( crc.getValue() != entry.mCRC32 )
                                    {
                                        CLogger.error( "LVLDL", "CRC does not match for entry: " + entry.mFileName );
                                        CLogger.error( "LVLDL", "In file: " + entry.getZipFileName() );
                                        return false;
                                    }
                                }
                                finally
                                {
                                    // Closes the entry stream even when a CRC mismatch or
                                    // cancellation returns early.
                                    if ( null != dis )
                                    {
                                        dis.close();
                                    }
                                }
                            }

                        }
                        catch ( IOException e )
                        {
                            // Any read or archive-open failure makes verification fail.
                            e.printStackTrace();
                            return false;
                        }
                    }

                    // Reached when every required file exists with its expected length and every
                    // checked entry's CRC matches.
                    return true;
                }

                @Override
                protected void onPostExecute( Boolean result )
                {
                    // Runs on the UI thread with doInBackground's result, and sets the screen to a
                    // final OK or Cancel state.
                    if ( result )
                    {
                        // no progress may have been published if verifying was very quick
                        if ( null == lastProgress )
                        {
                            // Total and progress are set equal, so the bar is full and the
                            // percentage shows 100. The speed from the last sample is kept.
                            lastProgress = new DownloadProgressInfo( 25600, 25600, 0, 0 );
                        }

                        lastProgress.mOverallTotal    = 25600;
                        lastProgress.mOverallProgress = 25600;
                        lastProgress.mTimeRemaining   = 0;
                        onDownloadProgress( lastProgress );
                        downloaderDashboard.setVisibility( View.VISIBLE );
                        cellularApprovalView.setVisibility( View.GONE );
                        statusText.setText( R.string.text_validation_complete );

                        // set LISTENER for OK button action to close this activity
                        pauseButton.setOnClickListener(
                                new Button.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View view )
                                    {
                                        SentryLogger.unconditionalInfo( TAG, "Assets have been downloaded/validated successfully!" );
                                        startNextActivity();
                                    }
                                } );

                        pauseButton.setText( android.R.string.ok );
                    }
                    else  // validation unsuccessful
                    {
                        downloaderDashboard.setVisibility( View.VISIBLE );
                        cellularApprovalView.setVisibility( View.GONE );
                        statusText.setText( R.string.text_validation_failed );
                        // set listener for CANCEL button action
                        pauseButton.setOnClickListener(
                                new Button.OnClickListener()
                                {
                                    @Override
                                    public void onClick( View view )
                                    {
                                        SentryLogger.unconditionalInfo( TAG, "Assets have not been downloaded. Unable to continue." );
                                        finish();
                                    }
                                } );

                        pauseButton.setText( android.R.string.cancel );
                    }

                    super.onPostExecute( result );
                }

            };

        // The dummy argument fills the Object varargs that doInBackground ignores.
        verifyTask.execute( new Object() );
    }

    /**
    *
    *'areExpansionFilesPresent' -- check if all expected APKx files present.
    *
    * @return - boolean, true if all APKx files (todate) are present, else false (not all are present).
    */
    boolean areExpansionFilesPresent()
    {
        // Returns true when the list is empty. Otherwise every file must exist with its exact
        // expected size. Nothing is deleted, since the delete flag is false.
        for ( ExpansionFileInfo fileInfo : EXPANSION_FILES )
        {
            String expansionAPKFileName = Helpers.getExpansionAPKFileName( this, fileInfo.isMainFile, fileInfo.fileVersion );
            boolean exists = Helpers.doesFileExist( this, expansionAPKFileName, fileInfo.fileSize, false );

            if ( !exists )
            {
                return false;
            }
        }

        return true;
    }

    /**
     *
     * 'isDownloadStatusClear' -- checks that no expected APKx file has the download error status.
     *
     * @return - boolean, false if any APKx file has the download error status, else true
     */
    boolean isDownloadStatusClear()
    {
        // Asks the downloader library for each file's recorded status, and the first error status
        // ends the loop with false.
        for ( ExpansionFileInfo fileInfo : EXPANSION_FILES )
        {
            String expansionAPKFileName = Helpers.getExpansionAPKFileName( this, fileInfo.isMainFile, fileInfo.fileVersion );
            int fileStatus = Helpers.getFileStatus( this, expansionAPKFileName );

            // status 2 -- download error
            if ( fileStatus == 2 )
            {
                return false;  // one or more APKx files with Download status "ERROR"
            }
        }

        return true;
    }

    /*=================== DownloadClient and DownloadStatus listener and override methods ==========================*/


    /**
     *
     * 'onDownloadProgress' -- callback to update UI with general progress and percent complete.
     *
     * @param progress -- DownloadProgressInfo instance object.
     */
    @Override
    public void onDownloadProgress( DownloadProgressInfo progress )
    {
        // Both text views format the values through the downloader Helpers and string resources.
        speedText.setText( getString( R.string.kilobytes_per_second, Helpers.getSpeedString( progress.mCurrentSpeed ) ) );
        timeRemainingText.setText( getString( R.string.time_remaining, Helpers.getTimeRemaining( progress.mTimeRemaining ) ) );
        progress.mOverallTotal = progress.mOverallTotal;
        // Shifting right by 8 divides by 256, so byte counts fit the int range of ProgressBar.
        // Example: 1,048,576 total gives a max of 4096.
        progressBar.setMax( (int) ( progress.mOverallTotal >> 8 ) );
        progressBar.setProgress( (int) ( progress.mOverallProgress >> 8 ) );
        // Multiplying by 100 before the integer division keeps the percentage whole. Example: 512
        // of 2048 gives 51200 / 2048 = 25%.
        progressPercentText.setText(
                Long.toString( progress.mOverallProgress * 100 / progress.mOverallTotal ) + "%" );

        progressFractionText.setText(
                Helpers.getDownloadProgressString( progress.mOverallProgress, progress.mOverallTotal ) );
    }

    /**
     * Second part of method that marshalls notification from PWDownloaderService that state has changed.
     *
     * @param newState -- state changed to.
     */
    @Override
    public void onDownloadStateChanged( int newState )
    {
        // save locally so can use in UI calls.
        showDownloadState( newState );
        // Defaults: progress bars shown and cellular panel hidden, unless a case below changes
        // them.
        boolean showBars = true;
        boolean showCellular = false;
        // This local shadows the field. updatePauseButton at the end copies it into the field.
        boolean paused;
        boolean indeterminate;

        switch ( newState )
        {
            case IDownloaderClient.STATE_IDLE:
                // STATE_IDLE means the service is listening, so it's
                // safe to start making calls via mRemoteService.
                paused = false;
                indeterminate = true;
                break;

            // Before any bytes flow the bar is indeterminate, since no total is known yet.
            case IDownloaderClient.STATE_FETCHING_URL:
            case IDownloaderClient.STATE_CONNECTING:
                paused = false;
                indeterminate = true;
                break;

            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                indeterminate = false;
                break;

            // Failures hide the progress dashboard and leave the button in its "resume" form.
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showBars = false;
                indeterminate = false;
                break;

            // Each Wi-Fi-related pause shows the panel offering cellular approval and the Wi-Fi
            // settings button, and hides the bars.
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
            case IDownloaderClient.STATE_PAUSED_NEED_WIFI:

                showCellular = true;
                showBars = false;
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                // if download halted, paused, etc, don't start verifying yet
                paused = true;
                indeterminate = false;
                break;

            // Returns before the visibility updates below so they do not overwrite the dashboard
            // that the verify task sets up.
            case IDownloaderClient.STATE_COMPLETED:
                // we have to start verifying...

                verifyExpansionFiles();

                return;

            // An unrecognized state is shown as paused with an indeterminate bar.
            default:

                paused = true;
                indeterminate = true;
                break;
        }

        int newDashboardVisibility = showBars ? View.VISIBLE : View.GONE;

        // Visibility changes only when the value differs from the current one.
        if ( downloaderDashboard.getVisibility() != newDashboardVisibility )
        {
            downloaderDashboard.setVisibility( newDashboardVisibility );
        }

        int newCellVisibility = showCellular ? View.VISIBLE : View.GONE;

        if ( cellularApprovalView.getVisibility() != newCellVisibility )
        {
            cellularApprovalView.setVisibility( newCellVisibility );
        }

        progressBar.setIndeterminate( indeterminate );
        // Keeps the button label and the paused field in step with the service's reported state.
        updatePauseButton( paused );
    }

    /**
     * 'onRequestPermissionsResult' -- do we have permission?  Callback with response to requestReadPermission and requestWritePermission.
     *
     * @param requestCode  - integer representing the request permission code made previously (other code values ignored)
     * @param permissions  - filler
     * @param grantResults - integer[] with single value of successful (PERMISSION_GRANTED) or not
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // Request codes other than the two defined here are ignored.
        switch ( requestCode )
        {
            case PERMISSION_STORAGE_READ_REQUEST_CODE:
                // Request for read permission.
                if ( grantResults.length == 1 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    // Verification can now open the file. The grant check requires exactly one
                    // result.
                    verifyExpansionFiles();  // continue -- download complete, verify contents
                }
                else
                {
                    // Permission request was denied.
                    Snackbar.make( findViewById( R.id.rootLayout ),
                                R.string.read_permission_denied,
                                Snackbar.LENGTH_SHORT )
                            .show();
                }
                break;

            case PERMISSION_STORAGE_WRITE_REQUEST_CODE:

                if ( grantResults.length == 1 && grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED )
                {
                    // When startDownloadService finds no download required, clientStub is not
                    // replaced, and this pair just reconnects the same stub.
                    clientStub.disconnect( this );
                    startDownloadService();

                    // startDownloadService may call initViews, which replaces clientStub. The
                    // stub connected by onStart was disconnected above, so the current one must be
                    // connected here to receive service callbacks.
                    clientStub.connect( this );  // try again -- we get here if we weren't granted write permission, but now we are
                }
                else
                {
                    // Permission request was denied.
                    Snackbar.make( findViewById( R.id.rootLayout ),
                                R.string.read_permission_denied,
                                Snackbar.LENGTH_SHORT )
                            .show();
                }
                break;
        }
    }

    /**
     * 'onServiceConnected' -- return notifier messenger for make service call ins.
     *
     * @param m notifier messenger used in nested service calls.
     */
    @Override
    public void onServiceConnected( Messenger m )
    {
        // Builds the proxy for calls into the download service from the messenger the service
        // provided.
        remoteService = DownloaderServiceMarshaller.CreateProxy( m );

        if ( null == remoteService )
        {
            CLogger.error( TAG, "onServiceConnected -- Unable to create 'removeService'" );
        }
        else
        {
            // Sends the client's own messenger so the service can deliver progress and state
            // callbacks to this activity.
            remoteService.onClientUpdated( clientStub.getMessenger() );  // proxy service call marshaller
        }
    }

    @Override
    protected void onStart()
    {
        // The stub is null when onCreate went straight to SplashActivity, since initViews never
        // ran.
        if ( null != clientStub )
        {
            clientStub.connect( this );
        }

        super.onStart();
    }

    @Override
    protected void onStop()
    {
        if ( null != clientStub )
        {
            // Disconnects while the activity is hidden. onStart connects the stub again.
            clientStub.disconnect( this );
        }

        super.onStop();
    }

    /**
     *
     * 'removeUnwantedExpansions' -- pass context and remove any APKs stored on SDCard that don't match the current one (as the current
     * should already be present).
     *
     * @param ctx -- application or activity context, pass along.
     */
    public static void removeUnwantedExpansions( final Context ctx )
    {
        try
        {
            // Scans first so the list reflects what is on disk at call time.
            updateInstalledExpansions( ctx );  // ensure up to date list is available

            for ( ExpansionFileInfo fileInfo : INSTALLED_EXPANSIONS )
            {
                // Only the main file at the required version is kept, whatever its size. Patch
                // files and other main versions are deleted.
                if ( fileInfo.isMainFile && fileInfo.fileVersion == MAIN_VERSION_UPLOAD )  // its the APK we want!
                {
                    continue;
                }

                String filename = Helpers.getExpansionAPKFileName( ctx, fileInfo.isMainFile, fileInfo.fileVersion );
                // Passes size -1 with the delete flag. In the downloader library this deletes an
                // existing file whose length does not match, which is every file here. The return
                // value is not used.
                Helpers.doesFileExist( ctx, filename, -1, true );
                CLogger.logAtPriority( TAG, Log.WARN, "removeUnwantedAPKS -- removed xAPK; filename: " + filename );
            }
        }
        catch ( Exception e )
        {
            // Any exception stops the loop, so files after the failing one are left on disk.
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "removeUnwantedAPKS -- problem", e );
        }
    }

    // builds the info of all APKx files installed on SDCard from their full file names+delim+size
    private static void updateInstalledExpansions( final Context ctx )
    {
        try
        {
            // find out what OBB/Fat APK file components are installed on the device
            String[] installedFFNamesAndSizes = findObbFiles( ctx );

            // only if returned list is not null; i.e. there are *some* OBB/Fat APK files installed
            if ( null != installedFFNamesAndSizes )
            {
                // Has one slot per found file, and a slot stays null if its name cannot be parsed.
                ExpansionFileInfo[] installedInfo = new ExpansionFileInfo[ installedFFNamesAndSizes.length ];

                // Walks the array from the end. Slot idx-1 always pairs with string idx-1, so the
                // order is preserved.
                for ( int idx = installedInfo.length; idx > 0; -- idx )
                {
                    // components[0] is the absolute path and components[1] the byte length, as
                    // written by collectObbFiles.
                    String[] components = installedFFNamesAndSizes[ idx - 1 ].split( XAPK_INFO_SEPARATOR );

                    String fileName = "-unknown-";

                    String fullPath = components[ 0 ];
                    int idxLastBackSlash = fullPath.lastIndexOf( "/" );

                    if ( -1 != idxLastBackSlash )
                    {
                        try
                        {
                            // Takes the file name after the last slash.
                            fileName = fullPath.substring( idxLastBackSlash + 1 );
                            // The OBB files are named following this convention:
                            //
                            //      [main|patch].<expansion-version>.<package-name>.obb
                            //
                            // e.g.: main.3.com_example_visualizer.obb
                            boolean isMain = fileName.contains( "main." );
                            int idxFirstPeriod = fileName.indexOf( "." );

                            if ( -1 < idxFirstPeriod )
                            {
                                // Example: "patch.12.x.obb" drops the prefix to give "12.x.obb".
                                // The text before the next period is "12", so the entry gets
                                // version 12 and isMain false.
                                String s = fileName.substring( idxFirstPeriod + 1 );  // strip 'main.' 'patch.' prefix
                                int idxNextPeriod = s.indexOf( "." );

                                if ( -1 < idxNextPeriod )
                                {
                                    String version = s.substring( 0, idxNextPeriod );  // get "version" value

                                    int fileVersion = Integer.parseInt( version );
                                    // The size comes from the scanned string, not from the name,
                                    // so equality checks against the real on-disk length.
                                    installedInfo[ idx - 1 ] = new ExpansionFileInfo( isMain, fileVersion, Long.parseLong( components[ 1 ] ) );
                                }
                            }
                        }
                        catch ( Exception e )        /// Integer.parse can throw IAE
                        {
                            // NumberFormatException from either parse leaves the slot null, and
                            // the scan goes on with the next file.
                            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "update_aAPKS -- problem with xAPK; filename: " + fileName, e );
                        }
                    }
                }

                // Replaces the shared array in one assignment, so readers see either the old or
                // the new list.
                INSTALLED_EXPANSIONS = installedInfo;
            }
        }
        catch ( Exception e )
        {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "update_aAPKS -- " + "problem: ", e );
        }
    }

    /**
     * 'removeAllExpansions' -- pass context and remove all APKs stored on SDCard.
     *
     * @param ctx -- application or activity context, pass along.
     */
    public static void removeAllExpansions( final Context ctx )
    {
        try
        {
            // Rescans first, then removes every installed expansion file, including the one
            // currently required.
            updateInstalledExpansions( ctx );

            for ( ExpansionFileInfo fileInfo : INSTALLED_EXPANSIONS )
            {
                String filename = Helpers.getExpansionAPKFileName( ctx, fileInfo.isMainFile, fileInfo.fileVersion );
                // Same delete-on-mismatch call with size -1 as removeUnwantedExpansions, so each
                // existing file is removed.
                Helpers.doesFileExist( ctx, filename, -1, true );
            }
        }
        catch ( Exception e )
        {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "removeAllAPKS -- problem", e );
        }
    }

    /* support methods */

    /**
     * 'showDownloadState' --save newState for later refresh, and show state in status text.
     *
     * @param newState -- new download state.
     */
    private void showDownloadState( int newState )
    {
        // Only a changed state rewrites the text, so a repeated state does not reset it.
        if ( downloadState != newState )
        {
            downloadState = newState;
            statusText.setText( Helpers.getDownloaderStringResourceIDFromState( newState ) );
        }
    }

    /**
     * 'updatePauseButton' -- setup paused button.
     *
     * @param paused -- new paused state
     */
    private void updatePauseButton( boolean paused )
    {
        // Updates the field read by the pause button's click handler before the label changes, so
        // both agree.
        this.paused = paused;

        int stringResourceID = paused ? R.string.text_button_resume : R.string.text_button_pause;

        pauseButton.setText( stringResourceID );
    }

    /**
     * Immutable description of one expansion file. It serves both for required entries and for
     * entries parsed from disk.
     */
    private static class ExpansionFileInfo
    {
        public final int fileVersion;
        public final long fileSize;
        public final boolean isMainFile;

        ExpansionFileInfo( boolean isMainFile, int fileVersion, long fileSize )
        {
            this.isMainFile = isMainFile;
            this.fileVersion = fileVersion;
            this.fileSize = fileSize;
        }

        /**
         * Equality needs the exact same class and equal main flag, version and size.
         */
        @Override
        public boolean equals( Object o )
        {
            if ( this == o )
            {
                return true;
            }

            if ( o == null )
            {
                return false;
            }

            Class type = o.getClass();

            if ( ExpansionFileInfo.class != type )
            {
                return false;
            }

            ExpansionFileInfo src = (ExpansionFileInfo) o;

            if ( this.isMainFile != src.isMainFile )
            {
                return false;
            }

            if ( this.fileVersion != src.fileVersion )
            {
                return false;
            }

            return ( this.fileSize == src.fileSize );
        }

        @Override
        public int hashCode()
        {
            // Hashes the same three fields that equals compares (boxed by the array), so equal
            // objects hash equally.
            return Arrays.hashCode( new Object[]{ isMainFile, fileVersion, fileSize } );
        }
    }

    ///// HELPERS ///////////////////////////
    public static InputStream openObbStream( String filename ) {
        // Returns null when no archive is found, the entry is missing, or any exception is thrown.
        InputStream isResult = null;

        try
        {
            // Opens the main archive at MAIN_VERSION_UPLOAD with patch version 0, using the
            // application context.
            ZipResourceFile resourceFile = APKExpansionSupport.getAPKExpansionZipFile( OffshoreApp.getContext(), MAIN_VERSION_UPLOAD, 0 );

            if ( null != resourceFile )
            {
                isResult = resourceFile.getInputStream( filename );
            }
        }
        catch ( Exception e )
        {
            CLogger.logAtPriorityWithThrowable( TAG, Log.ERROR, "problem in getObbStreamFromPath; path: " + filename, e );
        }

        return isResult;
    }

    /**
     * Walks a directory tree depth first and appends "absolute path#length" for each file whose
     * name matches the regex.
     */
    private static void collectObbFiles( String pattern, File file, ArrayList<String> files )
    {
        final File[] lst = file.listFiles();

        for ( File fs : lst )
        {
            if ( fs.isDirectory() )
            {
                // Subdirectories are searched before the file check for the same entry, which a
                // directory never passes.
                collectObbFiles( pattern, fs, files );
            }

            // String.matches needs the whole name to match. With ".*\.obb" that means a name
            // ending in ".obb".
            if ( fs.isFile() && fs.getName().matches( pattern ) )
            {
                final String fileName = fs.getAbsolutePath();
                long fileSize = fs.length();
                // Locale.US keeps the length in ASCII digits, so Long.parseLong reads it back.
                // Example: a 1024-byte file gives ".../main.5.pkg.obb#1024".
                String entry = String.format( Locale.US, "%s%s%d", fileName, XAPK_INFO_SEPARATOR, fileSize );

                files.add( entry );
            }
        }
    }

    private static String[] findObbFiles( Context ctx )
    {
        // The package name picks the per-app OBB folder under external storage.
        final String pkgName = ctx.getPackageName();
        String path;
        ArrayList<String> files = new ArrayList<>();
        String storageState = Environment.getExternalStorageState();

        // ========================================
        // look first on SDcard
        // ========================================
        //noinspection ConstantConditions
        if ( storageState.equals( Environment.MEDIA_MOUNTED ) )
        {
            // The scan runs only while external storage is mounted. Otherwise the result is an
            // empty array.
            File sdStorageDir = Environment.getExternalStorageDirectory();

            if ( null != sdStorageDir )
            {
                // Builds the path as storage root + "/Android/obb/" + package name.
                sdStorageDir = new File( sdStorageDir.toString() + EXP_PATH + pkgName );

                if ( sdStorageDir.exists() )
                {
                    // Only files ending in .obb are collected, and subfolders are searched too.
                    collectObbFiles( ".*\\.obb", sdStorageDir, files );
                }
            }
        }

        // Always returns an array, which is empty when no files were found.
        String[] result = new String[ files.size() ];
        files.toArray( result );
        return result;
    }
}
