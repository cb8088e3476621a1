/*
 * Extends the androidx checkbox preference so its checked state is loaded from SettingsManager as
 * the object is built and so changes reach the hosting settings fragment. Every constructor ends
 * in init, which restores the saved boolean through setCheckedAndNotify, while other changes come
 * through setChecked and the listener check. Both paths can end in notifySharedPreferenceChanged,
 * which calls the fragment's onSharedPreferenceChanged directly. Binding recolors title and
 * summary by enabled state, and each summary is passed through StringUtils before being stored.
 */
package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceViewHolder;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.offshore.R;
import com.evledor.offshore.pref.gui.PWPreferenceFragmentBase;
import com.evledor.offshore.pref.gui.SettingsBase;
import com.evledor.util.ViewHelper;

/**
 * Implements a CheckBox based preference.
 */
public class PWXCheckBoxPreference extends CheckBoxPreference {
  private static final boolean SHOW_LOGS = false;
  private static final boolean sShowStateInSummary = false;

  private static final String TAG = PWXCheckBoxPreference.class.getSimpleName();
  private static final String CHECKED_SUMMARY = "On";
  private static final String UNCHECKED_SUMMARY = "Off";

  /**
   * Fallback used by onSetInitialValue when the supplied default is not a Boolean; nothing in this
   * class sets it, so it stays false.
   */
  private boolean defaultChecked = false;
  /**
   * Written by setChecked and onSetInitialValue; setCheckedAndNotify changes only the superclass
   * state and leaves this field as it was.
   */
  private boolean checked;
  /**
   * Becomes true only after a stored value was actually read and applied, which makes later
   * restoreValue calls return at once.
   */
  private boolean restored;

  public PWXCheckBoxPreference(Context context, AttributeSet attributes, int defStyleAttr) {
    super(context, attributes, defStyleAttr);
    init(context);
  }

  public PWXCheckBoxPreference(Context context, AttributeSet attributes) {
    super(context, attributes);
    init(context);
  }

  public String describeKey() {
    return "{" + getKey() + "} ";
  }

  /**
   * Runs at the end of every constructor, so the key must already be known; the attribute
   * constructors take it from XML.
   */
  private void init(Context context) {
    restoreValue();
  }

  public PWXCheckBoxPreference(Context context) {
    super(context);
    init(context);
  }

  /**
   * The key is set before init so that restoreValue has something to look up in SettingsManager.
   */
  public PWXCheckBoxPreference(Context context, String key) {
    super(context);
    setKey(key);
    init(context);
  }

  /**
   * Captures the old state before the superclass changes it, so the listeners get both values as
   * strings, for example "false" then "true". The redraw happens even when the value is unchanged.
   */
  @Override
  public void setChecked(boolean newValue) {
    boolean currValue = isChecked();
    super.setChecked(newValue);
    checked = newValue;
    notifyChanged();
    notifyPrefChangeListeners(String.valueOf(currValue), String.valueOf(newValue));
  }

  /**
   * Requires the context to be the SettingsBase activity that hosts the fragment. A missing
   * activity, fragment or shared-prefs object logs an error and stops the notification.
   */
  private void notifySharedPreferenceChanged() {
    final String prefix = TAG + ".notifySharedPreferenceChanged -- ";

    if (!isPersistent()) {
      return;
    }

    Context context = getContext();
    SettingsBase acty = (SettingsBase) context;

    if (acty == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, prefix + "parent acty is null!");
      return;
    }

    PWPreferenceFragmentBase frag = acty.getFragment();

