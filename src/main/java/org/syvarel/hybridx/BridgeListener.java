package org.syvarel.hybridx;

/**
 * Receives what the media and upload tasks produce for a page: a result under the request code
 * that started the task, and the progress of an upload.
 */
public interface BridgeListener {
    void onPageResult(int requestCode, boolean completed, String action, String data);

    void onUploadProgress(long loaded, long total);
}
