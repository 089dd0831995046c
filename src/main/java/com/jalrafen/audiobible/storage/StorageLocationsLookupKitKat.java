package com.jalrafen.audiobible.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the storage locations with the per-app folders that Android (4.4 on) gives each volume:
 * the internal files folder first, then the files folder of each mounted external volume.
 */
public class StorageLocationsLookupKitKat {

    private StorageLocationsLookupKitKat() {
    }

    public static ArrayList<StorageLocation> getStorageLocations(Context context) {
        ArrayList<StorageLocation> locations = new ArrayList<>();
        locations.add(new StorageLocation(context.getFilesDir().getAbsolutePath(), StorageLocation.Type.INTERNAL));

        // An entry is null while its volume is unavailable.
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir != null && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(dir))) {
                locations.add(new StorageLocation(dir.getAbsolutePath(), StorageLocation.Type.EXTERNAL));
            }
        }
        return locations;
    }
}
