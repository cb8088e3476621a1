/*
 * Holds the child views of one web download row and repaints them from a DownloadWebRow each time
 * bind is called. setAsRow looks up the views, then writes the title, size, time left, a button
 * icon and tint chosen by state, the status text, the progress bar and the spinner. It compares
 * each text against what is shown so unchanged values are not rewritten. The fragment decides
 * whether the list uses the active or inactive title style, and activeAppearance remembers the
 * last choice so the style is only reapplied when it changes.
 */
package com.evledor.offshore.dwnld;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.offshore.R;
import com.evledor.util.ViewHelper;

import java.util.Locale;

/**
 * Caches the View elements for a download row item
 */

class DownloadWebRowWrapper {
    private static final String TAG = "DownloadWebRowWrapper";

    /**
     * Last title style applied. It starts false, so if the first bind is also inactive, the
     * layout's own title style stays in place.
     */
    private volatile boolean                activeAppearance;

    private volatile DownloadListActivity   activity;
    private volatile ListView               listView;
    private volatile DownloadWebRow         row;
    private volatile int                    position;
    private volatile DownloadWebFragment    fragment;

    private volatile View                   rowView;
    private volatile TextView               sizeView;
    private volatile ImageView              iconView;
    private volatile TextView               statusView;
    private volatile TextView               timeLeftView;
    private volatile TextView               titleView;
    // Spinner, shown while a download is in progress
    private volatile ProgressBar            spinner;
    // Download percentage bar
    private volatile ProgressBar     progressBar;


    /**
     * The parent must be a ListView, or the cast throws.
     */
    DownloadWebRowWrapper(View rowView, DownloadListActivity activity, ViewGroup parent, DownloadWebFragment fragment) {

        this.rowView = rowView;
        this.activity = activity;
        this.listView = (ListView) parent;
        this.fragment = fragment;
        this.activeAppearance = false;
    }

    /**
     * Returns -1 when no tint should be applied. Only READY, STOPPED and CANCELLED get the blue
     * color; every other state falls through to -1.
     */
    @ColorRes private int getButtonColor() {
        // No color override
        @ColorRes final int defaultColor1 = -1;
        // No color overrides needed (e.g. DwnldWebRowState.QUEUED,
        //                                         DwnldWebRowState.PENDING,
        //                                         DwnldWebRowState.STARTED,
        //                                         DwnldWebRowState.POLLING)
        @ColorRes final int defaultColor2 = -1;
        // No color overrides needed (e.g. DwnldWebRowState.EXISTS,
        //                                         DwnldWebRowState.DONE)
        @ColorRes final int defaultColor3 = -1;
        @ColorRes int finalColor = -1;

        WebRowState state = row.getState();

        switch (state) {
            case READY:
            case STOPPED:
            case CANCELLED:
                finalColor = R.color.dwnldlist_dwnldbtn_blue;
                break;
            case QUEUED:
            case PENDING:
            case STARTED:
            case POLLING:
                finalColor = defaultColor2;
                break;
            case EXISTS:
            case DONE:
                finalColor = defaultColor3;
                break;
            default:
                finalColor = defaultColor1;
                break;
        }

        return finalColor;
    }

    /**
     * Returns -1 for any state not listed, which makes getButtonDrawable return null and leaves
     * the current icon in place.
     */
    @DrawableRes private int getButtonIcon() {
        // Download icon
        @DrawableRes final int defaultIcon1 = R.drawable.download_white;
        // Stop icon
        @DrawableRes final int defaultIcon2 = R.drawable.download_stop;
        // Done icon
        @DrawableRes final int defaultIcon3 = R.drawable.download_complete;
        // Fail icon
        @DrawableRes final int defaultIcon4 = R.drawable.download_failed;
        // Invalid icon
        @DrawableRes final int defaultIcon5 = R.drawable.download_invalid;

        @DrawableRes int finalIcon = -1;

        WebRowState state = row.getState();

        switch (state) {
            case READY:
            case STOPPED:
            case CANCELLED:
                finalIcon = defaultIcon1;
                break;
            case QUEUED:
            case PENDING:
            case STARTED:
            case POLLING:
                finalIcon = defaultIcon2;
                break;
            case EXISTS:
            case DONE:
                finalIcon = defaultIcon3;
                break;
            case NO_CONNECTION:
            case FAILED:
                finalIcon = defaultIcon4;
                break;
            // Connecting, copying, extracting, writing and both importing states all map to the
            // download_invalid drawable.
            case CONNECTING:
            case COPYING:
            case EXTRACTING:
            case WRITING:
            case IMPORTING:
            case IMPORTING_WR:
                finalIcon = defaultIcon5;
                break;
            default:
                finalIcon = -1;
                break;
        }

        return finalIcon;
    }

