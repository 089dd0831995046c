/*
 * Parses RSS or Atom media feeds into MediaItem objects. loadItems picks the item element name
 * from the root, hands each item to loadItem and remembers a channel-level preroll URL that later
 * fills items lacking their own. loadItem reads an item's children, picks a playback URL among its
 * media candidates with getHighestBitrate and settles the media type. setDefaultType takes effect
 * only if called before parsing.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.FeedItem;
import com.jalrafen.audiobible.data.parser.item.MediaItem;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MediaFeedParser extends Parser {

	private final Logger _logger = LoggerFactory.getLogger(MediaFeedParser.class);
	/**
	 * Type each item starts with, until a public URL, media:category or the chosen medium changes
	 * it.
	 */
	private MediaItem.MediaType _defaultType = MediaItem.MediaType.UNKNOWN;
	
	public void setDefaultType(MediaItem.MediaType type)
	{
		_defaultType = type;
	}

	/**
	 * An rss root gives item elements and an Atom feed root gives entry elements. A preroll seen
	 * here lies outside any item, because loadItem consumes each item's contents, and a later one
	 * replaces an earlier one. A malformed item or bad number drops only that item.
	 */
	@Override
	protected ArrayList<FeedItem> loadItems(XmlPullParser xmlParser) {
		ArrayList<FeedItem> items = new ArrayList<FeedItem>();
		String itemName = null, preroll = null;
		
		try
		{
			while (xmlParser.next() != XmlPullParser.END_DOCUMENT)
			{
				if (xmlParser.getEventType() == XmlPullParser.START_TAG)
				{
					if (itemName == null)
					{
						if (xmlParser.getName().equalsIgnoreCase("rss"))
							itemName = "item";
						else if (xmlParser.getName().equalsIgnoreCase("feed"))
							itemName = "entry";
					}
					else if (xmlParser.getName().equalsIgnoreCase(itemName))
					{
						try
						{
							items.add(loadItem(xmlParser));
						}
						catch(XmlPullParserException ex)
						{
							_logger.error("Error parsing media item.", ex);
						}
						catch(NumberFormatException ex)
						{
							_logger.error("Error parsing media item.", ex);
						}
					}
					else if (xmlParser.getName().equalsIgnoreCase("preroll"))
					{
						preroll = getXmlAttributeText(xmlParser, "url");
					}
				}
			}
		}
		catch(Exception ex)
		{
			_logger.error("Error parsing feed.", ex);
		}
		
		/** 
		 * Items without their own preroll URL get the channel preroll URL.
		 */
		
		for(FeedItem fi : items)
		{
			// The cast holds because only loadItem adds to items.
			MediaItem mi = (MediaItem)fi;
			
			if (mi.getPrerollURL() == null)
				mi.setPrerollURL(preroll);
		}
		
		return items;
	}
	
	/**
	 * Most fields keep their first occurrence. After a plmedia:publicUrl, further content and
	 * enclosure elements are skipped, and the public URL outranks any candidates collected before
	 * it.
	 */
	private MediaItem loadItem(XmlPullParser xmlParser) throws IOException, XmlPullParserException
	{
		MediaItem item = new MediaItem();
		
		String nodeName = xmlParser.getName();
		ArrayList<RssMediaItem> mediaItems = new ArrayList<RssMediaItem>();
		
		String title = null, pubDate = null, category = null, description = null, longDescription = null;
		String imageURL = null, lightImageURL = null, darkImageURL = null, mediaCategory = null, subtitleURL = null, prerollURL = null;
		String publicURL = null;
		
		while(xmlParser.next() != XmlPullParser.END_TAG || !xmlParser.getName().equalsIgnoreCase(nodeName))
		{
			if (xmlParser.getEventType() == XmlPullParser.START_TAG)
			{
				String nodePrefix = xmlParser.getPrefix();
				String childName = xmlParser.getName();
				
				if (childName.equalsIgnoreCase("title") && title == null)
				{
					title = getXmlNodeText(xmlParser);
				}
				else if (childName.equalsIgnoreCase("pubDate") && pubDate == null)
				{
					pubDate = getXmlNodeText(xmlParser);
				}
				else if (childName.equalsIgnoreCase("publicUrl") && nodePrefix != null && 
						nodePrefix.equalsIgnoreCase("plmedia") && publicURL == null)
				{
					publicURL = getXmlNodeText(xmlParser, null);
				}
				else if (childName.equalsIgnoreCase("content") && publicURL == null)
				{
					// A fractional bitrate is truncated, so "128.9" becomes 128. A non-numeric
					// bitrate throws NumberFormatException. That is caught per item, so only
					// that item is skipped.
					RssMediaItem mi = new RssMediaItem(getXmlAttributeText(xmlParser, "url"),
							getXmlAttributeText(xmlParser, "medium"), getXmlAttributeText(xmlParser, "type"), 
							(int)Float.parseFloat(getXmlAttributeText(xmlParser, "bitrate", "0")));
					
					mediaItems.add(mi);
				}
				else if (childName.equalsIgnoreCase("enclosure") && publicURL == null)
				{
					RssMediaItem mi = new RssMediaItem(getXmlAttributeText(xmlParser,  "url"), 
							null, getXmlAttributeText(xmlParser, "type"), 0);
					mediaItems.add(mi);
				}
				else if (childName.equalsIgnoreCase("category"))
				{
					// A media-prefixed category sets the type. An unprefixed one becomes the
					// fallback medium, and other prefixes are ignored.
					if (nodePrefix != null && nodePrefix.equalsIgnoreCase("media") && mediaCategory == null)
					{
						mediaCategory = getXmlNodeText(xmlParser);
					}
					else if (nodePrefix == null && category == null)
					{
						category = getXmlNodeText(xmlParser);
					}
				}
				else if (childName.equalsIgnoreCase("thumbnail") && imageURL == null)
				{
					imageURL = getXmlAttributeText(xmlParser, "url");
					if (imageURL == null)
						imageURL = getXmlNodeText(xmlParser);
				}
				else if (childName.equalsIgnoreCase("image"))
				{
					// An href image fills imageURL only if it is still empty. Otherwise its style
					// picks the light or dark variant.
					String href = getXmlAttributeText(xmlParser, "href");
					
					if (href != null)
					{
						if (imageURL == null)
							imageURL = href;
					}
					else
					{
						String style = getXmlAttributeText(xmlParser, "style", "");
						
						if (style.equalsIgnoreCase("light"))
							lightImageURL = getXmlAttributeText(xmlParser, "url");
						else if (style.equalsIgnoreCase("dark"))
							darkImageURL = getXmlAttributeText(xmlParser, "url");
					}
					
				}
				else if (childName.equals("description") && description == null)
				{
					description = getXmlNodeText(xmlParser);
				}
				else if (childName.equalsIgnoreCase("summary") && description == null)
				{
					description = getXmlNodeText(xmlParser);
				}
				else if (childName.equalsIgnoreCase("longDescription") && longDescription == null)
				{
					longDescription = getXmlNodeText(xmlParser);
				}
				else if (childName.equalsIgnoreCase("closedCaptionsVTT") && subtitleURL == null)
				{
					subtitleURL = getXmlAttributeText(xmlParser, "url");
				}
				else if (childName.equalsIgnoreCase("preroll") && prerollURL == null)
				{
					prerollURL = getXmlAttributeText(xmlParser, "url");
				}
			}
		}
		
		// An empty long description falls back to the short one before markup is removed for the
		// summary.
		if (TextUtils.isEmpty(longDescription))
			longDescription = description;
		
		item.setName(title);
		item.setPubDate(pubDate != null ? stringToDate(pubDate) : null);
		item.setImageURL(imageURL);
		item.setLightImageURL(lightImageURL);
		item.setDarkImageURL(darkImageURL);
		item.setSummary(removeMarkup(longDescription));
		item.setSubtitleFileUrl(subtitleURL);
		item.setPrerollURL(prerollURL);
		item.setType(_defaultType);
		
		if (!TextUtils.isEmpty(publicURL))
		{
			// A public URL is played as an m3u manifest video
			item.setURL(publicURL + "?manifest=m3u");
			item.setType(MediaItem.MediaType.VIDEO);
		}
		else
		{
			// With no candidates, the item gets no URL and keeps the default type.
			RssMediaItem mi = getHighestBitrate(mediaItems);
			if (mi != null)
			{	
				item.setURL(mi.url);
				
				if (TextUtils.isEmpty(mi.medium))
					mi.medium = category;
				
				// media:category overrides the default type. The medium is consulted only while
				// the type is still UNKNOWN. Example: an audio/mpeg enclosure with no category
				// yields AUDIO under an UNKNOWN default.
				if (mediaCategory != null)
				{
					if (mediaCategory.equalsIgnoreCase("audio"))
						item.setType(MediaItem.MediaType.AUDIO);
					else if (mediaCategory.equalsIgnoreCase("video"))
						item.setType(MediaItem.MediaType.VIDEO);
				}
				
				if (item.getType() == MediaItem.MediaType.UNKNOWN && !TextUtils.isEmpty(mi.medium))
				{
					if (mi.medium.toLowerCase().contains("audio"))
						item.setType(MediaItem.MediaType.AUDIO);
					else if (mi.medium.toLowerCase().contains("video"))
						item.setType(MediaItem.MediaType.VIDEO);
				}		
			}
		}

		
		return item;
	}
	
	/**
	 * An HLS candidate always replaces the pick, so the last HLS one wins. Otherwise only a
	 * strictly higher bitrate replaces, so 64, 128, 128 picks the first 128. An empty list gives
	 * null.
	 */
	private RssMediaItem getHighestBitrate(ArrayList<RssMediaItem> mediaItems)
	{
		RssMediaItem highest = null;
		
		for(RssMediaItem item : mediaItems)
		{
			if (highest == null || item.hls || (!highest.hls && highest.bitrate < item.bitrate))
				highest = item;
		}
		
		return highest;
	}
	
	/**
	 * A single media candidate. Its medium is filled from the MIME type when absent, and hls marks
	 * an application/x-mpegurl type.
	 */
	private static class RssMediaItem
	{
		public final String url;
		public final int bitrate;
		public final String type;
		public String medium;
		public final boolean hls;
		
		RssMediaItem(String _url, String _medium, String _type, int _bitrate)
		{
			this.url = _url;
			this.medium = _medium;
			this.type = _type;
			this.bitrate = _bitrate;
			
			if (TextUtils.isEmpty(medium) && !TextUtils.isEmpty(type))
			{
				if (type.toLowerCase().contains("audio"))
					medium = "audio'";
				else if (type.toLowerCase().contains("video"))
					medium = "video";
			}
			
			hls = !TextUtils.isEmpty(type) && type.equalsIgnoreCase("application/x-mpegurl");
		}
	}

}
