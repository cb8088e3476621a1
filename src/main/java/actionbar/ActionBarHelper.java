/*
 * Sets up an activity's support action bar: the home and up buttons, plus a custom view inflated
 * from a layout that holds a title and a subtitle. configure and configureFromFragment find the
 * activity, log a warning and stop when it is null, and pass its support action bar and layout
 * inflater to setupActionBar. Static fields keep the values from the last setupActionBar call,
 * shared by every caller, and reset clears them.
 */
package actionbar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.SentryLogger;
import com.evledor.offshore.R;

public class ActionBarHelper {
    private static final String TAG = "ActionBarHelper";
    /**
     * Read by setupActionBar's early-return check together with the last* fields; setupActionBar
     * sets it false before it rebuilds the bar, and reset clears it too.
     */
    private static boolean configured;
    /**
     * Last title and summary given to setupActionBar, with nulls kept as null, so the next call
     * can tell whether they changed.
     */
    private static String lastSummary;
    private static String lastTitle;
    private static final ActionBarHelper instance = new ActionBarHelper();
    private static boolean lastHomeEnabled = false;
    private static boolean lastBackEnabled = false;
    /**
     * While false, setupActionBar makes the subtitle single-line with an ellipsis at the end;
     * reset sets it back to false.
     */
    private static boolean subtitleInitialized = false;

    private ActionBarHelper() {
        reset();
    }

    /**
     * from is a free-text note naming the caller and appears only in log text; a null activity is
     * logged and ignored, so a call made before an activity exists does nothing.
     */
    public static void configure(AppCompatActivity activity, String title, String summary, boolean homeEnabled, boolean backEnabled, String from) {
        if (activity == null) {
            SentryLogger.warn(TAG, "configureActionBar -- *** Activity is null! Exiting without doing anything! *** ; from=" + from);
            return;
        }
        StringBuilder msg = new StringBuilder();
        msg.append("configureActionBar -- ");
        msg.append("title=").append(title);
        msg.append(" ; summary=").append(summary);
        msg.append(" ; home=").append(homeEnabled);
        msg.append(" ; back=").append(backEnabled);
        msg.append(" ; from=").append(from);
        // If this service returns null, setupActionBar logs an error and returns without touching
        // the bar.
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setupActionBar(activity.getSupportActionBar(), title, summary, homeEnabled, backEnabled, inflator);
    }

    /**
     * The fragment must not be null, and its activity must be an AppCompatActivity or the cast
     * throws ClassCastException; a detached fragment gives a null activity, which is logged and
     * skipped.
     */
    public static void configureFromFragment(Fragment fragment, String title, String summary, boolean homeEnabled, boolean backEnabled, String callerInfo) {
        AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
        if (activity == null) {
            SentryLogger.warn(TAG, "*** Activity is null! Exiting without doing anything! ***; from=" + callerInfo);
        } else {
            configure(activity, title, summary, homeEnabled, backEnabled, callerInfo);
        }
    }

    /**
     * Forgets the last configuration, so the next setupActionBar call counts any non-null title or
     * summary as changed.
     */
    public static void reset() {
        lastTitle = null;
        lastSummary = null;
        lastHomeEnabled = false;
        lastBackEnabled = false;
        configured = false;
        subtitleInitialized = false;
    }

