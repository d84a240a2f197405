/*
 * Shows a remote page in a JavaScript-enabled WebView with MediaBridge exposed to it. The bridge
 * hands this screen a quality and an output URI through CaptureListener. onActivityResult then
 * picks, by request code, an image task, a video task, the cropper or a direct failure. Each
 * answer reaches the page through the bridge's onPageResult, called either here or by the task
 * that was started.
 */
package org.syvarel.hybridx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.syvarel.hybridx.task.ImageProcessTask;
import org.syvarel.hybridx.task.VideoProcessTask;
import org.syvarel.hybridx.utils.FileUtils;
import org.syvarel.hybridx.views.HxWebView;
import org.syvarel.hybridx.views.imagecropper.CropImage;
import org.syvarel.hybridx.views.imagecropper.CropImageView;

/**
 * The screen of a remote page (extra "uri"), opened by page.openUrl or by a http(s) link in a local
 * page. The page reaches MediaBridge as window.HybridX for pick, capture and upload; this screen
 * turns the camera, crop and picker results into the bridge's callbacks.
 */
public class RemoteActivity extends AppCompatActivity implements MediaBridge.CaptureListener {
    private HxWebView webView;
    private MediaBridge mediaBridge;
    /**
     * Both values are set through CaptureListener and read in onActivityResult when a result
     * arrives.
     */
    private int quality;
    private Uri outputUri;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new HxWebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links load inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });
        mediaBridge = new MediaBridge(this, webView, this);
        webView.addJavascriptInterface(mediaBridge, "HybridX");
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(HybridX.Params.PAGE_URI));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The bridge is torn down before the WebView it calls into.
        mediaBridge.destroy();
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void setQuality(int quality) {
        this.quality = quality;
    }

    @Override
    public void onOutputUriReady(Uri outputUri) {
        this.outputUri = outputUri;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean ok = resultCode == Activity.RESULT_OK;
        if (requestCode == 2001 || requestCode == 2002 || requestCode == 2003) {
            // A failed or cancelled result, or one with no output URI, deletes the output file and
            // reports false.
            if (!ok || outputUri == null) {
                FileUtils.deleteFile(this, outputUri);
                // A failure for 2002 is reported under 2005, the same code its cropped result
                // comes back with on success.
                mediaBridge.onPageResult(requestCode == 2002 ? 2005 : requestCode, false, "", "");
            } else if (requestCode == 2001) {
                new ImageProcessTask(this, mediaBridge, quality, requestCode).execute(outputUri);
            } else if (requestCode == 2002) {
                // For 2002 the image first goes through the cropper, fixed to a 1:1 rectangle; its
                // result comes back here under 2005 and is processed there.
                CropImage.activity(outputUri).setGuidelines(CropImageView.Guidelines.ON)
                        .setCropShape(CropImageView.CropShape.RECTANGLE).setAspectRatio(400, 400).start(this, 2005);
            } else {
                new VideoProcessTask(this, mediaBridge, requestCode).execute(outputUri);
            }
        } else if (requestCode == 2005) {
            if (ok) {
                new ImageProcessTask(this, mediaBridge, quality, requestCode).execute(CropImage.getActivityResult(data).getUri());
            } else {
                mediaBridge.onPageResult(requestCode, false, "", "");
            }
        } else if (requestCode == 2007 || requestCode == 2008) {
            // Null when the result was not OK, carried no data or had no selected-media-uris
            // extra; otherwise every picked URI goes to a single task.
            ArrayList<Uri> uris = ok && data != null ? data.getParcelableArrayListExtra("selected-media-uris") : null;
            if (uris == null) {
                mediaBridge.onPageResult(requestCode, false, "", "");
            } else if (requestCode == 2007) {
                new ImageProcessTask(this, mediaBridge, quality, requestCode).execute(uris.toArray(new Uri[0]));
            } else {
                new VideoProcessTask(this, mediaBridge, requestCode).execute(uris.toArray(new Uri[0]));
            }
        }
    }
}
