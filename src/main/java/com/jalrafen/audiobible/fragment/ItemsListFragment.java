/*
 * Shows feed items as cards, or in new-style category mode as wide image-only banner cards.
 * createAdapter hands the items to ItemsAdapter, which relies on AnimatedRecyclerViewAdapter for
 * item storage, getItem, indexOf and the context. Binding stores each item in its card's tag, and
 * a tap on any card goes through the adapter's listener to push with that item.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.parser.Parser;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.parser.item.NewsItem;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.PixelUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;
import com.jalrafen.audiobible.widget.AspectRatioCardView;
import com.jalrafen.audiobible.widget.FSImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment to display a list of FeedItems.
 */
public class ItemsListFragment
        extends ItemsListAbsFragment
        implements Parser.ParserListener
{
    /**
     * Not final because new-style mode inflates the category card layout, whose image view has
     * another id; binding in that mode sets only the image, so the text views are never touched
     * there.
     */
    private static class ItemViewHolder
            extends RecyclerView.ViewHolder
    {
        public FSImageView      imageView;
        public final TextView   titleTextView;
        public final TextView   pubDateTextView;
        public final TextView   descriptionTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.items_list_item_card_image_view);
            if (imageView == null) {
                imageView = itemView.findViewById(R.id.items_list_category_card_image_view);
            }
            titleTextView = itemView.findViewById(R.id.items_list_item_card_title_text_view);
            pubDateTextView = itemView.findViewById(R.id.items_list_item_card_pub_date_text_view);
            descriptionTextView = itemView.findViewById(R.id.items_list_item_card_description_text_view);
        }
    }

    private static class ItemsAdapter
            extends AnimatedRecyclerViewAdapter<FeedItem, ItemViewHolder>
            implements View.OnClickListener
    {
        public interface OnItemClickListener {
            void    onItemClick(int viewId, int position, FeedItem item);
        }

        private final LayoutInflater        _inflater;
        private final boolean               _displayAsNewStyleCategory;

        private OnItemClickListener         _listener;

        public ItemsAdapter(Context context, boolean displayAsNewStyleCategory) {
            super(context);

            _inflater = LayoutInflater.from(context);
            _displayAsNewStyleCategory = displayAsNewStyleCategory;
        }

        public void setOnItemClickListener(OnItemClickListener l) {
            _listener = l;
        }

        //region RecyclerView.Adapter overrides

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View        view;

            // New-style mode reuses the category card so items look like category banners;
            // otherwise the standard item card with title, date and summary is used.
            if (_displayAsNewStyleCategory) {
                view = _inflater.inflate(R.layout.card_items_list_category, parent, false);
            }
            else {
                view = _inflater.inflate(R.layout.card_items_list_item, parent, false);
            }
            ItemViewHolder holder = new ItemViewHolder(view);
            // Set once per holder rather than per bind, so every card is clickable regardless of
            // the item it shows.
            holder.itemView.setOnClickListener(this);

            if (_displayAsNewStyleCategory) {
                float           aspectRatio = 2.8f;     // category cell aspect (w/h) -- 560w x 200h

                ((AspectRatioCardView) view).setAspectRatio(aspectRatio);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {

            FeedItem    item = getItem(position);
            String      imageURL = getAppropriateImage(item);

            // Banner cards show only the image, with no placeholder or size hint, on a transparent
            // card with no shadow.
            if (_displayAsNewStyleCategory) {
                holder.imageView.setImageURL(imageURL);

                ((AspectRatioCardView) holder.itemView).setCardBackgroundColor(Color.TRANSPARENT);
                ((AspectRatioCardView) holder.itemView).setCardElevation(0.0f);
            }
            else {
                // Standard cards load the image at 112 by 112 dp with a placeholder chosen by item
                // type.
                holder.imageView.setImageURL(imageURL, getPlaceholderResource(item), PixelUtils.fromDip(112), PixelUtils.fromDip(112), null);
                holder.titleTextView.setText(item.getName());
                holder.pubDateTextView.setText(dateToString(item.getPubDate()));

                if (item.getSummary() != null) {
                    holder.descriptionTextView.setVisibility(View.VISIBLE);
                    holder.descriptionTextView.setText(item.getSummary());
                }
                else
                    holder.descriptionTextView.setVisibility(View.INVISIBLE);
            }
            // The tag carries the item to onClick, which reads it back from the view.
            holder.itemView.setTag(item);
        }
        //endregion

        // region OnClickListener interface

        @Override
        public void onClick(View v) {
            notifyClick(v.getId(), (FeedItem) v.getTag());
        }
        //endregion

        //region Private methods

        private void   notifyClick(int id, FeedItem item) {
            // The reported position comes from the base class indexOf for the tapped item.
            if (_listener != null)
                _listener.onItemClick(id, indexOf(item), item);
        }

        private String  dateToString(Date pubDate) {

            // A present date becomes the locale's medium date and its time format on two lines; a
            // null date returns null, leaving the text view empty.
            if (pubDate != null) {

                DateFormat  mediumDateFormat = android.text.format.DateFormat.getMediumDateFormat(getContext());
                DateFormat  timeFormat = android.text.format.DateFormat.getTimeFormat(getContext());

                return mediumDateFormat.format(pubDate) + "\n" + timeFormat.format(pubDate);
            }
            return null;
        }

        /**
         * News items and audio or video media get their own placeholders; any other item or media
         * type returns 0.
         */
        private int getPlaceholderResource(FeedItem item) {

            if (item instanceof NewsItem)
                return R.drawable.ic_news_placeholder;
            else if (item instanceof MediaItem) {
                MediaItem   mediaItem = (MediaItem) item;

                if (mediaItem.getType() == MediaItem.MediaType.AUDIO)
                    return R.drawable.ic_audio_placeholder;
                else if (mediaItem.getType() == MediaItem.MediaType.VIDEO)
                    return R.drawable.ic_video_placeholder;
            }
            return 0;
        }

        /**
         * In dark mode the dark image wins when present; otherwise the light image, and only when
         * that is null, the generic image URL.
         */
        private String      getAppropriateImage(FeedItem item) {

            if (DeviceUtils.isDarkMode() && item.getDarkImageURL() != null)
                return item.getDarkImageURL();
            else if (item.getLightImageURL() != null)
                return item.getLightImageURL();
            else
                return item.getImageURL();
        }
        //endregion
    }

    //region Base class methods

    @Override
    protected RecyclerView.Adapter<?> createAdapter(ArrayList<FeedItem> items) {

        ItemsAdapter     adapter = new ItemsAdapter(getActivity(), displayAsNewStyleCategory());
        // Items go in before the listener is set; every tap opens the tapped item through push.
        adapter.setItems(items);
        adapter.setOnItemClickListener((viewId, position, item) -> push(item));

        return adapter;
    }
    //endregion
}
