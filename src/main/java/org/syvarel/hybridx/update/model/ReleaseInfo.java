package org.syvarel.hybridx.update.model;

// SKELETON
public class ReleaseInfo {
    public String getId() { return null; }
    public String getBacklog() { return null; }
    public PackageInfo2 getPkg() { return null; }
}
