package com.evledor.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

/**
 * Class contains a number misc methods generally used when working with {@link View} instances.
 */
public class ViewHelper {

  /** Logging tag. */
  private static final String TAG = "h";
  
  // --------------------------------------------------------

  
  /**
   * Apply underline to specified textview.
   * @param view - The TextView to apply the underline to.
   */
  public static void underline( TextView view ) {
    // A null view does nothing. The other helpers here do not check for null.
    if ( view == null ) return;
    // ORing the flag keeps the paint flags already set.
    view.setPaintFlags( view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
  }


  public static int getColor( Context ctx, int id ) {
    // Context.getColor needs API 23 or later.
    return ctx.getColor( id );
  }


  /** 
   * Return reference to resource as Drawable.
   * @param ctx - the Context.
   * @param id - The resource id.
   * @return Drawable instance, or null if unable to return Drawable. 
   */
  public static Drawable getDrawable( final Context ctx, final int id ) {
    // A null theme resolves the drawable without theme attributes.
    return ResourcesCompat.getDrawable( ctx.getResources(), id, null );
  }


  /** Sets the background tint of the view from the given color state list resource. */
  public static void setTint( View view, int colorId ) {
    Context ctxt = view.getContext();
    // The context theme is passed so theme attributes inside the color state list resolve.
    ColorStateList color = ctxt.getResources().getColorStateList( colorId, ctxt.getTheme() );
    // ViewCompat also applies the tint on platform versions without native background tint
    // support.
    ViewCompat.setBackgroundTintList( view, color );
  }
  
  public static void setTextAppearance( TextView view, int id ) {
    // TextView.setTextAppearance(int) needs API 23 or later.
    view.setTextAppearance( id );
  }

} // end public class ViewHelper()
