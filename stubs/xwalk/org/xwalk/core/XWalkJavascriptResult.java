// Stand-in for Crosswalk's org.xwalk.core.XWalkJavascriptResult (the Crosswalk web engine is not
// served): the answer to a page's alert/confirm/prompt, handed on to the host WebView's JsResult.
package org.xwalk.core;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public class XWalkJavascriptResult {
    private final JsResult result;

    XWalkJavascriptResult(JsResult result) {
        this.result = result;
    }

    public void confirm() {
        result.confirm();
    }

    public void confirmWithResult(String promptResult) {
        if (result instanceof JsPromptResult) {
            ((JsPromptResult) result).confirm(promptResult);
        } else {
            result.confirm();
        }
    }

    public void cancel() {
        result.cancel();
    }
}
