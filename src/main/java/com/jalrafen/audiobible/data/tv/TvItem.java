package com.jalrafen.audiobible.data.tv;

/**
 * One card of a leanback row. A positive icon (drawable resource id) is shown instead of the
 * image URL.
 */
public class TvItem {
    private final String _title;
    private final String _subTitle;
    private final String _imageUrl;
    private final int _icon;
    private final long _id;

    public TvItem(String title, String subTitle, String imageUrl, int icon, long id) {
        _title = title;
        _subTitle = subTitle;
        _imageUrl = imageUrl;
        _icon = icon;
        _id = id;
    }

    public String getTitle() {
        return _title;
    }

    public String getSubTitle() {
        return _subTitle;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    public int getIcon() {
        return _icon;
    }

    public long getId() {
        return _id;
    }
}
