/*
 * Shows feed items as a fixed, non-scrolling vertical stack of category image cards and pushes the
 * tapped category. createAdapter treats every FeedItem as a CategoryItem; Guava's transform is a
 * lazy view, so the cast runs when the ArrayList copy iterates it, and a non-category item throws
 * ClassCastException there. setAdapter installs the layout manager before handing the adapter to
 * the parent class.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.widget.FSImageView;
import com.google.common.collect.Collections2;

import java.util.ArrayList;
import java.util.Collection;

public class StackedItemsListFragment extends ItemsListAbsFragment {

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<FeedItem> modelObjects) {
        CategoriesAdapter adapter = new CategoriesAdapter(getActivity());
        // The lambda casts each element only as the copy below iterates the view.
        Collection<CategoryItem> categories = Collections2.transform(modelObjects, input -> (CategoryItem) input);
        adapter.addCategories(new ArrayList<>(categories));
        // Clicks are forwarded to the inherited push with the tapped category.
        adapter.setOnItemClickListener((id, position, item) -> push(item));

        return adapter;
    }

    @Override
    protected void setAdapter(RecyclerView.Adapter<?> adapter) {
        // Vertical scrolling is switched off so the cards stay stacked inside the layout.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };

        // The layout manager is set before the adapter is attached.
        setLayoutManager(layoutManager);

        super.setAdapter(adapter);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_stacked_card_list;
    }


    private static class CategoryViewHolder extends RecyclerView.ViewHolder {

        public final FSImageView imageView;

        public CategoryViewHolder(View v) {
            super(v);

            imageView = v.findViewById(R.id.card_stacked_items_list_item_image_view);
        }

    }

    /**
     * The adapter itself is the click listener for every card; the category is recovered from the
     * card's tag.
     */
    private static class CategoriesAdapter extends RecyclerView.Adapter<CategoryViewHolder> implements View.OnClickListener {

        /**
         * Stored as Object but only ever filled with CategoryItem, which onBindViewHolder casts
         * back.
         */
        private final ArrayList<Object> _items = new ArrayList<>();
        private final LayoutInflater _inflater;
        private OnItemClickListener _itemClickListener;


        public CategoriesAdapter(Context c) {
            super();

            _inflater = LayoutInflater.from(c);
        }

        public void setOnItemClickListener(OnItemClickListener l) {
            _itemClickListener = l;
        }

        /**
         * Appends without notifying observers, so it is only used before the adapter is attached.
         */
        public void addCategories(ArrayList<CategoryItem> categories) {
            _items.addAll(categories);
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = _inflater.inflate(R.layout.card_stacked_items_list_item, parent, false);

            return new CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            CategoryItem category = (CategoryItem) _items.get(position);

            // The dynamic menu colours become the image background only when a dynamic menu is
            // configured.
            if(OrganizationSettings.getDynamicMenu() != null) {
                holder.imageView.setBackground(OrganizationSettings.getDynamicMenu().getColors());
            }

            // Clears any image left on a recycled holder, so an empty URL shows just the
            // background.
            holder.imageView.setImageDrawable(null);
            holder.itemView.setOnClickListener(this);
            holder.itemView.setTag(category);

            if(!TextUtils.isEmpty(category.getImageURL())) {
                holder.imageView.setImageURI(Uri.parse(category.getImageURL()), null);
            }
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        @Override
        public void onClick(View v) {
            CategoryItem c = (CategoryItem) v.getTag();
            notifyClick(v.getId(), c);
        }

        /**
         * The position is the index of the first equal element, or -1 if the category is not in
         * the list; nothing is sent when no listener is set.
         */
        private void notifyClick(int id, CategoryItem c) {
            if(_itemClickListener != null) {
                _itemClickListener.onItemClick(id, _items.indexOf(c), c);
            }
        }

        public interface OnItemClickListener {
            void onItemClick(int viewId, int position, CategoryItem category);
        }
    }
}
