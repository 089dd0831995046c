package com.jalrafen.audiobible.login;

/**
 * A purchase, rental or subscription that the login server has on record for the user or the
 * device. Times are in milliseconds since the epoch; 0 means not set.
 */
public class RegisteredItem
{
    public String sku;
    public String downloadToken;
    public String receipt;

    public boolean rented;
    public long rentedDateMS;
    public long rentalExpiresMS;
    public long rentalStartedMS;
    public long rentalPeriodDays;
    public long rentalWatchHours;

    public long expirationMS;
}
