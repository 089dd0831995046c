/*
 * Describes a store category with display images, an optional series-alias SKU and a settable
 * type. Equality, hashing and sorting use only the name, so the name must be non-null. Two
 * categories with the same name but different images count as the same.
 */
package com.jalrafen.resourcelib;

import android.text.TextUtils;

public class Category implements Comparable<Category> {

    private final String _name;
    private final String _imageUrl;
    private final String _bannerUrl;
    private final String _serialAliasSku;
    private String _type;

    public Category(String name, String imageUrl, String bannerUrl) {
        this(name, imageUrl, bannerUrl, null);
    }

    public Category(String name, String imageUrl, String bannerUrl, String serialAliasSku) {
        _name = name;
        _imageUrl = imageUrl;
        _serialAliasSku = serialAliasSku;

        _bannerUrl = bannerUrl;
    }

    public void setType(String type) {
        _type = type;
    }
    public String getType() { return _type; }

    public String getName() {
        return _name;
    }
    public String getImageURL() {
        return _imageUrl;
    }
    public String getBannerURL() {
        return _bannerUrl;
    }

    public String getSerialAliasSku() {
        return _serialAliasSku;
    }
    public boolean isSeriesAlias() {
        // TextUtils.isEmpty is true for both null and empty strings, so a category built with the
        // three-argument constructor is never an alias.
        return !TextUtils.isEmpty(_serialAliasSku);
    }

    // ---------- identity and ordering are based on the category name
    @Override
    public int hashCode() {
        return _name.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Category) {
            return _name.equals(((Category)o).getName());
        }
        return false;
    }

    @Override
    public int compareTo(Category another) {
        return _name.compareTo(another.getName());
    }
}
