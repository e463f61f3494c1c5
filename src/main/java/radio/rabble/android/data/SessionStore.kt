package radio.rabble.android.data

import android.webkit.CookieManager

// Thin accessor over the WebView's cookie store.
class SessionStore(private val baseUrl: String) {
    private val manager: CookieManager get() = CookieManager.getInstance()

    // Returns the cookies stored for baseUrl, or null if there are none.
    fun cookieHeader(): String? {
        val header = manager.getCookie(baseUrl)
        return header?.takeIf { it.isNotBlank() }
    }

    fun hasSession(): Boolean = cookieHeader()?.contains(SESSION_COOKIE) == true

    fun clear() {
        // Removes every cookie in the store, not just baseUrl's; flush then writes the removal to
        // persistent storage.
        manager.removeAllCookies(null)
        manager.flush()
    }

    companion object {
        const val SESSION_COOKIE = "bs_spaces_session"
    }
}
