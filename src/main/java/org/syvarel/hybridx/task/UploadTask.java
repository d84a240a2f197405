package org.syvarel.hybridx.task;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONObject;
import org.syvarel.hybridx.BridgeListener;

// SKELETON
public class UploadTask extends AsyncTask<JSONObject, Long, String> {
    public UploadTask(Context context, BridgeListener listener, int callbackId) {}
    @Override protected String doInBackground(JSONObject... params) { return null; }
}
