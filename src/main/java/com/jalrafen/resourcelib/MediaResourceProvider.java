/*
 * Loads a media catalog from a REST web service into ExternalResource entries, categories and
 * id/SKU lookups. load() runs all the work on one background thread. If a local items file exists,
 * it is parsed first. updateCatalog then fetches the server's catalog timestamp. If the server's
 * timestamp is newer, it downloads the categories and items into the local JSON files in pages and
 * parses them again. _catalogTimestamp links parsing to the update check, and _loadThread stops a
 * second load from starting while one is running. Subclasses supply the service URL, API id and
 * the _load hook, and must set the file paths before load() runs.
 */
package com.jalrafen.resourcelib;

import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resource provider for the REST media catalog service
 */

public abstract class MediaResourceProvider extends ExternalResourceProvider {
	/**
	 * Copied into the local folder of each resource created while parsing.
	 */
	private String      _mediaFolder;
	/**
	 * Path of the items JSON file. load() checks whether it exists, _loadCatalog parses it and
	 * updateCatalogResources replaces it.
	 */
	private String      _catalogItemsFilename;
	private String      _catalogCategoriesFilename;
	private String      _storageLocation;
	/**
	 * Timestamp of the last parsed catalog. It starts empty, so any non-empty server timestamp
	 * sorts after it and triggers a download. Timestamps are compared as plain strings.
	 */
	private String      _catalogTimestamp = "";
	/**
	 * Non-null while a load thread is running. The thread clears it itself as its last step.
	 */
	private Thread      _loadThread;

	
	/**
	 * Base URL used as the prefix of every request in updateCatalog and updateCatalogValues.
	 */
	protected abstract String getMediaWebservice();

	protected abstract String getMediaWebserviceApiID();

	
	protected String getMediaFolder() {
		return _mediaFolder;
	}

	protected void setMediaFolder(String file) {
		_mediaFolder = file;
	}

	protected String getMediaCatalogItemsFile() {
		return _catalogItemsFilename;
	}

	protected void setMediaCatalogItemsFile(String fileName) {
		_catalogItemsFilename = fileName;
	}

	protected String getMediaCatalogCategoriesFile() {
		return _catalogCategoriesFilename;
	}

	protected void setMediaCatalogCategoriesFile(String fileName) {
		_catalogCategoriesFilename = fileName;
	}

	@Override
	protected String getStorageRoot() {
		return _storageLocation;
	}

	protected void setStorageRoot(String folder) {
		_storageLocation = folder;
	}

	@Override
	public void applicationEnteredForeground() {
		// Each return to the foreground asks for a load. If the previous load is still running,
		// load() starts nothing.
		load();
	}

	@Override
	public void applicationEnteredBackground() {
	}

	/* *****************************************************************************
		Resource Loading
	***************************************************************************** */
	protected abstract void _load();

	@Override
	public <T extends AppContentItem> void appContentDownloaded(T item, String path) {
		// not used by this class
	}

	@Override
	public <T extends AppContentItem> void availableAppContentItems(List<T> items) {
		// not used by this class
	}

	@Override
	public BufferedInputStream getResourceContentStream(String catalogID, ExternalResource resource,
			Product product, JSONObject jsonPurchaseData) throws ResourceProviderException {
		// Returns null for every request, whatever the catalog, resource or product.
		return null;
	}

