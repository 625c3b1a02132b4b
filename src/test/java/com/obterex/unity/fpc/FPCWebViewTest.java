/*
 * Drives FPCWebView inside a Robolectric UnityPlayerActivity and plays the WebView's side by
 * calling its WebViewClient and WebChromeClient directly, then feeds picker, permission and camera
 * results back through ShadowActivity. Each test starts from showWebView, which clears
 * UnityPlayer.messages, builds a fresh activity, starts a GamePageServer, loads its root page and
 * shows the view, then idles the main looper. What reaches the game is checked as strings in
 * UnityPlayer.messages, shaped "Web.Method(argument)", where Web is the callback object name
 * registered in setup. The server is stopped after every test.
 */
package com.obterex.unity.fpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obterex.st.region.UnityPlayerActivity;
import com.obterex.unity.base.Unity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import web.GamePageServer;

/** The game's calls to FPCWebView; the tests deliver what the WebView would (navigations, page finishes). */
@RunWith(RobolectricTestRunner.class)
public class FPCWebViewTest {

    private static final String OPENED = "Web.OnJsCall(openai?method=opened&event=";

    private Activity activity;
    private GamePageServer pages;
    private FPCWebView fpc;

    @Before
    public void showWebView() {
        // Earlier tests' messages would otherwise shift the indexes that the asserts read, such as
        // messages.get(0).
        UnityPlayer.messages.clear();
        Unity.Inst.activity = null; // each test has its own activity
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        pages = GamePageServer.start();
        fpc = new FPCWebView();
        fpc.registCallBackGameObjectName("Web");
        fpc.loadUrl(pages.baseUrl() + "/");
        fpc.show();
        // Runs the main-looper tasks queued by loadUrl and show, so the view, top bar and fragment
        // exist before any test looks for them.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stopServer() {
        pages.stop();
    }

