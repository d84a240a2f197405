/*
 * Hosts a WebView that shows local HTML pages, either bundled in the app or from an updated copy
 * in app storage, and links those pages to the host activity. Callers set the host activity and
 * options through the setters, then call load(). load() installs the Chrome and WebView clients,
 * exposes a HybridViewBridge to JavaScript as "HybridX" with HostCallbacks as its way back in, and
 * may wrap the WebView in a SmartRefreshLayout. The host forwards lifecycle, back-key,
 * activity-result, permission and top-bar events through the page* and topBar* methods, and these
 * reach the bridge only while it exists. The bridge writes pendingUri, quality and pageRequestCode
 * through HostCallbacks, and pageResult reads them when the activity result comes back.
 */
package org.syvarel.hybridx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.syvarel.hybridx.handler.BroadcastHandler;
import org.syvarel.hybridx.handler.NetworkHandler;
import org.syvarel.hybridx.handler.TopBarHandler;
import org.syvarel.hybridx.task.ImageProcessTask;
import org.syvarel.hybridx.task.VideoProcessTask;
import org.syvarel.hybridx.utils.FileUtils;
import org.syvarel.hybridx.views.HxWebView;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.imagecropper.CropImageView;
import org.syvarel.hybridx.views.smartrefresh.SmartRefreshLayout;
import org.syvarel.hybridx.views.smartrefresh.api.RefreshLayout;
import org.syvarel.hybridx.views.smartrefresh.footer.ClassicsFooter;
import org.syvarel.hybridx.views.smartrefresh.header.ClassicsHeader;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class HybridView extends RelativeLayout {
    private static final String TAG = "HybridView";

    /**
     * Must be set through setPageHost before load(), or load() throws. It is the owner of every
     * dialog, toast and started activity, and it is the target of startActivityForResult.
     */
    private Activity hostActivity = null;
    /**
     * Created in load(). pageBackPress uses it to leave full-screen, so it stays null, and back
     * presses are not handled, until load() runs.
     */
    private ChromeClient chromeClient = null;

    /**
     * This flag and loadMoreEnabled are read only inside load() when the WebView is placed, so
     * changing them after load() has no effect.
     */
    private boolean refreshEnabled = false;
    private boolean loadMoreEnabled = false;
    /**
     * Null before load() and again after pageDestroy(). Every method that forwards to it checks
     * for null first and does nothing otherwise.
     */
    private HybridViewBridge pageBridge = null;
    /**
     * Request code chosen by the page and stored through HostCallbacks.setRequestCode. Media
     * results (2001 to 2008) are reported to the bridge under this code, not under the activity
     * request code.
     */
    private int pageRequestCode = 0;
    /**
     * Zero means unset. initViews replaces zero with a default colour, and setPageBackgroundColor
     * ignores zero.
     */
    private int pageBackgroundColor = 0;
    private RelativeLayout rootView;
    /**
     * Created in initViews and set to null by pageDestroy(). Only reload(), pageStop() and the
     * load-more and refresh callbacks check it for null.
     */
    private HxWebView webView;
    /**
     * File URI that the bridge records before it launches a capture activity. pageResult reads it
     * for request codes 2001 to 2003 and deletes it when the capture fails or is cancelled.
     */
    private Uri pendingUri = null;
    /**
     * Passed unchanged to each ImageProcessTask. The bridge replaces the default of 1 through
     * setQuality.
     */
    private int quality = 1;
    /**
     * Relative path under the www folder. reload() appends it to the file prefix, so an absolute
     * or remote value is never used as a URL.
     */
    private String pageUri;
    private String pageParams;
    /**
     * Read in onPageFinished on every load, so a change applies from the next page that finishes
     * loading.
     */
    private boolean zoomDisabled = false;

    /**
     * 页面的事件监听器。
     */
    public interface Listener {
        /**
         * 页面Back按键被单击事件。当页面处于全屏模式时，优先自动退出全屏模式并且不会调用该事件。
         */
        default void onPageBack() {
            // Each default method only logs, so a host can override just the callbacks it needs.
            Log.d(TAG, "Listener.onPageBack()");
        }

        /**
         * 发送的自定义Event事件。
         *
         * @param name    事件名称。
         *
         * @param data 事件内容。
         */
        default void onPageEvent(String name, String data) {
            Log.d(TAG, "Listener.onPageEvent() name=" + name + " data=" + data);
        }

        /**
         * 页面的全屏状态已经改变。
         * <p>
         * 当显示全屏自定义视图时，isFullScreen设置为true，退出全屏自定义视图时，isFullScreen设置false。
         * </p>
         *
         * @param isFullScreen 指定是否需要显示为全屏幕模式。
         */
        default void onPageSetFullScreen(boolean isFullScreen) {
            Log.d(TAG, "Listener.onPageSetFullScreen() isFullScreen=" + isFullScreen);
        }

        /**
         * 隐藏顶部栏。
         *
         * @param animate 是否启用动画效果。
         */
        default void onTopBarHide(boolean animate) {
            Log.d(TAG, "Listener.onTopBarHide() animate=" + animate);
        }

        /**
         * 通知主体应用刷新顶部栏的Action菜单项。
         */
        default void onTopBarMenuInvalidate() {
            Log.d(TAG, "Listener.onTopBarMenuInvalidate()");
        }

        /**
         * 设置顶部栏的背景颜色。
         *
         * @param color 颜色值的任意HTML文本，如：#FFFFFF、green。
         */
        default void onTopBarSetBackgroundColor(final String color) {
            Log.d(TAG, "Listener.onTopBarSetBackgroundColor() color=" + color);
        }

        /**
         * 设置顶部栏前景内容样式（包括标题文本、标签文本、Action菜单文本）。
         *
         * @param style 样式。
         */
        default void onTopBarSetForegroundStyle(final String style) {
            Log.d(TAG, "Listener.onTopBarSetForegroundStyle() style=" + style);
        }

        /**
         * 设置顶部栏的标题和副标题，包括显示标题模式，如果不需要显示标题内容，传递null即可。
         *
         * @param title     标题内容。
         * @param subTitle 副标题内容。
         */
        default void onTopBarSetTitle(final String title, final String subTitle) {
            Log.d(TAG, "Listener.onTopBarSetTitle() title=" + title + " subTitle=" + subTitle);
        }

        /**
         * 设置顶部栏的选项标题和副标题，包括显示标题模式，如果不需要显示内容，传递null即可。
         *
         * @param optionTitles 标题内容。
         * @param index   选项标题索引。
         */
        default void onTopBarSetTitleOptions(final JSONArray optionTitles, final int index) {
            Log.d(TAG, "Listener.onTopBarSetTitleOptions() optionTitles=" + optionTitles + " index=" + index);
        }

        /**
         * 设置顶部栏的标签文本，如果不需要显示标签内容，传递null即可。
         *
         * @param titleTabs 标签内容，由多个标签文本组成。
         * @param index   正在选中的标签。
         */
        default void onTopBarSetTitleTabs(final JSONArray titleTabs, final int index) {
            Log.d(TAG, "Listener.onTopBarSetTitleTabs() titleTabs=" + titleTabs + " index=" + index);
        }

        /**
         * 显示顶部栏。
         *
         * @param animate 是否启用动画效果。
         */
        default void onTopBarShow(boolean animate) {
            Log.d(TAG, "Listener.onTopBarShow() animate=" + animate);
        }
    }

    /**
     * Null until setListener is called and again after pageDestroy(). Every caller checks it
     * before use.
     */
    private Listener listener = null;

    /**
     * Registered for the local broadcast "org.syvarel.hybridx.action.update" while the view is
     * attached to a window. reload() reads the update flag again each time, so a broadcast sent
     * after an update can switch the page source from assets to app storage.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload(); // 重新加载页面。
        }
    };
    /**
     * Non-null only when refresh or load-more was enabled at load() time. The HostCallbacks
     * refresh and load-more methods do nothing while it is null.
     */
    private SmartRefreshLayout refreshLayout;
    private RelativeLayout progressBar;
    /**
     * Non-null exactly while a full-screen custom view replaces the WebView. pageBackPress and
     * onShowCustomView use it to tell the full-screen state.
     */
    private View customView = null;
    private HybridViewBridge.BridgeHost hostCallbacks;
    /**
     * Held from onShowFileChooser until pageResult gets request code 2000, then answered once and
     * cleared.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    private final Context context;
    /**
     * Only the value "hidden" changes anything: load() turns both scroll bars off for it and on
     * for every other value, null included.
     */
    private String scrollBarVisibility;


    public HybridView(Context context) {
        this(context, null);
    }

    /**
     * Attributes from XML only set initial values. The setters called afterwards overwrite them,
     * as long as they run before load().
     */
    public HybridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HybridView);
            pageUri = a.getString(R.styleable.HybridView_page_uri); // 页面URI。
            pageParams = a.getString(R.styleable.HybridView_page_params); // 页面参数。
            // A default of 0 means no colour was given, and initViews then substitutes its own
            // default.
            pageBackgroundColor = a.getColor(R.styleable.HybridView_page_background_color, 0); // 背景颜色。
            refreshEnabled = a.getBoolean(R.styleable.HybridView_page_refresh_enabled, false); // 启用刷新支持。
            loadMoreEnabled = a.getBoolean(R.styleable.HybridView_page_load_more_enabled, false); // 启用加载更多支持。
            zoomDisabled = a.getBoolean(R.styleable.HybridView_page_zoom_disabled, false); // 禁用页面缩放
            a.recycle();
        }
        // Must run after the attributes are read, because initViews applies pageBackgroundColor to
        // the root view and the WebView.
        initViews(context);
    }


    /**
     * 加载页面。
     * <ul>
     * <li>通过HybridView(Context, AttributeSet)创建的View实例，需提供page_uri资源属性，用以指定固定页面路径。</li>
     * <li>通过代码方式创建HybridView实例。
     * </ul>
     */
    @SuppressWarnings("deprecation")
    public void load() {
        // Fails fast, because the clients, the bridge and the refresh layout all need the
        // activity.
        if (hostActivity == null)
            throw new IllegalStateException("Host activity cannot be null.");

        // 设置WebView。
        chromeClient = new ChromeClient();
        webView.setWebChromeClient(chromeClient);
        webView.setWebViewClient(new ViewClient());
        webView.setDownloadListener(new DownloadHandler());

        // 创建JS桥接对象。
        hostCallbacks = new HostCallbacks();
        // The bridge gets the activity, the WebView and the callbacks object through which it
        // drives this view. It is added before the first page load because an injected JavaScript
        // interface only appears to pages loaded afterwards.
        pageBridge = new HybridViewBridge(hostActivity, webView, hostCallbacks);
        webView.addJavascriptInterface(pageBridge, "HybridX");

        if ("hidden".equals(scrollBarVisibility)) {
            webView.setVerticalScrollBarEnabled(false); // 隐藏纵向滚动条。
            webView.setHorizontalScrollBarEnabled(false); // 隐藏横向滚动条。
        } else {
            webView.setVerticalScrollBarEnabled(true); // 启用纵向滚动条。
            webView.setHorizontalScrollBarEnabled(true); // 启用横向滚动条。
        }

        // 添加WebView到容器。
        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // With either feature on, the WebView becomes the only child of a SmartRefreshLayout, and
        // only the parts that were enabled (header, footer) are configured.
        if (refreshEnabled || loadMoreEnabled) {
            refreshLayout = new SmartRefreshLayout(hostActivity);
            if (refreshEnabled) {
                final ClassicsHeader refreshHeader = new ClassicsHeader(hostActivity);
                refreshLayout.setRefreshHeader(refreshHeader);
                refreshLayout.setOnRefreshListener(layout -> onRefresh(layout));
            }
            if (loadMoreEnabled) {
                final ClassicsFooter refreshFooter = new ClassicsFooter(hostActivity);
                refreshLayout.setRefreshFooter(refreshFooter);
                // Auto load-more is off, so the footer fires only on an explicit pull-up or when
                // the page calls startLoadMore.
                refreshLayout.setEnableAutoLoadMore(false);
                refreshLayout.setOnLoadMoreListener(layout -> onLoadMore(layout));
            }
            final ViewGroup.LayoutParams wp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            refreshLayout.addView(webView, wp);
            // Index 0 puts the web content below the children inflated from the layout, so the
            // modal progress bar draws on top.
            rootView.addView(refreshLayout, 0, p);
        } else {
            rootView.addView(webView, 0, p);
        }

        if (pageUri == null || pageUri.isEmpty()) {
            loadErrorPage("未指定页面", "未指定要载入的页面", "请通过Manifest文件或PageManager的open()/openForResult()方法指定要加载的页面");
        } else if (pageUri.startsWith("http://") || pageUri.startsWith("https://") || pageUri.startsWith("www.")) {
            loadErrorPage("错误的调用", "禁止访问远程页面", "请使用PageManager.openUrl(...)打开远程页面");
        } else {
            reload();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister call in onDetachedFromWindow, so reload broadcasts arrive
        // only while the view is on screen.
        LocalBroadcastManager.getInstance(context).registerReceiver(reloadReceiver, new IntentFilter("org.syvarel.hybridx.action.update"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(reloadReceiver);
    }

    // ------------------------------------------------------------------
    // Activity事件。
    // ------------------------------------------------------------------

    public void pageActive() {
        if (pageBridge != null)
            pageBridge.onPageActive();
    }

    /**
     * Activity的onBackPressed事件已经发生。
     * <p>
     * 当页面处于全屏模式时，自动退出全屏模式并且不再调用{@link Listener#onPageBack()}事件。
     * </p>
     */
    public void pageBackPress() {
        // While full-screen, back only leaves full-screen and the bridge never sees it. Otherwise
        // the bridge decides, and it may later call HostCallbacks.onPageBack.
        if (customView != null) {
            if (chromeClient != null)
                chromeClient.onHideCustomView();
        } else {
            if (pageBridge != null)
                pageBridge.onBackKeyPressed();
        }
    }

    public void pageClose() {
        if (pageBridge != null)
            pageBridge.onPageClose();
    }

    /**
     * 销毁页面并释放WebView。
     *
     */
    public void pageDestroy() {
        Log.d(TAG, "pageDestroy()");
        if (pageBridge != null) {
            // The bridge's broadcast and network receivers are unregistered before the bridge is
            // destroyed, so neither stays registered after the page is gone.
            BroadcastHandler broadcastMgr = pageBridge.getBroadcastMgr();
            if (broadcastMgr != null)
                broadcastMgr.unregisterReceiver();

            NetworkHandler networkMgr = pageBridge.getNetworkMgr();
            if (networkMgr != null)
                networkMgr.unregisterReceiver();

            pageBridge.destroy();
            pageBridge = null;
        }
        hostCallbacks = null;

        // The WebView is removed from whichever container holds it (root view or refresh layout)
        // before it is destroyed.
        ViewGroup parentView = (ViewGroup) webView.getParent();
        if (parentView != null) {
            parentView.removeView(webView);
        }
        // Detaching the clients and the download listener first means callbacks that arrive during
        // destroy() cannot reach this view. After this, reload() and pageStop() become no-ops
        // because webView is null.
        webView.setWebViewClient(null);
        webView.setWebChromeClient(null);
        webView.setDownloadListener(null);
        webView.clearHistory();
        webView.removeAllViews();
        webView.destroy();
        webView = null;
        listener = null;
    }

    /**
     * 转发自定义Event事件。
     *
     * @param name    事件名称。
     * @param params 事件内容。
     */
    public void pageEvent(String name, String params) {
        if (pageBridge != null)
            pageBridge.onPageEvent(name, params);
    }

    public void pageInactive() {
        if (pageBridge != null)
            pageBridge.onPageInactive();
    }

    public void pageOrientationChange(int newOrientation) {
        if (pageBridge != null)
            pageBridge.onPageOrientationChange(newOrientation);
    }

    @SuppressWarnings("deprecation")
    public void pageResult(int requestCode, int resultCode, Intent data) {
        // Request code 2000 is the one onShowFileChooser uses. It is handled before the bridge
        // check so the WebView's file callback is always answered and released.
        if (requestCode == 2000) {
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                fileChooserCallback = null;
            }
            return;
        }

        if (pageBridge == null)
            return;

        // 2001: the captured file at pendingUri is scanned, then an ImageProcessTask with the
        // current quality processes it and reports under pageRequestCode.
        if (requestCode == 2001) {
            // A cancelled or failed capture deletes the file created for it and reports failure,
            // with empty strings as data.
            if (resultCode != Activity.RESULT_OK || pendingUri == null) {
                FileUtils.deleteFile(hostActivity, pendingUri);
                pageBridge.onPageResult(pageRequestCode, false, "", "");
                return;
            }

            // 扫描媒体文件。
            scanMediaFile(pendingUri);

            new ImageProcessTask(hostActivity, pageBridge, quality, pageRequestCode).execute(pendingUri);

        } else if (requestCode == 2002) {
            if (resultCode != Activity.RESULT_OK || pendingUri == null) {
                FileUtils.deleteFile(hostActivity, pendingUri);
                pageBridge.onPageResult(pageRequestCode, false, "", "");
                return;
            }

            // 扫描媒体文件。
            scanMediaFile(pendingUri);

            // 裁剪图片。
            CropImage.activity(pendingUri).setGuidelines(CropImageView.Guidelines.ON).setCropShape(CropImageView.CropShape.RECTANGLE).setAspectRatio(400, 400).start(hostActivity, 2005);

        } else if (requestCode == 2003) {
            if (resultCode != Activity.RESULT_OK || pendingUri == null) {
                FileUtils.deleteFile(hostActivity, pendingUri);
                pageBridge.onPageResult(pageRequestCode, false, "", "");
                return;
            }

            // 扫描媒体文件。
            scanMediaFile(pendingUri);
            new VideoProcessTask(hostActivity, pageBridge, pageRequestCode).execute(pendingUri);

        } else if (requestCode == 2004) {
            // 无需处理。

        } else if (requestCode == 2005) {
            if (resultCode != Activity.RESULT_OK) {
                pageBridge.onPageResult(pageRequestCode, false, "", "");
                return;
            }
            // 处理裁剪后的图片。
            Uri resultUri = CropImage.getActivityResult(data).getUri();
            new ImageProcessTask(hostActivity, pageBridge, quality, pageRequestCode).execute(resultUri);

            // 扫描媒体文件。
            scanMediaFile(resultUri);

        } else if (requestCode == 2006) {
            // 无需处理。

        } else if (requestCode == 2007) {
            if (resultCode != Activity.RESULT_OK) {
                pageBridge.onPageResult(pageRequestCode, false, "", "");
                return;
            }
            final ArrayList<Uri> selectedMediaUris = data.getParcelableArrayListExtra("selected-media-uris");
            // 处理选中的多个媒体文件。
            if (selectedMediaUris == null) {
                pageBridge.onPageResult(pageRequestCode, false, "", "");
                return;
            }

            new ImageProcessTask(hostActivity, pageBridge, quality, pageRequestCode).execute(selectedMediaUris.toArray(new Uri[0]));

        } else if (requestCode == 2008) {
            if (resultCode != Activity.RESULT_OK) {
                pageBridge.onPageResult(pageRequestCode, false, "", "");
                return;
            }
            final ArrayList<Uri> selectedMediaUris = data.getParcelableArrayListExtra("selected-media-uris");
            // 处理选中的多个媒体文件。
            if (selectedMediaUris == null) {
                pageBridge.onPageResult(pageRequestCode, false, "", "");
                return;
            }

            new VideoProcessTask(hostActivity, pageBridge, pageRequestCode).execute(selectedMediaUris.toArray(new Uri[0]));

        } else if (requestCode == 2009) {
            if (pageBridge.getSecurityMgr() != null) {
                if (resultCode == Activity.RESULT_OK) {
                    pageBridge.getSecurityMgr().callback(true);
                } else {
                    pageBridge.getSecurityMgr().callback(false);
                }
            }
        } else {
            // Any other code is treated as a page opened for result. It is reported under the
            // activity request code itself, with the "result" extra as the data. For example, code
            // 17 with RESULT_OK and result "ok" gives onPageResult(17, true, "", "ok"), and a
            // cancel gives (17, false, "", "").
            String result = "";
            boolean success = false;
            if (resultCode == Activity.RESULT_OK) {
                success = true;
                if (data != null) {
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        result = extras.getString("result");
                    }
                }
            }
            pageBridge.onPageResult(requestCode, success, "", result);
        }
    }

    public void pageStop() {
        if (webView != null) {
            webView.stopLoading();
        }
    }

    /**
     * 重新载入页面。
     */
    public void reload() {
        String uriPrefix;

        final SharedPreferences preferences = context.getSharedPreferences("hbridx_update_share_data", Context.MODE_PRIVATE);
        boolean hasPatched = preferences.getBoolean("hbridx_update_share_data_status", false);
        if (hasPatched) {
            // 使用已更新的本地页面。
            uriPrefix = "file:///" + context.getFilesDir().getAbsolutePath() + File.separator + "hybridx" + File.separator + "www" + File.separator;
        } else {
            uriPrefix = "file:///android_asset/www/";
        }

        if (webView != null) {
            webView.loadUrl(uriPrefix + pageUri);
        }
    }

    public void requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions dispatches the result. Only the denied branch does anything: if any
        // permission was denied permanently, it shows the system app-settings dialog.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, new EasyPermissions.PermissionCallbacks() {
            @Override
            public void onPermissionsGranted(int requestCode, List<String> perms) {
            }

            @Override
            public void onPermissionsDenied(int requestCode, List<String> perms) {
                if (hostActivity == null)
                    return;

                if (EasyPermissions.somePermissionPermanentlyDenied(hostActivity, perms)) {
                    AppSettingsDialog p = new AppSettingsDialog.Builder(hostActivity).build();
                    p.show();
                }
            }

            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            }
        });

        // A toast reports the outcome. Success needs at least one grant and no denial. For
        // example, 2 granted and 0 denied shows success, 1 granted and 1 denied shows failure, and
        // an empty grant array also shows failure.
        int succeedCount = 0;
        int failedCount = 0;
        for (int r : grantResults) {
            if (r == PackageManager.PERMISSION_GRANTED)
                succeedCount++;
            else
                failedCount++;
        }

        Log.d(TAG, "Permit Succeed:" + succeedCount + " Failed:" + failedCount);
        if (succeedCount > 0 && failedCount == 0)
            showToast(hostActivity.getString(R.string.permit_succeed));
        else
            showToast(hostActivity.getString(R.string.permit_failed));
    }

    /**
     * 设置页面的事件监听器。
     *
     * @param listener 页面事件监听器。
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 设置页面的背景颜色。
     *
     * @param backgroundColor 背景颜色，为0时忽略。
     */
    public void setPageBackgroundColor(int backgroundColor) {
        // Zero is treated as "no colour", so a value of 0 can never be set this way. Any other
        // value is stored and applied to both the root view and the WebView.
        if (backgroundColor == 0)
            return;
        this.pageBackgroundColor = backgroundColor;
        this.rootView.setBackgroundColor(backgroundColor);
        this.webView.setBackgroundColor(pageBackgroundColor);
    }

    /**
     * 设置当前页面的Activity宿主。本方法必须在Load()方法之前调用。
     *
     * @param hostActivity Activity 实例。
     */
    public void setPageHost(Activity hostActivity) {
        this.hostActivity = hostActivity;
    }

    /**
     * 设置是否启用加载更多支持。本方法必须在Load()方法之前调用。
     *
     * @param enabled 是否启用加载更多支持。
     */
    public void setPageLoadMoreEnabled(boolean enabled) {
        this.loadMoreEnabled = enabled;
    }

    /**
     * 设置传递给Hybrid页面的参数。
     *
     * @param pageParams 传递给Hybrid页面的参数。
     */
    public void setPageParams(String pageParams) {
        // Can be changed after load(), because HostCallbacks.getPageParams returns the current
        // value each time the bridge asks.
        this.pageParams = pageParams;
    }

    /**
     * 设置是否启用刷新支持。本方法必须在Load()方法之前调用。
     *
     * @param enabled 是否启用刷新支持。
     */
    public void setPageRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    /**
     * 设置滚动条的可用性。
     * @param visibility 可用的取值：hidden(隐藏)。
     */
    public void setPageScrollBarVisibility(String visibility){
        this.scrollBarVisibility = visibility;
    }

    /**
     * 设置要加载的页面的URI。
     *
     * @param pageUri Hybrid页面的URI。
     */
    public void setPageUri(String pageUri) {
        // After load(), a new URI takes effect only at the next reload(), such as one triggered by
        // the update broadcast.
        this.pageUri = pageUri;
    }

    /**
     * 设置指示禁止页面缩放。
     * @param disabled 禁止页面缩放。
     */
    public void setPageZoomDisabled(boolean disabled) {
        this.zoomDisabled = disabled;
    }

    /**
     * 顶部栏的Action菜单项已经被单击。
     *
     * @param menuId 菜单的编号。
     */
    public void topBarMenuItemSelect(int menuId) {
        if (pageBridge != null)
            pageBridge.onTopBarMenuItemClick(menuId);
    }

    public void topBarMenuPrepare(Menu menu) {
        // The bridge's top-bar handler fills the host's menu, so the host should call this when it
        // prepares its options menu.
        if (pageBridge != null) {
            TopBarHandler topBarMgr = pageBridge.getTopBarMgr();
            if (topBarMgr != null)
                topBarMgr.initTopMenu(menu);
        }
    }

    public void topBarOptionSelectChange(int selectedTab) {
        if (pageBridge != null)
            pageBridge.onTopBarOptionSelectChange(selectedTab);
    }

    /**
     * 顶部栏的标签已经切换。
     *
     * @param selectedTab 正在显示的标签。
     */
    public void topBarTabSelectChange(int selectedTab) {
        if (pageBridge != null)
            pageBridge.onTopBarTabSelectChange(selectedTab);
    }

    // ------------------------------------------------------------------
    // 私有方法。
    // ------------------------------------------------------------------

    private void onLoadMore(RefreshLayout layout) {
        Log.d(TAG, "onLoadMore()");
        //结束加载
        layout.finishLoadMore(2000);
        if (pageBridge != null)
            pageBridge.onPageLoadMore();
    }

    private void onRefresh(RefreshLayout layout) {
        Log.d(TAG, "onRefresh()");
        if (pageBridge != null)
            pageBridge.onPageRefresh();
    }

    /**
     * Reloads only when a WebView and a non-empty page URI both exist, so calls before a URI is
     * set or after pageDestroy do nothing.
     */
    void reloadIfPageUri() {
        if (webView == null || pageUri == null || pageUri.isEmpty())
            return;
        reload();
    }

    /**
     * The URL path is canonicalised before comparison, so ".." segments are resolved. For example,
     * "/android_asset/www/a/../b.html" becomes "/android_asset/www/b.html" and is accepted, while
     * "/android_asset/www/../x.html" becomes "/android_asset/x.html" and is rejected.
     */
    private boolean isLocalPageUrl(String url) {
        String path = Uri.parse(url).getPath();
        if (path == null)
            return false;
        try {
            String target = new File(path).getCanonicalPath();
            String[] bases = {
                    new File("/android_asset/www").getCanonicalPath(),
                    new File(context.getFilesDir(), "hybridx" + File.separator + "www").getCanonicalPath()
            };
            for (String base : bases) {
                // The trailing separator means only entries inside a base folder match, not the
                // folder itself and not a sibling such as "/android_asset/www2/". A path that
                // cannot be canonicalised, or a URL with no path, returns false.
                if (target.startsWith(base + File.separator))
                    return true;
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    private void showToast(final String message) {
        // Uses hostActivity as the context, so it needs setPageHost to have been called. It is
        // shown centred on the screen.
        final Toast toast = Toast.makeText(hostActivity, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Called by class constructor to create a generic interface for the HybridView.
     *
     * @param context A Context object used to access application assets.
     */
    private void initViews(final Context context) {
        // Create local objects for view references.
        LayoutInflater.from(context).inflate(R.layout.view_hybrid, this);
        // An unset colour (0, from code or XML) is replaced here, before it is applied to the root
        // view and the WebView.
        if (pageBackgroundColor == 0)
            this.pageBackgroundColor = 0xFFEFEFF4;

        rootView = findViewById(R.id.root_view);
        rootView.setBackgroundColor(pageBackgroundColor);

        // Remote debugging of WebView contents is turned on only when the app is built debuggable.
        int debugState = context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE;
        if (debugState != 0)
            WebView.setWebContentsDebuggingEnabled(true);  // Allow debugging with Google Chrome.

        // Create webview
        webView = new HxWebView(context);
        webView.setBackgroundColor(pageBackgroundColor);
        final WebSettings settings = webView.getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        // The " HybridX/Android" suffix lets pages tell that they run inside this container.
        settings.setUserAgentString(settings.getUserAgentString() + " HybridX/Android");
        Log.d(TAG, "initViews: UA=" + settings.getUserAgentString());
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // 允许Javascript自动打开窗口。
        settings.setSupportMultipleWindows(true); // 设置可以支持对Javascript新窗口的处理。

        settings.setAllowUniversalAccessFromFileURLs(true);

        settings.setUseWideViewPort(true); // 支持视窗标记及双击视窗缩放功能。
        settings.setLoadWithOverviewMode(true); // 缩小以适合屏幕大小。
        settings.setDomStorageEnabled(true); // 启用DOM Storage（解决localStorage数据无法保存问题）。
        settings.setDatabaseEnabled(true); // 启用SQL数据库。
        settings.setAppCacheEnabled(true); // 启用应用缓存。
        // Every request bypasses the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // 支持页面缩放。
        settings.setSupportZoom(true); // 支持缩放。
        settings.setBuiltInZoomControls(true); // 启用内置缩放。
        settings.setDisplayZoomControls(false); // 隐藏放大、缩小按钮。
        // Turned back on in ViewClient.onPageFinished, so images begin loading once the document
        // itself has finished.
        settings.setLoadsImagesAutomatically(false); // Images are loaded once the page has finished.

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(webView, true);

        webView.requestFocusFromTouch();

        // 从原容器中移除WebView。
        ViewParent viewParent = webView.getParent();
        if (viewParent != null)
            ((ViewGroup) viewParent).removeView(webView);

        // The modal progress bar comes from the inflated layout, and HostCallbacks toggles its
        // visibility for the bridge.
        progressBar = findViewById(R.id.modal_progressbar);
    }

    /**
     * 将页面标题通知给顶部栏，忽略页面地址形式的标题。
     *
     * @param title 页面标题。
     */
    private void updateTitle(String title) {
        if (title != null && !title.contains(".htm") && !title.startsWith("file://") && !title.startsWith("http://")
                && !title.startsWith("https://")) {
            if (listener != null)
                listener.onTopBarSetTitle(title, null);
        }
    }

    /**
     * 加载显示错误内容的页面。
     *
     * @param errorTitle   错误的标题，将显示在TopBar上。
     * @param errorContent 详细的错误内容摘要。
     * @param errorMessage 详细的错误信息。
     */
    private void loadErrorPage(String errorTitle, String errorContent, String errorMessage) {
        // The three strings are inserted into the HTML with String.format and no escaping. The
        // title element becomes the page title, which reaches the top bar through onReceivedTitle
        // and updateTitle.
        String html = String.format("<html><head><title>%s</title><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\"/></head><body>ERROR: %s。<br><br>%s</body></html>", errorTitle, errorContent, errorMessage);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private void scanMediaFile(final Uri uri) {
        // The media-scan broadcast is sent only on releases before Android N. On newer releases
        // this method does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
            hostActivity.sendBroadcast(mediaScanIntent);
        }
    }

    private class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            // Downloads are not handled in the WebView. The URL goes to any app that can view it,
            // and if none can, a toast names the MIME type.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                hostActivity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showToast(hostActivity.getString(R.string.app_not_found) + mimeType);
            }
        }
    }

    public class ChromeClient extends WebChromeClient {
        /**
         * Callback from the current onShowCustomView, answered when onHideCustomView restores the
         * WebView.
         */
        private CustomViewCallback customViewCallback = null;

        /**
         * Forwards progress changes to the parent implementation.
         *
         * @param view     The view reference.
         * @param progress The percent loaded
         */
        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Call parent.
            super.onProgressChanged(view, progress);
        }

        /**
         * Updates title has matched element.
         *
         * @param view  The web view reference.
         * @param title The title value.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            updateTitle(title);
        }

        /**
         * Creates new Window whose first URL is loaded into the page's web view.
         *
         * @return true.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
            Log.d("HybridWebChromeClient", "HybridWebChromeClient.onCreateWindow()");
            // The popup WebView is never shown. It only receives the first URL the new window
            // tries to open, hands that URL to a fresh ViewClient acting on the main webView, and
            // is then destroyed.
            WebView result = new WebView(view.getContext());
            // Set web view client.
            result.setWebViewClient(new WebViewClient() {
                /**
                 * Handles loading webTarget url.
                 *
                 * @param view    The current web view.
                 * @param webTarget The url being loaded to be loaded.
                 * @return True.
                 */
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String webTarget) {
                    Log.d("HybridWebChromeClient", "HybridWebChromeClient.onCreateWindow() ==> shouldOverrideUrlLoading() url=" + webTarget);
                    // Handled as a link in the page: only local pages load into the bridged
                    // view, remote ones open in RemoteActivity.
                    new ViewClient().shouldOverrideUrlLoading(webView, webTarget);
                    result.destroy();
                    return true;
                }
            });
            // Provide Web View transport.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            // The popup must be handed back through the message transport and the message sent, or
            // the window-creation request is never completed.
            transport.setWebView(result);
            // Set the message as complete.
            resultMsg.sendToTarget();
            // Return true
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            Log.d("HybridWebChromeClient", "HybridWebChromeClient.onCloseWindow()");
            // Closing a window is treated as going back one entry in the main WebView's history,
            // when there is one.
            if (webView.canGoBack())
                webView.goBack();
        }

        /**
         * Show modal alert dialog.
         *
         * @param view          The Web View
         * @param url           The URL
         * @param message       The Alert Message
         * @param result        The Message Result.
         * @return true.
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            // Create alert dialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(hostActivity);
            dialog.setTitle(hostActivity.getString(R.string.widget_alert));
            dialog.setMessage(message);
            dialog.setPositiveButton(android.R.string.ok, (d, which) -> {
                result.confirm();
            });
            // The alert stays cancelable, so a dismissal by back or by touching outside still
            // answers the JsResult through cancel().
            dialog.setOnCancelListener((d) -> {
                result.cancel();
            });
            dialog.create();
            dialog.show();
            return true;
        }

        /**
         * Show modal confirmation dialog.
         *
         * @param view          The Web View
         * @param url           The URL
         * @param message       The Confirmation Message
         * @param result        The Message Result.
         * @return true.
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            // Create alert dialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(hostActivity);
            dialog.setTitle(hostActivity.getString(R.string.widget_confirm));
            dialog.setMessage(message);
            // The confirm dialog is not cancelable, so the JsResult is always answered by one of
            // its two buttons.
            dialog.setCancelable(false);
            dialog.setPositiveButton(android.R.string.ok, (d, which) -> {
                result.confirm();
            });
            dialog.setNeutralButton(android.R.string.cancel, (d, which) -> {
                result.cancel();
            });
            dialog.create();
            dialog.show();
            return true;
        }

        /**
         * Show modal prompt dialog.
         *
         * @param view          The Web View
         * @param url           The URL
         * @param message       The Prompt Message text.
         * @param defaultValue  The Default Input Value
         * @param result        The Message Result.
         * @return true.
         */
        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
            // Create Parent View.
            LinearLayout parent = new LinearLayout(hostActivity);
            parent.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            parent.setOrientation(LinearLayout.VERTICAL);
            parent.setPadding(20, 30, 20, 25);

            // Create input element.
            final EditText input = new EditText(hostActivity);
            input.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            input.setFocusable(true);
            input.setFocusableInTouchMode(true);
            parent.addView(input);

            // Create prompt dialog.
            AlertDialog.Builder dialog = new AlertDialog.Builder(hostActivity);
            dialog.setTitle(message);
            dialog.setView(parent);
            dialog.setCancelable(false);
            dialog.setPositiveButton(android.R.string.ok, (d, which) -> {
                result.confirm(input.getText().toString());
            });
            dialog.setNegativeButton(android.R.string.cancel, (d, which) -> {
                result.cancel();
            });
            dialog.create();
            dialog.show();

            // Set contents.
            input.setText(defaultValue);
            // The default text is set after the dialog is shown, with the caret at its end, so
            // typing adds to the given value.
            input.setSelection(defaultValue.length());
            input.requestFocus();
            // Return true.
            return true;
        }

        /**
         * 隐藏全屏时显示的自定义视图。
         * 切换原视口显示，在原视图容器中删除全屏自定义视图。
         */
        @Override
        public void onHideCustomView() {
            // Does nothing when not full-screen. Otherwise the custom view is swapped back for the
            // WebView in the same parent, the stored callback is told, and the listener gets
            // full-screen false.
            if (customView == null)
                return;

            final ViewGroup parentView = (ViewGroup) customView.getParent();
            parentView.removeView(customView);
            customView = null;
            // Index 0 restores the WebView below the other children, the position load() gave it.
            parentView.addView(webView, 0);
            customViewCallback.onCustomViewHidden();
            if (listener != null)
                listener.onPageSetFullScreen(false);
        }

        /**
         * 切换全屏视图显示，在原视图容器中添加自定义视图。
         *
         * @param view             自定义视图。
         * @param customViewCallback 自定义视图的回调对象。
         */
        @Override
        public void onShowCustomView(View view, CustomViewCallback customViewCallback) {
            // 如果当前已处于全屏状态，则直接调用customViewCallback.onCustomViewHidden()回调。
            if (customView != null) {
                // A second full-screen request while one is active is refused by answering its
                // callback at once.
                customViewCallback.onCustomViewHidden();
                return;
            }
            view.setBackgroundColor(Color.BLACK);
            // The parent is either the refresh layout or the root view, depending on how load()
            // placed the WebView. The custom view takes the WebView's place there.
            final ViewGroup parentView = (ViewGroup) webView.getParent();
            parentView.removeView(webView);
            parentView.addView(view);
            customView = view;
            this.customViewCallback = customViewCallback;
            if (listener != null)
                listener.onPageSetFullScreen(true);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The callback is stored before the picker starts, and pageResult answers it when
            // request code 2000 returns. If no picker activity exists, it is cleared and false is
            // returned.
            fileChooserCallback = filePathCallback;
            Intent i = fileChooserParams.createIntent();
            try {
                hostActivity.startActivityForResult(i, 2000);
            } catch (ActivityNotFoundException e) {
                fileChooserCallback = null;
                return false;
            }
            return true;
        }
    }

    public class ViewClient extends WebViewClient {
        /**
         * Shows the error description as a toast.
         *
         * @param view     the WebView associated.
         * @param code     the Error code.
         * @param desc     the Error Description.
         * @param invalid_url The Failed URL.
         */
        @Override
        public void onReceivedError(WebView view, int code, String desc, String invalid_url) {
            super.onReceivedError(view, code, desc, invalid_url);
            // Load errors are shown to the user as a toast with the error description.
            showToast(desc);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // On a certificate error the load is always cancelled, never continued.
            handler.cancel(); // 证书无效时拒绝加载。
        }

        /**
         * Function used to inject after web page has loaded.
         *
         * @param view The WebView (without parent).
         * @param url  The Web Page url
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // Call parent.
            super.onPageFinished(view, url);
            Log.d("HybridViewClient", "onPageFinished() url: " + url);
            WebSettings settings = view.getSettings();
            // Pairs with initViews, which turns automatic image loading off before the first page
            // loads.
            if (!settings.getLoadsImagesAutomatically())
                settings.setLoadsImagesAutomatically( true ); // Load images.

            // When zoom is disabled, a fixed non-scalable viewport meta tag is appended to the
            // head of every page that finishes loading.
            if (zoomDisabled) {
                String js = "javascript:" +
                        "(function(){" +
                        "var e=document.createElement('meta');" +
                        "e.name='viewport';" +
                        "e.content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0,minimum-scale=1.0,user-scalable=no\";" +
                        "document.getElementsByTagName('head')[0].appendChild(e);" +
                        "})()";
                view.evaluateJavascript(js, null);
            }
            updateTitle(view.getTitle());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            Log.d("HybridViewClient", "onLoadResource() url: " + url);
        }

        /**
         * Logs the page that has started loading.
         *
         * @param view    The WebView
         * @param url     The URL of the page being loaded.
         * @param favicon The icon for the page.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Call parent.
            super.onPageStarted(view, url, favicon);
            Log.d("HybridViewClient", "onPageStarted() url: " + url);
        }

        /**
         * Scheme checks used to launch email client, phone client, and default
         * browser.
         *
         * @param view The WebView
         * @param url  The URL being loaded into the page.
         * @return false for unknown schemes, else true.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // A file URL loads in this WebView only when isLocalPageUrl accepts it. Otherwise it
            // is still consumed (true is returned) and nothing loads.
            if ("file".equalsIgnoreCase(scheme)) {
                if (isLocalPageUrl(url))
                    view.loadUrl(url);
            } else if ("http".equals(scheme) || "https".equals(scheme)) {
                // Remote links never load in this view. They open RemoteActivity with the URL in
                // the "uri" extra.
                Intent intent = new Intent(hostActivity, RemoteActivity.class);
                intent.putExtra("uri", url);
                try {
                    hostActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("HybridViewClient", "RemoteActivity Not Found");
                }
            } else if ("tel".equals(scheme)) {
                // The tel, sms, mailto and geo schemes each start a matching system intent. For
                // example, "tel:123" opens the dialer with that number, and a missing handler
                // shows a scheme-specific toast.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                try {
                    hostActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(hostActivity.getString(R.string.app_not_found_tel));
                }
            } else if ("sms".equals(scheme)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                try {
                    hostActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(hostActivity.getString(R.string.app_not_found_sms));
                }
            } else if ("mailto".equals(scheme)) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse(url));
                try {
                    hostActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(hostActivity.getString(R.string.app_not_found_mail));
                }
            } else if ("geo".equals(scheme)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    hostActivity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showToast(hostActivity.getString(R.string.app_not_found_map));
                }
            } else {
                // Unknown schemes return false, which leaves the load to the WebView.
                return false;
            }
            return true;
        }
    }

    // ------------------------------------------------------------------
    // 宿主回调类。
    // ------------------------------------------------------------------

    private class HostCallbacks implements HybridViewBridge.BridgeHost {
        @Override
        public String getPageParams() {
            // Returns the field's current value, so setPageParams works even after load().
            return pageParams;
        }

        @Override
        public void setRequestCode(int requestCode) {
            // The code the page chose is stored here. pageResult uses it when reporting media
            // results.
            pageRequestCode = requestCode;
        }

        @Override
        public void hideLoading() {
            progressBar.setVisibility(GONE);
        }

        @Override
        public void showLoading() {
            progressBar.setVisibility(VISIBLE);
        }

        @Override
        public void startLoadMore() {
            if (refreshLayout != null) {
                // The WebView is scrolled far down first, so it sits at the bottom when the
                // load-more footer appears.
                if (webView != null)
                    webView.scrollTo(0, 100000);
                refreshLayout.autoLoadMore();
            }
        }

        @Override
        public void stopLoadMore() {
            if (refreshLayout != null)
                refreshLayout.finishLoadMore();
        }

        @Override
        public void onTopBarMenuInvalidate() {
            if (listener != null)
                listener.onTopBarMenuInvalidate();
        }

        @Override
        public void startRefresh() {
            if (refreshLayout != null) {
                // The WebView is scrolled to the top first, so the refresh header shows above the
                // content.
                if (webView != null)
                    webView.scrollTo(0, 0);
                refreshLayout.autoRefresh();
            }
        }

        /**
         * 页面的Back按键被单击事件。
         */
        @Override
        public void onPageBack() {
            if (listener != null)
                listener.onPageBack();
        }

        /**
         * 发送的自定义Event事件。
         *
         * @param name    事件名称。
         * @param params 事件内容。
         */
        @Override
        public void onPageEvent(String name, String params) {
            if (listener != null)
                listener.onPageEvent(name, params);
        }

        /**
         * Hybrid页面已经请求设置指定的全屏幕模式。
         *
         * @param isFullScreen 是否需要显示为全屏幕模式。
         */
        @Override
        public void onPageSetFullScreen(boolean isFullScreen) {
            if (listener != null)
                listener.onPageSetFullScreen(isFullScreen);
        }

        /**
         * 顶部栏已经请求被隐藏。
         *
         * @param animate 是否启用动画效果。
         */
        @Override
        public void onTopBarHide(boolean animate) {
            if (listener != null)
                listener.onTopBarHide(animate);
        }

        /**
         * 顶部栏已经请求被设置背景颜色。
         *
         * @param backColor 颜色值的任意HTML文本，如：#FFFFFF、green。
         */
        @Override
        public void onTopBarSetBackgroundColor(String backColor) {
            if (listener != null)
                listener.onTopBarSetBackgroundColor(backColor);
        }

        /**
         * 顶部栏标签文本/图标的前景色。
         *
         * @param styleJSON 样式。
         */
        @Override
        public void onTopBarSetForegroundStyle(String styleJSON) {
            if (listener != null)
                listener.onTopBarSetForegroundStyle(styleJSON);
        }

        /**
         * 顶部栏已经请求改变标题文本和副标题文本。
         *
         * @param title         标题内容。
         * @param subTitle     副标题内容。
         */
        @Override
        public void onTopBarSetTitle(String title, String subTitle) {
            if (listener != null)
                listener.onTopBarSetTitle(title, subTitle);
        }

        /**
         * 顶部栏已经请求改变选项标题或副标题，以及默认选中的选项和副标题。
         *
         * @param optionTitles         选项标题数组。
         * @param defaultOptionIndex 默认选项选择索引。
         */
        @Override
        public void onTopBarSetTitleOptions(JSONArray optionTitles, int defaultOptionIndex) {
            if (listener != null)
                listener.onTopBarSetTitleOptions(optionTitles, defaultOptionIndex);
        }

        /**
         * 顶部栏已经请求改变标签，以及选中的标签索引。
         *
         * @param titleTabs     标题标签。
         * @param defaultTabIndex 默认标签选择索引。
         */
        @Override
        public void onTopBarSetTitleTabs(JSONArray titleTabs, int defaultTabIndex) {
            if (listener != null)
                listener.onTopBarSetTitleTabs(titleTabs, defaultTabIndex);
        }

        /**
         * 顶部栏已经请求被显示。
         *
         * @param animate 是否启用动画效果。
         */
        @Override
        public void onTopBarShow(boolean animate) {
            if (listener != null)
                listener.onTopBarShow(animate);
        }

        /**
         * 记录待处理的URI。
         *
         * @param uri   待处理的URI。
         */
        @Override
        public void setPendingUri(Uri uri) {
            // Must be called before the capture activity starts, because pageResult reads this URI
            // for request codes 2001 to 2003.
            pendingUri = uri;
        }

        @Override
        public void stopRefresh() {
            if (refreshLayout != null)
                refreshLayout.finishRefresh();
        }

        @Override
        public void setQuality(int quality) {
            // Applies to every later ImageProcessTask started by pageResult.
            HybridView.this.quality = quality;
        }
    }
}
