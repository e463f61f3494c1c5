package radio.rabble.android.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import radio.rabble.android.BuildConfig
import radio.rabble.android.R
import radio.rabble.android.data.Diagnostics

/** Support page opened by the Support button. */
private const val KOFI_URL = "https://donate.example/support"

/**
 * About screen: an about card followed by a button that opens the support
 * page in the browser. Width is capped at [contentMaxWidth] and centred.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Read during composition because CompositionLocals can't be read inside the click lambda.
    val context = LocalContext.current
    // Keyed on Unit, so this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Diagnostics.screen = "about" }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { aboutTitle() },
                navigationIcon = {
                    IconButton(onClick = onBack) { BackArrowIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = RabbleColors.bg),
            )
        },
        containerColor = RabbleColors.bg,
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentAlignment = Alignment.TopCenter,
        ) {
            // widthIn comes before fillMaxWidth, so the column fills narrow screens but stops at
            // the cap on wide ones. The Box then centres it. The 16dp padding sits inside that
            // width, e.g. a 360dp-wide column leaves 328dp for content.
            Column(
                modifier = Modifier
                    .widthIn(max = contentMaxWidth)
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // --- About card ---
                Card { aboutCard() }
                // --- Support button: opens the support page ---
                Button(
                    onClick = {
                        try {
                            // Any app that handles web links can open the page. If none is
                            // installed, the exception is swallowed so tapping the button does
                            // nothing instead of crashing.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(KOFI_URL)),
                            )
                        } catch (e: ActivityNotFoundException) {
                            // No app can open the link — nothing to open.
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                ) { kofiButtonText() }
            }
        }
    }
}

@Composable
private fun aboutTitle() = Text(stringResource(R.string.about))

@Composable
private fun aboutCard() {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Wordmark()
        Text(stringResource(R.string.about_version, BuildConfig.VERSION_NAME), color = RabbleColors.textSecondary, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun kofiButtonText() = Text(stringResource(R.string.about_support_kofi))
