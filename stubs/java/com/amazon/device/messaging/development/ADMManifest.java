/*
 * Stand-in for Amazon Device Messaging's ADMManifest check (the ADM SDK jar is not served by any
 * registry). There is no ADM here to check the manifest against, so it accepts any manifest.
 */
package com.amazon.device.messaging.development;

import android.content.Context;

public final class ADMManifest
{
    private ADMManifest()
    {
    }

    public static void checkManifestAuthoredProperly(Context context)
    {
    }
}
