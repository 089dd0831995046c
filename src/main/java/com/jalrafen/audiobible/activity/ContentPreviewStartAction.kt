/*
 * No-argument callback whose invoke has an empty body, so calling it has no effect.
 */
package com.jalrafen.audiobible.activity

internal object ContentPreviewStartAction : Function0<Unit> {

    override fun invoke(): Unit {
    }

}
