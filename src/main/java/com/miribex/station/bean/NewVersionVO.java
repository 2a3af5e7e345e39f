/*
 * Holds the fields of a version-check reply for the update prompt: build number and version name,
 * changelog, package URL with its MD5, the force flag, and the deprecated build and version kept
 * as strings.
 */
package com.miribex.station.bean;

/**
 * The newest published build, from GET /version/new (CheckUpdateHttpClient.parseVersionNew).
 * build is compared with StationApplication.SOFTWARE_CODE by the caller: a larger build is a
 * newer app. url is the address of the package and signMd5 its MD5 in hex (null when the reply
 * held no "sign"); force means the user may not postpone the update.
 */
public class NewVersionVO {
    
    /** The reply's "new" flag. */
    private boolean isNew;
    private String changelog;
    /**
     * When true, the prompt must not offer to postpone the update.
     */
    private boolean force;
    /**
     * Example: with SOFTWARE_CODE 12, a build of 13 counts as newer and a build of 12 does not.
     */
    private int build;
    private String url;
    private String version;
    /**
     * Kept as the server's text, unlike the int build.
     */
    private String deprecatedBuild;
    private String deprecatedVersion;
    /**
     * Hex text of the package's MD5. Compare it with the downloaded file only when it is not null,
     * since null means the reply had no "sign".
     */
    private String signMd5;
    
    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
    
    public String getChangelog() {
        return changelog;
    }
    
    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }
    
    public boolean isForce() {
        return force;
    }
    
    public void setForce(boolean force) {
        this.force = force;
    }
    
    public int getBuild() {
        return build;
    }
    
    public void setBuild(int build) {
        this.build = build;
    }
    
    public String getUrl() {
        return url;
    }
    
    public void setUrl(String url) {
        this.url = url;
    }
    
    public String getVersion() {
        return version;
    }
    
    public void setVersion(String version) {
        this.version = version;
    }
    
    public void setDeprecatedBuild(String deprecatedBuild) {
        this.deprecatedBuild = deprecatedBuild;
    }
    
    public void setDeprecatedVersion(String deprecatedVersion) {
        this.deprecatedVersion = deprecatedVersion;
    }
    
    public String getSignMd5() {
        return signMd5;
    }
    
    public void setSignMd5(String signMd5) {
        this.signMd5 = signMd5;
    }
    
}
