package org.syvarel.hybridx.update.model;

/**
 * The page package of a release, as the update server describes it: its id, its file name and
 * its size in bytes, which the download must match.
 */
public class PackageInfo {
    private final String id;
    private final String name;
    private final long size;

    public PackageInfo(String id, String name, long size) {
        this.id = id;
        this.name = name;
        this.size = size;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }
}