	/**
	 * Asynchronously load the Lighthouse catalog
	 */
	@Override
	public void load() {
		getLogger().info("loading");
		// A new thread starts only when none is running. The field is reset even after a failure,
		// because the catch sits inside the thread body before the reset.
		if (_loadThread == null) {
			_loadThread = new Thread(() -> {
				// TV devices use a higher thread priority
				if (DeviceUtils.isTv(getContext())) {
					// On Android's nice scale, THREAD_PRIORITY_BACKGROUND (10) runs ahead of
					// THREAD_PRIORITY_LOWEST (19).
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} else {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
				}

				try {
					// Parsing an existing file first sets _catalogTimestamp for the comparison in
					// updateCatalog. It also makes resources available before any network call.
					// When no file exists, downloadCatalog stays true so updateCatalog parses
					// after downloading even if no update is detected.
					boolean downloadCatalog = true;
					if (new File(getMediaCatalogItemsFile()).exists()) {
						downloadCatalog = false;
						_loadCatalog(false);
					}

					// see if we have an updated catalog product list
					updateCatalog(downloadCatalog);

					// The subclass hook runs only after the catalog has been parsed and possibly
					// refreshed, and it is skipped if an earlier step threw.
					_load();

				} catch (Exception e) {
					getLogger().error("loading error: " + e.getMessage());
				}

				_loadThread = null;
			}, "load thread");
			_loadThread.start();
		}
	}

