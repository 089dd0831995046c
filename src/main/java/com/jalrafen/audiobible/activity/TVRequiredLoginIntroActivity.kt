/*
 * Presents the TV sign-in gate: an intro screen with sign-up, sign-in and learn-more buttons. The
 * activity logs an analytics view event, then hosts the Intro composable and passes it three
 * callbacks that each start another activity. Sign-up and sign-in open the same sign-in activity
 * and differ only in the mode extra. Intro draws a logo, an HTML-formatted message, a faded
 * divider, the buttons and a footer with the support address and app version. It gives the sign-up
 * button focus when first shown.
 */
package com.jalrafen.audiobible.activity

import android.content.Intent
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import com.jalrafen.audiobible.compose.TVButton
import com.jalrafen.audiobible.compose.toAnnotatedString
import com.jalrafen.audiobible.data.settings.AppSettings
import com.jalrafen.audiobible.util.AnalyticsTracker

class TVRequiredLoginIntroActivity : TvActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sent on each onCreate, so a recreated activity, for example after a configuration
        // change, logs the view again.
        AnalyticsTracker.Tracker().sendEventWithCategory("tv_required_login", "intro_viewed", "", 0)

        setContent {
            // Callbacks are passed by position in the order sign-up, sign-in, learn-more, matching
            // Intro's parameters.
            Intro(
                { performSignUp() },
                { performSignIn() },
                { performLearnMore() },
            )
        }
    }

    private fun performSignUp() {
        var intent = Intent(this@TVRequiredLoginIntroActivity, TVRequiredLoginSignInActivity::class.java)
        // The mode extra tells TVRequiredLoginSignInActivity which flow to show: modeSignUp here,
        // modeSignIn in performSignIn.
        intent.putExtra("mode", "modeSignUp")
        startActivity(intent)
    }

    private fun performSignIn() {
        var intent = Intent(this, TVRequiredLoginSignInActivity::class.java)
        intent.putExtra("mode", "modeSignIn")
        startActivity(intent)
    }

    private fun performLearnMore() {
        // Opens the explanatory screen without any extras.
        val intent = Intent(this@TVRequiredLoginIntroActivity, TVRequiredLoginMoreInfoActivity::class.java)
        startActivity(intent)
    }
}

/**
 * The default no-op callbacks let the preview render Intro without an activity.
 */
@Composable
fun Intro(
    onSignUp: () -> Unit = {},
    onSignIn: () -> Unit = {},
    onLearnMore: () -> Unit = {},
) {
    // Remembered so the same requester survives recomposition and stays attached to the sign-up
    // button.
    val onSignUpRequester = remember { FocusRequester() }
    Column(
        modifier = Modifier
            .background(
                brush = Brush.verticalGradient(colors = listOf(Color(40, 40, 40), Color(20, 20, 20)))
            )
            .padding(top = 54.dp, bottom = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(
            painter = painterResource(id = R.drawable.required_login_logo),
            contentDescription = "logo",
            modifier = Modifier
                .size(width = 148.dp, height = 57.dp)
        )
        Spacer(modifier = Modifier.height(120.dp))
        // The message resource holds HTML markup; it is parsed into a Spanned and converted with
        // toAnnotatedString so Compose Text can show its styling.
        Text(
            text = HtmlCompat.fromHtml(
                stringResource(id = R.string.tv_required_login_intro_message),
                HtmlCompat.FROM_HTML_MODE_COMPACT
            ).toAnnotatedString(),
            color = Color.White,
            fontSize = 18.sp,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // A gradient going from alpha 0 to 255 and back to 0 makes the divider fade out at both
        // ends.
        Divider(
            modifier = Modifier
                .width(582.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color(188, 188, 188, 0),
                            Color(188, 188, 188, 255),
                            Color(188, 188, 188, 0)
                        )
                    )
                ),
        )
        Spacer(modifier = Modifier.height(20.dp))
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // This button carries the focus requester, so the effect at the end of Intro moves
            // focus here.
            TVButton(
                onClick = onSignUp,
                backgroundColor = Color(15, 15, 15),
                focusedBackgroundColor = Color(232, 0, 0),
                modifier = Modifier
                    .width(155.dp)
                    .focusRequester(onSignUpRequester),
            ) {
                Text(text = stringResource(R.string.tv_required_login_sign_up), color = Color.White)
            }
            Spacer(modifier = Modifier.width(8.dp))
            TVButton(
                onClick = onSignIn,
                backgroundColor = Color(15, 15, 15),
                focusedBackgroundColor = Color(232, 0, 0),
                modifier = Modifier
                    .width(155.dp),
            ) {
                Text(text = stringResource(R.string.tv_required_login_sign_in), color = Color.White)
            }
        }

        // The learn-more button sits alone below the sign-up and sign-in row, centred by the
        // column.
        TVButton(
            onClick = onLearnMore,
            backgroundColor = Color(15, 15, 15),
            focusedBackgroundColor = Color(232, 0, 0),
            modifier = Modifier
                .width(200.dp),
        ) {
            Text(text = stringResource(R.string.tv_required_login_learn_more), color = Color.White)
        }
        // The weighted spacer takes the leftover height, which pushes the footer row to the bottom
        // of the screen.
        Spacer(modifier = Modifier.weight(1f))
        // SpaceBetween puts the support text at the left edge and the version at the right, inside
        // 48 dp side margins.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 48.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,

        ) {
            Text(
                text = "Support Email: support@app.example",
                color = Color(86, 86, 86),
                fontSize = 16.sp,
            )
            Text(
                text = "Version ${getCurrentVersion()}",
                color = Color(86, 86, 86),
                fontSize = 16.sp,
            )
        }
    }

    // Give the sign-up button the initial focus
    LaunchedEffect(Unit) {
        // The effect runs after the first composition, when the requester is already attached;
        // keying it on Unit stops later recompositions from moving focus back.
        onSignUpRequester.requestFocus()
    }
}

/**
 * A 1280 by 720 dp canvas previews the layout at TV screen size.
 */
@Preview(showBackground = true, widthDp = 1280, heightDp = 720)
@Composable
fun IntroPreview() {
    Intro()
}

/**
 * Private to this file, so it does not clash with the same-named helper in the more-info screen.
 * In previews LocalInspectionMode is true and a placeholder is returned instead of reading
 * AppSettings.
 */
@Composable
private fun getCurrentVersion(): String {
    if (LocalInspectionMode.current) {
        return "XX.00.00"
    }
    return AppSettings.getString("currentVersion")
}
