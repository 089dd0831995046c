/*
 * Stand-in for Section of the SectionedRecyclerViewAdapter library
 * (io.github.luizgrp.sectionedrecyclerviewadapter), which no registry serves. A small working
 * replacement: a section is an optional header row followed by its content rows.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {
    private final SectionParameters _parameters;

    public Section(SectionParameters sectionParameters) {
        _parameters = sectionParameters;
    }

    public final boolean hasHeader() {
        return _parameters.headerResourceId != null;
    }

    public final int getItemResourceId() {
        return _parameters.itemResourceId;
    }

    public final Integer getHeaderResourceId() {
        return _parameters.headerResourceId;
    }

    /**
     * Rows this section takes in the adapter: its content items plus one for the header.
     */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /**
     * @param position the index among this section's content items (the header not counted)
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("getHeaderViewHolder is not implemented");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }
}
