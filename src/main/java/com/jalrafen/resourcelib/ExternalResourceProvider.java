/*
 * Keeps the catalogue of external resources that a provider publishes, and passes provider events
 * on to one listener. Subclasses are built by class name through createProvider, which calls
 * registerAppContent. They then get a context and settings through initialize, and fill the shared
 * collections with addResource, mapResourceToSku, mapResourceToId, addCategory and
 * mapResourceToCategory, while resetResources empties all four. Each collection is guarded by its
 * own monitor, and readers get arrays or maps built while holding that lock. The notify methods
 * forward to the listener given through setEventSync.
 */
package com.jalrafen.resourcelib;

import android.content.Context;

import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.BufferedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract description of a resource provider capable of providing External Resources to consumers of this library.
 *
 */
public abstract class ExternalResourceProvider
{
	/**
	 * Every resource added, in insertion order; the list is also the lock object for its own
	 * access.
	 */
	private final ArrayList<ExternalResource> _allResources = new ArrayList<>();
	private final Map<String, ExternalResource> _resourcesBySku = new HashMap<>();
	private final Map<String, ExternalResource> _resourcesById = new HashMap<>();
	/**
	 * Keys are ordered and looked up through Category's natural ordering (compareTo), not equals;
	 * each value lists the resources mapped to that category.
	 */
	private final TreeMap<Category, ArrayList<ExternalResource>> _categories = new TreeMap<>();

	private static final Logger _logger = LoggerFactory.getLogger("ExternalResourceProvider");
	/**
	 * Returned by addFreeContentCategory; nothing here sets it, so it stays false unless a
	 * subclass assigns it.
	 */
	protected boolean _bAddFreeContentCateogry;

	
	protected static Logger getLogger() { return _logger; }
	
	public static class ResourceProviderException extends Exception
	{
		public ResourceProviderException(String message)
		{
			this(message, null);
		}
		
		public ResourceProviderException(String message, Exception ex)
		{
			super(message, ex);
		}
	}
	
	public static abstract class ExternalResourceProviderEvents
	{
		public abstract void onProviderInitialized(ExternalResourceProvider provider);
		public abstract void onProviderResourceAvailable(ExternalResourceProvider provider, ExternalResource resource, boolean bReloaded);
		public abstract void onProviderError(ExternalResourceProvider provider, String error);
		public abstract void onProviderContentLoaded(ExternalResourceProvider provider);
		public abstract void onProviderLoadingContent(ExternalResourceProvider provider);
		public abstract void onProviderDisplayRequestedResourcesForUserSelection(ExternalResourceProvider provider, Context context, String filter, String title, String messagew, boolean showUnpublishedContent);
		public abstract void onProviderSetItemPurchased(ExternalResourceProvider provider, String sku, String orderId);
		public abstract boolean onProviderDiscontinuedResource(ExternalResourceProvider provider, ExternalResource resource);
		public abstract <T extends AppContentItem> void onProviderGetAppContentItemList(ExternalResourceProvider provider, String type, Class<T> clsItem);
		public abstract <T extends AppContentItem> void onProviderGetAppContentItem(ExternalResourceProvider provider, T item);
		public abstract void onProviderDeleteSourceRecords(ExternalResourceProvider provider, String systemId, boolean bAllCategories);
		public abstract void onProviderRegisterPurchasableProduct(String sku, String title, String description, String price, boolean bIsSubscription);
	}

	/**
	 * Instantiates the named class through its public no-argument constructor, then calls
	 * registerAppContent before initialize has run, so getContext still returns null at that
	 * point. Any failure, such as an unknown class, no usable constructor, a class that is not a
	 * provider (ClassCastException) or an exception thrown by registerAppContent, is logged and
	 * makes the method return null.
	 */
	public static ExternalResourceProvider createProvider(String sProviderClassName)
	{
		ExternalResourceProvider provider = null;

		try
		{
			Class<?> c = Class.forName(sProviderClassName);
			provider = (ExternalResourceProvider)c.newInstance();
			provider.registerAppContent();
		}
		catch (Exception ex)
		{
			getLogger().error("createProvider", ex);
			provider = null;
		}
		
		return provider;
	}
	
