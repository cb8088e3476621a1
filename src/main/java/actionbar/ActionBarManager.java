/*
 * Holds the action bar's intended state (title, summary, back arrow and options flag) in static
 * volatile fields shared by every caller. One instance is created when the class loads and
 * getInstance returns it. Setters store new values and set changed when something differs, and
 * getters read the fields back. Constructing any ActionBarManager runs reset, which clears all of
 * this shared state.
 */
package actionbar;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.DataException;

import java.util.Objects;

public class ActionBarManager {
    public static final String TAG = "b";
    private static volatile boolean backVisible;
    private static volatile String baseTitle;
    /**
     * Set true by the setters whenever a value actually changes; in this class only reset clears
     * it.
     */
    public static volatile boolean changed;
    private static final ActionBarManager instance;
    public static volatile boolean summaryVisible;
    private static volatile String title;
    private static volatile boolean titleChanged;
    private static volatile boolean titlePinned;
    private static volatile String titleSource;
    public static volatile String summary = "";
    public static volatile String summaryExtra = null;
    public static volatile boolean backArrowVisible = false;
    public static volatile String backArrowLabel = null;
    private static volatile boolean optionsEnabled;

    public ActionBarManager() {
        reset();
    }

    /**
     * Throws DataException when the static instance field is null.
     */
    public static ActionBarManager getInstance() {
        ActionBarManager actionBarManager = instance;
        if (actionBarManager != null) {
            return actionBarManager;
        }
        throw new DataException("ActionBarManager.mSingleton is null!");
    }

    static {
        ActionBarManager actionbarmanager = new ActionBarManager();
        instance = actionbarmanager;
    }

    private boolean isSummaryVisible() {
        return summaryVisible;
    }

    /**
     * Returns the stored summary only while summaryVisible is true, and null otherwise.
     */
    public String getSummary() {
        return isSummaryVisible() ? summary : null;
    }

    public String getTitle() {
        return title;
    }

    public boolean isBackArrowVisible() {
        return backArrowVisible;
    }

    public void reset() {
        title = "";
        baseTitle = null;
        titleSource = null;
        titleChanged = false;
        titlePinned = false;
        backVisible = false;
        summary = "";
        summaryVisible = false;
        summaryExtra = null;
        backArrowVisible = false;
        backArrowLabel = null;
        optionsEnabled = false;
        changed = false;
    }

    /**
     * Whether activities show the home and back icons on the ActionBar.
     */
    public boolean isEnabled() {
        return optionsEnabled;
    }

    /**
     * srcDescr is not read; changed is set only when the flag flips.
     */
    public void setOptionsEnabled(boolean enabled, String srcDescr) {
        if (optionsEnabled != enabled) {
            optionsEnabled = enabled;
            changed = true;
        }
    }

    /**
     * A non-null override replaces the title; null leaves the title as it is.
     */
    public void setTitleOverride(String override, String srcDescr) {
        if (override != null) {
            setTitle(override, srcDescr);
        }
    }

    public void onResume() {
    }

    /**
     * The label is stored only when visibility flips, so a call with the same visibility and a new
     * label keeps the old label.
     */
    public void setBackArrow(boolean visible, String label) {
        if (visible != backArrowVisible) {
            backArrowVisible = visible;
            backArrowLabel = label;
            changed = true;
        }
    }

    /**
     * A null or empty summary is ignored, so once set, the summary can only be replaced by a
     * different non-empty one or cleared by reset; newExtra is stored only together with a
     * differing summary.
     */
    public void setSummary(String newSummary, String newExtra) {
        if (TextUtils.isEmpty(newSummary)) {
            return;
        }
        if (!Objects.equals(newSummary, summary)) {
            summary = newSummary;
            summaryExtra = newExtra;
            changed = true;
            StringBuilder message = new StringBuilder().append("setActionbarSummary -- ");
            CLogger.logAtPriority(TAG, Log.VERBOSE, message.append("changed to: ").append(newSummary).toString());
        }
    }

    public void setTitle(String newTitle, String srcDescr) {
        // Each call clears the pinned flag first, so a title without '#' unpins.
        titlePinned = false;
        if (newTitle == null) {
            newTitle = "";
        }
        // A trailing '#' marks the title as pinned
        if (newTitle.endsWith("#")) {
            titlePinned = true;
            // For example, "Orders#" stores title "Orders" with titlePinned true, while a later
            // "Orders" leaves the title alone but sets titlePinned false.
            newTitle = newTitle.substring(0, newTitle.length() - 1);
        }
        if (!newTitle.equals(title)) {
            title = newTitle;
            titleChanged = true;
            // baseTitle keeps the first differing title set since reset; later titles do not
            // replace it.
            if (baseTitle == null) {
                baseTitle = newTitle;
            }
            titleSource = srcDescr;
            changed = true;
        }
    }

    /**
     * summaryVisible is written on every call, but changed is set only on a flip.
     */
    public void setSummaryVisible(boolean visible) {
        if (summaryVisible != visible) {
            changed = true;
        }
        summaryVisible = visible;
    }

    public void setBackVisible(boolean visible) {
        backVisible = visible;
    }
}
