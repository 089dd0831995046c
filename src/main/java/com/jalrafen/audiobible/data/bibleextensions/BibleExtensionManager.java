/*
 * Keeps a local database of downloadable Bible extension packages in step with the server's
 * content list, and answers queries about which extensions apply to a Bible position. After
 * postInitialize, and on each "enteredForeground" local broadcast, checkForNewContent fetches the
 * list through doWork and passes each package whose stored version differs to loadExtension.
 * loadExtension unzips the download if needed and parses its XML into package and extension
 * records. The check then registers stored packages that have a SKU with the billing manager and
 * announces the update. The database is created and loaded on first use, and the public queries
 * return empty values until initialize has run.
 */
package com.jalrafen.audiobible.data.bibleextensions;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.MediaPlayerActivity;
import com.jalrafen.audiobible.activity.WebActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.parser.item.MediaItem;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.IManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.EventSync;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;
import com.jalrafen.fscommon.AppContent.AppContentItem;
import com.jalrafen.resourcelib.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BibleExtensionManager extends ManagerHelper<BibleExtensionManager.BibleExtensionEventSync, BibleExtensionNotifier> implements IManager {

    /**
     * Registered in initialize and unregistered in shutdown; it triggers a content check on each
     * foreground broadcast.
     */
    private LocalBroadcastReceiver _localBroadcastReceiver;
    /**
     * Set once by initialize. Every public query checks it and returns an empty array, null, zero
     * or false before it is set.
     */
    private boolean _bInitialized;
    /**
     * Re-entry guard. It is set inside the synchronized checkForNewContent and cleared in both
     * request callbacks, so only one server check runs at a time.
     */
    private boolean _bCheckingForNewContent;
    /**
     * Stays null until getDatabase first needs it.
     */
    private BibleExtensionsDatabase _extensionsDatabase;

    static{
        // Links BibleExtensionAppContentItem to the same content type string that
        // checkForNewContent requests, when the class is loaded.
        AppContentItem.AppContentFactory.registerClass(BibleExtensionAppContentItem.class, "application/fs.bibleext");
    }

    // eventsync subclass for event notifications
    public abstract static class BibleExtensionEventSync extends EventSync
    {
        /**
         * Used as the action of the local broadcast intent that BibleExtensionNotifier sends.
         */
        public static final String BIBLE_EXTENSIONS_UPDATED = "bibleExtensionsUpdated";
        /**
         * A no-op by default, so subscribers override only the events they need.
         */
        public void onBibleExtensionUpdated(){};
    }


    /**
     * Looks up the shared instance from the Managers registry rather than constructing one.
     */
    public static BibleExtensionManager manager(){
        return Managers.get(BibleExtensionManager.class);
    }

    @Override
    protected BibleExtensionNotifier createNotifier(){
        return new BibleExtensionNotifier();
    }

    /**
     * Listens only for the "enteredForeground" action given in initialize's IntentFilter.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ("enteredForeground".equals(intent.getAction()))
            {
                checkForNewContent();
            }
        }
    }

    public BibleExtensionManager(){
    }

    @Override
    public void initialize()
    {
        // Makes repeated initialize calls harmless, so the receiver is registered only once.
        if(!isInitialized()) {
            getLogger().info("Initializing");
            _localBroadcastReceiver = new LocalBroadcastReceiver();
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).registerReceiver(_localBroadcastReceiver, new IntentFilter("enteredForeground"));
            _bInitialized = true;
        }
    }

    /**
     * Synchronized, and the database is loaded inside the lock. Concurrent callers from worker
     * callbacks and from UI queries therefore share one instance and never see it before load has
     * finished.
     */
    private synchronized BibleExtensionsDatabase getDatabase(){

        if (_extensionsDatabase == null)
        {
            _extensionsDatabase = new BibleExtensionsDatabase();
            _extensionsDatabase.load();
        }
        return _extensionsDatabase;
    }

    private synchronized void checkForNewContent(){

        // A call made while a check is already running returns at once instead of queuing a second
        // request.
        if (!_bCheckingForNewContent)
        {
            _bCheckingForNewContent = true;
            getLogger().info("checking for new extensions");

            doWork(() -> LoginManager.manager().getAppContentList("application/fs.bibleext", null, new CallbackWithResult<List<BibleExtensionAppContentItem>>() {
                @Override
                public void onSuccess(List<BibleExtensionAppContentItem> result) {

                    try {
                        for (BibleExtensionAppContentItem item : result) {
                            // have we already got it?
                            String version = getDatabase().getPackageVersion(item.getId());
                            // A null version means the package was never stored. For example,
                            // stored "1.1" against server "1.2" reloads the package, while "1.2"
                            // against "1.2" only logs. The comparison ignores case.
                            if (version == null || !version.equalsIgnoreCase(item.getVersionString())) {
                                // The package record and its version are written inside
                                // loadExtension's download callback, not here.
                                loadExtension(item);
                            } else {
                                getLogger().info(String.format("Extension package already installed: %s : version %s : %s", item.getName(), item.getVersionString(), item.getId()));
                            }
                        }
                    } finally {
                        // The finally block runs even if a lookup throws. The guard is therefore
                        // reset, and billing registration and the update notice still happen.
                        _bCheckingForNewContent = false;
                        registerPurchasablePackages();
                        getNotifier().notifyBibleExtensionsUpdated();
                    }
                }

                @Override
                public void onError(int errorCode, String error) {

                    try{
                        getLogger().info("Error checking new content: " + error);
                    } finally {
                        // The error path also clears the guard and registers the packages already
                        // stored, but it sends no update notice.
                        _bCheckingForNewContent = false;
                        registerPurchasablePackages();
                    }
                }
            }), "extension check");
        }
    }

    /**
     * Downloads one package and rebuilds its records: old records for the package ID are deleted,
     * then the package and each Extension element are written. The temporary XML is removed
     * afterwards.
     */
    private void loadExtension(final BibleExtensionAppContentItem ext){

        getLogger().info("Processing extension: " + ext.getName());
        LoginManager.manager().getAppContentItem(ext, new CallbackWithProgressAndResult<BibleExtensionAppContentItem>() {
            @Override
            public void onStart(BibleExtensionAppContentItem item) {}

            @Override
            public void onSuccess(BibleExtensionAppContentItem result) {

                String localFile = result.getLocalFile();
                // A null local file means nothing was downloaded, and the callback ends without
                // any change.
                if (localFile != null) {

                    File tempFile = null;
                    try {
                        // if it's a zip file, extract it before processing
                        if (localFile.toLowerCase().endsWith(".zip")) {

                            // The temp file name comes from the path's hash code. The XML is
                            // extracted into it, then the zip is deleted and localFile is
                            // redirected to the extracted copy.
                            tempFile = File.createTempFile(Integer.toString(localFile.hashCode()), ".tmp");
                            FileUtils.extractFile(0, localFile, tempFile.getAbsolutePath());

                            // get rid of the zip file
                            File delete = new File(localFile);
                            delete.delete();
                            localFile = tempFile.getAbsolutePath();
                        }
                    } catch (IOException e) {
                        // On failure the temp file is removed and localFile still names the zip.
                        // The parse below then throws, the error is logged, and the zip is deleted
                        // by the xmlFile.delete step.
                        e.printStackTrace();
                        if (tempFile != null) {
                            tempFile.delete();
                        }
                    }

                    File xmlFile = new File(localFile);
                    if (xmlFile.exists()) {

                        try {

                            Document doc;
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            dbf.setIgnoringElementContentWhitespace(true);
                            // don't resolve external entities from downloaded content, where the parser allows it
                            try {
                                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch (ParserConfigurationException ignored) {
                            }
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            doc = db.parse(xmlFile);
                            // Merges adjacent text nodes, so getTagValue usually finds one text
                            // child per element.
                            doc.getDocumentElement().normalize();

                            Element rootElem = doc.getDocumentElement();
                            // Takes the first ID element anywhere under the root in document
                            // order. The package-level ID, Name, Sku and other shared tags must
                            // therefore come before the Extension elements, which use the same tag
                            // names.
                            final String packageID = getTagValue("ID", rootElem);

                            NodeList extensionNodes = doc.getElementsByTagName("Extension");
                            int count = extensionNodes.getLength();
                            if (count == 0) {
                                getLogger().info(String.format("Package %s doesn't have any items.  Deleting all associated records.", packageID));
                            } else {
                                getLogger().info("Processing " + packageID);
                            }

                            // Old extension records for this package are always cleared before the
                            // new ones are inserted. With zero Extension elements the package
                            // record is removed as well, so a package emptied on the server
                            // disappears locally.
                            deleteSourceRecords(packageID, (count == 0));

                            if (count > 0) {
                                String packageVersion = getTagValue("Version", rootElem);
                                String packageSKU = getTagValue("Sku", rootElem);
                                // getTagValue returns "" rather than null for a missing tag, so an
                                // absent SkuOnBuyPage tag means false.
                                boolean skuOnBuyPage = getTagValue("SkuOnBuyPage", rootElem).equalsIgnoreCase("true");
                                String packageCopyright = getTagValue("Copyright", rootElem);
                                String timestamp = getTagValue("Timestamp", rootElem);
                                String imageUrl = getTagValue("Artwork", rootElem);
                                String name = getTagValue("Name", rootElem);
                                String description = getTagValue("Description", rootElem);

                                String BEType = getTagValue("Type", rootElem);

                                BibleExtensionPackage bep = new BibleExtensionPackage();
                                bep.set_version(packageVersion);
                                bep.set_packageID(packageID);
                                bep.set_name(name);
                                bep.set_type(BEType);
                                bep.set_description(description);
                                bep.set_copyright(packageCopyright);
                                bep.set_date(timestamp);
                                bep.set_imageUrl(imageUrl);
                                bep.set_sku(packageSKU);
                                bep.set_showOnBuyPage(skuOnBuyPage);
                                // Stores the version that checkForNewContent compares on the next
                                // check.
                                getDatabase().updateBiblePackage(bep);
                                getLogger().info("\n**************\nBible extension package loaded: " + localFile + "\n\tversion: " + packageVersion + "\n\tproduct: " + packageSKU + "\n\tid: " + packageID + "\n**************");

                                for (int i = 0; i < extensionNodes.getLength(); i++) {

                                    Node node = extensionNodes.item(i);
                                    if (node.getNodeType() == Node.ELEMENT_NODE) {

                                        Element e = (Element) node;
                                        BibleExtension be = new BibleExtension();

                                        // The package name becomes each extension's source, which
                                        // is the key used by
                                        // getExtensionsForPositionGroupedBySource.
                                        be.set_extensionSource(name);
                                        be.set_extensionSourceID(packageID);

                                        // Called on the Extension element, so these lookups search
                                        // only inside this item.
                                        String value = getTagValue("Title", e);
                                        be.set_title(value);

                                        value = getTagValue("Description", e);
                                        be.set_description(value);

                                        value = getTagValue("Author", e);
                                        be.set_author(value);

                                        value = getTagValue("Copyright", e);
                                        be.set_copyright(value);

                                        value = getTagValue("BibleTranslation", e);
                                        be.set_bibleTranslation(value);

                                        value = getTagValue("Date", e);
                                        be.set_sourceDate(value);

                                        value = getTagValue("Sku", e);
                                        // Example: "free" (any case) leaves the item without a
                                        // SKU, "" inherits the package SKU, and any other value is
                                        // kept as the item's own SKU.
                                        if (!value.equalsIgnoreCase("free")) {
                                            if (value.length() <= 0) {
                                                value = packageSKU;
                                            }
                                            be.set_sku(value);

                                            // the package manager will take care of the registration of this package with the billing manager
                                        }

                                        value = getTagValue("ID", e);
                                        be.set_itemId(value);

                                        value = getTagValue("BibleLinks", e);
                                        be.set_bibleLocations(value);

                                        value = getTagValue("MediaType", e);
                                        be.set_mediaType(value);

                                        value = getTagValue("Type", e);
                                        be.set_type(value);

                                        value = getTagValue("ImageUrl", e);
                                        be.set_imageUrl(value);

                                        value = getTagValue("ContentLink", e);
                                        be.set_contentLink(value);

                                        // This marker sends clicks down the purchase and link path
                                        // in handleExtensionClicked; any other sub-type goes to
                                        // ResourceManager.
                                        be.set_subType("BibleExtension");

                                        value = getTagValue("Tags", e);
                                        be.set_tags(value);

                                        getDatabase().updateBibleExtension(be);
                                    }
                                }

                                // Sent once per package, after all of its records are written, in
                                // addition to the notice at the end of checkForNewContent.
                                getNotifier().notifyBibleExtensionsUpdated();
                            }
                        } catch (Exception e) {
                            getLogger().error("Error processing extensions file: " + ext.getName(), e);
                        }
                        // The downloaded or extracted file is deleted whether parsing succeeded or
                        // not, so only the database keeps the content.
                        xmlFile.delete();
                    }
                }
            }
            @Override
            public void onError(int errorCode, String error) {
                // Nothing is stored on failure, so the package version stays unchanged and the
                // next check tries the download again.
                getLogger().error("Error getting extensions from server: " + error);
            }

            @Override
            public void onProgress(BibleExtensionAppContentItem item, float progress) {}
        });
    }

    /**
     * Returns the trimmed node values of the children of the first matching descendant, joined
     * together, or "" if the tag is absent. Example: <Title> A <![CDATA[ B ]]></Title> gives "A" +
     * "B" = "AB", because each piece is trimmed separately.
     */
    private static String getTagValue(String sTag, Element eElement) {

        StringBuilder sBuilder = new StringBuilder();
        NodeList nlList = eElement.getElementsByTagName(sTag);
        if (nlList != null) {
            Node nValue = nlList.item(0);
            if (nValue != null) {
                NodeList children = nValue.getChildNodes();
                if (children != null && children.getLength() > 0) {
                    for (int i = 0; i < children.getLength(); i++) {
                        String value = children.item(i).getNodeValue();
                        sBuilder.append(value.trim());
                    }
                }
            }
        }
        return sBuilder.toString();
    }

    @Override
    public boolean isInitialized() {
        return _bInitialized;
    }

    /**
     * No periodic work is done here; checks are driven by postInitialize and foreground
     * broadcasts.
     */
    @Override
    public void doUpdate() {

    }

    @Override
    public void postInitialize() {

        // Runs the first server check once initialization is complete.
        checkForNewContent();
    }

    /**
     * Reads every stored package, not only those just downloaded. Packages installed earlier are
     * therefore offered for sale even when the server check fails.
     */
    private void registerPurchasablePackages(){

        doWork(() -> {
            getLogger().info("Registering extensions with billing manager");
            BibleExtensionPackage[] packages = getDatabase().getPackages();
            for (BibleExtensionPackage bep : packages) {
                registerPackageWithBillingManager(bep);
            }

            // Prices are refreshed only when at least one package is stored.
            if (packages.length > 0) {
                BillingManager.manager().refreshPrices(false);
            }
        });
    }

    private void registerPackageWithBillingManager(BibleExtensionPackage bibleExtensionPackage) {

        String packageSku = bibleExtensionPackage.get_sku();
        // Packages with no SKU have nothing to sell and are skipped.
        if (packageSku == null || packageSku.length() <= 0){
            return;
        }

        // if the corresponding product is already registered with the billing manager, don't register it again
        if (BillingManager.manager().getItem(packageSku) == null) {
            Product product = BillingManager.manager().registerProduct(packageSku, bibleExtensionPackage.get_name(), bibleExtensionPackage.get_description(), false, null, null, null, packageSku, null);
            // Marks the product as external content and controls its visibility on the purchase
            // screen with the package's SkuOnBuyPage flag.
            product.setIsExternalResource(true);
            product.setShowInBiblePurchaseActivity(bibleExtensionPackage.is_ShowOnBuyPage());
        }
    }


    @Override
    public void shutdown() {

        // Stops foreground-triggered checks; the database and the initialized flag are left as
        // they are.
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(_localBroadcastReceiver);
        _localBroadcastReceiver = null;
    }

    public void registerExternalResource(ExternalResource pResource) {

        if (isInitialized()) {
            String bl = pResource.getBibleLocations();
            // Only resources that name Bible locations are stored, because the queries find
            // extensions by position.
            if (bl != null && bl.length() > 0) {
                BibleExtension ext = BibleExtension.fromExternalResource(pResource);
                getDatabase().updateBibleExtension(ext);
            }
        }
    }

    public BibleExtension[] getExtensionsForPosition(BiblePosition bp) {

        if (isInitialized() && bp != null) {
            // Sort orders the database result in place by BibleExtension's natural order.
            return Sort(getDatabase().getExtensionsForBiblePosition(bp, true));
        } else {
            return new BibleExtension[0];
        }
    }

    // string key is source
    public Map<String, List<BibleExtension>> getExtensionsForPositionGroupedBySource(BiblePosition bp) {

        if (isInitialized() && bp != null) {
            BibleExtension[] exts = getExtensionsForPosition(bp);
            if (exts.length > 0) {
                // A TreeMap iterates groups in source-name order. Within each group, items keep
                // the sorted order from getExtensionsForPosition.
                Map<String, List<BibleExtension>> extensions = new TreeMap<>();
                for (BibleExtension ext : exts) {

                    if (!extensions.containsKey(ext.get_extensionSource())) {
                        extensions.put(ext.get_extensionSource(), new ArrayList<>());
                    }
                    extensions.get(ext.get_extensionSource()).add(ext);
                }
                return extensions;
            }
        }
        // Returns null rather than an empty map when not initialized, when there is no position or
        // when nothing matches, so callers must check for null.
        return null;
    }

    public String[] getSourceExtensionsStringFieldForPosition(String source, String subType, String field, BiblePosition bp) {

        if (isInitialized() && bp != null) {
            return getDatabase().getExtensionsFieldForPosition(source, subType, field, bp, true);
        } else {
            return new String[0];
        }
    }

    public boolean isContentAvailableForPosition(BiblePosition bp){

        if (isInitialized() && bp != null) {
            return getDatabase().isContentAvailableForPosition(bp, true);
        } else {
            return false;
        }
    }

    public boolean isContentAvailable(){

        if (isInitialized()) {
            return getDatabase().isContentAvailable();
        } else {
            return false;
        }
    }

    public int getSourceExtensionsCountForSourceAndPosition(String source, BiblePosition position) {

        return (isInitialized() && position != null) ? getDatabase().getSourceExtensionsCountForSourceAndPosition(source, position, true) : 0;
    }

    public int getSourceExtensionsCountForSubTypeAndPosition(String subType, BiblePosition position) {

        return (isInitialized() && position != null) ? getDatabase().getSourceExtensionsCountForSubTypeAndPosition(subType, position, true) : 0;
    }

    public int getSourceExtensionsCountForPosition(String source, String subType, BiblePosition position) {

        return (isInitialized() && position != null) ? getDatabase().getSourceExtensionsCountForPosition(source, subType, position, true) : 0;
    }

    /**
     * Sorts the given array in place and returns the same array. Null and empty arrays pass
     * through unchanged.
     */
    private BibleExtension[] Sort(BibleExtension[] exts) {

        if (exts != null && exts.length > 0) {
            Arrays.sort(exts);
        }
        return exts;
    }

    /**
     * Looks up the clicked record by ID and does nothing if it is missing. Sellable extensions
     * open their content only when free or owned, and otherwise prompt for a purchase. Other
     * sub-types are passed to ResourceManager.
     */
    public void handleExtensionClicked(int itemID, final Context context) {

        BibleExtension ext = getDatabase().getExtensionForID(itemID);
        if (ext != null) {

            if (ext.get_subType().equalsIgnoreCase("BibleExtension")) {

                Product product = BillingManager.manager().getItem(ext.get_sku());
                // A null product means the SKU is empty or was never registered, and such items
                // are opened as free.
                if (product == null || product.isFree() || product.isOwned()) {

                    // The type is lower-cased first, so "AudioLink" and "audiolink" both match.
                    String type = ext.get_type().toLowerCase();
                    switch (type) {

                        case "audiolink":
                            handleAudioLink(ext, context);
                            break;

                        case "weblink":
                            handleWebLink(ext, context);
                            break;

                        case "videolink":
                            handleVideoLink(ext, context);
                            break;

                        default:
                            getLogger().warn("Unknown bible extension type clicked: " + ext.get_type());
                            break;
                    }
                } else {

                    // The negative button does nothing beyond closing the dialog. The positive
                    // button starts a purchase using the product's purchase SKU.
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.purchase_required_string)
                            .setMessage(String.format(context.getString(R.string.bible_extension_purchase_info_string), product.getName()))
                            .setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> {
                            })
                            .setPositiveButton(context.getString(R.string.view_price_string), (dialog, which) -> BillingManager.manager().requestPurchase(product.getPurchaseSku(), context))
                            .create().show();
                }
            } else { // sub-type is resource

                // Covers records such as those added through registerExternalResource, opened only
                // if ResourceManager accepts them.
                ResourceManager manager = Managers.get(ResourceManager.class);
                if (manager.handlesBibleExtension(ext)) {
                    manager.handleResourceClicked(ext.get_itemID(), context);
                }
            }
        }
    }

    private void handleAudioLink(BibleExtension ext, Context context) {

        MediaItem mediaItem = new MediaItem();
        mediaItem.setType(MediaItem.MediaType.AUDIO);
        mediaItem.setURL(ext.get_contentLink());
        mediaItem.setImageURL(ext.get_imageUrl());
        mediaItem.setName(ext.get_title());

        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("mediaItem", mediaItem);
        // For audio the start-time key is the title; for video it is the item ID.
        intent.putExtra("startTimeKey", mediaItem.getName());
        context.startActivity(intent);
    }

    private void handleWebLink(BibleExtension ext, Context context) {

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", ext.get_contentLink());
        intent.putExtra("title", ext.get_title());
        // The web view is opened with its navigation bar hidden.
        intent.putExtra("hideNavBar", true);
        context.startActivity(intent);
    }

    private void handleVideoLink(BibleExtension ext, Context context) {

        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra("videoURL", ext.get_contentLink());
        intent.putExtra("mediaTitle", ext.get_title());
        intent.putExtra("startTimeKey", ext.get_itemID());
        context.startActivity(intent);
    }

    public void dump(){

        getDatabase().dump();
    }

    /**
     * Public, and also used by loadExtension to clear a package before reloading it. The flag
     * decides whether the package record itself is removed too.
     */
    public void deleteSourceRecords(String sourceID, boolean bDeletePackageRecord){

        getDatabase().deleteRecordsForSourceID(sourceID, bDeletePackageRecord);
    }

    public BibleExtension[] getAllExtensions()
    {
        // Returns an empty array before initialize rather than touching the database.
        return isInitialized() ? getDatabase().getAllExtensions() : new BibleExtension[0];
    }
}
