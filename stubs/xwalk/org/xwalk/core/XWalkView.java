// Stand-in for Crosswalk's org.xwalk.core.XWalkView (the Crosswalk web engine is not served): a
// FrameLayout holding the host's android.webkit.WebView, which does the loading, scripting and
// drawing. The view's UI and resource clients are called from the WebView's own clients.
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.xwalk.core.internal.XWalkViewBridge;

public class XWalkView extends FrameLayout {
    public static final int RELOAD_NORMAL = 0;
    public static final int RELOAD_IGNORE_CACHE = 1;

    private final WebView webView;
    private final XWalkSettings settings;
    private final XWalkViewBridge bridge;
    private XWalkUIClient uiClient;
    private XWalkResourceClient resourceClient;
    private boolean loadFailed;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        settings = new XWalkSettings(webView.getSettings());
        bridge = new XWalkViewBridge(webView);
        webView.setWebViewClient(new Client());
        webView.setWebChromeClient(new ChromeClient());
    }

    /** Reached by reflection for the internal settings. */
    private XWalkViewBridge getBridge() {
        return bridge;
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    public void load(String url, String content) {
        webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", url);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public void reload(int mode) {
        // With RELOAD_IGNORE_CACHE, this stub clears only the WebView's in-memory cache (false
        // keeps disk files) and then does a normal reload, unlike Crosswalk, which reloads while
        // bypassing the cache and does not clear it.
        if (RELOAD_IGNORE_CACHE == mode) {
            webView.clearCache(false);
        }
        webView.reload();
    }

    public String getUrl() {
        return webView.getUrl();
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return new XWalkNavigationHistory(webView);
    }

    public void evaluateJavascript(String script, ValueCallback<String> callback) {
        webView.evaluateJavascript(script, callback);
    }

    public void addJavascriptInterface(Object object, String name) {
        if (object != null && name != null) {
            webView.addJavascriptInterface(object, name);
        }
    }

    public void removeJavascriptInterface(String name) {
        webView.removeJavascriptInterface(name);
    }

    public void clearFormData() {
        webView.clearFormData();
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public void setUserAgentString(String userAgent) {
        settings.setUserAgentString(userAgent);
    }

    public void setNetworkAvailable(boolean networkUp) {
        webView.setNetworkAvailable(networkUp);
    }

    public void onShow() {
        webView.onResume();
    }

    public void onHide() {
        webView.onPause();
    }

    /** The host WebView opens no activity for a result of its own. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The host WebView takes no intents; nothing is handled. */
    public boolean onNewIntent(Intent intent) {
        return false;
    }

    public void onDestroy() {
        removeView(webView);
        webView.destroy();
    }

    /**
     * This stub returns the WebView's user-agent string, unlike Crosswalk, whose getXWalkVersion
     * gives the Crosswalk version.
     */
    public String getXWalkVersion() {
        return settings.getUserAgentString();
    }

    /**
     * This stub gives the device's Android SDK level, unlike Crosswalk, which reports its own API
     * version.
     */
    public String getAPIVersion() {
        return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }

    private class Client extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadFailed = false;
            if (uiClient != null) uiClient.onPageLoadStarted(XWalkView.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (uiClient != null) {
                uiClient.onPageLoadStopped(XWalkView.this, url,
                        loadFailed ? XWalkUIClient.LoadStatus.FAILED : XWalkUIClient.LoadStatus.FINISHED);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (!request.isForMainFrame()) return;
            loadFailed = true;
            if (resourceClient != null) {
                resourceClient.onReceivedLoadError(XWalkView.this, error.getErrorCode(),
                        String.valueOf(error.getDescription()), request.getUrl().toString());
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            if (resourceClient == null) return null;
            XWalkWebResourceResponse response =
                    resourceClient.shouldInterceptLoadRequest(XWalkView.this, new XWalkWebResourceRequest(request));
            return response == null ? null : response.toWebResourceResponse();
        }
    }

    private class ChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (resourceClient != null) resourceClient.onProgressChanged(XWalkView.this, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            if (uiClient == null) return false;
            return uiClient.onConsoleMessage(XWalkView.this, message.message(), message.lineNumber(),
                    message.sourceId(), consoleType(message.messageLevel()));
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_ALERT, url, message, null, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_CONFIRM, url, message, null, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_PROMPT, url, message, defaultValue, result);
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            return dialog(XWalkUIClient.JavascriptMessageType.JAVASCRIPT_BEFOREUNLOAD, url, message, null, result);
        }

        private boolean dialog(XWalkUIClient.JavascriptMessageType type, String url, String message,
                               String defaultValue, JsResult result) {
            if (uiClient == null) return false;
            return uiClient.onJavascriptModalDialog(XWalkView.this, type, url, message, defaultValue,
                    new XWalkJavascriptResult(result));
        }
    }

    private static XWalkUIClient.ConsoleMessageType consoleType(ConsoleMessage.MessageLevel level) {
        switch (level) {
            case ERROR: return XWalkUIClient.ConsoleMessageType.ERROR;
            case WARNING: return XWalkUIClient.ConsoleMessageType.WARNING;
            case DEBUG: return XWalkUIClient.ConsoleMessageType.DEBUG;
            case TIP: return XWalkUIClient.ConsoleMessageType.INFO;
            default: return XWalkUIClient.ConsoleMessageType.LOG;
        }
    }
}
