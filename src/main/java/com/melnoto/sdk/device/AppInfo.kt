package com.melnoto.sdk.device

/**
 * The host app's label and version, set once at start-up by SdkInitializer and read into each bid
 * request (sent under the key "name").
 */
internal object AppInfo {
    var appName: String? = null
        private set
    var versionName: String? = null
        private set

    /**
     * appName stays null until it is set, and it cannot be set back to null. versionName can be
     * set to null.
     */
    fun setAppName(appName: String) {
        this.appName = appName
    }

    fun setVersionName(versionName: String?) {
        this.versionName = versionName
    }
}
