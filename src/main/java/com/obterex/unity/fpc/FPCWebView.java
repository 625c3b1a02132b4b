package com.obterex.unity.fpc;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.obterex.unity.base.AndroidBug5497Workaround;
import com.obterex.unity.base.Unity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both top-bar buttons; onClick tells them apart by their view tag.
 */
public class FPCWebView implements View.OnClickListener {

    public final String VERSION = "1.0.0";

    /**
     * Null until initWebView runs and again after destroy; several methods check it and return
     * early when it is null.
     */
    private WebView _webView;
    /**
     * Created on the first load and shown again on later loads; destroy dismisses it and drops the
     * reference.
     */
    private ProgressDialog _progressDialog;
    /**
     * Added by shownFragment under the FPC_WEB_VIEW tag, replaced on each build and removed by
     * destroy.
     */
    private FPCWebFragment _webFragment;

    /**
     * Weak, so this static field does not keep the instance alive; set by the constructor and
     * show, cleared by destroy.
     */
    private static WeakReference<FPCWebView> _webViewInst = null;
    /**
     * Returns null if no instance was made, if destroy has run since, or if the instance was
     * collected.
     */
    public static FPCWebView getWebViewInst() {
        if (_webViewInst != null) {
            return _webViewInst.get();
        }

        return null;
    }

    public WebView getWebView() {
        return _webView;
    }


    public FPCWebView() {
        // Each new instance replaces the static reference, so getWebViewInst returns the most
        // recent one.
        _webViewInst = new WeakReference<>(this);
    }

    public Activity UnityInstgetActivity() {
        return Unity.Inst.getActivity();
    }