    if (frag == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, prefix + "frag is null!");
      return;
    }

    SharedPreferences sharedPrefs = frag.getSharedPrefs();

    if (sharedPrefs == null) {
      CLogger.logAtPriority(TAG, Log.ERROR, prefix + "sharedPrefs acty is null!");
      return;
    }

    String keyName = getKey();

    frag.onSharedPreferenceChanged(sharedPrefs, keyName);
  }

  private void restoreValue() {
    if (restored) {
      return;
    }
    String key = getKey();
    // With no key there is nothing to look up, so the box keeps its superclass state and restored
    // stays false.
    if (TextUtils.isEmpty(key)) {
      CLogger.logAtPriority(TAG, Log.ERROR, "restoreValue -- WARNING: key was " + "null/empty!");
      return;
    }
    boolean savedValue = false;
    // This local hides the field and records only whether this attempt read a value. It is set
    // after the read, so a throwing read leaves it false.
    boolean restored = false;
    try {
      if (SettingsManager.hasSetting(key)) {
        savedValue = SettingsManager.getSettingAsBoolean(key);
        restored = true;
      } else {
        CLogger.logAtPriority(
            TAG, Log.ERROR, "restoreValue -- WARNING: SM doesn't " + "have this (checkbox) key: " + key);
      }
    } catch (Exception err) {
      CLogger.logAtPriorityWithThrowable(
          TAG, Log.DEBUG, "restoreValue -- problem restoring " + "checkbox; key: " + key, err);
      savedValue = false;
    }
    // Only a value actually read is applied. A missing key or a failed read leaves the current
    // state and the field untouched.
    if (restored) {
      setCheckedAndNotify(savedValue);
      this.restored = true;
    }

  }

  /**
   * Redraws only on a real change but always informs the fragment when the preference is
   * persistent. This is the path used when restoring stored values.
   */
  public void setCheckedAndNotify(boolean newValue) {
    boolean currValue = isChecked();
    super.setChecked(newValue);
    if (newValue != currValue) {
      notifyChanged();
    }
    notifySharedPreferenceChanged();
  }

  protected void notifyPrefChangeListeners(String currValue, String newValue) {
    final String prefix = TAG + ".notifyPrefChangeListeners -- ";

    String keyName = getKey();

    if (!isPersistent()) {
      CLogger.logAtPriority(
          TAG,
          Log.WARN,
          prefix
              + " *** WARNING: key ("
              + keyName
              + ") is not persistent: "
              + "notification cancelled...");
      return;
    }

    // Two nulls count as no change. With Boolean strings from setChecked, neither value is ever
    // null.
    boolean nulls = (currValue == null) && (newValue == null);
    if (nulls) {
      return;
    }

    boolean newIsNull = (newValue == null) && (currValue != null);

    // Plain string comparison: "true" to "true" stops here, while "false" to "true" goes on to
    // notify the fragment.
    boolean changed = (newValue != null && !newValue.equals(currValue)) || newIsNull;

    if (!changed) {
      return;
    }

    // A change to null is detected but refused, because null cannot be encoded.
    if (newIsNull) {
      CLogger.logAtPriority(
          TAG,
          Log.ERROR,
          prefix
              + " *** WARNING: key ("
              + keyName
              + "): newValue is null; Not allowed. (Encoding of 'null' not "
              + "supported)");
      return;
    }

    String change = prefix + keyName + ": " + currValue + " -> " + newValue;

    notifySharedPreferenceChanged();
  }

  @Override
  protected void onSetInitialValue(final Object defaultValue) {
    super.onSetInitialValue(defaultValue);

    boolean checked = defaultChecked;

    if (defaultValue instanceof Boolean) {
      checked = (Boolean) defaultValue;
    }

    // When persisting, the stored boolean wins and the default is only the fallback. With a
    // default of Boolean TRUE and nothing stored, the field becomes true.
    this.checked = shouldPersist() ? getPersistedBoolean(checked) : checked;
  }

  @Override
  protected Object onGetDefaultValue(final TypedArray a, final int index) {
    // An XML default attribute that is absent reads as false.
    return a.getBoolean(index, false);
  }

  @Override
  public void onBindViewHolder(final PreferenceViewHolder holder) {
    // Colors are applied after the superclass binds, because binding sets each view's enabled
    // state first. They are re-applied on every bind since bound views can be reused.
    super.onBindViewHolder(holder);

    final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
    final TextView summaryView = (TextView) holder.findViewById(android.R.id.summary);
    final Context context = titleView.getContext();

    if (titleView.isEnabled()) {
      titleView.setTextColor(ViewHelper.getColor(context, R.color.checkbox_title_enabled));
    } else {
      titleView.setTextColor(ViewHelper.getColor(context, R.color.checkbox_title_disabled));
    }

    if (summaryView.isEnabled()) {
      summaryView.setTextColor(ViewHelper.getColor(context, R.color.checkbox_summary_enabled));
    } else {
      summaryView.setTextColor(ViewHelper.getColor(context, R.color.checkbox_summary_disabled));
    }
  }

  @Override
  public void setSummary(final CharSequence summary) {
    String text = null;

    if (summary != null) {
      text = summary.toString();
    }

    // A null summary is passed on as a null string; the result replaces the summary that was
    // given.
    CharSequence formattedSummary = StringUtils.ensureTrailingNbsp(text);

    super.setSummary(formattedSummary);
  }

}
