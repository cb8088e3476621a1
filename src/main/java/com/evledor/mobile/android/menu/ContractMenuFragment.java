package com.evledor.mobile.android.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.evledor.mobile.android.util.BackKeyListener;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.ItemListener;

/**
 * Common base class for Fragments that are hosted by a parent Activity.
 * Used by subclasses to provide standard actions, messaging, and management of fragment.
 */
public abstract class ContractMenuFragment<T> extends ListFragment implements BackKeyListener {
 private static final String TAG = "a";

 /**
  * Instance where subclasses can control execution with unique classname
  */
 private String mClassname = CLogger.shortClassName(getClass().getName());
 /**
  * Interface listener reference
  */
 private T mContract;
 /**
  * Flag for whether we have successfully attached
  */
 private boolean mIsAttached;
 /**
  * Integer value to indicate "no menu selected"
  */
 protected final int INVALID_MENU_RESID = -1;
 /**
  * Interface that receives relevant events from this fragment
  */
 private ItemListener mBackButtonHandler;
 /**
  * Overrides must supply a menu resource identifier for their menu.
  *
  * @return menu resource id, or INVALID_MENU_RESID for no menu
  */
 public abstract int getMenuResId();
 private MenuProvider mMenuProvider = null;
 private void clearMenuProvider() {
  setMenuProvider (null);
 }
 /**
  * Returns the hosting activity as its MenuHost. requireActivity() throws when the fragment is not
  * attached; that is logged and null is returned, so every caller must check for null.
  */
 private MenuHost getMenuHost() throws Exception {
  FragmentActivity activity;
  try {
   activity = requireActivity();
  }
  catch (Exception e) {
   CLogger.logAtPriorityWithThrowable (TAG, Log.ERROR, TAG + ".getMenuHost -- problem: ", e);
   activity = null;
  }
  return activity;
 }
 private MenuProvider getMenuProvider() {
  return mMenuProvider;
 }
 /**
  * Asks the host to rebuild its menu. When there is no host this does nothing, and errors are
  * logged rather than thrown.
  */
 private void invalidateMenuHost() {
  try {
   MenuHost menuHost = getMenuHost();
   if (menuHost == null) { return; }
   menuHost.invalidateMenu();
  } catch (Exception e) {
   CLogger.logAtPriorityWithThrowable (TAG, Log.ERROR, "invalidateMenuHost -- problem: ", e);
  }
 }
 private boolean parentIsRootActivity() {
  boolean isRootActivity = false;
  return isRootActivity;
 }
 /**
  * The stored provider is cleared only after it has been removed from a host. With no host it
  * stays recorded. Invalidating afterwards makes its items disappear at once.
  */
 private void removeMenuProvider() {
  String logProlog = TAG + ".removeMenuProvider -- ";
  if (getMenuProvider() != null) {
   try {
    MenuHost menuHost = getMenuHost();
    if (menuHost != null) {
     menuHost.removeMenuProvider (mMenuProvider);
     clearMenuProvider();
     invalidateMenuHost();
    }
   } catch (Exception e) {
    CLogger.logAtPriorityWithThrowable (TAG, Log.ERROR, logProlog + "problem: ", e);
   }
  }
 }
 private void setMenuProvider (MenuProvider menuProvider) {
  mMenuProvider = menuProvider;
 }
 /**
  * Replaces any stored provider with a new instance. The host drops it when this fragment's view
  * is destroyed, or earlier in removeMenuProvider().
  */
 protected void createMenuProvider() {
  setMenuProvider (new ContractMenuFragment.FragmentMenuProvider());
 }
 /**
  * Handles a menu selection; the home item finishes the fragment.
  *
  * @param item the selected menu item
  * @return true when the selection was handled
  */
 public boolean didHandleMenuSelection (MenuItem item) {
  int itemId = item.getItemId();
  if (android.R.id.home == itemId) { // user pressed the "up" arrow icon
   finishFragment();
   return true;
  }
  return false;
 }
 /**
  * Stores the host activity as the contract, then registers this fragment with the host, an
  * ItemListener, through onItemAdded(). A host that is not an ItemListener is logged, not thrown.
  */
 protected void doAttach() {
  // Checks whether fragment has implemented interface and if not it throws an error
  FragmentActivity activity = getActivity();
  try {
   mContract = (T) activity;
  }
  catch (ClassCastException e) {
   throw new IllegalStateException(activity.getClass ().getSimpleName () + " does not implement contract interface for " + this.getClass ().getSimpleName (), e);
  }
  try {
   // Runs only while no handler is held; onDetach() resets it to null, so each attach reports
   // once.
   if (mBackButtonHandler == null) {
    if (activity != null) {
     mBackButtonHandler = (ItemListener) activity;
     mBackButtonHandler.onItemAdded (this);
    } else {
     CLogger.logAtPriority (TAG, Log.VERBOSE, "doAttach -- activity is null!");
    }
   }
  } catch (Exception e) {
   CLogger.logAtPriorityWithThrowable (TAG, Log.ERROR, "onAttach(fragment) -- problem setting BackButtonHandlerInterface", e);
  }
  // Set even when the ItemListener step failed, so onAttach() will not repeat doAttach() until
  // onDetach() clears the flag.
  mIsAttached = true;
 }
 protected void finishActivity() {
  FragmentActivity activity = getActivity();
  if (activity != null) {
   activity.finish();
  }
 }
 /**
  * Sends RESULT_OK, with EXTRA_FINISH_ACTIVITY set to 1, to whatever started the host activity.
  * setResult() must come before finish() for the result to be delivered.
  */
 public void finishAndCloseActivitiesParent() {
  Activity activity = getActivity();
  if (activity == null) { return; }
  Intent data = new Intent();
  data.putExtra ("com.evledor.offshore.EXTRA_FINISH_ACTIVITY", 1);
  activity.setResult (Activity.RESULT_OK, data); // finish calling activity
  activity.finish(); // finish this fragment's managing activity
 }
 /**
  * Removes this fragment's menu items while the host is still reachable, then finishes the whole
  * host activity, not just this fragment.
  */
 public void finishFragment() {
  removeMenuProvider();
  finishActivity();
 }
 public String getClassname() {
  return mClassname;
 }
 public final T getContract() {
  return mContract;
 }
 /**
  * Builds a new Handler on every call. Anything posted to it runs on the main (UI) thread.
  */
 public Handler getHandler() {
  return new Handler (Looper.getMainLooper ());
 }
 protected boolean haveAttached() {
  return mIsAttached;
 }
 @Override
 public void onAttach (Context context) {
  // Attach at the time fragment is associated with a context, and unattach when it is disassociated --
  // between those two times it is 'attached'
  super.onAttach (context);
  // Guards against running doAttach() twice if onAttach() repeats before onDetach().
  if (!haveAttached()) {
   doAttach();
  }
 }
 @Override
 public boolean onBackKey() {
  // Returning true consumes the back key, so no other handler sees it.
  finishFragment();
  return true;
 }
 /**
  * Unregisters from the back button handler and clears the contract before detaching.
  */
 @Override
 public void onDetach() {
  // Reports this fragment to the host through onItemRemoved(), the counterpart of the
  // onItemAdded() call in doAttach().
  try {
   if (mBackButtonHandler != null) {
    FragmentActivity activity = getActivity();
    if (activity != null) {
     mBackButtonHandler = (ItemListener) activity;
     mBackButtonHandler.onItemRemoved (this);
    } else {
     CLogger.unconditionalInfo (TAG, "onDetach -- getParentActivity returned null!");
    }
   }
  } catch (Exception e) {
   CLogger.logAtPriorityWithThrowable (TAG, Log.ERROR, "onDetach(fragment) -- problem removing BackButtonHandlerInterface", e);
  }
  // These fields are reset even if the call above failed, so the next onAttach() runs doAttach()
  // again.
  mBackButtonHandler = null;
  mContract = null;
  mIsAttached = false;
  super.onDetach();
 }
 @Override
 public void onHiddenChanged (boolean hidden) {
  super.onHiddenChanged (hidden);
  if (hidden) {
   onHide();
  } else {
   onShow();
  }
 }
 public void onHide() { }
 public void onShow() { }
 @Override
 public void onViewCreated (View view, Bundle savedInstanceState) {
  String logProlog = TAG + ".onViewCreated -- ";
  super.onViewCreated (view, savedInstanceState);

  // Register this fragment's menu provider with the hosting activity.
  createMenuProvider();
  MenuProvider menuProvider = getMenuProvider();
  if (mMenuProvider != null) {
   try {
    MenuHost menuHost = getMenuHost();
    if (menuHost != null) {
     menuHost.addMenuProvider (mMenuProvider, getViewLifecycleOwner());
    }
   } catch (Exception e) {
    CLogger.logAtPriorityWithThrowable (TAG, Log.ERROR, logProlog + "problem: ", e);
   } finally {
    // Runs in finally, so the host rebuilds its menu even when adding the provider failed.
    invalidateMenuHost();
   }
  }
  // Called last, once the menu provider is registered.
  setupDone();
 }
 /**
  * Override to do work after views, menus, etc have been set up
  */
 protected void setupDone() { }

