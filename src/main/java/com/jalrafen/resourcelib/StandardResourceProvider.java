/*
 * Abstract resource provider that keeps an XML catalog file in its own storage folder, parses it
 * into ExternalResource objects and registers the ones with a SKU as purchasable products. The
 * order is fixed: _initialize calls setupStorage, which sets the storage, media and catalog paths
 * that load and _loadCatalog read. load parses any existing catalog on one background thread and
 * then asks the subclass to refresh its app-content list. When the subclass accepts a downloaded
 * catalog item, the catalog is parsed again with deleteExisting set so listeners drop the old
 * records first. Paid content is fetched as a stream from a download service, using the purchase
 * token, catalog id, SKU and file link.
 */
package com.jalrafen.resourcelib;

import android.content.Context;
import android.os.Process;

import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class StandardResourceProvider extends ExternalResourceProvider {

    private String _catalogFilename;
    private String _mediaFolder;

    private String _storageLocation;

    /**
     * Holds the version and id of the last parsed catalog; both are empty until a catalog is
     * parsed.
     */
    private final CatalogInfo _catalogInfo = new CatalogInfo();

    protected CatalogInfo getCatalogInfo() {
        return _catalogInfo;
    }

    @Override
    protected void _initialize(String storageRoot) {
        // Storage paths must be set before listeners learn the provider is ready, since load
        // depends on them.
        setupStorage(storageRoot);

        notifyProviderInitialized();
    }

    protected void setCatalogFilename(String fileName) {
        _catalogFilename = fileName;
    }

    protected String getCatalogFilename() {
        return _catalogFilename;
    }

    protected void setMediaFolder(String mediaFolder) {
        _mediaFolder = mediaFolder;
    }

    protected String getMediaFolder() {
        return _mediaFolder;
    }

    protected void setStorageLocation(String storageMediaLocation) {
        _storageLocation = storageMediaLocation;
    }

    protected String getStorageLocation() {
        return _storageLocation;
    }

    /**
     * Builds the layout under storageRoot; with root "/r", folder name "p" and media name "m" it
     * yields "/r/p", "/r/p/m" and catalog file "/r/p/catalog", because File drops the extra
     * slashes.
     */
    public void setupStorage(String storageRoot) {

        File publisherFolder = new File(storageRoot, String.format("/%s/", getProviderRelativeRootFolderName()));

        // mkdirs returns false when the folder already exists, so only real creation is logged.
        if (publisherFolder.mkdirs()) {
            getLogger().info("folder created: " + publisherFolder.getAbsolutePath());
        }

        setStorageLocation(publisherFolder.getAbsolutePath());

        File mediaFolder = new File(getStorageLocation(), String.format("/%s/", getProviderRelativeMediaFolderName()));

        if (mediaFolder.mkdirs()) {
            getLogger().info("folder created: " + mediaFolder.getAbsolutePath());
        }

        setMediaFolder(mediaFolder.getAbsolutePath());

        // disable indexing of the media folder
        FileUtils.createNoMediaFile(getMediaFolder());

        setCatalogFilename(new File(getStorageLocation(), "catalog").getAbsolutePath());

    }

    /**
     * Non-null only while a background load runs; the thread sets it back to null when it
     * finishes.
     */
    private Thread _loadThread;

    @Override
    public void load() {
        getLogger().info("loading");

        _load();
    }

    private void _load() {
        // A load requested while one is running does nothing rather than starting a second parser.
        if (_loadThread == null) {

            _loadThread = new Thread(() -> {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

                File catalogFile = new File(getCatalogFilename());

                if (catalogFile.exists()) {
                    _loadCatalog(false);
                }

                // Runs even when no catalog file exists yet, so a first install can still fetch
                // the catalog.
                updateAppContentList();

                _loadThread = null;
            }, "load thread");
            _loadThread.start();
        }
    }

    /**
     * Rebuilds every resource from the catalog file; a parse or IO failure is only printed,
     * leaving earlier resources in place because the reset happens after a successful parse.
     */
    private void _loadCatalog(boolean deleteExisting) {
        File catalogFile = new File(getCatalogFilename());

        if (catalogFile.exists()) {
            try {
                DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = dBuilder.parse(catalogFile);

                doc.getDocumentElement().normalize();

                Element catalog = doc.getDocumentElement();

                resetResources();
                _catalogInfo.clear();

                _catalogInfo._version = XMLUtils.getTagValue("Version", catalog);
                _catalogInfo._id = XMLUtils.getTagValue("Id", catalog);

                // Listeners are told to remove records for the catalog id before the new resources
                // are announced.
                if (deleteExisting) {
                    notifyProviderDeleteSourceRecords(_catalogInfo._id, false);
                }

                String catTitle = XMLUtils.getTagValue("Name", catalog);

                NodeList nList = doc.getElementsByTagName("Resource");

                for (int temp = 0; temp < nList.getLength(); temp++) {

                    Node nNode = nList.item(temp);

                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                        Element eElement = (Element) nNode;

                        String name = XMLUtils.getTagValue("SectionTitle", eElement);

                        // A resource without a SectionTitle falls back to the catalog Name.
                        if (name.length() <= 0)
                            name = catTitle;

                        ExternalResource res = createResource(name, this);

                        res.setLocalFolder(_mediaFolder);
                        res.setSourceId(_catalogInfo._id);

                        String id = XMLUtils.getTagValue("Id", eElement);
                        res.setId(id);
                        res.setAuthor(XMLUtils.getTagValue("Author", eElement));
                        String artworkUrl = XMLUtils.getTagValue("ImageUrl", eElement);

                        ExternalResource.ContentLink artLink = res.createContentLink();
                        artLink.setDownloadLink(artworkUrl);
                        res.setArtwork(artLink);

                        NodeList links = eElement.getElementsByTagName("Link");

                        // Only a single Link element sets content; with zero or several links the
                        // resource has no content.
                        if (links != null && links.getLength() == 1) {
                            Node linkNode = links.item(0);

                            Element linkElement = (Element) linkNode;
                            ExternalResource.ContentLink content = res.createContentLink();

                            String mimeType = linkElement.getAttribute("type");
                            String size = linkElement.getAttribute("size");
                            String length = linkElement.getAttribute("length");
                            String url = linkElement.getAttribute("url");

                            content.setMimeType(mimeType);
                            content.setLength(length);
                            try {
                                content.setSize(Integer.parseInt(size));
                            } catch (NumberFormatException e) {
                                getLogger().info("invalid link size: " + size);
                            }
                            content.setDownloadLink(url);

                            if (content.getMimeType().equalsIgnoreCase("audio/mpeg")) {
                                res.setResourceType("Audio");
                            } else if (content.getMimeType().equalsIgnoreCase("application/epub+zip") ||
                                    content.getMimeType().equalsIgnoreCase("application/x-mobipocket-ebook")) {
                                res.setResourceType("eBook");

                                String downloadLink = content.getDownloadLink();

                                // On Kindle devices every ".epub" in the link becomes ".prc", e.g.
                                // "book.epub" becomes "book.prc".
                                if (DeviceUtils.isKindleDevice()) {
                                    content.setMimeType("application/x-mobipocket-ebook");
                                    downloadLink = downloadLink.replace(".epub", ".prc");
                                    content.setDownloadLink(downloadLink);
                                }
                            } else {
                                res.setResourceType("unknown");
                            }

                            res.setContent(content);
                        }

                        String preview = XMLUtils.getTagValue("Preview", eElement);

                        if (preview.length() > 0) {
                            ExternalResource.ContentLink contentLink = res.createContentLink();
                            contentLink.setDownloadLink(preview);
                            // The preview inherits the content's MIME type only when a content
                            // link was set above.
                            if (res.getContent() != null) {
                                contentLink.setMimeType(res.getContent().getMimeType());
                            }

                            res.setPreview(contentLink);
                        }

                        String categoryStr = XMLUtils.getTagValue("Categories", eElement);

                        // The same Categories text feeds the split category list and the raw tags
                        // string.
                        res.addCategories(XMLUtils.getStringArrayFromList(categoryStr));
                        res.setTags(XMLUtils.getTagValue("Categories", eElement));
                        res.setName(XMLUtils.getTagValue("Title", eElement));
                        res.setDescription(XMLUtils.getTagValue("Description", eElement));

                        String sku = XMLUtils.getTagValue("Sku", eElement);
                        res.setPurchaseSku(sku);

                        String showOnCatalogStr = XMLUtils.getTagValue("ShowOnBuyPage", eElement);
                        boolean showOnCatalog = showOnCatalogStr.equalsIgnoreCase("true");

                        mapResourceToId(res, id);

                        // A non-empty SKU makes the resource purchasable and registers it as a
                        // product, passing its ShowOnBuyPage flag.
                        if (sku.length() > 0) {
                            res.setPurchasable(true);
                            mapResourceToSku(res, sku);
                            registerPurchasbleProduct(res.getName(), res.getDescription(), res.getPurchaseSku(), artworkUrl, showOnCatalog);
                        }

                        res.setBibleLocations(XMLUtils.getTagValue("BibleLinks", eElement));
                        addResource(res);

                        notifyProviderResourceAvailable(res, deleteExisting);

                    }
                }

                notifyProviderLoadedContent();

            } catch (ParserConfigurationException | SAXException | IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void shutdown() {
        getLogger().info("shutting down");
        // Read once into a local, so the null check and interrupt use the same thread even if the
        // load thread clears the field in between.
        Thread loadThread = _loadThread;
        if (loadThread != null) {
            loadThread.interrupt();
        }
    }

    @Override
    protected String getStorageRoot() {
        // Returns the provider's own folder set by setupStorage, not the root passed to it.
        return _storageLocation;
    }

    @Override
    public ExternalResource[] getResourcesForFilter(String filter) {
        // The filter is ignored; every resource is returned.
        return getAllResources();
    }

    @Override
    public BufferedInputStream getResourceContentStream(String skuId, ExternalResource res, Product itemDetails, JSONObject purchaseData) throws ResourceProviderException {

        String url = "";

        if (res == null || itemDetails == null) {
            throw new ResourceProviderException("Invalid Resource");
        }

        String token = itemDetails.getDownloadToken();

        if (token == null || token.isEmpty())
            throw new ResourceProviderException("Error verifying purchase.");

        String tempToken = itemDetails.getDownloadToken();

        String tempSku = res.getPurchaseSku();

        // The first three characters of the token are dropped before it goes into the request
        // path.
        String purchaseToken = tempToken.substring(3);
        String sourceId = res.getSourceId();
        String purchaseSku = tempSku;
        String fileToDownload = res.getContent().getDownloadLink();

        sourceId = NetworkUtils.urlParameterEncoder(sourceId);
        purchaseSku = NetworkUtils.urlParameterEncoder(purchaseSku);
        fileToDownload = NetworkUtils.urlParameterEncoder(fileToDownload);


        url = "https://content.example/wop/wopservice.svc/GetFile";

        // Gives "<service>/<token>?sid=<id>&iid=<sku>&f=<link>", with the last three values
        // URL-encoded.
        url = String.format("%s/%s?sid=%s&iid=%s&f=%s", url, purchaseToken, sourceId, purchaseSku, fileToDownload);

        try {
            HttpURLConnection urlConnection = NetworkUtils.createUrlConnection(url, getUserAgent());
            urlConnection.setRequestMethod("GET");

            urlConnection.connect();

            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                String failMsg = urlConnection.getResponseMessage();

                throw new ResourceProviderException(urlConnection.getResponseMessage());
            }

            int size = urlConnection.getContentLength();

            // getContentLength gives -1 when the length is unknown; the "File-Size" header is then
            // used, defaulting to 0.
            if (size <= 0)
                size = urlConnection.getHeaderFieldInt("File-Size", 0);

            res.getContent().setSize(size);

            return new BufferedInputStream(urlConnection.getInputStream());
        } catch (IOException e) {
            throw new ResourceProviderException("Invalid Resource Request", e);
        }
    }

    //region App Content
    @Override
    public <T extends AppContentItem> void availableAppContentItems(List<T> list) {
        // Only the first listed item is considered.
        if (list != null && list.size() > 0) {

            T scriptoriumItem = list.get(0);

            // The catalog version is empty before any catalog loads, so any non-empty item version
            // triggers a download; debug mode always downloads.
            if (isDebugMode() || !getCatalogInfo()._version.equalsIgnoreCase(scriptoriumItem.getVersionString())) {
                getAppContentItem(scriptoriumItem);
            }
        }
    }

    @Override
    public <T extends AppContentItem> void appContentDownloaded(T appItem, String localFilePath) {
        // The reparse runs on the caller's thread, and only when the subclass reports it stored
        // the file.
        if (localFilePath != null && handleDownloadedAppItem(appItem, localFilePath)) {
            _loadCatalog(true);
        }
    }
    //endregion

    @Override
    public void applicationEnteredForeground() {
        // Skipped during a load, since the load thread refreshes the list itself.
        if (_loadThread == null) {
            updateAppContentList();
        }
    }

    @Override
    public void applicationEnteredBackground() {

    }

    @Override
    public void itemPurchased(Product item, String resourceId) {
    }

    @Override
    public void handleUserSelectedPromoItem(ExternalResource selectedResource, Context context) {

    }

    @Override
    public void handlePromoCodeEntry(String promoType, Context context) {
    }

    /**
     * Returns true when the downloaded file was installed so the catalog should be parsed again.
     */
    public abstract <T extends AppContentItem> boolean handleDownloadedAppItem(T item, String filePath);

    public abstract void updateAppContentList();

    public abstract String getProviderRelativeRootFolderName();

    public abstract String getProviderRelativeMediaFolderName();

    /**
     * Fields are package-private; clear resets them to empty strings, so version checks never see
     * null.
     */
    public static class CatalogInfo {

        String _version;
        String _id;

        CatalogInfo() {
            clear();
        }

        void clear() {
            _version = "";
            _id = "";
        }
    }

}
