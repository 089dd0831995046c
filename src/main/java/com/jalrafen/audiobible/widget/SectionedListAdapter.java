package com.jalrafen.audiobible.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrafen.audiobible.R;

import java.util.ArrayList;
import java.util.List;

/**
 * ListView adapter of titled sections. Each section with a non-null title starts with a header row,
 * which cannot be clicked; getItem returns the ItemInfo of an item row and the title of a header
 * row.
 */
public class SectionedListAdapter extends BaseAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    /**
     * One row. Subclasses carry what a click needs; getItemId returns id.
     */
    public static class ItemInfo {
        public final String title;
        public final String subtitle;
        /**
         * Drawable shown before the title; 0 or less means none.
         */
        public final int iconResource;
        public final long id;

        public ItemInfo(final String title, final String subtitle, final int iconResource, final long id) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconResource = iconResource;
            this.id = id;
        }

        public ItemInfo(final String title, final String subtitle, final int iconResource, final int id) {
            this(title, subtitle, iconResource, (long) id);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Fields">

    private final LayoutInflater _inflater;
    /**
     * Header titles (String) and ItemInfo rows, in display order.
     */
    private final List<Object> _rows = new ArrayList<>();

    // </editor-fold>

    public SectionedListAdapter(final Context context) {
        _inflater = LayoutInflater.from(context);
    }

    /**
     * A null title adds the items without a header row.
     */
    public void addSection(final String title, final List<? extends ItemInfo> items) {
        if (title != null) {
            _rows.add(title);
        }
        _rows.addAll(items);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return _rows.size();
    }

    @Override
    public Object getItem(final int position) {
        return _rows.get(position);
    }

    @Override
    public long getItemId(final int position) {
        final Object row = _rows.get(position);

        return row instanceof ItemInfo ? ((ItemInfo) row).id : -1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        return _rows.get(position) instanceof ItemInfo ? TYPE_ITEM : TYPE_HEADER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final Object row = _rows.get(position);

        if (row instanceof ItemInfo) {
            if (view == null) {
                view = _inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            final ItemInfo info = (ItemInfo) row;
            final TextView titleView = view.findViewById(android.R.id.text1);
            final TextView subtitleView = view.findViewById(android.R.id.text2);

            titleView.setText(info.title);
            titleView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                info.iconResource > 0 ? info.iconResource : 0, 0, 0, 0);
            subtitleView.setText(info.subtitle);
            subtitleView.setVisibility(TextUtils.isEmpty(info.subtitle) ? View.GONE : View.VISIBLE);
        } else {
            if (view == null) {
                view = _inflater.inflate(R.layout.list_section_header, parent, false);
            }

            ((TextView) view.findViewById(R.id.list_section_header_text_view)).setText((String) row);
        }

        return view;
    }
}
