package com.jalrafen.audiobible.storage;

/**
 * A place the app can keep its content: the root folder of the app's files on one storage volume.
 */
public class StorageLocation {

    public enum Type {
        INTERNAL,
        EXTERNAL
    }

    private final String _path;
    private final Type _type;

    public StorageLocation(String path, Type type) {
        _path = path;
        _type = type;
    }

    public String getPath() {
        return _path;
    }

    public Type getType() {
        return _type;
    }

    @Override
    public String toString() {
        return _type + " (" + _path + ")";
    }
}
