/*
 * Holds the metadata of one resource offered by a provider: name and ids, purchase and rental SKUs
 * and terms, sale flags, descriptive text, image URLs, category names and linked sub-resource
 * names. It also holds ContentLink objects for the preview, main content, banner and artwork.
 * ContentLink is an inner class bound to its resource through createContentLink, and its
 * local-file methods build paths from that resource's local folder and purchase SKU. Those two
 * values must therefore be set before downloads are checked or deleted. Resources sort with series
 * ahead of everything else and by normalized name within each group.
 */
package com.jalrafen.resourcelib;

import java.io.File;
import java.util.ArrayList;

public class ExternalResource implements Comparable<ExternalResource> {

    public static final String TYPENAME = "ExternalResource";

    /**
     * The type is compared with case-sensitive equals, so a series must be stored with exactly the
     * SERIES spelling for the series ordering to apply.
     */
    public static final class RESOURCE_TYPE
    {
        public static final String UNKNOWN = "unknown";
        public static final String EPUB = "eBook";
        public static final String VIDEO = "Video";
        public static final String AUDIO = "Audio";
        public static final String WEBSITE = "Website";
        public static final String SERIES = "Series";

        // prevent instantiation
        private RESOURCE_TYPE() { }
    }
    // ===============================================================
    public final class ContentLink
    {
        /**
         * Must be set before any path or link-kind query, because getDownloadLink trims it without
         * a null check.
         */
        private String _link;
        private String _Streaminglink;
        private String _type;
        private String _length;
        private int _size;

        /**
         * in mime format
         * @param type
         */
        public void setMimeType(String type) { _type = type; }

        /**
         * in mime format
         * @return
         */
        public String getMimeType() { return _type; }


        public void setDownloadLink(String link) { this._link = link; }
        public String getDownloadLink() { return _link.trim(); }

        public void setStreamingLink(String link) { this._Streaminglink = link; }
        /**
         * An unset streaming link reads as an empty string, unlike the download link.
         */
        public String getStreamingLink() {
            return _Streaminglink != null ? _Streaminglink.trim() : "";
        }

        public void setLength(String length) { this._length = length; }
        public String getLength() { return _length; }

        public void setSize(int size) { this._size = size; }
        public int getSize() { return _size; }


        public String getLocalFilePath()
        {
            if (!getDownloadLink().isEmpty()) {

                if (isFile()) {
                    return String.format("%s/%s", getLocalFolder(),getDownloadLink());
                } else {
                    return String.format("%s/%s", getLocalFolder(), ExternalResource.this.getPurchaseSku());
                }
            }

            return null;
        }

        public boolean isWebLink() {
            return getDownloadLink().toLowerCase().startsWith("http");
        }

        public boolean isFile() {
            return !isWebLink();
        }

        /**
         * Only checks that a file exists at the computed path; its size or completeness is not
         * examined.
         */
        public boolean isDownloaded() {
            if (getDownloadLink().length() > 0 && getLocalFilePath() != null) {
                File file = new File(getLocalFilePath());
                return file.exists();
            }

            return false;
        }
        /**
         * Only non-web links are deleted, so a file a web link stored under the purchase SKU stays
         * in place. The boolean from File.delete is ignored, so a failed delete goes unreported.
         */
        public void deleteLocalFile()
        {
            if (isFile() && (getLocalFilePath() != null)) {
                File f = new File(getLocalFilePath());
                f.delete();
            }
        }
    }

    // ===============================================================
    private final String _source;
    private final ExternalResourceProvider _provider;
    private int _serverDBid;
	/**
	 * Must not be set to null, because compareTo calls equals on it.
	 */
	private String _resourceType = RESOURCE_TYPE.UNKNOWN;  // one of the RESOURCE_TYPE values
	private String _name;
    private String _id;
    private String _sourceId;
	private String _rentalsku;
    private String _purchasesku;
    private boolean _bRentable;
	private int _rentalPeriodDays;
	private int _rentalWatchPeriodHours;
    private boolean _bFree;
    private boolean _bPurchasable;
    private boolean _bDiscontinued;
    private String _contact;
    private String _description;
    private String _author;
    private String _copyright;
    private String _language;
    private String _releaseDate;
    private ContentLink _preview;
    private ContentLink _content;
    private ContentLink _banner;
    private ContentLink _artWork;
    private String _localFolderPath;
    private String _tags;

    /**
     * Both lists are final and exposed directly by their getters; the add methods append without
     * removing duplicates.
     */
    private final ArrayList<String> _categories = new ArrayList<>();
    private final ArrayList<String> _subResources = new ArrayList<>();
    private String _bibleLocations;
    private String _largeBannerUrl;
    private String _smallBannerUrl;
    private String _largeThumbnail;
    private String _smallThumbnail;


    public ExternalResource(String source, ExternalResourceProvider provider) {
        _source = source;
        _provider = provider;
    }

    public ExternalResourceProvider getProvider() {
        return _provider;
    }

    public String getSource() {
        return _source;
    }

    public String getResourceType() { return _resourceType; }

    public void setResourceType(String type) {
        _resourceType = type;
    }

    /**
     * The returned link stays bound to this resource, so its local path uses this resource's
     * folder and SKU even if the link is later set on another resource.
     */
    public ContentLink createContentLink()
    {
        return new ContentLink();
    }

