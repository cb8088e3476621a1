/*
 * Forwards every SharedPreferences call to a wrapped instance and returns edits through
 * EditorWrapper, which forwards every Editor call to a wrapped editor. open builds a wrapper from
 * the context held by OffshoreApp, and edit wraps a fresh editor from the delegate. Each put,
 * remove or clear returns an EditorWrapper, so chained calls keep the wrapper type. Changes reach
 * storage only through apply or commit, while reads and listener registration go straight to the
 * delegate.
 */
package com.evledor.mobile.android.pref.mgr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.evledor.offshore.OffshoreApp;

import java.util.Map;
import java.util.Set;

/**
 * A wrapper around {@link android.content.SharedPreferences}.
 * Contains a wrapped {@link android.content.SharedPreferences.Editor}.
 */
public class PrefsWrapper implements SharedPreferences
{
	//-- Instance vars ...
	private SharedPreferences delegate;

	//== CONSTRUCTORS ==========================================================

	public PrefsWrapper(SharedPreferences prefs)
	{	delegate = prefs;
	}
	/**
	 * Handles opening of the requested shared preferences.
	 * @param name Preferences file-name to open.
	 * @param mode Mode to use when opening; see {@link android.content.Context#MODE_PRIVATE}, 
	 * {@link android.content.Context#MODE_WORLD_READABLE}, and {@link android.content.Context#MODE_WORLD_WRITEABLE}.
	 * @return Instance of interest.
	 */
	public static PrefsWrapper open(String name,int mode)
	{	Context context = OffshoreApp.getContext();
		// OffshoreApp must hold a context before this is called, since getSharedPreferences is
		// invoked on it directly; each call builds a new wrapper object.
		return new PrefsWrapper(context.getSharedPreferences(name,mode));
	}
	
	//==========================================================================
	//
	//     METHODS USED BY THE Editor ONLY ...
	//
	//==========================================================================
	
	/**
	 * Wrapper to handle editing preferences.
	 */
	public static class EditorWrapper implements Editor
	{	//-- Instance vars --
		/**
		 * Every forwarding method writes through this editor, so all wrappers around the same
		 * editor share its pending changes.
		 */
		private Editor delegate;
		
		//== CONSTRUCTORS ======================================================
		
		public EditorWrapper(Editor editor)
		{	delegate = editor;
		}
		
		/**
		 * Reuses the argument when it is already an EditorWrapper and wraps it otherwise, so an
		 * editor is never wrapped twice; for a plain editor, each call creates a new wrapper
		 * around it.
		 */
		private EditorWrapper wrapEditor(Editor editor)
		{	return (editor instanceof EditorWrapper) ? (EditorWrapper)editor : 
			                                           new EditorWrapper(editor);
		}

		//== METHODS ===========================================================
		
	    @Override
	    public void apply() 
	    {	delegate.apply(); 
	    }

	    /**
	     * Wraps the result of the delegate's clear, keeping a chained call inside EditorWrapper.
	     */
	    @Override
	    public EditorWrapper clear() 
	    {	return wrapEditor( delegate.clear() );
	    }

	    @Override
	    public EditorWrapper putBoolean(
	                    String key,
	                    boolean value) 
	    {	return wrapEditor( delegate.putBoolean(key,value) );
	    }

	    /**
	     * Unlike apply above, returns the delegate's result, which reports whether the write
	     * succeeded.
	     */
	    @Override
	    public boolean commit() 
	    {	return delegate.commit();
	    }

	    @Override
	    public EditorWrapper putFloat(
	                    String key,
	                    float value)  	
	    {	return wrapEditor( delegate.putFloat(key,value) );
	    }

	    @Override
	    public EditorWrapper putInt(
	                    String key,
	                    int value)  	
	    {	return wrapEditor( delegate.putInt(key,value) );
	    }

	    @Override
	    public EditorWrapper putLong(
	                    String key,
	                    long value) 	
	    {	return wrapEditor( delegate.putLong(key,value) );
	    }

	    @Override
	    public EditorWrapper putString(
	                    String key,
	                    String value) 
	    {	return wrapEditor( delegate.putString(key,value) );
	    }
		
	    @Override
	    public EditorWrapper putStringSet(
	                    String key,
	                    Set<String> values) 	
	    {	return wrapEditor( delegate.putStringSet(key,values) );
	    }

	    /**
	     * Like the put methods, the removal is only pending until apply or commit.
	     */
	    @Override
	    public EditorWrapper remove(String key) 
	    {	return wrapEditor( delegate.remove(key) );
	    }

	}

	//==========================================================================
	//
	//     METHODS USED BY THE CONTAINER ONLY ...
	//
	//==========================================================================

	@Override
	@SuppressLint("CommitPrefEdits")	
	public EditorWrapper edit() 
	{	return new EditorWrapper(delegate.edit());
	}
	
	/**
	 * The read methods from here on forward straight to the delegate, passing the caller's default
	 * through unchanged.
	 */
	@Override
	public boolean contains(String key) 
	{	return delegate.contains(key);
	}
	/**
	 * Returns the delegate's map as is; this class neither wraps nor copies it.
	 */
	@Override
	public Map<String,?> getAll() 
	{	return delegate.getAll();
	}
	
	@Override
	public boolean getBoolean(String key,boolean defval) 
	{	return delegate.getBoolean(key,defval);
	}

	@Override
	public float getFloat(String key, float defval) 
	{	return delegate.getFloat(key,defval);
	}

	@Override
	public int getInt(String key,int defval) 
	{	return delegate.getInt(key,defval);
	}

	@Override
	public long getLong(String key,long defval) 
	{	return delegate.getLong(key,defval);
	}

	@Override
	public String getString(String key,String defval) 
	{	return delegate.getString(key,defval);
	}
	
	@Override
	public Set<String> getStringSet(String key,Set<String> defval) 
	{	return delegate.getStringSet(key,defval);
	}


	/**
	 * Registers on the delegate, so the listener is told of changes to the underlying preferences.
	 */
	@Override
	public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) 
	{	delegate.registerOnSharedPreferenceChangeListener(listener);
	}

	@Override
	public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) 
	{	delegate.unregisterOnSharedPreferenceChangeListener(listener);
	}
	
}	// END class PrefsWrapper
