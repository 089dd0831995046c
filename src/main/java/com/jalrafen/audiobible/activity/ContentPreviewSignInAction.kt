/*
 * Two-argument callback for a username and password that does nothing when invoked.
 */
package com.jalrafen.audiobible.activity

internal object ContentPreviewSignInAction : Function2<String, String, Unit> {

    override fun invoke(username: String, password: String) {
    }

}
