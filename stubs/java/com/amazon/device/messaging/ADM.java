/*
 * Stand-in for Amazon Device Messaging's ADM class (the ADM SDK jar is not served by any
 * registry). Only the members the app calls. No push service exists here: ADM reports itself
 * unsupported, has no registration id, and startRegister does nothing.
 */
package com.amazon.device.messaging;

import android.content.Context;

public class ADM
{
    public ADM(Context context)
    {
    }

    public boolean isSupported()
    {
        return false;
    }

    public String getRegistrationId()
    {
        return null;
    }

    public void startRegister()
    {
    }
}