    /**
     * Read afresh on each call because close and a failed renderer set the WebView to null and
     * show makes a new one, so a cached shadow could belong to a dead view.
     */
    private ShadowWebView web() {
        return shadowOf(fpc.getWebView());
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    /** As the WebView does when a page has loaded. */
    private void pageFinished(String url) {
        // The entry goes into the shadow's history first, so canGoBack grows with each finished
        // page, which the back test relies on.
        web().pushEntryToHistory(url);
        client().onPageFinished(fpc.getWebView(), url);
    }

    /**
     * mainFrame is the switch the error test uses to tell a page load from a subresource such as
     * an image; the other answers are fixed to a plain GET with a gesture and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private View topBarButton(String tag) {
        // The tag marks a holder view; its first child is the clickable button, and null means the
        // holder was removed, which the close tests check.
        ViewGroup holder = activity.getWindow().getDecorView().findViewWithTag(tag);
        return holder == null ? null : holder.getChildAt(0);
    }

    private static String opened(int event, String url) throws Exception {
        return OPENED + event + "&url=" + java.net.URLEncoder.encode(url, "UTF-8") + ")";
    }

    @Test
    public void pageNavigationsAndCallsReachTheGame() throws Exception {
        View decor = activity.getWindow().getDecorView();
        assertTrue(decor.findViewWithTag("FPCWebView") instanceof WebView);
        assertNotNull(topBarButton("FPC_Tag_BtnBack"));
        assertNotNull(topBarButton("FPC_Tag_BtnClose"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("FPCWebView"));
        assertEquals(pages.baseUrl() + "/", web().getLastLoadedUrl());
        // Pages may not load http content into an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, fpc.getWebView().getSettings().getMixedContentMode());

        pageFinished(pages.baseUrl() + "/");
        String news = pages.baseUrl() + "/news";
        // A same-site http link is left to the WebView (false) but still reported to the game as
        // OnLoadingUrl.
        assertFalse(client().shouldOverrideUrlLoading(fpc.getWebView(), request(news, true)));
        assertTrue(client().shouldOverrideUrlLoading(fpc.getWebView(), request("fpcapi://share?text=hi", true)));
        assertEquals(Arrays.asList(opened(0, pages.baseUrl() + "/"), "Web.OnLoadingUrl(" + news + ")",
                "Web.OnJsCall(share?text=hi)"), UnityPlayer.messages);
        // getDeviceInfo answers a JSON string; scale_factor is a double, so it is compared within
        // 0.001.
        assertEquals(1.0, new JSONObject(fpc.getDeviceInfo("1.0")).getDouble("scale_factor"), 0.001);
    }

    @Test
    public void twoQuickCallJsReachThePageInOrder() {
        fpc.callJs("onGameMessage", "first");
        fpc.callJs("onGameMessage", "say \"hi\"");
        List<String> loads = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // getLastLoadedUrl keeps only the latest load, so the looper is stepped one task at a time
        // and each new javascript: URL is recorded; a repeat of the last one means no new load
        // ran.
        while (!looper.isIdle()) {
            looper.runOneTask();
            String url = web().getLastLoadedUrl();
            if (url.startsWith("javascript:") && (loads.isEmpty() || !loads.get(loads.size() - 1).equals(url))) {
                loads.add(url);
            }
        }
        // The argument is quoted as a JavaScript string with inner quotes escaped, so say "hi"
        // arrives as "say \"hi\"".
        assertEquals(Arrays.asList("javascript:onGameMessage(\"first\")", "javascript:onGameMessage(\"say \\\"hi\\\"\")"), loads);
    }

    @Test
    public void gameCloseTellsTheGameAndRemovesTheView() {
        fpc.close();
        ShadowLooper.idleMainLooper();
        // A close by the game reports event 0, the same event as the close button.
        assertEquals(Collections.singletonList("Web.OnJsCall(openai?method=closed&event=0)"), UnityPlayer.messages);
        assertNull(activity.getWindow().getDecorView().findViewWithTag("FPCWebView"));
        assertNull(topBarButton("FPC_Tag_BtnClose"));
        assertNull(activity.getFragmentManager().findFragmentByTag("FPCWebView"));
        assertNull(fpc.getWebView());

        // A renderer that dies takes the view with it.
        fpc.show();
        ShadowLooper.idleMainLooper();
        // Returning true tells the WebView the app handled the dead renderer, so the app is not
        // killed with it.
        assertTrue(client().onRenderProcessGone(fpc.getWebView(), null));
        assertNull(activity.getWindow().getDecorView().findViewWithTag("FPCWebView"));
        assertNull(fpc.getWebView());
    }

    @Test
    public void backGoesBackInHistoryThenClosesWithEvent1() {
        pageFinished(pages.baseUrl() + "/");
        pageFinished(pages.baseUrl() + "/news");
        ShadowWebView web = web();
        // Two finished pages make canGoBack true, so the first press goes back natively.
        topBarButton("FPC_Tag_BtnBack").performClick();
        assertEquals(1, web.getGoBackInvocations());
        pageFinished(pages.baseUrl() + "/news");

        // The page's own history (e.g. a hash route) that canGoBack does not see: history.go(-1), once.
        web.setCanGoBack(false);
        topBarButton("FPC_Tag_BtnBack").performClick();
        // With canGoBack false the press runs history.go(-1) through loadUrl instead of closing.
        assertEquals("javascript:history.go(-1);", web.getLastLoadedUrl());
        UnityPlayer.messages.clear();

        // A second press with canGoBack still false closes with event 1, so the JavaScript
        // fallback is tried once per press sequence.
        topBarButton("FPC_Tag_BtnBack").performClick();
        assertEquals(Collections.singletonList("Web.OnJsCall(openai?method=closed&event=1)"), UnityPlayer.messages);
        assertNull(fpc.getWebView());
    }

    @Test
    public void closeButtonClosesWithEvent0AndAShowAgainKeepsThePlaces() {
        fpc.close();
        ShadowLooper.idleMainLooper();
        // Set while the view is closed, so the next show lays out with these values.
        fpc.setSafeArea(44, 0, 1000, 600, 3);
        fpc.show();
        ShadowLooper.idleMainLooper();
        // After show the latest dialog is the loading spinner; its window x is the place checked
        // after a later reshow.
        ProgressDialog spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        int spinnerX = spinner.getWindow().getAttributes().x;
        topBarButton("FPC_Tag_BtnClose").performClick();
        assertEquals("Web.OnJsCall(openai?method=closed&event=0)", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        // The close button removes the whole top bar, the back button included.
        assertNull(topBarButton("FPC_Tag_BtnBack"));

        fpc.show();
        ShadowLooper.idleMainLooper();
        spinner = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The same x after a close and a reshow shows the safe-area layout is kept, not reset.
        assertEquals(spinnerX, spinner.getWindow().getAttributes().x);
    }

    @Test
    public void onlyAFailedPageShowsTheErrorPage() throws Exception {
        String page = pages.baseUrl() + "/";
        WebResourceResponse notFound = new WebResourceResponse("text/html", "utf-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        // A 404 for an image (not the main frame) changes nothing: the page stays and the game
        // hears nothing.
        client().onReceivedHttpError(fpc.getWebView(), request(pages.baseUrl() + "/banner.png", false), notFound);
        assertEquals(page, web().getLastLoadedUrl());
        assertTrue(UnityPlayer.messages.isEmpty());

        // The same 404 on the main frame swaps in the bundled error page and reports event -1 with
        // an empty url.
        client().onReceivedHttpError(fpc.getWebView(), request(pages.baseUrl() + "/gone", true), notFound);
        String errorPage = "file:///android_asset/FPC/web/error.html";
        assertEquals(errorPage, web().getLastLoadedUrl());
        assertEquals("Web.OnJsCall(openai?method=opened&event=-1&url=)", UnityPlayer.messages.get(0));
        // Throws if the error page is not among the assets, so the load above would point at
        // nothing.
        activity.getAssets().open("FPC/web/error.html").close();

        // A network error on the page itself reports event -1 with the failed page's url and keeps
        // the error page.
        client().onReceivedError(fpc.getWebView(), WebViewClient.ERROR_HOST_LOOKUP, "no host", page);
        assertEquals(opened(-1, page), UnityPlayer.messages.get(1));
        assertEquals(errorPage, web().getLastLoadedUrl());
    }

    /**
     * One accept type in single-file open mode; capture picks the camera path in the capture test.
     */
    private static WebChromeClient.FileChooserParams input(String accept, boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileInputGetsThePickedFileOrNothing() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        WebChromeClient chrome = web().getWebChromeClient();
        ShadowActivity shadowActivity = shadowOf(activity);

        assertTrue(chrome.onShowFileChooser(fpc.getWebView(), callback, input("image/*", false)));
        ShadowActivity.IntentForResult picker = shadowActivity.getNextStartedActivityForResult();
        // The started intent is a chooser that carries the real GET_CONTENT request in
        // EXTRA_INTENT, typed with the accept type.
        Intent content = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
        assertEquals("image/*", content.getType());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowActivity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // A picked file comes back as an array holding just its uri.
        assertArrayEquals(new Uri[]{picked}, answers.get(0));

        chrome.onShowFileChooser(fpc.getWebView(), callback, input("video/*", false));
        picker = shadowActivity.getNextStartedActivityForResult();
        assertEquals("video/*", ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // RESULT_OK without data still answers once, with null, so the page's input is released.
        shadowActivity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    @Test
    public void captureInputAsksForTheCameraThenReturnsThePhoto() throws Exception {
        List<Uri[]> answers = new ArrayList<>();
        ShadowActivity shadowActivity = shadowOf(activity);
        web().getWebChromeClient().onShowFileChooser(fpc.getWebView(), answers::add, input("image/*", true));
        // With capture set, a dialog asks first; its positive button leads to the permission
        // request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult ask = shadowActivity.getNextStartedActivityForResult();
        // Robolectric records requestPermissions as a started activity; 3 is the code FPCWebView
        // passes, so the grant below reaches its handler.
        assertEquals(3, ask.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The extras mimic what the permission screen returns, granting CAMERA alone.
        shadowActivity.receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{android.Manifest.permission.CAMERA})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));

        ShadowActivity.IntentForResult camera = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo is written to a FileProvider uri under this authority.
        assertEquals("FPCWebView.fileProvider", output.getAuthority());
        // The camera returns no data; the photo is read from the file it was given.
        shadowActivity.receiveResult(camera.intent, Activity.RESULT_OK, null);
        Uri photo = answers.get(0)[0];
        assertEquals("file", photo.getScheme());
        // The page gets a file uri of the same file the content uri named.
        assertEquals(output.getLastPathSegment(), photo.getLastPathSegment());

        // A second photo: the first is deleted off the UI thread, then the camera starts.
        web().getWebChromeClient().onShowFileChooser(fpc.getWebView(), answers::add, input("image/*", true));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The old photo is deleted off the UI thread, so the camera start is posted later; this
        // polls up to 50 times 20 ms, about one second, and peek leaves the intent for the assert.
        for (int i = 0; i < 50 && shadowActivity.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowActivity.getNextStartedActivityForResult().intent.getAction());
    }
}
