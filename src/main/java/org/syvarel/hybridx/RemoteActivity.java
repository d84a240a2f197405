package org.syvarel.hybridx;

import android.net.Uri;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON
public class RemoteActivity extends AppCompatActivity implements MediaBridge.CaptureListener {
    @Override public void setRequestCode(int requestCode) {}
    @Override public void onOutputUriReady(Uri outputUri) {}
}
