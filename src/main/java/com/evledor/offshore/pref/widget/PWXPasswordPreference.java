/*
 * Provides an edit-text preference whose value is handled as a password. The editor is switched to
 * password input on every bind, and also through an edit-text listener installed on the first
 * restore. Values are encoded through SettingsPrefs when stored and have their encoding prefix
 * stripped when read back. Whitespace trimming is switched off, and the summary shows one bullet
 * per character instead of the text. Each constructor ends in initState, so the trim flag is
 * cleared whichever constructor the framework calls.
 */
package com.evledor.offshore.pref.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceViewHolder;

import com.evledor.mobile.android.pref.mgr.PrefType;
import com.evledor.mobile.android.pref.mgr.sm.SettingsPrefs;
import com.evledor.mobile.android.pref.widget.PWXEditTextPreference;

public class PWXPasswordPreference extends PWXEditTextPreference
{
    // log statement control and tags
    private static final String TAG = "PWXPasswordPreference";
    private static final boolean SHOW_LOGS = false;

    public PWXPasswordPreference( Context context )
    {
        super( context );
        initState();
    }

    public PWXPasswordPreference( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        initState();
    }

    public PWXPasswordPreference( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        initState();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // -- private methods


    private void applyPasswordInputType()
    {
        EditText editText = getEditText();
        if( editText != null )
        {
            editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
            // Puts the cursor after the last character of the current text once the input type has
            // been set.
            editText.setSelection( editText.length() );
        }
    }


    private void initState()
    {
        // Clears the inherited trimWhitespace flag, so leading and trailing spaces are kept as
        // part of the value.
        trimWhitespace = false;
    }

    /**
     * Subclass version will set the input type to password after the parent's handling.
     *
     * @see EditTextPreference
     */
    @Override
    public void onBindViewHolder( PreferenceViewHolder holder )
    {
        super.onBindViewHolder( holder );
        applyPasswordInputType();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // -- pwx_Restorable versions of methods


    @Override
    protected String normalizeValue( String value )
    {
        // Removes the SettingsPrefs encoding prefix from values read back; this is the reverse of
        // toStoredString below.
        return SettingsPrefs.stripEncodingPrefix( value );
    }

    @Override
    protected String toStoredString( String value )
    {
        // Encodes values as PrefType.STRING before storage, which gives normalizeValue a prefix to
        // strip.
        return SettingsPrefs.encodeString( value, PrefType.STRING );
    }

    /**
     * Answer the log tag for class' derived from this one ...
     */
    @Override
    protected String getLogTag()
    {
        return( TAG );
    }
    @Override
    protected void restoreValue()
    {
        // The restoreDone guard makes the rest of the method run once per instance, so the
        // listener is installed a single time.
        if(  restoreDone )
        {
            return;
        }

        setOnBindEditTextListener( new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText( EditText editText ) {
                editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
                // Each time the editor is bound, the listener forces the password input type and
                // passes the editor to setEditText.
                setEditText( editText );
            }
        });
        // Writes the current text back through setText once the listener is in place.
        setText( getText() );

        // set flag to show restore done ...
        restoreDone = true;
    }

    /**
     * Convert any text to a masking character.
     *
     * @return the modified text for display.
     */
    @Override
    public CharSequence  getSummary()
    {
        final String value = getText();
        if( value == null )
        {
            return null;
        }

        // Example: a value of "abc" gives a summary of three bullets. An empty value gives an
        // empty string and a null value gives null, so the real text is never displayed.
        int len = value.length();
        StringBuilder sb = new StringBuilder();
        if( len != 0 )
        {
            for( int i = 0 ; i < len ; i++ )
            {
                sb.append( "\u2022" );
            }
        }

        return( sb.toString() );
    }
}