	private Context _context;
	protected Context getContext() { return _context; }
	private boolean _isDebugMode;
	private boolean _bShowUnpublishedContent;

	public ExternalResourceProvider()
	{
	}
	
	/**
	 * The context and debug flag are stored before _initialize runs, so the subclass can already
	 * read them through getContext and isDebugMode.
	 */
	public void initialize(Context context, String sSettings, boolean bIsDebug)
	{
		_context = context;
		_isDebugMode = bIsDebug;
		_initialize(sSettings);
	}
	
	protected abstract void _initialize(String sSettings);
	public abstract String getName();
	public abstract void shutdown();
	protected abstract void registerAppContent();
	public void handleUserSelectedPromoItem(ExternalResource resourceSelected, Context context)
	{
	}

	public void handlePromoCodeEntry(String promoCode, Context context)
	{
	}

	public void setShowUnpublishedContent(boolean b)
	{
		_bShowUnpublishedContent = b;
	}

	protected boolean isShowUnpublishedContent()
	{
		return _bShowUnpublishedContent;
	}
	
	protected boolean isDebugMode()
	{
		return _isDebugMode;
	}
	
	public boolean addFreeContentCategory()
	{
		return _bAddFreeContentCateogry;
	}
	
	/**
	 * The default returns an empty array, never null; subclasses override it to filter, and
	 * getResourcesForAuthor below does the same.
	 */
	public ExternalResource[] getResourcesForType(String type)
	{
		ExternalResource[] resources = new ExternalResource[0];
		return resources;
	}

	public ExternalResource[] getResourcesForAuthor(String author)
	{
		ExternalResource[] resources = new ExternalResource[0];
		return resources;
	}

	public abstract ExternalResource[] getResourcesForFilter(String filter);

    /**
     * The default hands back the given object unchanged.
     */
    public JSONObject addCustomDataToPurchaseNotification(final String productOrderId, JSONObject custom)
    {
		return custom;
	}
	
	public abstract void load();
	
	protected void addResource(ExternalResource resource)
	{
		synchronized (_allResources)
		{
			_allResources.add(resource);
		}
	}
	
	public ExternalResource[] getAllResources()
	{
		synchronized (_allResources)
		{
			// Returns a snapshot array, so resources added later do not appear in an array already
			// returned.
			return _allResources.toArray(new ExternalResource[0]);
		}
	}

	public long getResourceCount()
	{
		return _allResources.size();
	}

	/**
	 * A later resource with the same SKU replaces the earlier one; mapResourceToId behaves the
	 * same way for ids.
	 */
	protected void mapResourceToSku(ExternalResource resource, String sku)
	{
		synchronized (_resourcesBySku)
		{
			_resourcesBySku.put(sku, resource);
		}
	}

	public ExternalResource getResourceFromSku(String sku)
	{
		synchronized (_resourcesBySku)
		{
			return _resourcesBySku.get(sku);
		}
	}
	
	protected void mapResourceToId(ExternalResource resource, String id)
	{
		synchronized (_resourcesById)
		{
			_resourcesById.put(id, resource);
		}
	}
	
	public ExternalResource getResourceFromId(String id)
	{
		synchronized (_resourcesById)
		{
			return _resourcesById.get(id);
		}
	}
	
	/**
	 * Registering a category that is already present keeps its existing list, so resources mapped
	 * to it earlier are kept.
	 */
	protected void addCategory(Category category)
	{
		synchronized (_categories)
		{
			if (!_categories.containsKey(category))
			{
				_categories.put(category, new ArrayList<>());
			}
		}
	}

