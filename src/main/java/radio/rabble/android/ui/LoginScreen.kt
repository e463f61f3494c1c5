package radio.rabble.android.ui

import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.viewinterop.AndroidView
import radio.rabble.android.R
import radio.rabble.android.data.Diagnostics
import radio.rabble.android.data.SessionStore

/**
 * The server's sign-in page in a WebView. The page sets the session cookie in the WebView's cookie
 * store, which [SessionStore] reads; once it holds a session, [onLoggedIn] runs, once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoginScreen(baseUrl: String, session: SessionStore, onLoggedIn: () -> Unit) {
    LaunchedEffect(Unit) { Diagnostics.screen = "login" }
    // Pages can finish more than once (redirects), so sign-in is reported only the first time.
    var done by remember { mutableStateOf(false) }
    val loggedIn by rememberUpdatedState(onLoggedIn)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.login_title)) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = RabbleColors.bg),
            )
        },
        containerColor = RabbleColors.bg,
    ) { padding ->
        AndroidView(
            modifier = Modifier.fillMaxSize().padding(padding),
            factory = { context ->
                CookieManager.getInstance().setAcceptCookie(true)
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            if (!done && session.hasSession()) {
                                done = true
                                loggedIn()
                            }
                        }
                    }
                    loadUrl("$baseUrl/login")
                }
            },
        )
    }
}