	/**
	 * Load and process the Lighthouse media catalog
	 */
	private void _loadCatalog(boolean downloadedCatalog) {
		File itemsFile = new File(getMediaCatalogItemsFile());
		// Parses only after a download or while no resources are loaded. For example, a later
		// foreground return with resources already loaded and no update skips parsing entirely.
		if ((downloadedCatalog || getResourceCount() == 0) && itemsFile.exists()) {
			notifyProviderLoadingContent();
			// Clears the existing resources so that parsing again does not add duplicates.
			resetResources();

			try {
				// load categories
				loadCategories();

				// load the products
				String jsonData = FileUtils.read(getMediaCatalogItemsFile());
				JSONObject catalogObj = new JSONObject(jsonData);
				// When "values" is missing this is null, so no products are added, but
				// loaded-content is still notified.
				JSONArray productsArray = catalogObj.optJSONArray("values");

				// get the catalog uuid and timestamp
				String catalogUuid = null;
				// catalogUuid stays null without a "catalog" object. _catalogTimestamp keeps its
				// previous value when no timestamp is given.
				if (catalogObj.has("catalog")) {
					JSONObject catObj = catalogObj.getJSONObject("catalog");

					if (catObj.has("uuid"))
						catalogUuid = catObj.getString("uuid");

					if (catObj.has("timestamp"))
						_catalogTimestamp = catObj.getString("timestamp");
				}

				getLogger().info("\n**************\nMedia catalog loading: " + getMediaCatalogItemsFile() +
						"\nTimestamp: " + _catalogTimestamp + "\n**************");

				// get products
				if (productsArray != null) {
					for (int i = 0; i < productsArray.length(); i++) {
						JSONObject prodObj = productsArray.getJSONObject(i);

						ExternalResource resource = createResource(getName(), this);
						resource.setLocalFolder(getMediaFolder());

						resource.setSourceId(catalogUuid);

						resource.setName(prodObj.optString("Title"));

						// The lowercased SKU becomes the resource id used by mapResourceToId
						// below.
						String productSKU = prodObj.optString("SKU").toLowerCase(Locale.getDefault());

						resource.setServerDBid(prodObj.optInt("Id"));
						resource.setId(productSKU);
						resource.setDescription(prodObj.optString("Description"));
						resource.setCopyright(prodObj.optString("Copyright"));
						resource.setReleaseDate(prodObj.optString("ReleaseDate"));
						resource.setLanguage(prodObj.optString("Language"));

						_addExtraResourceInfo(resource, prodObj);

						// get content information
						if (prodObj.has("PurchaseOptions")) {
							JSONArray purchaseOpts = prodObj.getJSONArray("PurchaseOptions");
							if (purchaseOpts.length() > 0) {
								// Each option overwrites the free and purchasable flags and the
								// content, so the last option decides them. Rental and purchase
								// SKUs are stored separately, so a product with both a "rent"
								// option and another option keeps both SKUs.
								for (int k = 0; k < purchaseOpts.length(); k++) {
									JSONObject opt = purchaseOpts.getJSONObject(k);

									// getString throws JSONException when PurchaseType or SKU is
									// absent. That ends the whole parse in the outer catch, not
									// just this item.
									resource.setFree(opt.getString("PurchaseType").equalsIgnoreCase("free"));
									resource.setPurchasable(!resource.isFree());

									boolean isRental = opt.getString("PurchaseType").equalsIgnoreCase("rent");

									String sku = opt.getString("SKU").toLowerCase(Locale.getDefault());
									if (isRental) {
										getLogger().info("Item for rent: " + resource.getName());
										resource.setRentable(true);
										// Defaults to 30 rental days and 48 watch hours when the
										// option omits them.
										resource.setRentalPeriodDays(opt.optInt("RentalPeriod", 30));
										resource.setRentalWatchPeriodHours(opt.optInt("RentalWatchPeriod", 48));
										resource.setRentalSku(sku);

									} else {
										resource.setPurchaseSku(sku);
									}

									if (opt.has("MediaItem")) {
										JSONObject mediaItem = opt.getJSONObject("MediaItem");

										ExternalResource.ContentLink content = resource.createContentLink();

										content.setDownloadLink(mediaItem.optString("DownloadLink"));
										content.setStreamingLink(mediaItem.optString("StreamLink"));

										// Mime type from "Format" is used if available (e.g. application/zip)
										// otherwise "Type" is used (e.g. video)
										String mimeType = mediaItem.optString("Format");
										if (!TextUtils.isEmpty(mimeType)) {
											content.setMimeType(mimeType);
										} else {
											content.setMimeType(mediaItem.optString("Type"));
										}

										content.setSize(mediaItem.optInt("Size"));
										content.setLength(mediaItem.optString("Length").trim());
										resource.setContent(content);
									}
								}
							}
						}

						// previews
						if (prodObj.has("MediaPreviews")) {
							JSONArray previewsArray = prodObj.getJSONArray("MediaPreviews");
							if (previewsArray.length() > 0) {
								for (int p = 0; p < previewsArray.length(); p++) {
									JSONObject previewObj = previewsArray.getJSONObject(p);
									// Only entries named "Preview" (any case) are used. If several
									// match, the last one becomes the preview.
									if (previewObj.getString("Name").equalsIgnoreCase("Preview")) {
										ExternalResource.ContentLink preview = resource.createContentLink();
										preview.setDownloadLink(previewObj.optString("DownloadLink"));
										preview.setStreamingLink(previewObj.optString("StreamLink"));
										preview.setMimeType(previewObj.optString("Format"));
										preview.setSize(previewObj.optInt("Size"));
										preview.setLength(previewObj.optString("Length"));
										resource.setPreview(preview);
									}
								}
							}
						}

						// sub items
						if (prodObj.has("Subitems")) {
							JSONArray subItems = prodObj.getJSONArray("Subitems");
							ArrayList<String> subResources = new ArrayList<>();
							for (int i1 = 0; i1 < subItems.length(); i1++) {
								JSONObject subItem = subItems.getJSONObject(i1);
								if (subItem.has("SKU"))
									subResources.add(subItem.getString("SKU").toLowerCase());
							}
							resource.addSubResources(subResources);
						}

						// set resource type
						if (prodObj.has("Type")) {
							if (prodObj.getString("Type").equalsIgnoreCase("series")) {
								resource.setResourceType("Series");
							} else {
								ExternalResource.ContentLink content = resource.getContent();
								if (content != null) {
									if (content.getMimeType().equalsIgnoreCase("video/mpeg") || content.getMimeType().equalsIgnoreCase("video")) {
										resource.setResourceType("Video");
									} else if (content.getMimeType().equalsIgnoreCase("audio/mpeg") || content.getMimeType().equalsIgnoreCase("audio")) {
										resource.setResourceType("Audio");
									} else if (content.getMimeType().equalsIgnoreCase("application/epub+zip") ||
													content.getMimeType().equalsIgnoreCase("application/x-mobipocket-ebook")) {
										resource.setResourceType("eBook");
										// need download link for kindle
										String downloadLink = content.getDownloadLink();
										// On Kindle devices the mime type is switched and ".epub"
										// in the link is replaced, e.g. ".../book.epub" becomes
										// ".../book.prc".
										if (DeviceUtils.isKindleDevice()) {
											content.setMimeType("application/x-mobipocket-ebook");
											downloadLink = downloadLink.replace(".epub", ".prc");
											content.setDownloadLink(downloadLink);
										}
									}
								}
							}
						}
						// Items whose type is still "unknown" are skipped before being added or
						// mapped, and their category and SKU mappings are never made.
						if (resource.getResourceType().equalsIgnoreCase("unknown")) {
							getLogger().info("Unknown resource: " + resource.getName());
							continue;
						}

						// series banner
						resource.setLargeBannerUrl(prodObj.optString("LargeBannerUrl"));
						resource.setSmallBannerUrl(prodObj.optString("SmallBannerUrl"));
						String bannerLink = null;
						// The large banner is preferred. has() is used, so a present but empty
						// large URL still wins over a small one.
						if (prodObj.has("LargeBannerUrl")) {
							bannerLink = prodObj.getString("LargeBannerUrl");
						} else if (prodObj.has("SmallBannerUrl")) {
							bannerLink = prodObj.getString("SmallBannerUrl");
						}
						if (bannerLink != null) {
							ExternalResource.ContentLink banner = resource.createContentLink();
							banner.setDownloadLink(bannerLink);
							resource.setBanner(banner);
						}

						if (prodObj.has("LargeCoverArtUrl")) {
							ExternalResource.ContentLink artwork = resource.createContentLink();
							artwork.setDownloadLink(prodObj.getString("LargeCoverArtUrl"));
							resource.setArtwork(artwork);
						}

						// thumbnails
						resource.setLargeThumbnailUrl(prodObj.optString("LargeCoverArtUrl"));
						resource.setSmallThumbnailUrl(prodObj.optString("SmallCoverArtUrl"));

						resource.setAuthor(prodObj.optString("Actors"));
						// optBoolean defaults to false, so a missing "Published" counts as
						// unpublished. A hidden unpublished item is kept only if the discontinued
						// notification returns true. When unpublished content is shown, the name
						// is marked instead, e.g. "Title" becomes "Title *".
						if (!prodObj.optBoolean("Published")) {
							if (!isShowUnpublishedContent()) {
								resource.setDiscontinued(true);
								if (!notifyProviderDiscontinuedResource(resource)) {
									continue; // skip item
								}
							} else {
								resource.setName(String.format(Locale.US, "%s *", resource.getName()));
							}
						}

						ArrayList<String> resourceCategoryNames = new ArrayList<>();

						// if we auto-sort free material
						if (resource.isFree() && addFreeContentCategory()) {
							String catName = getContext().getString(R.string.free_content_category_string);
							resourceCategoryNames.add(catName);
							mapResourceToCategory(resource, catName);
						}

						// map the resource to all categories
						if (prodObj.has("Categories")) {
							JSONArray catArray = prodObj.getJSONArray("Categories");
							for (int c = 0; c < catArray.length(); c++) {
								String catName = catArray.getString(c);
								// Empty category names are skipped so they create no mapping.
								if (catName != null && catName.length() > 0) {
									resourceCategoryNames.add(catName);
									mapResourceToCategory(resource, catName);
								}
							}
						}

						if (resourceCategoryNames.size() > 0)
							resource.addCategories(resourceCategoryNames);

						// Bible links (optional)
						resource.setBibleLocations(prodObj.optString("BibleLinks"));

						// Each SKU is mapped after the resource is added, so a lookup by the
						// rental SKU or the purchase SKU finds the same resource.
						addResource(resource);

						// map the id and skus so we can check on them later
						mapResourceToId(resource, resource.getId());
						if (resource.getRentalSku() != null)
							mapResourceToSku(resource, resource.getRentalSku());
						if (resource.getPurchaseSku() != null)
							mapResourceToSku(resource, resource.getPurchaseSku());

						// Passes on whether this parse followed a fresh download.
						notifyProviderResourceAvailable(resource, downloadedCatalog);
					}
				}

				notifyProviderLoadedContent();
				getLogger().info("*** Media catalog loaded ***");

			} catch (IOException e) {
				notifyProviderError("Unable to process catalog: " + e.getMessage());
				getLogger().error("Unable to process catalog", e);
			} catch (Exception e) {
				// Any exception stops the parse partway. Resources added so far remain, later
				// items are not added, and loaded-content is not notified.
				notifyProviderError("Unable to process catalog: " + e.getMessage());
				getLogger().error("Error processing lighthouse catalog", e);
			}

		} else if (!itemsFile.exists()) {
			// Reached only when the file is missing. When the file exists but no parse was needed,
			// nothing is reported.
			notifyProviderError("catalog not found.");
		}
	}

