/*
 * Reports web content progress to the host activity, which must implement OnCompleteListener.
 * doAttach looks up the listener after the base attach work. onPageFinished passes the landed URL
 * to it before the base handling. The host hears onContentClosing once, from finishFragment or
 * else from onDetach, because the listener is cleared after that call.
 */
package com.evledor.mobile.android.xweb;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;

import androidx.fragment.app.FragmentActivity;

public abstract class ContentCompleteFragment extends PWXWebViewFragment {

    private static final String TAG = ContentCompleteFragment.class.getSimpleName();

    /**
     * Null before attach, when the activity is missing, and after finishFragment or onDetach;
     * every callback checks for null and logs instead of calling.
     */
    private OnCompleteListener mListener;       // hook to owning activity for whatever shutdown processing may be necessary

    // -----------------
    //
    // -- local helper methods
    //
    // -----------------
    private void setUpListener() {

        FragmentActivity parentAct = getActivity();
        // With no activity the listener stays null, so later callbacks only log warnings.
        if ( parentAct == null )
            CLogger.logAtPriority( TAG, Log.ERROR, "setUpListener -- activity was null! Yikes!!" );
        else {
            try {
                mListener = (OnCompleteListener)parentAct;
            }
            catch ( ClassCastException e ) {
                // Not caught in doAttach, so a host that lacks OnCompleteListener makes onAttach
                // throw.
                throw new ClassCastException( parentAct.toString() + " must implement OnCompleteListener" );
            }
        }
    }

    // ---------------------------------------------------------------------------------
    @Override
    protected void doAttach() {

        String startMsg = TAG + ".doAttach ...";

            super.doAttach();

            // Runs only when onAttach calls doAttach, which it does only while the fragment is not
            // yet attached.
            setUpListener();        // notify owner when content is complete

        String doneMsg = TAG + ".doAttach ... done";
    }

    /**
     * Notifies the listener that the content is closing, then finishes the fragment.
     */
    @Override
    public void finishFragment() {

        // finishFragment notifies and then drops the listener, so a later detach does not send
        // onContentClosing() a second time.
        if ( mListener != null ) {
            mListener.onContentClosing();
            mListener = null;
        }
        else
            CLogger.logAtPriority( TAG, Log.WARN, "finishFragment -- listener is null -> onContentFragmentClosing() NOT called!" );

        super.finishFragment();
    }

    // --------------------------------------------------------------
    //
    // -- callbacks | internals
    //
    // -------------------
    @Override
    public void onDetach() {

            String debugMsg = getClassname()  + " -- onDetach";

            // After finishFragment the listener is already null, so this path only logs.
            if ( mListener != null )
                mListener.onContentClosing();
            else
                CLogger.warn( TAG, "onDetach -- listener was already null" );

            mListener = null;

        super.onDetach();
    }

    @Override
    public void onPageFinished( String url ) {

        // The host is told before super.onPageFinished runs.
        if ( mListener != null )
            mListener.onContentComplete( url );
        else
            CLogger.logAtPriority( TAG, Log.WARN, "onPageFinished -- listener is null -> onContentFragmentComplete() NOT called!" );

        super.onPageFinished( url );
    }

    // ---------------------------------------------------------------------------------

    public interface OnCompleteListener {

        public void onContentComplete( String url );
        public void onContentClosing();
    }

}
