/*
 * Plain holder for version-check data: the latest version, an upgrade message and an application
 * id, each stored as a string and read or set through its own accessor with no checks.
 */
package com.beldavio.sound.data.model;

public class VersionCheckInformation {
    private String currentVersion;  // Latest version
    private String upgradeMessage;  // Message for upgrade
    private String appId;   // Application ID

    public String getCurrentVersion() {
        return currentVersion;
    }

    public void setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
    }

    public String getUpgradeMessage() {
        return upgradeMessage;
    }

    public void setUpgradeMessage(String upgradeMessage) {
        this.upgradeMessage = upgradeMessage;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
