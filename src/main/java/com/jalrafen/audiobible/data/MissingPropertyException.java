/*
 * Checked exception naming a missing or invalid property, with an optional detail message and an
 * optional cause; the shorter constructors chain down to the full one with nulls.
 */
package com.jalrafen.audiobible.data;

public class MissingPropertyException extends Exception {

    public MissingPropertyException(String property) {
        this(property, null);
    }

    public MissingPropertyException(String property, String msg) {
        this(property, msg, null);
    }

    public MissingPropertyException(String property, String msg, Exception e) {
        // For property "title" and msg "bad value" the message is "Missing or invalid property:
        // 'title'" then a newline and "bad value"; a null msg leaves only the first part.
        super("Missing or invalid property: '" + property + "'" + (msg != null ? "\n" + msg : ""), e);
    }
}
