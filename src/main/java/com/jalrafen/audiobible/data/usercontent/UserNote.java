/*
 * Attaches note text to a Bible position.
 */
package com.jalrafen.audiobible.data.usercontent;

import com.jalrafen.audiobible.data.bible.BiblePosition;

public class UserNote extends UserContent {
    public BiblePosition position;
    public String text;
}