	/**
	 * Given JSON for a media item, add any additional resource information, as needed.
	 * Default implementation of this method does nothing.
	 * @param resource ExternalResource entry to receive extra information
	 * @param prodObj JSON for media item parsed from catalog
	 */
	protected void _addExtraResourceInfo(ExternalResource resource, JSONObject prodObj) {}

	/**
	 * Load the categories defined for the catalog.
	 */
	private void loadCategories() throws IOException, JSONException {
		// load the categories
		String jsonData = FileUtils.read(getMediaCatalogCategoriesFile());
		JSONObject catalogObj = new JSONObject(jsonData);
		JSONArray catArray = catalogObj.optJSONArray("values");

		if (catArray != null) {
			for (int i = 0; i < catArray.length(); i++) {
				JSONObject catObj = catArray.getJSONObject(i);

				String name = catObj.optString("Name");
				String banner = catObj.optString("BannerUrl");
				String icon = catObj.optString("ImageUrl");

				String aliasSKU = null;
				// Alias categories store the SKU they point to. getJSONObject throws when isAlias
				// is true but "aliasFor" is missing, which aborts the whole catalog parse.
				if (catObj.optBoolean("isAlias", false)) {
					JSONObject aliasObj = catObj.getJSONObject("aliasFor");
					aliasSKU = aliasObj.optString("SKU");
				}

				Category category = new Category(name, icon, banner, aliasSKU);
				addCategory(category);
			}

			// add free category
			if (addFreeContentCategory())
				addCategory(new Category(getContext().getString(R.string.free_content_category_string), null, null));
		}
	}

