package org.syvarel.hybridx.update.model;

// SKELETON
public class PackageInfo2 {
    public String getId() { return null; }
    public String getName() { return null; }
    public long getSize() { return 0; }
}
