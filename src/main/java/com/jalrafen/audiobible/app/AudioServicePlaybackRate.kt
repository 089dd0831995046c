package com.jalrafen.audiobible.app

/**
 * Represents a playback rate.  Container for the values
 */
class AudioServicePlaybackRate(val rate: Float, val label: String)
