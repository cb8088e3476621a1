/*
 * Serves files through the AndroidX FileProvider path rules, changing only query, which hands back
 * the parent's result behind a forwarding cursor.
 */
package com.evledor.mobile.android.cp;

import android.database.Cursor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import android.database.CursorWrapper;

// FileProvider subclass whose query results are wrapped in a CursorWrapper.

public class LegacyCompatFileProvider extends FileProvider 
{
  
  private static final String TAG = "LegacyCompatFilePrvdr";
  
  @Override
  @SuppressWarnings("resource")
  public Cursor query ( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
  {
    Cursor cursor = null;
    // CursorWrapper forwards every call to the cursor from super.query, so callers see the same
    // rows and columns.
    cursor = new CursorWrapper ( super.query ( uri, projection, selection, selectionArgs, sortOrder ) );
    return cursor;
  }

}