    public void setLargeBannerUrl(String largeBannerUrl) { _largeBannerUrl = largeBannerUrl; }
    public String getLargeBannerUrl() { return _largeBannerUrl; }

    public void setSmallBannerUrl(String smallBannerUrl) { _smallBannerUrl = smallBannerUrl; }
    public String getSmallBannerUrl() { return _smallBannerUrl; }

    public void setLargeThumbnailUrl(String largeThumbnail) { _largeThumbnail = largeThumbnail; }
    public String getLargeThumbnailUrl() { return _largeThumbnail; }

    public void setSmallThumbnailUrl(String smallThumbnail) { _smallThumbnail = smallThumbnail; }
    public String getSmallThumbnailUrl() { return _smallThumbnail; }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getId() { return _id; }

    public void setId(String id) { _id = id; }

    public String getSourceId() { return _sourceId; }

    public void setSourceId(String sourceId) { _sourceId = sourceId; }

    public int getServerDBid() { return _serverDBid; }

    public void setServerDBid(int serverDBid) { _serverDBid = serverDBid; }

    public boolean isRentable() {
        return _bRentable;
    }

    public void setRentable(boolean rentable) {
        _bRentable = rentable;
    }

    public void setRentalPeriodDays(int rentalPeriodDays) {
    	_rentalPeriodDays = rentalPeriodDays;
    }

    public int getRentalPeriodDays() {
    	return _rentalPeriodDays;
    }

    public void setRentalWatchPeriodHours(int rentalWatchPeriodHours) {
    	_rentalWatchPeriodHours = rentalWatchPeriodHours;
    }

    public int getRentalWatchPeriodHours() {
    	return _rentalWatchPeriodHours;
    }

    public String getRentalSku() {
        return _rentalsku;
    }
    public void setRentalSku(String rentalsku) {_rentalsku = rentalsku;}

    /**
     * Besides purchasing, this SKU is the local file name for content whose download link is a web
     * link.
     */
    public String getPurchaseSku() {return _purchasesku;    }
    public void setPurchaseSku(String purchaseSku) {_purchasesku = purchaseSku;}

    public boolean isFree() {
        return _bFree;
    }

    public void setFree(boolean free) { _bFree = free; }

    public boolean isPurchaseable() {
        return _bPurchasable;
    }

    public void setPurchasable(boolean availForSale) { _bPurchasable = availForSale; }

    public boolean isDiscontinued() {
        return _bDiscontinued;
    }

    public void setDiscontinued(boolean discontinued)
    {
        _bDiscontinued = discontinued;
    }

    public void setDescription(String description) {
    	_description = description;
    }

    public String getDescription() {
        return _description;
    }

    public String getAuthor() { return _author; }
    public void setAuthor(String author) { _author = author; }

    public void setCopyright(String copyright) { _copyright = copyright; }
    public String getCopyright() { return _copyright; }

    public void setContact(String contact) { _contact = contact; }
    public String getContact() { return _contact; }

    public void setReleaseDate(String releaseDate) { _releaseDate = releaseDate; }
    public String getReleaseDate() { return _releaseDate; }

    public void setLanguage(String language) { _language = language; }
    public String getLanguage() { return _language; }

    public void setPreview(ContentLink preview) {
        _preview = preview;
    }
    public ContentLink getPreview() {
        return _preview;
    }

    public void setContent(ContentLink content) {
        _content = content;
    }
    public ContentLink getContent() {
        return _content;
    }

    public void setBanner(ContentLink banner) { _banner = banner; }
    public ContentLink getBanner() {
        return _banner;
    }

    public void setArtwork(ContentLink artWorkZip) { _artWork = artWorkZip; }
    public ContentLink getArtwork() { return _artWork; }

    public ArrayList<String> getCategories() { return _categories; }
    public void addCategories(ArrayList<String> categories) { _categories.addAll(categories); }


    public String getBibleLocations() { return _bibleLocations; }
	public void setBibleLocations(String bibleLocations) { _bibleLocations = bibleLocations; }


	/**
	 * Base directory for every local file path that getLocalFilePath builds.
	 */
	public void setLocalFolder(String folder) { _localFolderPath = folder; }
    public String getLocalFolder() { return _localFolderPath; }

    public void setTags(String tags) { _tags = tags; }
    public String getTags() { return _tags; }


    // titles linked to this series
    public ArrayList<String> getSubResources() { return _subResources; }
    public void addSubResources(ArrayList<String> subResources) { _subResources.addAll(subResources); }


    // series come first; otherwise ordered by name, ignoring case and surrounding whitespace
    @Override
	public int compareTo(ExternalResource another) {
		// Names must be non-null here. Two videos " Beta" and "alpha" compare "beta" with "alpha"
		// and give a positive value, while a series named "Zeta" against any non-series returns
		// -1.
		if (getResourceType().equals(RESOURCE_TYPE.SERIES)&&another.getResourceType().equals(RESOURCE_TYPE.SERIES)
				|| (!getResourceType().equals(RESOURCE_TYPE.SERIES) && !another.getResourceType().equals(RESOURCE_TYPE.SERIES))) {
			return getName().toLowerCase().trim().compareTo(another.getName().toLowerCase().trim());
		} else {
			return (getResourceType().equals(RESOURCE_TYPE.SERIES) ? -1 : 1);
		}
	}
}