	private void updateCatalog(boolean downloadedCatalog) {
		// lock the wifi radio
		WifiManager.WifiLock wifiLock = NetworkUtils.getWifiLock(getContext());
		try {
			String urlString = String.format("%s/lastcatalogupdatetime/%s", getMediaWebservice(),
					getMediaWebserviceApiID());
			HttpURLConnection connection;

			connection = NetworkUtils.createUrlConnection(urlString, getUserAgent());
			connection.setRequestMethod("GET");
			connection.connect();

			// If the timestamp request fails, this stays empty. A non-empty local timestamp then
			// compares greater, so no update runs.
			String timestamp = "";
			try {
				JSONObject timestampObj = new JSONObject(NetworkUtils.readStringInput(connection));
				timestamp = timestampObj.getString("timestamp");
			} catch (Exception e) {
				getLogger().error("Error checking catalog timestamp: " + e.getMessage());
			}
			// Example: local "" against server "123" gives -3 (< 0), so an update runs. Equal
			// strings give 0, so no update runs.
			boolean needUpdate = (_catalogTimestamp.compareTo(timestamp) < 0);
			getLogger().info(String.format("Catalog timestamps : %s %s %s update %s", (_catalogTimestamp.isEmpty() ? "[no local catalog]" : _catalogTimestamp),
					(needUpdate ? "<" : ">="), timestamp, (needUpdate ? "Available" : "NOT Available")));

			if (needUpdate) {
				// Categories are replaced before items. If the item download throws, the new
				// categories file remains, and the catch below skips parsing.
				this.updateCatalogCategories();
				this.updateCatalogResources();
			}


			// downloadedCatalog means no local file existed at the start, so parsing is attempted
			// even without an update. If nothing was downloaded, that reports "catalog not found."
			if (downloadedCatalog || needUpdate)
				_loadCatalog(true);

		} catch (MalformedURLException e) {
			getLogger().error("updateCatalog() bad url", e);
		} catch (IOException e) {
			getLogger().error("updateCatalog() IO error", e);
		} catch (JSONException e) {
			getLogger().error("updateCatalog() JSON error", e);
		} catch (Exception e) {
			getLogger().error("updateCatalog() error", e);
		} finally {
			NetworkUtils.releaseWifiLock(wifiLock);
		}
	}

