/*
 * Turns an XML category feed into a tree of CategoryItem objects. loadItems scans until it meets a
 * recognised root element, which fixes the element name that marks each top-level item. loadItem
 * then reads one item from its start tag to its matching end tag, recursing into nested
 * subcategories, and getCategoryType maps the categoryType text to a FeedType. Every method
 * advances the same pull parser, so each must leave it where its caller expects.
 */
package com.jalrafen.audiobible.data.parser;

import android.text.TextUtils;

import com.jalrafen.audiobible.data.parser.item.CategoryItem;
import com.jalrafen.audiobible.data.parser.item.FeedItem;

import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CategoryFeedParser extends Parser {

	private final Logger _logger = LoggerFactory.getLogger(CategoryFeedParser.class);
	
	/**
	 * An rss root means items are item elements, and a categories root means they are category
	 * elements.
	 */
	private static final String ROOT_V1 = "rss", ROOT_V2 = "categories";

	/**
	 * Start tags before the first rss or categories root are ignored. After that, each matching
	 * start tag is read by loadItem, which consumes the whole element, so nested category elements
	 * never reach this loop. A malformed item is logged and dropped while the scan goes on. Any
	 * other exception ends the scan, and the items gathered so far are still returned.
	 */
	@Override
	protected ArrayList<FeedItem> loadItems(XmlPullParser xmlParser) {
		ArrayList<FeedItem> items = new ArrayList<FeedItem>();
		String itemName = null;
		
		try
		{
			while (xmlParser.next() != XmlPullParser.END_DOCUMENT)
			{
				if (xmlParser.getEventType() == XmlPullParser.START_TAG)
				{
					if (itemName == null)
					{
						if (xmlParser.getName().equalsIgnoreCase(ROOT_V1))
							itemName = "item";
						else if (xmlParser.getName().equalsIgnoreCase(ROOT_V2))
							itemName = "category";
					}
					else if (xmlParser.getName().equalsIgnoreCase(itemName))
					{
						try
						{
							items.add(loadItem(xmlParser));
						}
						catch(XmlPullParserException ex)
						{
							_logger.error("Error parsing category item.", ex);
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			_logger.error("Error parsing feed.", ex);
		}
		
		return items;
	}
	
	/**
	 * Must be called with the parser on the item's start tag, because its attributes are read
	 * before the first next() moves past it. The loop ends at the end tag whose name matches that
	 * start tag. Flags count as true only for the text true in any case, so isPlaylist="TRUE" is
	 * true and "yes" is false. The enabled flag defaults to true.
	 */
	private CategoryItem loadItem(XmlPullParser xmlParser) throws IOException, XmlPullParserException
	{
		CategoryItem item = new CategoryItem();
		
		String nodeName = xmlParser.getName();
		item.setIsPlaylist(getXmlAttributeText(xmlParser, "isPlaylist", "false").equalsIgnoreCase("true"));
		item.setPlaylistUUID(getXmlAttributeText(xmlParser, "uuid"));
		
		while(xmlParser.next() != XmlPullParser.END_TAG || !xmlParser.getName().equalsIgnoreCase(nodeName))
		{
			if (xmlParser.getEventType() == XmlPullParser.START_TAG)
			{
				if (xmlParser.getName().equalsIgnoreCase("title"))
				{
					item.setAlwaysShowTitle(getXmlAttributeText(xmlParser, "alwaysShow", "false").equalsIgnoreCase("true"));
					item.setName(getXmlNodeText(xmlParser));
				}
				else if (xmlParser.getName().equalsIgnoreCase("enabled"))
				{
					item.setEnabled(getXmlAttributeText(xmlParser, "enabled", "true").equalsIgnoreCase("true"));
				}
				else if (xmlParser.getName().equalsIgnoreCase("link"))
				{
					item.setURL(getXmlNodeText(xmlParser));
				}
				else if (xmlParser.getName().equalsIgnoreCase("thumbnail"))
				{
					item.setImageURL(getXmlNodeText(xmlParser));
				}
				else if (xmlParser.getName().equalsIgnoreCase("poster"))
				{
					item.setPosterURL(getXmlNodeText(xmlParser));
				}
				else if (xmlParser.getName().equalsIgnoreCase("image"))
				{
					// Only light and dark styles are kept, so an image with no style or with
					// another style is skipped.
					String style = getXmlAttributeText(xmlParser, "style", "");
					if (style.equalsIgnoreCase("light"))
						item.setLightImageURL(getXmlAttributeText(xmlParser, "url"));
					else if (style.equalsIgnoreCase("dark"))
						item.setDarkImageURL(getXmlAttributeText(xmlParser, "url"));
				}
				else if (xmlParser.getName().equalsIgnoreCase("categoryType"))
				{
					item.setSubCategoryItemsType(getCategoryType(getXmlNodeText(xmlParser)));
				}
				else if (xmlParser.getName().equalsIgnoreCase("subs"))
				{
					// Collects category children through recursive loadItem calls, which consume
					// their own end tags. It stops at the closing subs tag, or at the document end
					// if that comes first.
					ArrayList<CategoryItem> subCategories = new ArrayList<CategoryItem>();
					while(xmlParser.next() != XmlPullParser.END_DOCUMENT)
					{
						if (xmlParser.getEventType() == XmlPullParser.START_TAG && xmlParser.getName().equalsIgnoreCase("category"))
						{
							subCategories.add(loadItem(xmlParser));
						}
						else if (xmlParser.getEventType() == XmlPullParser.END_TAG && xmlParser.getName().equalsIgnoreCase("subs"))
						{
							break;
						}
					}
					item.setSubCategories(subCategories);
				}
			}
		}
		
		return item;
		
	}

	/**
	 * Matching ignores case, so "Video" gives MEDIA_VIDEO_CATEGORY. Null, empty or unrecognised
	 * text gives UNKNOWN.
	 */
	private FeedType getCategoryType(String type) {
		
		if (!TextUtils.isEmpty(type))
		{
			if (type.equalsIgnoreCase("audio"))
				return FeedType.MEDIA_AUDIO_CATEGORY;
			else if (type.equalsIgnoreCase("video"))
				return FeedType.MEDIA_VIDEO_CATEGORY;
			else if (type.equalsIgnoreCase("streams"))
				return FeedType.MEDIA_STREAM_CATEGORY;
			else if (type.equalsIgnoreCase("news"))
				return FeedType.NEWS_CATEGORY;
			else if (type.equalsIgnoreCase("schedule"))
				return FeedType.SCHEDULE_CATEGORY;
			else if (type.equalsIgnoreCase("categories"))
				return FeedType.SUB_CATEGORIES;
			else if (type.equalsIgnoreCase("store"))
				return FeedType.STORE;
		}
		
		return FeedType.UNKNOWN;
	}

}
