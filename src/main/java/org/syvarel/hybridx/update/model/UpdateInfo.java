package org.syvarel.hybridx.update.model;

// SKELETON
public class UpdateInfo {
    public String getId() { return null; }
    public String getName() { return null; }
    public String getDesc() { return null; }
    public int getMode() { return 0; }
    public int getType() { return 0; }
    public int getMainCode() { return 0; }
    public int getSubCode() { return 0; }
    public ReleaseInfo getRelease() { return null; }
}