	/**
	 * The name is matched case-insensitively against registered categories; unlike the Category
	 * overload, this one never creates a category.
	 */
	protected void mapResourceToCategory(ExternalResource resource, String categories)
	{
		// A name with no category is not mapped.
		Category category = getCategory(categories);
		if (category != null)
		{
			mapResourceToCategory(resource, category);
		}
	}
	
	protected void mapResourceToCategory(ExternalResource resource, Category category)
	{
		synchronized (_categories)
		{
			// A category that was never registered is created here on first use, and a resource
			// mapped twice to the same category appears twice in its list.
			_categories.computeIfAbsent(category, k -> new ArrayList<>()).add(resource);
			// For a series alias the category takes the type of the resource just mapped, so the
			// last resource mapped to it decides its type.
			if (category.isSeriesAlias())
			{
				category.setType(resource.getResourceType());
			}
		}
	}
	
	/**
	 * Scans the keys in order and returns the first match; categories with a null name are
	 * skipped, and a null argument matches nothing because equalsIgnoreCase(null) is false.
	 */
	private Category getCategory(String name)
	{
		synchronized (_categories)
		{
			Iterator<Category> itCategories = _categories.keySet().iterator();
			while (itCategories.hasNext())
			{
				Category category = itCategories.next();
				if (category.getName() != null && category.getName().equalsIgnoreCase(name))
				{
					return category;
				}
			}
			
			return null;
		}
	}
	
	public Category[] getCategories()
	{
		synchronized (_categories)
		{
			Category[] list = _categories.keySet().toArray(new Category[0]);
			// The result is sorted by name ignoring case, regardless of the TreeMap's own key
			// ordering.
			Arrays.sort(list, (c1, c2) -> { return c1.getName().compareToIgnoreCase(c2.getName()); });
			return list;
		}
	}

	public Map<String, List<Category>> getCategoriesGroupedByType()
	{
		Category[] categories = getCategories();
		Map<String, List<Category>> map = new HashMap<>();
		for (Category category : categories)
		{
			// Categories with a null type are grouped under the empty string; because categories
			// arrive sorted by name, each group's list keeps that order.
			map.computeIfAbsent(category.getType() != null ? category.getType() : "", k -> new ArrayList<>()).add(category);
		}
		
		return map;
	}
	
	public String[] getCategoryTypeDisplayOrder(Map<String, List<Category>> map)
	{
		String[] sArrTypes = map.keySet().toArray(new String[0]);
		
		// A case-insensitive sort puts the empty-string group first, e.g. the keys "Video", "",
		// "audio" come out as "", "audio", "Video".
		Arrays.sort(sArrTypes, String::compareToIgnoreCase );
		
		return sArrTypes;
	}
	
	public ExternalResource[] getResourcesForCategory(String category)
	{
		return getResourcesForCategory(getCategory(category));
	}

	/**
	 * Returns an empty array, never null, when the category is null or was never registered, which
	 * is also the result for an unknown name passed to the String overload.
	 */
	public ExternalResource[] getResourcesForCategory(Category category)
	{
		synchronized (_categories)
		{
			if (category != null && _categories.containsKey(category))
			{
				ArrayList<ExternalResource> al = _categories.get(category);
				return al.toArray(new ExternalResource[0]);
			}

			return new ExternalResource[0];
		}
	}

	public Map<Category, ArrayList<ExternalResource>> getResourcesByCategory()
	{
		TreeMap<Category, ArrayList<ExternalResource>> map = new TreeMap<>();
		
		synchronized (_categories)
		{
			// The returned map is a new TreeMap, but its ArrayList values are the same list
			// instances the provider holds internally.
			map.putAll(_categories);
		}
		
		return map;
	}
	
