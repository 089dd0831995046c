package com.jalrafen.audiobible.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import com.jalrafen.audiobible.util.AnalyticsTracker

/**
 * TV entry screen for the required login; each Intro callback opens the matching screen.
 */
class TVRequiredLoginIntroActivity : TvActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sent on every onCreate, so recreation after a configuration change counts again.
        AnalyticsTracker.Tracker().sendEventWithCategory("tv_required_login", "intro_viewed", "", 0)

        setContent {
            Intro(
                { performSignUp() },
                { performSignIn() },
                { performLearnMore() },
            )
        }
    }

    private fun performSignUp() {
        var intent = Intent(this@TVRequiredLoginIntroActivity, TVRequiredLoginSignInActivity::class.java)
        // Sign-up and sign-in share one activity; the mode extra tells the flows apart.
        intent.putExtra("mode", "modeSignUp")
        startActivity(intent)
    }

    private fun performSignIn() {
        var intent = Intent(this, TVRequiredLoginSignInActivity::class.java)
        intent.putExtra("mode", "modeSignIn")
        startActivity(intent)
    }

    private fun performLearnMore() {
        val intent = Intent(this@TVRequiredLoginIntroActivity, TVRequiredLoginMoreInfoActivity::class.java)
        startActivity(intent)
    }
}
