package com.jalrafen.fscommon.AppContent;

/**
 * Thrown when JSON cannot be read as an app-content item of the expected type.
 */
public class InvalidAppContentItemException extends Exception
{
    public InvalidAppContentItemException(String message)
    {
        super(message);
    }
}
