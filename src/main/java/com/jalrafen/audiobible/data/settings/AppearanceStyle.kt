package com.jalrafen.audiobible.data.settings

/**
 * Identifies the app appearance styles.
 */
enum class AppearanceStyle {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal-based values.
     */
    SYSTEM,
    LIGHT,
    DARK,
}
