package org.syvarel.hybridx.update;

import android.content.Context;

import org.syvarel.hybridx.update.model.UpdateInfo;

// SKELETON
public class UpdateManager {
    public interface UpdateCheckListener {
        void onUpdateCheckResult(boolean isNew, UpdateInfo current, UpdateInfo latest);
    }
    private static final UpdateManager INSTANCE = new UpdateManager();
    public static UpdateManager getInstance() { return INSTANCE; }
    public void enable(Context context, String apiUrl, String appKey, String appSecret, boolean autoUpgrade) {}
    public void checkUpdate(UpdateCheckListener listener) {}
}
