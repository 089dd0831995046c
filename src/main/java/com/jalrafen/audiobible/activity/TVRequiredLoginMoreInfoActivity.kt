/*
 * Shows the TV sign-in explanation screen, which the intro screen's learn-more button opens. The
 * activity logs an analytics view event and hosts InfoPane. InfoPane stacks the logo, a faded
 * divider, an opening paragraph, two HTML-formatted steps, a closing paragraph and a footer with
 * the support address and version. The screen has no buttons or callbacks of its own.
 */
package com.jalrafen.audiobible.activity

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.text.HtmlCompat
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.compose.toAnnotatedString
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.util.AnalyticsTracker

class TVRequiredLoginMoreInfoActivity : TvActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Logged on every onCreate, including recreations after configuration changes.
        AnalyticsTracker.Tracker().sendEventWithCategory("tv_required_login", "more_info_viewed", "", 0)

        setContent {
            InfoPane()
        }
    }
}

@Composable
private fun InfoPane() {
    // Uses the same gradient, padding and alignment as the intro screen, with the colours written
    // as ARGB hex literals.
    Column (
        modifier = Modifier
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xff282828), Color(0xff141414))
                )
            )
            .padding(top = 54.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.required_login_logo),
            contentDescription = "logo",
            modifier = Modifier.size(148.dp, 57.dp),
        )
        Spacer(modifier = Modifier.height(28.dp))
        // The first and last gradient colours have alpha 00, so the divider fades out toward both
        // ends.
        Divider(modifier = Modifier
            .width(582.dp)
            .background(Brush.horizontalGradient(
                listOf(
                    Color(0x00BCBCBC), Color(0xFFBCBCBC), Color(0x00BCBCBC)
                )
            )))
        Spacer(modifier = Modifier.height(20.dp))
        // The framing paragraphs are 710 dp wide, while the two steps below are narrowed to 482 dp
        // and read as a narrower centred block.
        Text(
            text = stringResource(id = R.string.tv_required_login_more_info_part_1),
            color = Color.White,
            fontSize = 18.sp,
            modifier = Modifier.width(710.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Step texts are HTML resources parsed to Spanned and converted with toAnnotatedString;
        // the two steps follow each other with no spacer between them.
        Text(
            text = HtmlCompat.fromHtml(
                stringResource(id = R.string.tv_required_login_more_info_part_2_step_1),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            ).toAnnotatedString(),
            color = Color.White,
            fontSize = 18.sp,
            modifier = Modifier.width(482.dp)
        )
        Text(
            text = HtmlCompat.fromHtml(
                stringResource(id = R.string.tv_required_login_more_info_part_2_step_2),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            ).toAnnotatedString(),
            color = Color.White,
            fontSize = 18.sp,
            modifier = Modifier.width(482.dp)
        )
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            text = stringResource(id = R.string.tv_required_login_more_info_part_3),
            color = Color.White,
            fontSize = 18.sp,
            modifier = Modifier.width(710.dp)
        )
        // Takes the remaining height so the footer sits at the bottom of the screen.
        Spacer(modifier = Modifier.weight(1f))
        Row (
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp, vertical = 0.dp)
        ) {
            Text(
                text = "Support Email: support@apps.example",
                color = Color(0xff565656),
                fontSize = 16.sp
            )
            // getCurrentVersion here resolves to this file's private helper below, not to the one
            // in the intro screen's file.
            Text(
                text = "Version ${getCurrentVersion()}",
                color = Color(0xff565656),
                fontSize = 16.sp
            )
        }
    }
}

@Composable
@Preview
private fun ContentPreview() {
    InfoPane()
}

// Previews have no settings to read, so a placeholder version is shown there.
@Composable
private fun getCurrentVersion(): String {
    // Outside previews, the version comes from the currentVersion key in AppSettings.
    return if (LocalInspectionMode.current) {
        "XX.00.00"
    } else {
        AppSettings.getString("currentVersion")
    }
}
