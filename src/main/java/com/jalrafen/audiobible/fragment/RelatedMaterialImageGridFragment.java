/*
 * Builds a grid of image thumbnails from a JSON file whose path arrives in the fragment's "file"
 * argument, and opens the full image when a card is tapped. createAdapter reads the file's "items"
 * array into ImageInfo records, joining each entry's thumb and file paths to the JSON file's own
 * directory. ImagesAdapter inflates a card per item, decodes the thumbnail from its path on bind,
 * and keeps the item as the card's tag. A tap reads that tag back, recomputes the item's position
 * and calls the listener, which passes the file and name to the inherited push. The column count
 * comes from a resource integer and is re-read whenever the configuration changes.
 */
package com.jalrafen.audiobible.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.widget.AnimatedRecyclerViewAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedMaterialImageGridFragment extends RelatedMaterialFragment {
    private final Logger _logger = LoggerFactory.getLogger(RelatedMaterialImageGridFragment.class);

    /**
     * Kept as a field so onConfigurationChanged can replace its layout manager; it stays null
     * until onCreateView runs.
     */
    private RecyclerView _recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Resources resources = getResources();
        // The view is built in code rather than inflated, and only its left and right sides get
        // padding.
        _recyclerView = new RecyclerView(requireActivity());
        _recyclerView.setBackgroundColor(resources.getColor(R.color.default_background_color, null));
        _recyclerView.setPadding(resources.getDimensionPixelSize(R.dimen.image_grid_horizontal_margin), 0, getResources().getDimensionPixelSize(R.dimen.image_grid_horizontal_margin), 0);
        Bundle arguments = getArguments();
        // Without arguments the grid gets neither a layout manager nor an adapter, so it shows
        // nothing.
        if (arguments != null) {
            _recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), resources.getInteger(R.integer.image_grid_column_count)));
            // createAdapter can return null, in which case the grid stays empty.
            _recyclerView.setAdapter(createAdapter(arguments.getString("file")));
        }
        return _recyclerView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new GridLayoutManager is needed because the column count is read only when one is
        // constructed; re-reading the resource lets a value meant for the new configuration take
        // effect.
        if (_recyclerView != null) _recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.image_grid_column_count)));
    }

    /**
     * Returns null when file is null, when reading or parsing throws, or when there is no "items"
     * array, while an empty array still yields an adapter with no items. For example, an entry
     * {"name":"Map","thumb":"t.png","file":"m.png"} in a file under directory D becomes an
     * ImageInfo named "Map" with thumb combine(D, "t.png") and file combine(D, "m.png").
     */
    private RecyclerView.Adapter<?> createAdapter(String file) {
        ImagesAdapter adapter = null;
        if (file != null) {
            try {
                // Any exception from reading or parsing is caught below and logged, leaving
                // adapter null.
                JSONObject object = new JSONObject(FileUtils.read(file));
                JSONArray items = object.optJSONArray("items");
                String parentDir = FileUtils.getParentDir(file);
                ArrayList<ImageInfo> list = new ArrayList<>();
                if (items != null) {
                    for (int i = 0; i < items.length(); ++i) {
                        // Entries that are not JSON objects are skipped; a missing key gives
                        // optString's empty string, which is still combined with parentDir.
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            ImageInfo info = new ImageInfo();
                            info.name = item.optString("name");
                            info.thumb = FileUtils.combine(parentDir, item.optString("thumb"));
                            info.file = FileUtils.combine(parentDir, item.optString("file"));
                            list.add(info);
                        }
                    }
                    adapter = new ImagesAdapter(getActivity());
                    adapter.addItems(list);
                    adapter.setOnItemClickListener((id, position, info) -> {
                        // The lambda's id and position arguments go unused; only the tapped item's
                        // file and name are passed on.
                        if (info.file != null) push(info.file, info.name);
                    });
                }
            }
            catch (Exception e) {
                _logger.error("Failed to read '" + file + "'.", e);
            }
        }
        return adapter;
    }

    /**
     * thumb and file already hold paths resolved against the JSON file's directory, so no further
     * joining is needed at bind or click time.
     */
    private static class ImageInfo {
        public String name;
        public String thumb;
        public String file;
    }

    /**
     * Looks up the card's image and caption views once per inflated card, so binding doesn't
     * search the view tree again.
     */
    private static class ImageViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final TextView textView;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.related_material_image_card_image_view);
            textView = itemView.findViewById(R.id.related_material_image_card_text_view);
        }
    }

    /**
     * Item storage, getItem, indexOf and addItems come from the AnimatedRecyclerViewAdapter base;
     * the adapter itself is the single click listener shared by every card.
     */
    private static class ImagesAdapter extends AnimatedRecyclerViewAdapter<ImageInfo, ImageViewHolder> implements View.OnClickListener {
        public interface OnItemClickListener {
            void onItemClick(int id, int position, ImageInfo image);
        }

        private final LayoutInflater _inflater;
        private OnItemClickListener _listener;

        public ImagesAdapter(Context context) {
            super(context);
            _inflater = LayoutInflater.from(context);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            _listener = listener;
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = _inflater.inflate(R.layout.card_related_material_image, parent, false);
            ImageViewHolder holder = new ImageViewHolder(view);
            // One listener serves all cards, so the tapped item is identified by the tag set in
            // onBindViewHolder rather than by the holder.
            holder.itemView.setOnClickListener(this);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
            ImageInfo item = getItem(position);
            // The thumbnail is decoded from disk on each bind; createFromPath returns null when
            // the file can't be decoded, which leaves the image empty.
            holder.imageView.setImageDrawable(BitmapDrawable.createFromPath(item.thumb));
            holder.textView.setText(item.name);
            // The tag must be reset on every bind because holders are recycled, and onClick relies
            // on it naming the item currently shown.
            holder.itemView.setTag(item);
        }

        @Override
        public void onClick(View view) {
            // The id passed on is that of the card's root view, and the position is looked up with
            // indexOf at click time instead of being captured at bind.
            notifyClick(view.getId(), (ImageInfo)view.getTag());
        }

        private void notifyClick(int viewId, ImageInfo info) {
            // With no listener set, clicks are ignored.
            if (_listener != null) _listener.onItemClick(viewId, indexOf(info), info);
        }
    }
}