    public void makeView(final FPCWebViewCallback callback) {
        // Views are created and attached here, so the work is posted to the UI thread; the
        // callback runs only after the web view and buttons are in place and receives the address
        // stored by loadUrl.
        UnityInstgetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // initWebView returns early if a view exists and setGameScreenMetrics fills
                // metrics only once, so repeated calls keep earlier state.
                initWebView();
                setGameScreenMetrics();

                Activity activity = UnityInstgetActivity();
                FrameLayout rootFrame = (FrameLayout) activity.getWindow().getDecorView();
                // Removes any view left under the same tag so only one web view sits on the decor
                // view.
                View view = rootFrame.findViewWithTag(FPC_WEB_VIEW);
                if (view != null) {
                    rootFrame.removeView(view);
                }
                _webView.setTag(FPC_WEB_VIEW);
                rootFrame.addView(_webView, new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                AndroidBug5497Workaround.assistActivity(activity, _webView, false);

                // Buttons are added after the web view, so they are drawn on top of it.
                showTopBarSafe();

                if (callback != null) {
                    callback.onWebViewLayout(FPCWebView.this, _url);
                }
            }
        });
    }


    /// -------------------------------------------------------------------------------
    // MARK: WebView Init

    private void initWebView() {
        // Reuses the existing view; settings and the client are applied only when a new view is
        // built.
        if (_webView != null) {
            Log.d(FPC_WEB_VIEW, "webView did init.");
            return;
        }

        Activity activity = UnityInstgetActivity();
        WebView webView = new WebView(activity.getApplicationContext());

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(FPC_WEB_VIEW, "shouldOverrideUrlLoading url: " + url);
                if (overrideUrlLoading(view, null, url)) {
                    return true;
                }
                Unity.Inst.call(_gameObjectName, "OnLoadingUrl", url);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri uri = req.getUrl();
                String url = uri.toString();
                if (overrideUrlLoading(view, uri, url)) {
                    return true;
                }
                Unity.Inst.call(_gameObjectName, "OnLoadingUrl", url);
                return false; // as super does, which would call the form above and tell the game twice
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(FPC_WEB_VIEW, "onPageFinished url: " + url);

                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }

                // Reports success with code 0 and the finished address; the bundled error page is
                // loaded like any page, so it triggers this too.
                openCallJS(Event_OpenOK, url);

                if (_progressDialog != null) {
                    _progressDialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.d(FPC_WEB_VIEW, "onReceivedError failingUrl: " + failingUrl);
                // Reports failure with the failing address, then shows the bundled error page in
                // its place.
                openCallJS(Event_OpenFail, failingUrl);
                view.loadUrl(getErrorDefaultPage());
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) {
                    return; // a failed image or script leaves the page
                }
                // With no address the game receives an empty url parameter.
                openCallJS(Event_OpenFail, null);
                view.loadUrl(getErrorDefaultPage());
            }

            private boolean overrideUrlLoading(WebView view, Uri uri, String url) {
                if (uri == null) {
                    uri = Uri.parse(url);
                }
                if (url.startsWith("fpcapi://")) {
                    onJsCall(url);
                    return true;
                }
                return false;
            }

            private String getErrorDefaultPage() {
                return "file:///android_asset/FPC/web/error.html";
            }

            @TargetApi(Build.VERSION_CODES.O)
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                destroy(); // the view can't be used without its renderer
                return true; // handled here, so the app is not killed with the renderer
            }
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true );
        settings.setJavaScriptCanOpenWindowsAutomatically(true );
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // WebView Scale
        settings.setSupportZoom(true);
        settings.setTextZoom(100);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);

        settings.setUseWideViewPort(true); // Fit the screen in a wide view, need set true.
        settings.setSupportMultipleWindows(true);
        settings.setLoadWithOverviewMode(true); // Screen fill.
        settings.setDefaultTextEncodingName("utf-8");

        settings.setDomStorageEnabled(true ); // DOM storage API
        settings.setGeolocationEnabled(true );
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND ); // Allow browser use plugins.

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH ); // Render priority
        settings.setCacheMode(WebSettings.LOAD_DEFAULT); // Default cache behaviour

        // Pages from file URLs may not reach other origins, and a secure page may not load
        // insecure content.
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // Mixed Content

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        _webView = webView;
    }


    /// MARK: ProgressView

    private void showProgressView() {
        // Called before each load: puts the bundled background image behind the page and shows the
        // spinner, building and placing it on first use.
        if (_webView == null) {
            return;
        }

        // getDrawableFromAssets returns null when the asset can't be read, which leaves the view
        // with no background.
        Drawable drawable = this.getDrawableFromAssets("FPC/resource.bundle/bg.jpg");
        _webView.setBackgroundColor(Color.TRANSPARENT);
        _webView.setBackground(drawable);

        if (_progressDialog != null) {
            _progressDialog.show();
            return;
        }
        // Title and message are empty, so only the spinner shows.
        _progressDialog = ProgressDialog.show(UnityInstgetActivity(), "", "");
        _progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        _progressDialog.getWindow().setGravity(8);
        WindowManager.LayoutParams lp = _progressDialog.getWindow().getAttributes();
        // Shifts the dialog horizontally by a fraction of screen width; with width 1080 that is
        // 367 pixels in portrait and 259 otherwise.
        if (_screenOrientation == 1 || _screenOrientation == 2) { // portrait orientations
            lp.x = (int) (_screenWidth * 0.340);
        } else {
            lp.x = (int) (_screenWidth * 0.24);
        }
        _progressDialog.getWindow().setAttributes(lp);
        // No dimming, so the page stays fully visible behind the spinner.
        _progressDialog.getWindow().setDimAmount(0);
        _progressDialog.setCancelable(true);
        _progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    /// -------------------------------------------------------------------------------
    // MARK: TopBar

    final String FPC_TAG_BTN_BACK = "FPC_Tag_BtnBack";
    /**
     * Each button and its RelativeLayout wrapper carry the same tag; a search from the decor view
     * checks a view before its children, so it finds the wrapper, which is the decor view's direct
     * child and can be removed.
     */
    final String FPC_TAG_BTN_CLOSE = "FPC_Tag_BtnClose";

    /**
     * Widths and heights are multiplied by the scale in showTopBar; the margin constants are added
     * as raw pixels.
     */
    final int TOP_BAR_BACK_WIDTH = 40;
    final int TOP_BAR_BACK_HEIGHT = 30;
    final int TOP_BAR_BACK_LEFT = 17;

    final int TOP_BAR_CLOSE_WIDTH = 28;
    final int TOP_BAR_CLOSE_HEIGHT = 28;
    final int TOP_BAR_CLOSE_RIGHT = 6;

    int _screenWidth;
    int _screenHeight;
    float _screenScale;
    /**
     * Set by setSafeArea; values 1 and 2 are treated as portrait by the layout code.
     */
    int _screenOrientation;
    /**
     * Safe-area inset from the game, divided by the scale before use as a button offset.
     */
    int _safeLeft;
    int _safeTop;
    int _safeWidth;
    int _safeHeight;
    /**
     * Offsets from show; only _top and _left feed the button margins.
     */
    int _left;
    int _right;
    int _top;
    int _bottom;

    private void showTopBarSafe() {
        // In portrait the top offset grows by _safeTop divided by scale, otherwise the left offset
        // grows by _safeLeft divided by scale; e.g. safeTop 96 at density 3 adds 32.
        int top = _top;
        int left = _left;

        if (_screenScale < 1.0f) {
            // Clamps the stored density to at least 1, so on low-density screens buttons keep
            // their base size.
            _screenScale = 1.0f;
        }

        float scale = Math.max(1.0f, _screenScale);

        if (_screenOrientation == 1 || _screenOrientation == 2) { // portrait orientations
            top += _safeTop / scale;
        } else {
            left += _safeLeft / scale;
        }

        // From the metrics on each show: adding the safe left to the kept width grew it every time.
        _screenWidth = UnityInstgetActivity().getResources().getDisplayMetrics().widthPixels + _safeLeft;

        showTopBar(top, left, _screenWidth, scale);
    }

    private void showTopBar(int top, int left, int screenWidth, float scale) {
        // Nothing to put a bar over once the view is destroyed.
        if (_webView == null) {
            return;
        }

        Activity activity = UnityInstgetActivity();
        FrameLayout rootFrame = (FrameLayout) activity.getWindow().getDecorView();
        View viewBtnBack = rootFrame.findViewWithTag(FPC_TAG_BTN_BACK);
        View viewBtnClose = rootFrame.findViewWithTag(FPC_TAG_BTN_CLOSE);

        // If both buttons survive from before they are made visible again; if only one does, it is
        // removed and both are rebuilt so the pair stays matched.
        if (viewBtnBack != null && viewBtnClose != null) {
            viewBtnBack.setVisibility(View.VISIBLE);
            viewBtnClose.setVisibility(View.VISIBLE);
            return;
        }

        if (viewBtnBack != null) {
            rootFrame.removeView(viewBtnBack);
        }
        if (viewBtnClose != null) {
            rootFrame.removeView(viewBtnClose);
        }

        Drawable drawableBack = getDrawableFromAssets("FPC/resource.bundle/topbar_back.png");
        Button btnBack = new Button(activity.getApplicationContext());
        btnBack.setTag(FPC_TAG_BTN_BACK);
        btnBack.setBackgroundColor(Color.TRANSPARENT);
        btnBack.setBackground(drawableBack);

        RelativeLayout relativeBack = new RelativeLayout(activity.getApplicationContext());
        relativeBack.setTag(FPC_TAG_BTN_BACK);
        // At scale 3 the back button is 120 by 90 pixels, its left margin 17 plus the left offset.
        ViewGroup.MarginLayoutParams mlpBack = new ViewGroup.MarginLayoutParams((int)(TOP_BAR_BACK_WIDTH * scale), (int)(TOP_BAR_BACK_HEIGHT * scale));
        mlpBack.setMargins(TOP_BAR_BACK_LEFT + left, top, 0, 0);
        RelativeLayout.LayoutParams lpBack = new RelativeLayout.LayoutParams(mlpBack);
        lpBack.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        btnBack.setLayoutParams(lpBack);
        relativeBack.addView(btnBack);

        Drawable drawableClose = getDrawableFromAssets("FPC/resource.bundle/topbar_close.png");
        Button btnClose = new Button(activity.getApplicationContext());
        btnClose.setTag(FPC_TAG_BTN_CLOSE);
        btnClose.setBackgroundColor(Color.TRANSPARENT);
        btnClose.setBackground(drawableClose);

        RelativeLayout relativeClose = new RelativeLayout(activity.getApplicationContext());
        relativeClose.setTag(FPC_TAG_BTN_CLOSE);
        ViewGroup.MarginLayoutParams mlpClose = new ViewGroup.MarginLayoutParams((int)(TOP_BAR_CLOSE_WIDTH * scale), (int)(TOP_BAR_CLOSE_HEIGHT * scale));
        // The right margin is 6 plus the button's own 28 plus the left offset, and the top sits
        // one scaled unit below the back button; at scale 3 and top 32 the top margin is 35.
        mlpClose.setMargins(0, (int)(top + 1.0f * scale), TOP_BAR_CLOSE_RIGHT + TOP_BAR_CLOSE_WIDTH + left, 0);
        RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(mlpClose);
        lpClose.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnClose.setLayoutParams(lpClose);
        relativeClose.addView(btnClose);

        rootFrame.addView(relativeBack);
        rootFrame.addView(relativeClose);

        // Both buttons report to onClick on this instance.
        btnBack.setOnClickListener(this);
        btnClose.setOnClickListener(this);
    }

    private void hideTopBar(FrameLayout rootFrame) {
        // Hides rather than removes, so showTopBar can make the same views visible again.
        if (rootFrame == null) {
           return;
        }

        View viewBtnBack = rootFrame.findViewWithTag(FPC_TAG_BTN_BACK);
        View viewBtnClose = rootFrame.findViewWithTag(FPC_TAG_BTN_CLOSE);
        if (viewBtnBack != null) {
            viewBtnBack.setVisibility(View.INVISIBLE);
        }
        if (viewBtnClose != null) {
            viewBtnClose.setVisibility(View.INVISIBLE);
        }
    }

    private void removeTopBar(FrameLayout rootFrame) {
        // Removes the wrappers so the next build makes fresh buttons; destroy calls this before
        // removing the web view.
        if (rootFrame == null) {
            return;
        }

        View viewBtnBack = rootFrame.findViewWithTag(FPC_TAG_BTN_BACK);
        View viewBtnClose = rootFrame.findViewWithTag(FPC_TAG_BTN_CLOSE);
        if (viewBtnBack != null) {
            rootFrame.removeView(viewBtnBack);
        }
        if (viewBtnClose != null) {
            rootFrame.removeView(viewBtnClose);
        }
    }


    /// -------------------------------------------------------------------------------
    // MARK: Drawable

    private Bitmap getImageFromAssets(String fileName) {
        // Returns null when the asset is missing or can't be decoded; try-with-resources closes
        // the stream in either case.
        Bitmap bitmap = null;
        AssetManager am = UnityInstgetActivity().getAssets();
        try (InputStream is = am.open(fileName)) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private Drawable getDrawableFromAssets(String fileName) {
        // Returns null when the asset can't be opened; the stream is closed either way.
        Drawable drawable = null;
        AssetManager am = UnityInstgetActivity().getAssets();
        try (InputStream is = am.open(fileName)) {
            drawable = Drawable.createFromStream(is, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    private int getStatusBarHeight() {
        // Looks up the platform dimension status_bar_height by name and returns 0 if none is
        // defined.
        int result = 0;
        Resources resources = UnityInstgetActivity().getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void setGameScreenMetrics() {
        // _screenScale is 0 until filled, so metrics are read once per instance; showTopBarSafe
        // later raises the scale to at least 1 and refreshes the width.
        if (_screenScale < 0.01f) {
            Activity activity = UnityInstgetActivity();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            _screenWidth = dm.widthPixels;
            _screenHeight = dm.heightPixels;
            _screenScale = dm.density;
        }
    }


    /// MARK: WebView Load

    public void loadCreatedUrl(final String url) {
        // Runs on the UI thread; does nothing after destroy, and a failure showing the spinner
        // doesn't stop the load.
        UnityInstgetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (_webView == null) {
                    Log.d(FPC_WEB_VIEW, "loadUrl null");
                    return;
                }

                try {
                    showProgressView();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(FPC_WEB_VIEW, "loadUrl: " + url);
                _webView.loadUrl(url);
            }
        });
    }

    /// -------------------------------------------------------------------------------
    // MARK: JS Call

    private void onJsCall(String msg) {
        try {
            // The game gets only the piece after the first "://"; openCallJS URL-encodes its
            // address, so an address's "://" can't cut the body short, and a message with no
            // separator throws and is only logged.
            String[] result = msg.split("://");
            String body = result[1];
            Log.d(FPC_WEB_VIEW, "onJsCall msg body:" + body);
            Unity.Inst.call(_gameObjectName, "OnJsCall", body);
        } catch (Exception e) {
            Log.e(FPC_WEB_VIEW, "onJsCall msg: " + msg + ", error: " + e);
        }
    }

    String _callJsFunName;
    String _callJsParams;

    public void callJs(String funName, String params) {
        _callJsFunName = funName;
        _callJsParams = params;
        UnityInstgetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (_webView != null) {
                    // Posted to the view's own queue, so it runs after work already queued there.
                    _webView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Calls funName with params as one quoted JSON string; e.g. onData
                            // with a"b gives javascript:onData("a\"b"), and null params become the
                            // string "null".
                            String url = String.format("javascript:%s(%s)", funName, JSONObject.quote(String.valueOf(params)));
                            _webView.loadUrl(url);
                        }
                    });
                }
            }
        });
    }

    private void destroy() {
        // Tears down in order: buttons, the view off the decor view, its content, the view itself,
        // then the fragment; afterwards show builds everything anew.
        if (_webView != null) {
            FrameLayout rootFrame = (FrameLayout) UnityInstgetActivity().getWindow().getDecorView();
            removeTopBar(rootFrame);
            rootFrame.removeView(_webView);
            _webView.loadUrl(null);
            _webView.resumeTimers();
            _webView.destroy();
            _webView = null;
            removeFragment();
        }
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
        // getWebViewInst returns null until show or a new instance sets it again.
        _webViewInst = null;
        // Resets the one-time back step used by onClick.
        _webBackForwardHome = false;
    }

    /**
     * Sent as the event parameter; open and close success share code 0, and 1 marks a close by the
     * back button.
     */
    final int Event_OpenOK = 0;
    final int Event_OpenFail = -1;
    final int Event_CloseOK = 0;
    final int Event_CloseReturn = 1;

    private void closeCallJS(int code) {
        // The game receives openai?method=closed&event=0, or event=1 when the back button closes.
        String url = "fpcapi://openai?method=closed&event=" + code;
        onJsCall(url);
    }

    private void openCallJS(int code, String url) {
        // A null url or an encoding failure leaves the url parameter empty; encoding keeps "://"
        // and "&" in the address from splitting the message or its query.
        String encodeUrl = "";
        try {
            if (url != null) {
                encodeUrl = URLEncoder.encode(url, "UTF-8");
            }
        } catch (UnsupportedEncodingException ex) {

        }
        String callback = "fpcapi://openai?method=opened&event=" + code + "&url=" + encodeUrl;
        onJsCall(callback);
    }

    private void printCallJS(String logStr) {
        // The game receives openai?method=debug&log= followed by the text as given.
        String url = "fpcapi://openai?method=debug&log=" + logStr;
        onJsCall(url);
    }

    private void shownFragment() {
        // Removes any earlier fragment in the same transaction that adds the new one;
        // commitAllowingStateLoss commits even after the activity has saved its state.
        Activity activity = Unity.Inst.getActivity();
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (_webFragment != null)
        {
            transaction.remove(_webFragment);
        }
        _webFragment = new FPCWebFragment();
        transaction.add(_webFragment, FPC_WEB_VIEW);
        transaction.commitAllowingStateLoss();
    }

    private void removeFragment() {
        // Errors from the fragment manager are ignored, and the field is cleared either way.
        if (_webFragment != null) {
            try {
                Activity activity = Unity.Inst.getActivity();
                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.remove(_webFragment);
                transaction.commitAllowingStateLoss();
            } catch (Exception ex) {

            }
        }
        _webFragment = null;
    }

    String _gameObjectName;
    /**
     * Each Unity.Inst.call here targets this name, so set it before show for events to have a
     * receiver.
     */
    public void registCallBackGameObjectName(String name) {
        _gameObjectName = name;
    }

    // Unity show func
    public void show(int top, int bottom, int left, int right) {
        // Offsets are stored before the early return, but an existing view is not laid out again,
        // so new offsets apply only on the next build.
        _top = top;
        _bottom = bottom;
        _left = left;
        _right = right;
        Log.d(FPC_WEB_VIEW, "webView show call");

        // Restores the static reference that destroy cleared.
        if (_webViewInst == null) {
            _webViewInst = new WeakReference<>(this);
        }
        if (_webView != null) {
            Log.d(FPC_WEB_VIEW, "webView did Init.");
            return;
        }

        // Only on a new build: add the fragment, then load the address set by loadUrl.
        makeView(new FPCWebViewCallback() {
            @Override
            public void onWebViewLayout(FPCWebView webView, String url) {
                Log.d(FPC_WEB_VIEW, "shownFragment onWebViewLayout");

                shownFragment();
                loadCreatedUrl(url);
            }
        });
    }

    public void show() {
        show(0, 0, 0, 0);
    }

    public void setSafeArea(int left, int top, int width, int height, int orientation) {
        // Call before show; showTopBarSafe reads these when the buttons are built.
        _safeLeft = left;
        _safeTop = top;
        _safeWidth = width;
        _safeHeight = height;
        _screenOrientation = orientation;
    }

    /**
     * Serves as log tag, the web view's view tag and the fragment tag.
     */
    final String FPC_WEB_VIEW = "FPCWebView";

    // Unity getDeviceInfo Func
    public String getDeviceInfo(String sdkVersion) {
        // Returns the display density as JSON, e.g. {"scale_factor":2.75}, or an empty object on a
        // JSON error.
        JSONObject jsonResult = new JSONObject();
        try {
            setGameScreenMetrics();
            jsonResult.put("scale_factor", _screenScale);

        } catch (JSONException e) {

        }
        return jsonResult.toString();
    }


    // Unity loadUrl func
    String _url;
    public void loadUrl(String url) {
        _url = url; // loaded once the web view has been laid out
    }

    // UnityClose func
    boolean _webBackForwardHome;
    public void close() {
        // Tells the game the close succeeded before tearing down, both on the UI thread.
        UnityInstgetActivity().runOnUiThread(new Runnable() {
            public void run() {
                closeCallJS(Event_CloseOK);
                destroy();
            }
        });
    }

    @Override
    public void onClick(final View v) {
        UnityInstgetActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String tag = (String) v.getTag();

                // Back takes a normal history step when it can; otherwise a one-time
                // history.go(-1) is tried if earlier entries exist, and the next press with
                // nothing behind closes with code 1.
                if (FPC_TAG_BTN_BACK == tag) {
                    if (_webView != null) {
                        if (_webView.canGoBack()) {
                            _webView.goBack();
                        } else {
                            WebBackForwardList list = _webView.copyBackForwardList();
                            // E.g. canGoBack false at index 1: the first press runs history.go(-1)
                            // and sets the flag, and a second such press closes.
                            if (!_webBackForwardHome && list.getCurrentIndex() > 0) {
                                _webView.loadUrl("javascript:history.go(-1);");
                                _webBackForwardHome = true;
                            } else {
                                closeCallJS(Event_CloseReturn);
                                destroy();
                            }
                        }
                    }
                }
                else if (FPC_TAG_BTN_CLOSE == tag) {
                    // Close reports code 0 and tears everything down.
                    closeCallJS(Event_CloseOK);
                    destroy();
                }
            }
        });
    }
}
