package com.evledor.mobile.android.xweb;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWGWebViewFragment;

/**
 * Common base for the fragments that contain specific web content. The hosting activity must
 * implement {@link ContentFragmentListener}; it is told when a page finishes and when the
 * fragment closes.
 */
public abstract class ContentWebFragment extends PWGWebViewFragment {
    private static final String TAG = "a";

    // ----------------------------------------------------------
    // interfaces

    public interface ContentFragmentListener  {
        public void onContentFragmentClosing();
        public void onContentPageFinished(String hileTitle);
    }

    // ----------------------------------------------------------
    // data

    private ContentFragmentListener mListener;

    // ----------------------------------------------------------
    // ctor and lifecycle methods

    public ContentWebFragment() {
        // default ctor required
    }

    @Override
    protected void doAttach()
    {
        super.doAttach();
        // Bound after the base attach work; an activity that doesn't implement
        // ContentFragmentListener fails here with a ClassCastException.
        setUpListener();
    }

    @Override
    public void finishFragment() {

        // finishFragment notifies and then drops the listener, so a later detach does not
        // deliver onContentFragmentClosing a second time.
        if(null != mListener) {
            mListener.onContentFragmentClosing();
            mListener = null;
        }
        else {
            CLogger.logAtPriority(TAG, Log.WARN, "finishFragment -- listener is null -> onContentFragmentClosing() NOT called!");
        }

        super.finishFragment();
    }

    @Override
    public void onDetach() {
        if (mListener != null) {
            mListener.onContentFragmentClosing();
        }
        else {
            CLogger.unconditionalInfo(TAG, "onDetach -- listener was already null");
        }

        mListener = null; // prevents leaks

        super.onDetach();
    }

    // ----------------------------------------------------------
    // helper methods

    @Override
    public void onPageFinished(String url) {
        // The finally block runs the base handling even when the listener throws.
        try {
            if (mListener != null) {
                // The listener receives the page URL.
                mListener.onContentPageFinished(url);
            }
            else {
                CLogger.logAtPriority(TAG, Log.WARN, "onPageFinished -- listener is null -> onContentFragmentComplete() NOT called!");
            }
        }
        finally {
            super.onPageFinished(url);
        }
    }

    /**
     * A null activity leaves mListener as it was and only logs.
     */
    private void setUpListener() {
        FragmentActivity activity = getActivity();
        if(null != activity) {
            try {
                mListener = (ContentFragmentListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity +" must implement OnCompleteListener");
            }
        }
        else {
            CLogger.logAtPriority(TAG, Log.ERROR, "setUpListener -- activity was null! Yikes!!");
        }
    }
}
