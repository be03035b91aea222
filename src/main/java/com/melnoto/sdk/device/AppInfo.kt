package com.melnoto.sdk.device

/**
 * The host app's label and version, set once at start-up by SdkInitializer and read into each bid
 * request (the label as locale, sent under the key "name").
 */
internal object AppInfo {
    var locale: String? = null
        private set
    var versionName: String? = null
        private set

    fun setAppName(appName: String) {
        locale = appName
    }

    fun setVersionName(versionName: String?) {
        this.versionName = versionName
    }
}
