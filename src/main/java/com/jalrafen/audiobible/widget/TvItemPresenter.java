/*
 * Builds the Leanback image cards for TV rows and fills them from feed items, external resources,
 * TV items and on-demand series. The style given at construction fixes each card's image size,
 * card type and title line limit when onCreateViewHolder runs. onBindViewHolder picks a bind
 * method by the item's runtime type. Each bind method sets text and a tag where it has them, then
 * loads the image through Glide with a cross-fade, or falls back to a local drawable. The schedule
 * background color is read only when a card is created, so set it before the row creates cards.
 */
package com.jalrafen.audiobible.widget;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.data.ondemand.OnDemandSeries;
import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.tv.TvItem;
import com.jalrafen.resourcelib.ExternalResource;

import java.net.URL;

public class TvItemPresenter extends Presenter
{
	/**
	 * One of the STYLE_ constants; any value other than SMALL, SCHEDULE, ONDEMAND or NORMAL gets
	 * the square dimensions, so STYLE_SQUARE (2) and an unknown 7 give the same card.
	 */
	private final int _style;
	/**
	 * When true, every card this presenter creates gets the authentication overlay drawn as its
	 * foreground.
	 */
	private final boolean _showAuthOverlay;
	/**
	 * 0 is a fully transparent ARGB color; later changes reach only cards created after the call.
	 */
	private int _scheduleBackgroundColor = 0; 
	public static final int STYLE_NORMAL = 0;
	public static final int STYLE_SMALL = 1;  
	public static final int STYLE_SQUARE = 2;
	public static final int STYLE_SCHEDULE = 3;
	public static final int STYLE_ONDEMAND = 4;

	public TvItemPresenter(int style, boolean showAuthOverlay)
	{
		_style = style;
		_showAuthOverlay = showAuthOverlay;
	}

	/**
	 * Normal-sized cards with no overlay.
	 */
	public TvItemPresenter() 
	{
		this(STYLE_NORMAL, false); 
	}

	public void setScheduleBackgroundColor(int color)
	{
		_scheduleBackgroundColor = color;
	}

