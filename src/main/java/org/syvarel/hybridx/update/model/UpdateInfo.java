package org.syvarel.hybridx.update.model;

/**
 * A page package version on the update server: mainCode is the app versionCode it is made for,
 * subCode orders the page packages of that app version. release is null when the server names
 * none.
 */
public class UpdateInfo {
    private final String id;
    private final String name;
    private final String desc;
    private final int mode;
    private final int type;
    private final int mainCode;
    private final int subCode;
    private final ReleaseInfo release;

    public UpdateInfo(String id, String name, String desc, int mode, int type, int mainCode, int subCode,
                      ReleaseInfo release) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.mode = mode;
        this.type = type;
        this.mainCode = mainCode;
        this.subCode = subCode;
        this.release = release;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public int getMode() {
        return mode;
    }

    public int getType() {
        return type;
    }

    public int getMainCode() {
        return mainCode;
    }

    public int getSubCode() {
        return subCode;
    }

    public ReleaseInfo getRelease() {
        return release;
    }
}