    private Drawable getButtonDrawable() {

        @DrawableRes int icon = getButtonIcon();
        if (-1 == icon) {
            return null; // EXIT HERE
        }

        // The tint is applied to the drawable returned here; a color of -1 leaves it untinted.
        Drawable drawable = ViewHelper.getDrawable(activity, icon);
        @ColorRes int color = getButtonColor();

        if (-1 != color) {
            drawable.setTint(activity.getResources().getColor(color, null));
        }

        return drawable;
    }

    /**
     * A missing title, size, time-left, icon, spinner or progress view aborts the whole update. A
     * missing status view is only logged, and the status text is then skipped.
     */
    private void setAsRow() {

        String title  = row.getTitle();
        String size = row.getFormattedSize();

        TextView title_tv = getTitleView();
        if (title_tv == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setAsRow -- Title view is null! Exiting...");
            return; // EXIT HERE
        }

        TextView size_tv = getSizeView();
        if (size_tv == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setAsRow -- Size view is null! Exiting...");
            return; // EXIT HERE
        }

        TextView timeLeft_tv = getTimeLeftView();
        if (timeLeft_tv == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setAsRow -- TimeLeft view is null! Exiting...");
            return; // EXIT HERE
        }

        ImageView icon_iv = getIconView();
        if (icon_iv == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setAsRow -- Icon view is null! Exiting...");
            return; // EXIT HERE
        }

        ProgressBar spinn_pb = getSpinnerView();
        if (spinn_pb == null) {
            CLogger.logAtPriority(TAG, Log.ERROR, "setAsRow -- Progress 'spinner' is null! Exiting...");
            return; // EXIT HERE
        }

        ProgressBar pgrs_bar = getProgressBar();
        if (pgrs_bar == null) {
            CLogger.logAtPriority(TAG, Log.WARN, "setAsRow -- Progress 'bar' is null!");
            return; // EXIT HERE
        }

        TextView status_tv = getStatusView();
        if (status_tv == null) {
            CLogger.logAtPriority(TAG, Log.WARN, "setAsRow -- DownloadState view is null!");
        }

        // -- Initial setup -- //

        if (title == null) {
            title = "";
        }

        // Text is only rewritten when it differs from what the view already shows, which avoids
        // redundant setText calls on frequent rebinds.
        boolean titleChanged = !title.equals(title_tv.getText().toString());
        if (titleChanged) {
            title_tv.setText(title);
        }

        // Font
        boolean activeState = fragment.displayActiveAppearanceForList();
        int textAppearanceStyle = ((activeState)
                ? R.style.DownloadList_ItemTitle_TextAppearance
                : R.style.DownloadList_ItemTitle_TextAppearance_Inactive);
        // The style is applied only on a change between active and inactive, not on every bind.
        if (activeState != activeAppearance) {
            activeAppearance = activeState;
            ViewHelper.setTextAppearance(title_tv, textAppearanceStyle);
        }

        if (size == null) {
            size = "";
        }

        // The size style is reapplied only together with a changed size text.
        boolean sizeChanged = !size.equals(size_tv.getText().toString());
        if (sizeChanged) {
            size_tv.setText(size);
            ViewHelper.setTextAppearance(size_tv, R.style.DownloadList_ItemSize_TextAppearance);
        }

        boolean weatherRouting = row.isWeatherRouting();
        boolean dataManager = row.isDataManager();

        // -- Determine state -- //

        boolean inProgress = false;
        WebRowState dwnldCode = row.getState();
        // A state that reports itself invalid is never treated as in progress, so the time left
        // and the spinner stay hidden for it.
        if (!dwnldCode.isInvalid()) {
            inProgress = dwnldCode.inProgress();
        }


        // -- Time left, as 'sequence' -- //

        String timeLeftStr;
        // The sequence maps to the label as follows: 0 gives "Left: --", a negative value gives an
        // empty string, and 42 gives "Left: 42 s". Locale.US keeps the digits in ASCII.
        int sequence = row.getSequence();

        if (0 == sequence) {
            // Show a placeholder
            timeLeftStr = "Left: " + "--";
        }
        else if (sequence < 0) {
            // Time left is not known
            timeLeftStr = "";
        }
        else {
            timeLeftStr = String.format(Locale.US, "%s%d s", "Left: ", sequence);
        }
        if (null == timeLeftStr) {
            timeLeftStr = "";
        } // else, normal string value

        // No time left is shown while extracting
        if (dwnldCode.isExtracting()) {
            timeLeftStr = "";
        }

        // The comparison runs after the extracting override, so an extracting row clears any label
        // left over from earlier binds.
        boolean seqChanged = !timeLeftStr.equals(timeLeft_tv.getText().toString());
        if (seqChanged) {
            timeLeft_tv.setText(timeLeftStr);
            ViewHelper.setTextAppearance(timeLeft_tv, R.style.DownloadList_ItemSize_TextAppearance);
        }

        // Visibility for "Time Left"
        if (TextUtils.isEmpty(timeLeftStr) || !inProgress || weatherRouting) {
            // INVISIBLE rather than GONE keeps the row layout stable. The label is hidden when it
            // is empty, when the download is not in progress, or when the row is weather routing.
            timeLeft_tv.setVisibility(View.INVISIBLE);
        }
        else {
            timeLeft_tv.setVisibility(View.VISIBLE);
        }

        // -- Button icon/color
        Drawable iconDrawable = getButtonDrawable();
        // A null drawable, from an unmapped state, keeps whatever icon the recycled view already
        // shows.
        if (null != iconDrawable) {
            icon_iv.setImageDrawable(iconDrawable);
        }

        // Download status text
        DownloadState dwnldState = row.getDownloadState();
        // The status text is the download state's toString, or blank when the row has no download
        // state.
        String status = (dwnldState != null)
                ?  dwnldState.toString()
                :  "";  // Default to blank text

        // The null check covers the missing status view that was allowed to pass above.
        boolean statusChanged = status_tv != null && !status.equals(status_tv.getText().toString());
        if (statusChanged) {
            status_tv.setText(status);
        }

        // -- Download Progress Bar
        int value = row.getPercentage();

        // A content reset clears both the stored percentage on the row and the bar, so later binds
        // also start from zero.
        if (dwnldState != null && dwnldState.contentReset()) {
            value = 0;
            row.setPercentage(value);
            pgrs_bar.setProgress(value);

        }

        // Show some progress on a data-manager row whose item is available
        if (dataManager && (value < 10) && row.isItemAvailable()) {
            // For example, a data-manager row at 3% whose item is available shows 10 instead.
            value = 10;
        }

        // Max download of 100% per each part (0..N) plus a single extra part
        int webimportparts = 0;
        if (dataManager) {
            webimportparts = row.getPartCount();
        }

        // For example, a data-manager row with 2 parts gets a max of 300, so a value of 250 shows
        // as 250/300 and 400 is clamped to 300. Other rows always use a max of 100.
        int denominator = 100 + webimportparts * 100;

        pgrs_bar.setMax(denominator);

        // Clamping keeps the progress within the max just set.
        int intermediate = Math.min(value, denominator);
        int newValue = intermediate;

        pgrs_bar.setProgress(newValue);
        pgrs_bar.setVisibility(View.VISIBLE);

        // Spinner shown only while in progress
        if (inProgress) {
            spinn_pb.setVisibility(View.VISIBLE);
        }
        else {
            spinn_pb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each view getter caches its first successful lookup; a null result is searched again on the
     * next call.
     */
    ProgressBar getProgressBar() {
        if (null == progressBar) {
            progressBar = (ProgressBar) rowView.findViewById(R.id.dwnldweb_dwnldPercentage);
        }
        return progressBar;
    }

    TextView getStatusView() {
        if (null == statusView) {
            statusView = (TextView) rowView.findViewById(R.id.dwnldweb_dwnldstatus);
        }
        return statusView;
    }

    ImageView getIconView() {
        if (null == iconView) {
            iconView = (ImageView) rowView.findViewById(R.id.dwnldweb_icon);
        }
        return iconView;
    }

    TextView getSizeView() {
        if (null == sizeView) {
            sizeView = (TextView) rowView.findViewById(R.id.dwnldweb_size);
        }
        return sizeView;
    }

    ProgressBar getSpinnerView() {
        if (null == spinner) {
            spinner = (ProgressBar) rowView.findViewById(R.id.dwnldweb_progress);
        }
        return spinner;
    }

    TextView getTimeLeftView() {
        if (null == timeLeftView) {
            timeLeftView = (TextView) rowView.findViewById(R.id.dwnldweb_timeleft);
        }
        return timeLeftView;
    }

    TextView getTitleView() {
        if (null == titleView) {
            titleView = (TextView) rowView.findViewById(R.id.dwnldweb_title);
        }
        return titleView;
    }

    /**
     * Stores the row and position, then repaints. The row must not be null, since setAsRow reads
     * it before any check.
     */
    void bind(DownloadWebRow row, int position) {
        this.row = row;
        this.position = position;

        setAsRow();
    }

}
