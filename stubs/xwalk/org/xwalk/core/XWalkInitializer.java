// Stand-in for Crosswalk's org.xwalk.core.XWalkInitializer (the Crosswalk web engine is not
// served): the engine here is the host's WebView, which needs no loading, so initAsync reports
// the start and the completion at once on the main thread.
package org.xwalk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XWalkInitializer {
    public interface XWalkInitListener {
        void onXWalkInitStarted();

        void onXWalkInitCancelled();

        void onXWalkInitFailed();

        void onXWalkInitCompleted();
    }

    private final XWalkInitListener listener;

    public XWalkInitializer(XWalkInitListener listener, Context context) {
        this.listener = listener;
    }

    public boolean initAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onXWalkInitStarted();
                listener.onXWalkInitCompleted();
            }
        });
        return true;
    }
}