	@Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) 
	{
		final ImageCardView cardView = new ImageCardView(parent.getContext()) 
		{
        	@Override
        	public void setSelected(boolean selected) 
        	{
        		super.setSelected(selected);
           	}
      	};

      	// Focusable so D-pad navigation can move the selection onto the card.
      	cardView.setFocusable(true);
      	cardView.setFocusableInTouchMode(true);
      	
      	cardView.setInfoVisibility(View.VISIBLE);
      	cardView.setMainImageScaleType(ImageView.ScaleType.CENTER_CROP);
      	cardView.setInfoAreaBackgroundColor(Color.parseColor("#FF3B3B3B"));

      	if (_style == STYLE_SMALL)
      	{
      		cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_small_image_width), 
      				parent.getResources().getDimensionPixelSize(R.dimen.tv_card_small_image_height));
      	}
      	else if ( (_style == STYLE_SCHEDULE) || (_style == STYLE_ONDEMAND) )
		{
			// Schedule and on-demand cards share one size and show only the image, with no info
			// area, so titles set on them are not displayed.
			cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_schedule_image_width),
					parent.getResources().getDimensionPixelSize(R.dimen.tv_card_schedule_image_height));
			cardView.setCardType(ImageCardView.CARD_TYPE_MAIN_ONLY);
			cardView.setBackgroundColor(_scheduleBackgroundColor);
		}
      	else
      	{
	      	if (_style == STYLE_NORMAL)
	      	{
	      		cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_image_width), 
	      				parent.getResources().getDimensionPixelSize(R.dimen.tv_card_image_height));
	      	}
	      	else
	      	{
	      		// Reached by STYLE_SQUARE and by any unrecognised style value.
	      		cardView.setMainImageDimensions(parent.getResources().getDimensionPixelSize(R.dimen.tv_card_square_image_width), 
	      				parent.getResources().getDimensionPixelSize(R.dimen.tv_card_square_image_height));  
	      	}

	      	// Guarded so a layout without this id keeps the default line limit; only normal and
	      	// square cards get two title lines.
	      	TextView titleView =  cardView.findViewById(R.id.title_text);
	      	if (titleView != null)
	      		titleView.setMaxLines(2);
      	}
      	
      	if (_showAuthOverlay)
      	{
      		BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(parent.getContext(), R.drawable.ic_tv_authentication_required_overlay);  
      		if (drawable != null)
      		{
      			// Top-start gravity draws the bitmap at its own size in the corner instead of
      			// stretching it over the whole card.
      			drawable.setGravity(Gravity.TOP | Gravity.START);

      			cardView.setForeground(drawable);
      		}
      	}

      	return new ViewHolder(cardView);
 	}
 
 	@Override
   	public void onBindViewHolder(ViewHolder viewHolder, Object item) 
	{
		// Items of any other type leave the card as it was, so a recycled card keeps its previous
		// contents.
		if (item instanceof FeedItem)
			bindFeedItem(viewHolder, (FeedItem) item);
		else if (item instanceof ExternalResource)
			bindResourceItem(viewHolder, (ExternalResource) item);
		else if (item instanceof TvItem)
			bindTvItem(viewHolder, (TvItem) item);
		else if (item instanceof OnDemandSeries)
			bindOnDemandSeriesItem(viewHolder, (OnDemandSeries) item);
		}
 
	private void bindFeedItem(ViewHolder viewHolder, FeedItem item) 
	{
		ImageCardView cardView = (ImageCardView) viewHolder.view;

		cardView.setTag(item.getTvTag());

		String url;

		// Schedule cards take the light image and get no title, since their card type has no info
		// area.
		if (_style == STYLE_SCHEDULE)
		{
			url = item.getLightImageURL();
		} else
		{
			url = item.getImageURL();
			cardView.setTitleText(item.getName());
		}

		if (!TextUtils.isEmpty(url))
		{
			// Cross-fade enabled so the placeholder fades out while the loaded image fades in,
			// rather than the new image drawing over it.
			DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

			// RESOURCE caches the decoded, transformed image on disk rather than the downloaded
			// source data.
			RequestBuilder<Drawable> requestBuilder = Glide.with(cardView.getContext())
					.load(url)
					.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
					.transition(DrawableTransitionOptions.withCrossFade(factory));

			// Schedule cards show no placeholder while loading
			if (_style != STYLE_SCHEDULE)
				requestBuilder = requestBuilder.placeholder(R.drawable.ic_tv_thumbnail_placeholder);

			// Loading into the card's image view lets Glide replace any earlier request on the
			// same view when the card is rebound.
			requestBuilder.into(cardView.getMainImageView());
		} else
		{
			// A null or empty URL shows the placeholder at once, with no network request.
			cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), R.drawable.ic_tv_thumbnail_placeholder));
		}
	}

	private void bindOnDemandSeriesItem(ViewHolder viewHolder, OnDemandSeries onDemandSeries)
	{
		ImageCardView cardView = (ImageCardView) viewHolder.view;
		// A null URL or one whose text is empty is treated as no image; unlike feed items, no
		// placeholder is shown while a load is running.
		URL url = onDemandSeries.getTvImageUrl();
		cardView.setTag(onDemandSeries.getTvTag());

		if ( (url != null) && !TextUtils.isEmpty(url.toString()) )
		{
			DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

			RequestBuilder<Drawable> requestBuilder = Glide.with(cardView.getContext())
					.load(url.toString())
					.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
					.transition(DrawableTransitionOptions.withCrossFade(factory));

			requestBuilder.into(cardView.getMainImageView());
		} else
		{
			cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), R.drawable.ic_tv_thumbnail_placeholder));
		}
	}

	private void bindResourceItem(ViewHolder viewHolder, ExternalResource resource) 
	{
		ImageCardView cardView = (ImageCardView) viewHolder.view;
		// Resources set no tag on the card.
		cardView.setTitleText(resource.getName());
		
		String url;
		
		// The small thumbnail wins; the large one is used only when the small one is null or
		// empty.
		if (!TextUtils.isEmpty(resource.getSmallThumbnailUrl()))
			url = resource.getSmallThumbnailUrl();
		else
			url = resource.getLargeThumbnailUrl();

		
		if (!TextUtils.isEmpty(url))
		{
			DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
	        Glide.with(cardView.getContext())
		    	.load(url)
		    	.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
		    	.placeholder(R.drawable.ic_tv_thumbnail_placeholder) 
		    	.transition(DrawableTransitionOptions.withCrossFade(factory))
		    	.into(cardView.getMainImageView());
		}
		else 
		{
			cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), R.drawable.ic_tv_thumbnail_placeholder));
		}
	}

	private void bindTvItem(ViewHolder viewHolder, TvItem tvItem) 
	{
      ImageCardView cardView = (ImageCardView) viewHolder.view;
      cardView.setTitleText(tvItem.getTitle());
      cardView.setContentText(tvItem.getSubTitle());
    
		// A positive icon is used as a drawable resource id and takes precedence over the URL;
		// with icon 0 and a non-empty URL, the URL is loaded.
		if ( tvItem.getIcon() > 0)
		{
   			cardView.setMainImage(ContextCompat.getDrawable(cardView.getContext(), tvItem.getIcon()));
		}
	   	else if (!TextUtils.isEmpty(tvItem.getImageUrl()))
	   	{
			DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
	        Glide.with(cardView.getContext())
		    	.load(tvItem.getImageUrl())
		    	.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
		    	.placeholder(R.drawable.ic_tv_thumbnail_placeholder) 
				.transition(DrawableTransitionOptions.withCrossFade(factory))
				.into(cardView.getMainImageView());
	   	}
	   	else 
	   	{
			   // Clearing the image keeps a recycled card from showing the previous item's
			   // picture.
			   cardView.setMainImage(null);
	   	}
	   
      // Set on every bind, so it replaces the schedule background color on cards that show TV
      // items.
      cardView.setBackgroundColor(Color.parseColor("#2E3233"));
	}   

	/**
	 * Does nothing; card contents stay until the next bind replaces them.
	 */
	@Override
    public void onUnbindViewHolder(ViewHolder viewHolder) 
	{
   	}
 }