 /**
  * Reads getMenuResId() from the enclosing fragment every time the menu is built, so an override
  * can change the menu after an invalidate.
  */
 private class FragmentMenuProvider implements MenuProvider {
  /**
   * Clears the menu and inflates the fragment's menu resource, if it has one.
   *
   * @param menu     is the menu to be initialized.
   * @param inflater is the MenuInflater to use to inflate the menu.
   */
  @Override
  public void onCreateMenu (@NonNull Menu menu, @NonNull MenuInflater inflater) {
   // Clears everything already in the menu, including items other providers added before this one,
   // so only this fragment's items remain.
   menu.clear();
   int resId = getMenuResId();
   // INVALID_MENU_RESID (-1) leaves the menu empty.
   if (INVALID_MENU_RESID != resId) {
    inflater.inflate (resId, menu);
   }
  }
  /**
   * Called when a menu item is selected; passes the selection on to didHandleMenuSelection().
   *
   * @param menuItem is the MenuItem which was selected.
   * @return true if the menu item was handled, false otherwise to allow default handling to occur.
   */
  @Override
  public boolean onMenuItemSelected (@NonNull MenuItem menuItem) {
   int itemId = menuItem.getItemId();
   return didHandleMenuSelection (menuItem);
  }
  @Override
  public void onPrepareMenu (@NonNull Menu menu) {

  }
  @Override
  public void onMenuClosed (@NonNull Menu menu) {

  }
 }
}
