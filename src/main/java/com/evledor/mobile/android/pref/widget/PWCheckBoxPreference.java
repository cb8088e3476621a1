/*
 * Checkbox preference that runs its title through ensureTrailingNbsp, recolours its title and
 * summary on every bind to match their enabled state, and installs a change listener that accepts
 * every change. Each constructor calls initListeners only after the superclass has read any XML
 * attributes, so the title being re-applied is the one already set from XML.
 */
package com.evledor.mobile.android.pref.widget;

import com.evledor.util.ViewHelper;
import com.evledor.mobile.android.util.StringUtils;
import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evledor.offshore.R;

/**
 * Checkbox preference whose title goes through StringUtils.ensureTrailingNbsp. Title and summary colours
 * follow the enabled state.
 */
public class PWCheckBoxPreference extends CheckBoxPreference
{
    private static final String TAG = PWCheckBoxPreference.class.getSimpleName(); // max 23 chars

    private static final String CHECKED_SUMMARY = "On";
    private static final String  UNCHECKED_SUMMARY = "Off";
    private static final boolean SHOW_LOGS = false;
    private static final boolean mShowStateInSummary = false;
    
    public PWCheckBoxPreference(Context context)
    {
        super(context);
        initListeners();
    }

    public PWCheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initListeners();
    }

    public PWCheckBoxPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initListeners();
    }
    
    /**
     * Calling setTitle(getTitle()) sends the existing title back through the override below, so
     * titles set before this point also get the trailing non-breaking space.
     */
    private void initListeners()
    {
        setOnPreferenceChangeListener(new OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // refresh the checkbox state
                ((PWCheckBoxPreference)preference).setChecked(isChecked());
                
                // Returning true lets the new checked value be stored; false would veto the
                // change.
                return true;
            }
        });
        
        setTitle(getTitle());
        setChecked(isChecked());
    }

    @Override
    protected void onBindView(final View preview)
    {
        super.onBindView(preview);

        // The casts require the bound layout to contain TextViews with the platform title and
        // summary ids.
        View titleView = preview.findViewById(android.R.id.title);
        TextView titleText = (TextView) titleView;
        View summaryView = preview.findViewById(android.R.id.summary);
        TextView summaryText = (TextView) summaryView;
        {
            Context context = preview.getContext();

            // Checked after super.onBindView, which has already applied the preference's enabled
            // state to the views.
            if (titleText.isEnabled())
                titleText.setTextColor(ViewHelper.getColor(context, R.color.checkbox_title_enabled));
            else
                titleText.setTextColor(ViewHelper.getColor(context, R.color.checkbox_title_disabled));
            
            if (summaryText.isEnabled())
                summaryText.setTextColor(ViewHelper.getColor(context, R.color.checkbox_summary_enabled));
            else
                summaryText.setTextColor(ViewHelper.getColor(context, R.color.checkbox_summary_disabled));
        }
    }

    @Override
    public void setChecked(boolean checked)
    {
        super.setChecked(checked);
    }

    
    @Override
    public void setTitle(CharSequence title)
    {
        // A null title reaches ensureTrailingNbsp as null rather than as an empty string.
        super.setTitle(StringUtils.ensureTrailingNbsp((title == null) ? null : title.toString()));
    }
}