	/**
	 * The four collections are cleared one after another, each under its own lock; categories go
	 * too, so addCategory must run again before resources can be mapped by category name.
	 */
	protected void resetResources()
	{
		synchronized (_categories)
		{
			_categories.clear();
		}

		synchronized (_allResources)
		{
			_allResources.clear();
		}

		synchronized (_resourcesBySku)
		{
			_resourcesBySku.clear();
		}

		synchronized (_resourcesById)
		{
			_resourcesById.clear();
		}
	}
	
	
	public abstract ExternalResource createResource(String productId, ExternalResourceProvider provider);

	/**
	 * The default returns postData unchanged.
	 */
	public String getResourceUrl(Product product, ExternalResource resource, String postData) throws ResourceProviderException
	{
		return postData;
	}

	public abstract BufferedInputStream getResourceContentStream(String productId, ExternalResource resource, Product product, JSONObject customObj) throws ResourceProviderException;
	public abstract void itemPurchased(Product product, String productOrderId);
	public abstract void applicationEnteredBackground();
	public abstract void applicationEnteredForeground();
	public abstract <T extends AppContentItem> void availableAppContentItems(List<T> items);
	public abstract <T extends AppContentItem> void appContentDownloaded(T appContentItem, String sDownloadPath);
	protected abstract String getStorageRoot();
	protected abstract String getUserAgent();

	private ExternalResourceProviderEvents _eventSync;
	public void setEventSync(ExternalResourceProviderEvents eventSync)
	{
		_eventSync = eventSync;
	}

	protected void notifyProviderInitialized()
	{
		// This and every other notify method does nothing until setEventSync has supplied a
		// listener.
		if (_eventSync != null) _eventSync.onProviderInitialized(this);
	}

	protected void notifyProviderResourceAvailable(ExternalResource resource, boolean bReloaded)
	{
		if (_eventSync != null) _eventSync.onProviderResourceAvailable(this, resource, bReloaded);
	}

	protected void notifyProviderError(String error)
	{
		if (_eventSync != null) _eventSync.onProviderError(this, error);
	}

	protected void notifyProviderLoadingContent()
	{
		if (_eventSync != null) _eventSync.onProviderLoadingContent(this);
	}

	protected void notifyProviderLoadedContent()
	{
		if (_eventSync != null) _eventSync.onProviderContentLoaded(this);
	}

	protected void notifyProviderDisplayRequestedResourcesForUserSelection(Context context, String filter, String title, String message, boolean showUnpublishedContent)
	{
		if (_eventSync != null) _eventSync.onProviderDisplayRequestedResourcesForUserSelection(this, context, filter, title, message, showUnpublishedContent);
	}

	protected void notifyProviderSetItemPurchased(String productId, String orderId)
	{
		if (_eventSync != null) _eventSync.onProviderSetItemPurchased(this, productId, orderId);
	}

	protected boolean notifyProviderDiscontinuedResource(ExternalResource resource)
	{
		// Without a listener, the resource is reported as not handled by returning false.
		if (_eventSync != null) return _eventSync.onProviderDiscontinuedResource(this, resource);
		else return false;
	}

	protected void notifyProviderDeleteSourceRecords(String systemId, boolean bAllCategories)
	{
		if (_eventSync != null) _eventSync.onProviderDeleteSourceRecords(this, systemId, bAllCategories);
	}

	protected void registerPurchasbleProduct(String sku, String name, String description, String price, boolean bIsSubscription)
	{
		// Unlike the other forwards, this one does not pass the provider itself to the listener.
		if (_eventSync != null) _eventSync.onProviderRegisterPurchasableProduct(sku, name, description, price, bIsSubscription);
	}

	protected <T extends AppContentItem> void getAppContentList(String category, Class<T> clsItem)
	{
		if (_eventSync != null) _eventSync.onProviderGetAppContentItemList(this, category, clsItem);
	}

	protected <T extends AppContentItem> void getAppContentItem(T item)
	{
		if (_eventSync != null) _eventSync.onProviderGetAppContentItem(this, item);
	}
}
