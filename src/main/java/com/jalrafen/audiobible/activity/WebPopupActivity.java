package com.jalrafen.audiobible.activity;

/**
 * The web screen shown as a popup window over the calling screen. It reads the same extras as
 * WebActivity; the popup look comes from the theme it is declared with.
 */
public class WebPopupActivity extends WebActivity {
}
