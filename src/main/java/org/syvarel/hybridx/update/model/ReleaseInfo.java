package org.syvarel.hybridx.update.model;

/**
 * A published release of a page package version: its id, its backlog (what changed) and its
 * package, null when the server names none.
 */
public class ReleaseInfo {
    private final String id;
    private final String backlog;
    private final PackageInfo pkg;

    public ReleaseInfo(String id, String backlog, PackageInfo pkg) {
        this.id = id;
        this.backlog = backlog;
        this.pkg = pkg;
    }

    public String getId() {
        return id;
    }

    public String getBacklog() {
        return backlog;
    }

    public PackageInfo getPkg() {
        return pkg;
    }
}
