/*
 * Stand-in for SectionedRecyclerViewAdapter of the SectionedRecyclerViewAdapter library
 * (io.github.luizgrp.sectionedrecyclerviewadapter), which no registry serves. A small working
 * replacement: it lays the added sections one after another and maps each adapter position to
 * its section and to the header or a content index within it.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPES_PER_SECTION = 2;

    private final List<Section> _sections = new ArrayList<>();

    public void addSection(Section section) {
        _sections.add(section);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : _sections) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    /**
     * Each section has its own pair of view types, so rows of different sections never share a
     * recycled holder built from another section's layout.
     */
    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (int index = 0; index < _sections.size(); index++) {
            Section section = _sections.get(index);
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                boolean header = section.hasHeader() && position == start;
                return index * VIEW_TYPES_PER_SECTION + (header ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = _sections.get(viewType / VIEW_TYPES_PER_SECTION);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType % VIEW_TYPES_PER_SECTION == VIEW_TYPE_HEADER) {
            View view = inflater.inflate(section.getHeaderResourceId(), parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.getItemResourceId(), parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (Section section : _sections) {
            int total = section.getSectionItemsTotal();
            if (position < start + total) {
                int local = position - start;
                if (section.hasHeader()) {
                    if (local == 0) {
                        section.onBindHeaderViewHolder(holder);
                        return;
                    }
                    local--;
                }
                section.onBindItemViewHolder(holder, local);
                return;
            }
            start += total;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
