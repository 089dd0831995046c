package com.jalrafen.audiobible.data.usercontent;

/**
 * A user tag. Tags read from the store are equal when they have the same id.
 */
public class Tag extends UserContent {
    public String name;
    public String name_lower;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Tag))
            return false;
        return id >= 0 && id == ((Tag) o).id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }
}
