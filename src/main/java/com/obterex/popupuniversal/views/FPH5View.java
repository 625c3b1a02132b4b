package com.obterex.popupuniversal.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.widget.fun_view.FunViewGroup;
import com.obterex.popupuniversal.PopupUniversalSDK;
import com.obterex.popupuniversal.bean.EventDetails;
import com.obterex.popupuniversal.interfaces.FPNoticeCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * An event popup: the H5 page in a window over a dimmed screen. The page calls native code by
 * navigating to "fph5://&lt;function&gt;?&lt;name&gt;=&lt;value&gt;&amp;..." (values URL-encoded), which the
 * WebViewClient intercepts: "fph5://close" closes the popup, any other function goes to the
 * FPNoticeCallback with its parameters (e.g. bi_track with track_data, event with event_data).
 */
public class FPH5View extends FunViewGroup<FPH5View> {

    public static final String SCHEME = "fph5";

    private final WebView mWebView;
    private EventDetails mDetails;
    private FPNoticeCallback mCallback;
    private boolean mClosing;

    public FPH5View(Context context) {
        super(context);
        setBackgroundColor(Color.argb(180, 0, 0, 0));
        setAxureSize(isLandscape ? 1136 : 640, isLandscape ? 640 : 1136);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith(SCHEME + "://")) {
                    onPageCall(Uri.parse(url));
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mCallback != null) {
                    mCallback.onLoadOver();
                }
            }
        });
        // The page's window: white until the page draws over it.
        FrameLayout window = new FrameLayout(context);
        window.setBackgroundColor(Color.WHITE);
        window.addView(mWebView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        LayoutParams lp = new LayoutParams(realSize(isLandscape ? 960 : 560), realSize(isLandscape ? 540 : 960));
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(window, lp);
    }

    /** A popup that shows the page at url for this popup of the event and tells the callback. */
    public static FPH5View create(Activity activity, String url, EventDetails details, FPNoticeCallback callback) {
        FPH5View view = new FPH5View(activity);
        view.mDetails = details;
        view.mCallback = callback;
        view.mWebView.loadUrl(url);
        return view;
    }

    public WebView getWebView() {
        return mWebView;
    }

    private void onPageCall(Uri uri) {
        String function = uri.getHost();
        FunLog.d("[FPH5View|onPageCall] {0}", uri);
        if ("close".equals(function)) {
            close();
            return;
        }
        Map<String, String> params = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, uri.getQueryParameter(name));
        }
        if (mCallback != null) {
            mCallback.onJavaScriptCallback(function, params);
        }
    }

    /**
     * The page's own close: reported as the popup's windows_close, then the popup is removed and
     * the callback told, so the next popup can come. closeAllView closes through closeCurrentView
     * alone and tells nobody.
     */
    public void close() {
        if (mClosing) {
            return;
        }
        mClosing = true;
        PopupUniversalSDK.getInstance().sdkPopupBiEvent(2, 1, mDetails);
        setOnCloseListener(v -> {
            if (mCallback != null) {
                mCallback.onClosed();
            }
        });
        closeCurrentView();
    }

    @Override
    protected void onDetached() {
        mWebView.destroy();
    }
}