	private void updateCatalogCategories() throws IOException, JSONException {
		updateCatalogValues("categories", getMediaCatalogCategoriesFile());
	}

	private void updateCatalogResources() throws IOException, JSONException {
		updateCatalogValues("catalogitems", getMediaCatalogItemsFile());
	}


	/**
	 * Download values from the lighthouse media services and produce JSON file with all results.
	 * @param path JSON catalog endpoint to download from (e.g. "categories", "catalogitems")
	 * @param localPath local path to write JSON file
	 */
	private void updateCatalogValues(String path, String localPath) throws IOException, JSONException {
		JSONObject allValues = null;
		// Selects whether the server includes unpublished entries. It matches the handling of
		// "Published" while parsing.
		String flags = isShowUnpublishedContent() ? "showunpublished" : "production";	// scope of results returned
		int offset = 0;	// offset past the downloaded fragments
		// Paging example: with total_count 250 and pages of 100, 100 and 50, the offset goes 100,
		// 200, then 250. Since 250 >= 250 it resets to 0, and the loop ends.
		do {
			String urlString = String.format(Locale.US, "%s/%s/%s?max=100&offset=%d&flags=%s", getMediaWebservice(),
					path, getMediaWebserviceApiID(), offset, NetworkUtils.urlParameterEncoder(flags));
			HttpURLConnection connection = NetworkUtils.createUrlConnection(urlString, getUserAgent());
			connection.setRequestMethod("GET");
			connection.connect();
			String jsonResponse = NetworkUtils.readStringInput(connection);
			JSONObject jsonObj = new JSONObject(jsonResponse);
			// The first page's object, including its "range", becomes the container. Later pages
			// only append their "values" entries to it.
			if (allValues == null) {
				allValues = jsonObj;
			} else {
				JSONArray allArray = allValues.getJSONArray("values");
				JSONArray newArray = jsonObj.getJSONArray("values");
				for (int j = 0; j < newArray.length(); j++) allArray.put(newArray.getJSONObject(j));
			}
			int ret_count = jsonObj.getJSONObject("range").getInt("returned_count");
			int total_count = jsonObj.getJSONObject("range").getInt("total_count");
			offset += ret_count;
			if (offset >= total_count) offset = 0;	//download ended
		} while (offset != 0);

		// Results go to a temporary file first, so a failure during download or writing leaves the
		// existing catalog file untouched.
		File tmpFile = new File(getStorageRoot(), "tmp_data");
		tmpFile.delete();
		FileUtils.write(allValues.toString(), tmpFile);

		// now that the download is successful, replace old catalog file
		new File(localPath).delete();
		FileUtils.copy(tmpFile, new File(localPath));
		tmpFile.delete();
	}

	@Override
	public void shutdown() {
		getLogger().info("shutting down");
		// Reads the field once, so the null check and the interrupt act on the same thread even if
		// the load thread clears the field in between.
		Thread loadThread = _loadThread;
		if (loadThread != null)
			loadThread.interrupt();
	}

	@Override
	public void itemPurchased(Product product, String sku) {
		// Only logs the SKU, and only when a product is given. Resource state is not changed here.
		if (product != null)
			getLogger().info("Item purchased: " + sku);
	}

}