    /**
     * A null bar or inflater is logged at error priority and nothing else happens. Any exception
     * thrown while configuring is caught and logged, so it never reaches the caller and the bar
     * stays as far as the steps got.
     */
    public static void setupActionBar(ActionBar actionbar, String title, String summary, boolean homeEnabled, boolean backEnabled, LayoutInflater layoutInflator) {
        if (actionbar == null) {
            StringBuilder message = new StringBuilder().append("setupActionBar -- ");
            CLogger.logAtPriority(TAG, Log.ERROR, message.append("actionBar is null! Is the correct theme set? Exiting...").toString());
            return;
        }
        if (layoutInflator == null) {
            StringBuilder message = new StringBuilder().append("setupActionBar -- ");
            CLogger.logAtPriority(TAG, Log.ERROR, message.append("inflator is null! Is the correct theme set? Exiting...").toString());
            return;
        }
        try {
            // Null-aware comparison with the last call: lastTitle "Inbox" with title null gives
            // true, and both null gives false.
            boolean titleChanged = (title != null && !title.equals(lastTitle)) || (title == null && lastTitle != null);
            boolean summaryChanged = (summary != null && !summary.equals(lastSummary)) || (summary == null && lastSummary != null);
            boolean homeMatches = lastHomeEnabled == homeEnabled;
            boolean backMatches = lastBackEnabled == backEnabled;
            // The new values are recorded before the check and before any view work, so even a
            // call that later throws becomes the baseline for the next comparison.
            lastTitle = title;
            lastSummary = summary;
            lastHomeEnabled = homeEnabled;
            lastBackEnabled = backEnabled;
            // Skips the rebuild only when nothing differs from the last call and configured is
            // set.
            if (!titleChanged && !summaryChanged && homeMatches && backMatches && configured) {
                return;
            }
            configured = false;
            // With home on, the up arrow follows backEnabled and uses the app's own back drawable;
            // with home off, all three home flags are cleared whatever backEnabled says.
            if (homeEnabled) {
                CLogger.infoWithTag(TAG, "Home icon on");
                actionbar.setHomeButtonEnabled(true);
                actionbar.setDisplayShowHomeEnabled(true);
                actionbar.setDisplayHomeAsUpEnabled(backEnabled);
                actionbar.setHomeAsUpIndicator(R.drawable.ic_ab_back_holo_light);
            } else {
                CLogger.infoWithTag(TAG, "Home icon off");
                actionbar.setDisplayShowHomeEnabled(false);
                actionbar.setDisplayHomeAsUpEnabled(false);
                actionbar.setHomeButtonEnabled(false);
            }
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayShowCustomEnabled(true);
            // Nulls become empty strings so the equals and length calls below cannot throw.
            if (title == null) {
                title = "";
            }
            if (summary == null) {
                summary = "";
            }
            // A new view with no parent is inflated on each rebuild, so the text checks below
            // compare against the layout's initial text, not against what the bar showed before.
            View titleView = layoutInflator.inflate(R.layout.actionbar_titleview, null);
            if (titleView == null) {
                return;
            }
            // A missing text view is skipped, not treated as an error, and setText runs only when
            // the text differs.
            TextView titleTv = (TextView) titleView.findViewById(R.id.abs__action_bar_title);
            if (titleTv != null) {
                CharSequence currentTitle = titleTv.getText();
                if (currentTitle == null || !currentTitle.toString().equals(title)) {
                    titleTv.setText(title);
                }
            }
            TextView subtitleTv = (TextView) titleView.findViewById(R.id.abs__action_bar_subtitle);
            if (subtitleTv != null) {
                if (!subtitleInitialized) {
                    subtitleTv.setSingleLine(true);
                    subtitleTv.setEllipsize(TextUtils.TruncateAt.END);
                    subtitleTv.getTextSize();
                }
                int currentVisiblity = subtitleTv.getVisibility();
                CharSequence currentSubtitle = subtitleTv.getText();
                int currentLength = currentSubtitle == null ? 0 : currentSubtitle.length();
                // The subtitle shows if the inflated view
                // already has text or the summary is non-empty. Otherwise it is gone, so it takes
                // no space.
                if (currentLength > 0 || summary.length() > 0) {
                    if (currentVisiblity != View.VISIBLE) {
                        subtitleTv.setVisibility(View.VISIBLE);
                    }
                    if (currentSubtitle == null || !currentSubtitle.toString().equals(summary)) {
                        subtitleTv.setText(summary);
                    }
                } else if (View.GONE != currentVisiblity) {
                    subtitleTv.setVisibility(View.GONE);
                }
            }
            // Replaces any earlier custom view on the bar with the one just built.
            actionbar.setCustomView(titleView);
        } catch (Exception e) {
            StringBuilder message = new StringBuilder().append("setupActionBar -- ");
            CLogger.logAtPriorityWithThrowable(TAG, Log.ERROR, message.append("problem: ").toString(), e);
        }
    }
}
