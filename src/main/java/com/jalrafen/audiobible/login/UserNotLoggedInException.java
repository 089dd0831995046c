package com.jalrafen.audiobible.login;

/**
 * Thrown by the account calls of LoginManager when no user is logged in. The message names the
 * email address the session last held, which may be null.
 */
public class UserNotLoggedInException extends Exception
{
    public UserNotLoggedInException(String emailAddress)
    {
        super("User not logged in: " + emailAddress);
    }
}
