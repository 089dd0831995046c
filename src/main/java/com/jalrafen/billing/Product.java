/*
 * Holds a purchasable catalog item: display text, IDs and prices, ownership and subscription
 * flags, lists of related item IDs, and rental settings and timestamps. It travels between
 * components as a Parcelable. writeToParcel and CREATOR.createFromParcel handle the fields in one
 * fixed order, so the two must change together. The rental helpers work from the rental date, the
 * rental period in days (the window to start watching) and the watch period in hours (the viewing
 * window once started). They return dates formatted in the default locale, or an empty string
 * where a date does not apply, and isRentalExpired combines them into one verdict.
 */
package com.jalrafen.billing;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Product implements Parcelable {
    
    /**
     * The string fields default to empty rather than null, but the setters accept null, which is
     * why hasPrice checks for null as well.
     */
    private String _name = "";
    private String _description = "";
    private String _Id = "";
    private String _purchasePrice = "";
    private String _rentalPrice = "";
    private String _receipt = "";
    private String _downloadToken = "";

    public String getName() {
        return _name;
    }
    public void setName(String name) {
        _name = name;
    }

    public String getDescription() {
        return _description;
    }

    public boolean isFree() {
        return _bFree;
    }

    public void setFree(boolean mFree) {
        this._bFree = mFree;
    }

    public boolean isOwned() {
        return _bOwned;
    }

    public void setOwned(boolean mOwned) {
        this._bOwned = mOwned;
    }

    public boolean isRentable() {
        return _bRentable;
    }

    public void setRentable(boolean rentable) {
        this._bRentable = rentable;
    }

    public boolean isRented() {
        return _bRented;
    }

    public void setRented(boolean rented) {
        this._bRented = rented;
    }

    public String getRentalSku() {
        return _rentalSku;
    }

    public void setRentalSku(String rentalSku) {
        this._rentalSku = rentalSku;
    }

    public String getPurchaseSku() {
        return _purchaseSku;
    }

    public void setPurchaseSku(String purchaseSku) {
        this._purchaseSku = purchaseSku;
    }

    public void setRentalPeriodDays(int rentalPeriodDays) {
        this._rentalPeriodDays = rentalPeriodDays;
    }

    public int getRentalPeriodDays() {
        return _rentalPeriodDays;
    }

    public void setRentalWatchPeriodHours(int rentalWatchPeriodHours) {
        this._rentalWatchPeriodHours = rentalWatchPeriodHours;
    }

    public int getRentalWatchPeriodHours() {
        return _rentalWatchPeriodHours;
    }

    public boolean isSubscription() {
        return _bSubscription;
    }

    public void setSubscription(boolean bSubscription) {
        this._bSubscription = bSubscription;
    }

    public long getExpirationMS() {
        return _expirationMS;
    }

    public void setExpirationMS(long expirationMS) {
        this._expirationMS = expirationMS;
    }

    public boolean wasBoughtFromAppStore() {
        return _bBoughtFromAppStore;
    }

    public void setBoughtFromAppStore(boolean boughtFromAppStore) {
        this._bBoughtFromAppStore = boughtFromAppStore;
    }

    public boolean isDeviceAppProduct() {
        return _bIsDeviceAppProduct;
    }

    public void setDeviceAppProduct(boolean bIsDeviceAppProduct) {
        this._bIsDeviceAppProduct = bIsDeviceAppProduct;
    }

    public boolean isIncludedWithApp() {
        return _bIncludedWithApp;
    }

    public void setIncludedWithApp(boolean includedWithApp) {
        this._bIncludedWithApp = includedWithApp;
    }


    public void setDescription(String description) {
        _description = description;
    }

    public String getId() {
        return _Id;
    }

    public void setId(String mId) {
        this._Id = mId;
    }

    /**
     * True when either price is non-empty; for example, a purchase price of "" and a rental price
     * of "1.99" gives true.
     */
    public boolean hasPrice() {
        return (_rentalPrice != null && !_rentalPrice.isEmpty()) || (_purchasePrice != null && !_purchasePrice.isEmpty());
    }

    public String getRentalPrice() {
        return _rentalPrice;
    }

    public void setRentalPrice(String rentalPrice) {
        this._rentalPrice = rentalPrice;
    }

    public String getPurchasePrice() {
        return _purchasePrice;
    }

    public void setPurchasePrice(String purchasePrice) {
        this._purchasePrice = purchasePrice;
    }

    public String getReceipt() {
        return _receipt;
    }

    public void setReceipt(String _receipt) {
        this._receipt = _receipt;
    }

    public String getDownloadToken() {
        return _downloadToken;
    }

    public void setDownloadToken(String _downloadToken) {
        this._downloadToken = _downloadToken;
    }

    public List<String> getIncludedItems() {
        return _includedItems;
    }

    public void setIncludedItems(List<String> mIncludedItems) {
        this._includedItems = mIncludedItems;
    }

    public List<String> getHideIfAnyOwnedList() {
        return _hideIfAnyOwnedList;
    }

    public void setHideIfAnyOwnedList(List<String> _hideIfAnyMatchList) {
        this._hideIfAnyOwnedList = _hideIfAnyMatchList;
    }

    public List<String> getShowIfAnyOwnedList() {
        return _showIfAnyOwnedList;
    }

    public void setShowIfAnyOwnedList(List<String> _showIfAnyMatchList) {
        this._showIfAnyOwnedList = _showIfAnyMatchList;
    }

    public boolean isExternalResource() {
        return _bExternalResource;
    }

    public void setIsExternalResource(boolean b) {
        _bExternalResource = b;
    }

    public boolean isShowInBiblePurchaseActivity() {
        return _bShowInBiblePurchaseActivity;
    }

    public void setShowInBiblePurchaseActivity(boolean showInBiblePurchaseActivity) {
        this._bShowInBiblePurchaseActivity = showInBiblePurchaseActivity;
    }

    /**
     * createFromParcel fills these lists in place through readStringList, which relies on every
     * new Product starting with non-null lists.
     */
    private List<String> _includedItems = new ArrayList<>();
    private List<String> _hideIfAnyOwnedList = new ArrayList<>();
    private List<String> _showIfAnyOwnedList = new ArrayList<>();
    private boolean _bExternalResource;
    private boolean _bShowInBiblePurchaseActivity;
    private boolean _bFree;

    private boolean _bBoughtFromAppStore;
    private boolean _bIsDeviceAppProduct;
    private boolean _bOwned;
    private boolean _bIncludedWithApp;
    private boolean _bSubscription;
    /**
     * Epoch time in milliseconds. The default of 0 makes isExpired return true.
     */
    private long _expirationMS;

    private boolean _bRentable;
    private boolean _bRented;
    private String _rentalSku = "";
    private String _purchaseSku = "";

    /**
     * Days counted from the rental date within which viewing must start, and hours of viewing
     * allowed once it has started.
     */
    private int _rentalPeriodDays;
    private int _rentalWatchPeriodHours;
    /**
     * Epoch milliseconds. A _rentalStartedMS of 0 means the rental has not been started.
     */
    private long _rentedDateMS;
    private long _rentalStartedMS;


    /**
     * Each value is read back at the same position in createFromParcel, and each boolean is one
     * byte holding 1 or 0. Any change here must be mirrored there.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(getName());
        out.writeString(getDescription());
        out.writeString(getId());
        out.writeString(getRentalPrice());
        out.writeString(getPurchasePrice());
        out.writeByte((byte) (isFree() ? 1 : 0));
        out.writeByte((byte) (isOwned() ? 1 : 0));
        out.writeByte((byte) (wasBoughtFromAppStore() ? 1 : 0));
        out.writeByte((byte) (isIncludedWithApp() ? 1 : 0));
        out.writeString(getReceipt());
        out.writeString(getDownloadToken());
        out.writeStringList(getIncludedItems());
        out.writeStringList(getHideIfAnyOwnedList());
        out.writeStringList(getShowIfAnyOwnedList());
        out.writeByte((byte) (isExternalResource() ? 1 : 0));
        out.writeByte((byte) (isShowInBiblePurchaseActivity() ? 1 : 0));
        out.writeByte((byte) (isSubscription() ? 1 : 0));
        out.writeLong((getExpirationMS()));
        out.writeByte((byte) (isRentable() ? 1 : 0));
        out.writeByte((byte) (isRented() ? 1 : 0));
        out.writeInt((getRentalPeriodDays()));
        out.writeInt(getRentalWatchPeriodHours());
        // The rental date is written before the start time because setRentalStartedMS clamps
        // against it when the product is read back.
        out.writeLong(getRentalDateMS());
        out.writeLong(getRentalStartedMS());
        out.writeString(getRentalSku());
        out.writeString(getPurchaseSku());
        out.writeByte((byte)(isDeviceAppProduct() ? 1 : 0));

    }

    /**
     * Android uses this to rebuild a Product from a Parcel, for example when BaseBuyActivity reads
     * it from intent extras.
     */
    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel in) {
            Product theProduct =  new Product();

            theProduct.setName(in.readString());
            theProduct.setDescription(in.readString());
            theProduct.setId(in.readString());
            theProduct.setRentalPrice(in.readString());
            theProduct.setPurchasePrice(in.readString());

            theProduct.setFree(in.readByte() != 0);
            theProduct.setOwned(in.readByte() != 0);
            theProduct.setBoughtFromAppStore(in.readByte() != 0);
            theProduct.setIncludedWithApp(in.readByte() != 0);
            theProduct.setReceipt(in.readString());
            theProduct.setDownloadToken(in.readString());

            // Appends the stored entries to the fresh product's empty default lists.
            in.readStringList(theProduct.getIncludedItems());
            in.readStringList(theProduct.getHideIfAnyOwnedList());
            in.readStringList(theProduct.getShowIfAnyOwnedList());
            theProduct.setIsExternalResource(in.readByte() != 0);
            theProduct.setShowInBiblePurchaseActivity(in.readByte() != 0);
            theProduct.setSubscription(in.readByte() != 0);
            theProduct.setExpirationMS(in.readLong());
            theProduct.setRentable(in.readByte() != 0);
            theProduct.setRented(in.readByte() != 0);
            theProduct.setRentalPeriodDays(in.readInt());
            theProduct.setRentalWatchPeriodHours(in.readInt());
            // This must run before setRentalStartedMS, whose clamp compares against the rental
            // date. In the reverse order the clamp would compare against 0 and keep the raw value.
            theProduct.setRentalDateMS(in.readLong());
            theProduct.setRentalStartedMS(in.readLong());
            theProduct.setRentalSku(in.readString());
            theProduct.setPurchaseSku(in.readString());
            theProduct.setDeviceAppProduct(in.readByte() != 0);

            return theProduct;

        }

        public Product[] newArray(int size) {
            return new Product[size];
        }

    };

    public int describeContents() {
        return 0;
    }

    public boolean isExpired()
    {
        // A product left at the default expiration of 0 counts as expired. With an expiration one
        // hour ahead, this returns false until that hour has passed.
        return System.currentTimeMillis() >= _expirationMS;
    }

    public void setRentalDateMS(long time) {
        _rentedDateMS = time;
    }

    public long getRentalDateMS() {
        return _rentedDateMS;
    }

    public String getRentedDate() {
        String result = "";
        if (isRented()) {
            Date date = new Date(getRentalDateMS());
            // getDateTimeInstance formats in the default locale and time zone; each call builds a
            // new formatter.
            DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

            result = dateFormat.format(date);
        }
        return result;
    }

    public long getRentalStartedMS() {
        return _rentalStartedMS;
    }

    public void setRentalStartedMS(long time) {
        // A non-zero start earlier than the rental date is raised to the rental date. For example,
        // rented at 5000 ms, a start of 3000 becomes 5000, while 0 is kept to mean not started.
        if(time != 0 && time < _rentedDateMS)
            time = _rentedDateMS;
        _rentalStartedMS = time;
    }

    /**
     * Empty when the product is not rented or the rental has not been started.
     */
    public String getRentalStartedDate() {
        String result = "";
        if (isRented()) {
            if (getRentalStartedMS() > 0) {
                Date date = new Date(getRentalStartedMS());
                DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

                result = dateFormat.format(date);
            }
        }
        return result;
    }

    public long timeLeftToStartRentalSec() {
        // Works in whole seconds, with the deadline equal to the rental date plus the period in
        // days times 86400. For example, rented at 1000 s with a 2-day period, at 100000 s it
        // gives 1000 + 172800 - 100000 = 73800. Once the deadline has passed it returns 0 rather
        // than a negative value.
        long rentalDateSecs = getRentalDateMS() / 1000;
        long nowSecs = System.currentTimeMillis() / 1000;
        long expirationSec = rentalDateSecs + (getRentalPeriodDays() * 24L * 60L * 60L);

        long startLeft = expirationSec - nowSecs;
        if (startLeft > 0)
            return startLeft;
        return 0;
    }

    public String getRentalWatchByDate() {
        String result = "";
        if (isRented()) {
            if (timeLeftToStartRentalSec() > 0) {
                // The deadline is rebuilt from the current time plus the remaining seconds, so it
                // is truncated to a whole second.
                Date date = new Date(System.currentTimeMillis() + (timeLeftToStartRentalSec() * 1000));
                DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

                result = dateFormat.format(date);
            }
        }

        return result;
    }

    /**
     * Returns the end of the viewing window, the start time plus the watch hours, only while that
     * end is still in the future; otherwise an empty string.
     */
    public String getRentalStartedFinishDate() {
        String result = "";
        if (isRented()) {
            if (getRentalStartedMS() > 0) {
                int rentalPeriodMs = (getRentalWatchPeriodHours() * 60 * 60 * 1000);
                long finishTime = getRentalStartedMS() + rentalPeriodMs;
                if (System.currentTimeMillis() < finishTime) {
                    Date date = new Date(finishTime);
                    DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

                    result = dateFormat.format(date);
                }
            }
        }
        return result;
    }

    /**
     * Builds a multi-line summary from the four date helpers; each line's date is empty wherever
     * its helper returns an empty string.
     */
    public String getRentalDates() {
        String rentedDate = getRentedDate();
        String startedDate = getRentalStartedDate();
        String startByDate = getRentalWatchByDate();
        String finishIfStartedDate = getRentalStartedFinishDate();

        return "Rental info for " + getName() + "\n" +
                "\trented: " + rentedDate + "\n" +
                "\tstart by: " + startByDate + "\n" +
                "\tstarted: " + startedDate + "\n" +
                "\tfinish if started by: " + finishIfStartedDate + "\n";
    }

    private String toDateString(long timeInMs)
    {
        Date date = new Date(timeInMs);
        DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();

        return dateFormat.format(date);
    }

    public boolean isRentalExpired() {
        // Starts as expired, so a product that is not rented, or is rented but has no rental date
        // and no start time, reports expired.
        boolean bExpired = true;

        if (isRented()) {
            if (getRentalStartedMS() > 0) {
                // A started rental stays valid only while the start-by deadline has not passed.
                // After that deadline it counts as expired, even in the middle of viewing.
                if (timeLeftToStartRentalSec() > 0) {
                    long viewingWindowSecs = getRentalWatchPeriodHours() * 60L * 60L;
                    // once started, the rental lasts for the viewing window
                    long startTimeSec = getRentalStartedMS() / 1000;
                    long nowMs = System.currentTimeMillis();
                    long nowSecs = nowMs / 1000;
                    toDateString(getRentalStartedMS());
                    toDateString(nowMs);
                    toDateString(getRentalStartedMS() + viewingWindowSecs * 1000L);

                    // For example, started at 10000 s with 2 watch hours (7200 s): at 17200 s it
                    // is still valid, and at 17201 s it is expired.
                    bExpired = nowSecs > startTimeSec + viewingWindowSecs;
                }
            }
            else if (getRentalDateMS() > 0 && timeLeftToStartRentalSec() > 0)
            {
                bExpired = false; // rented, not started yet
            }
        }
        return bExpired;
    }
}
