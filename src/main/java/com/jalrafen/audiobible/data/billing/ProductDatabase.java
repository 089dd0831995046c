/*
 * Keeps per-product purchase, subscription and rental state in a local SQLite table, keyed by the
 * product's SKU string from Product.getId, so it survives restarts. getPurchaseInfo copies a
 * stored row onto a Product, updatePurchaseInfo writes a Product back as an insert or update, and
 * deletePurchaseInfo removes its rows. getRentals and getSubscriptions list SKUs whose flag is
 * set. onCreate builds the schema and onUpgrade adds columns version by version. The database
 * opens on the first getWritableDatabase or getReadableDatabase call, which load forces.
 */
package com.jalrafen.audiobible.data.billing;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.billing.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductDatabase extends SQLiteOpenHelper {
    /**
     * Column names shared by the create statement, the reads and the writes; _ID comes from
     * BaseColumns and is the autoincrement key, while lookups all go through sku, which has no
     * unique constraint.
     */
    public static abstract class ProductEntry implements BaseColumns {
        private static final String TABLE_PRODUCTS = "products";

        public static final String KEY_SKU = "sku";
        public static final String KEY_NAME = "name";
        public static final String KEY_OWNED = "owned";
        public static final String KEY_RECEIPT = "receipt";
        public static final String KEY_DESCRIPTION = "description";
        public static final String KEY_SUBSCRIPTION = "isSubscription";
        /**
         * Stored as a long holding milliseconds.
         */
        public static final String KEY_SUBSCRIPTION_EXPIRATION_MS = "expirationMS";
        public static final String KEY_DOWNLOAD_TOKEN = "download_token";
        public static final String KEY_BOUGHT_FROM_APP_STORE = "bought_from_app_store";
        /**
         * isRented marks a product currently rented, while isRental marks one that can be rented
         * and is mapped to Product.setRentable.
         */
        public static final String KEY_RENTED = "isRented";
        public static final String KEY_RENTAL = "isRental";
        public static final String KEY_RENTAL_WATCH_PERIOD_HOURS = "rental_watch_period_hours";
        public static final String KEY_RENTAL_PERIOD_DAYS = "rental_period_days";
        public static final String KEY_DATE_RENTED_MS = "date_rented_ms";
        public static final String KEY_DATE_RENTAL_STARTED_MS = "date_rental_started_ms";
        public static final String KEY_RENTAL_SKU = "rental_sku";
        public static final String KEY_PURCHASE_SKU = "purchase_sku";
    }

    private static final String DATABASE_NAME = "product.db";
    /**
     * Raising this number makes the helper call onUpgrade on existing installs, so every new
     * column also needs an ALTER step there.
     */
    private static final int DATABASE_VERSION = 4;

    public ProductDatabase()  {
        super(BibleApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this afterwards without failing on an existing table.
        final String CREATE_PRODUCTS_TABLE =
                "CREATE TABLE IF NOT EXISTS " + ProductEntry.TABLE_PRODUCTS + "(" +
                        ProductEntry._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        ProductEntry.KEY_SKU + " TEXT," +
                        ProductEntry.KEY_NAME + " TEXT," +
                        ProductEntry.KEY_OWNED + " INTEGER," +
                        ProductEntry.KEY_RECEIPT + " TEXT," +
                        ProductEntry.KEY_DOWNLOAD_TOKEN + " TEXT," +
                        ProductEntry.KEY_BOUGHT_FROM_APP_STORE + " INTEGER," +
                        ProductEntry.KEY_DESCRIPTION + " TEXT," +
                        ProductEntry.KEY_SUBSCRIPTION + " INTEGER," +
                        ProductEntry.KEY_SUBSCRIPTION_EXPIRATION_MS + " INTEGER," +
                        ProductEntry.KEY_RENTED + " INTEGER," +
                        ProductEntry.KEY_RENTAL + " INTEGER," +
                        ProductEntry.KEY_RENTAL_WATCH_PERIOD_HOURS + " INTEGER," +
                        ProductEntry.KEY_RENTAL_PERIOD_DAYS + " INTEGER," +
                        ProductEntry.KEY_DATE_RENTED_MS + " INTEGER," +
                        ProductEntry.KEY_DATE_RENTAL_STARTED_MS + " INTEGER," +
                        ProductEntry.KEY_RENTAL_SKU + " TEXT," +
                        ProductEntry.KEY_PURCHASE_SKU + " TEXT)";

        db.execSQL(CREATE_PRODUCTS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 lacks these three columns. Going from 1 to 4 runs all three blocks, from
        // 2 the last two, and from 3 only the last one.
        if (oldVersion == 1) {
            db.execSQL("ALTER TABLE products ADD COLUMN description TEXT");
            db.execSQL("ALTER TABLE products ADD COLUMN isSubscription INTEGER");
            db.execSQL("ALTER TABLE products ADD COLUMN expirationMS INTEGER");
        }

        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE products ADD COLUMN isRented INTEGER");
            db.execSQL("ALTER TABLE products ADD COLUMN isRental INTEGER");
            db.execSQL("ALTER TABLE products ADD COLUMN rental_watch_period_hours INTEGER");
            db.execSQL("ALTER TABLE products ADD COLUMN rental_period_days INTEGER");
            db.execSQL("ALTER TABLE products ADD COLUMN date_rented_ms INTEGER");
            db.execSQL("ALTER TABLE products ADD COLUMN date_rental_started_ms INTEGER");
        }

        // Also requires the target to be 4, so these columns are added only when upgrading to
        // exactly this version.
        if (oldVersion < 4 && newVersion == 4) {
            db.execSQL("ALTER TABLE products ADD COLUMN rental_sku TEXT");
            db.execSQL("ALTER TABLE products ADD COLUMN purchase_sku TEXT");

        }

        // With the table already present this is a no-op, and it recreates the table if it was
        // missing.
        onCreate(db);
    }

    /**
     * Opening the writable database creates or migrates the file, so calling this early does that
     * work before the first query.
     */
    public void load() {
        getWritableDatabase();
    }

    /**
     * The caller owns the returned cursor and must close it. The SKU is bound as an argument
     * rather than concatenated into the SQL.
     */
    private Cursor _getProductCursor(String sku) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from products where sku=?", new String[]{ sku });
        return cursor;
    }

    /**
     * Fills the given Product in place and returns nothing, so callers read the result from the
     * same object.
     */
    public void getPurchaseInfo(Product product) {
        try (Cursor cursor = _getProductCursor(product.getId())) {
            // Only an exact single match is applied; with zero rows, or duplicate rows for one
            // SKU, the product is left untouched.
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();

                String sku = cursor.getString(cursor.getColumnIndexOrThrow(ProductEntry.KEY_SKU));
                String rentalSku = cursor.getString(cursor.getColumnIndexOrThrow(ProductEntry.KEY_RENTAL_SKU));
                String purchaseSku = cursor.getString(cursor.getColumnIndexOrThrow(ProductEntry.KEY_PURCHASE_SKU));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(ProductEntry.KEY_NAME));
                String description = cursor.getString(cursor.getColumnIndexOrThrow(ProductEntry.KEY_DESCRIPTION));
                String receipt = cursor.getString(cursor.getColumnIndexOrThrow(ProductEntry.KEY_RECEIPT));
                String downloadToken = cursor.getString(cursor.getColumnIndexOrThrow(ProductEntry.KEY_DOWNLOAD_TOKEN));
                // Flags are stored as 0 or 1, and a NULL left in a column added by onUpgrade reads
                // as 0, so it becomes false here.
                boolean owned = cursor.getInt(cursor.getColumnIndexOrThrow(ProductEntry.KEY_OWNED)) != 0;
                boolean boughtFromAppStore = cursor.getInt(cursor.getColumnIndexOrThrow(ProductEntry.KEY_BOUGHT_FROM_APP_STORE)) != 0;
                boolean isSubscription = cursor.getInt(cursor.getColumnIndexOrThrow(ProductEntry.KEY_SUBSCRIPTION)) != 0;
                long expirationMs = cursor.getLong(cursor.getColumnIndexOrThrow(ProductEntry.KEY_SUBSCRIPTION_EXPIRATION_MS));
                boolean isRented = cursor.getInt(cursor.getColumnIndexOrThrow(ProductEntry.KEY_RENTED)) != 0;
                boolean isRental = cursor.getInt(cursor.getColumnIndexOrThrow(ProductEntry.KEY_RENTAL)) != 0;
                int rentalWatchPeriodHours = cursor.getInt(cursor.getColumnIndexOrThrow(ProductEntry.KEY_RENTAL_WATCH_PERIOD_HOURS));
                int rentalPeriodDays = cursor.getInt(cursor.getColumnIndexOrThrow(ProductEntry.KEY_RENTAL_PERIOD_DAYS));
                long rentalDateMS = cursor.getLong(cursor.getColumnIndexOrThrow(ProductEntry.KEY_DATE_RENTED_MS));
                long rentalStartedMS = cursor.getLong(cursor.getColumnIndexOrThrow(ProductEntry.KEY_DATE_RENTAL_STARTED_MS));

                product.setName(name);
                product.setDescription(description);
                product.setSubscription(isSubscription);
                product.setExpirationMS(expirationMs);
                product.setReceipt(receipt);
                product.setDownloadToken(downloadToken);
                product.setOwned(owned);
                product.setBoughtFromAppStore(boughtFromAppStore);
                product.setRented(isRented);
                product.setRentable(isRental);
                product.setRentalWatchPeriodHours(rentalWatchPeriodHours);
                product.setRentalPeriodDays(rentalPeriodDays);
                product.setRentalDateMS(rentalDateMS);
                product.setRentalStartedMS(rentalStartedMS);
                product.setRentalSku(rentalSku);
                product.setPurchaseSku(purchaseSku);

                // An expired rental is shown as neither owned nor rented, but only on the
                // in-memory product; the stored row keeps its old flags until updatePurchaseInfo
                // writes it back.
                if (product.isRented() && product.isRentalExpired()) {
                    product.setOwned(false);
                    product.setRented(false);
                }
            }
        }
    }

    /**
     * Upserts by SKU: it checks for an existing row first, then inserts or updates with the same
     * full set of values.
     */
    public void updatePurchaseInfo(Product product) {
        SQLiteDatabase db = getWritableDatabase();
        boolean isInsert;

        // The probe cursor is closed right after counting, because only the count is needed.
        Cursor cursor = _getProductCursor(product.getId());
        isInsert = (cursor.getCount() == 0);
        cursor.close();

        // Before saving, an expired rental has only its rented flag cleared; the owned flag is
        // written as it stands.
        if (product.isRented() && product.isRentalExpired()) {
            product.setRented(false);
        }

        ContentValues values = new ContentValues();
        values.put(ProductEntry.KEY_SKU, product.getId());
        values.put(ProductEntry.KEY_NAME, product.getName());
        values.put(ProductEntry.KEY_RECEIPT, product.getReceipt());
        values.put(ProductEntry.KEY_DOWNLOAD_TOKEN, product.getDownloadToken());
        values.put(ProductEntry.KEY_BOUGHT_FROM_APP_STORE, product.wasBoughtFromAppStore() ? 1 : 0);
        values.put(ProductEntry.KEY_OWNED, product.isOwned() ? 1 : 0);
        values.put(ProductEntry.KEY_DESCRIPTION, product.getDescription());
        values.put(ProductEntry.KEY_SUBSCRIPTION, product.isSubscription() ? 1 : 0);
        values.put(ProductEntry.KEY_SUBSCRIPTION_EXPIRATION_MS, product.getExpirationMS());
        // ContentValues binds Boolean values as 1 or 0, so these match the integer flags that
        // getPurchaseInfo and getRentals expect.
        values.put(ProductEntry.KEY_RENTED, product.isRented());
        values.put(ProductEntry.KEY_RENTAL, product.isRentable());
        values.put(ProductEntry.KEY_RENTAL_WATCH_PERIOD_HOURS, product.getRentalWatchPeriodHours());
        values.put(ProductEntry.KEY_RENTAL_PERIOD_DAYS, product.getRentalPeriodDays());
        values.put(ProductEntry.KEY_DATE_RENTAL_STARTED_MS, product.getRentalStartedMS());
        values.put(ProductEntry.KEY_DATE_RENTED_MS, product.getRentalDateMS());
        values.put(ProductEntry.KEY_RENTAL_SKU, product.getRentalSku());
        values.put(ProductEntry.KEY_PURCHASE_SKU, product.getPurchaseSku());

        // The update hits every row whose sku matches, so duplicates all receive the same values.
        if (isInsert) {
            db.insert(ProductEntry.TABLE_PRODUCTS, null, values);
        } else {
            db.update(ProductEntry.TABLE_PRODUCTS, values, ProductEntry.KEY_SKU + "=?", new String[]{ product.getId() });
        }
    }

    /**
     * Returns SKUs flagged rented in storage, without checking whether each rental has since
     * expired.
     */
    public List<String> getRentals() {
        SQLiteDatabase db = getReadableDatabase();
        List<String> result = new ArrayList<>();

        // The string "1" is compared against an INTEGER column, and SQLite converts it so it
        // matches rows stored as 1.
        try (Cursor cursor = db.rawQuery("select * from products where isRented=?", new String[]{ "1" })) {
            // Guarding on the count avoids reading from an empty cursor, so no match yields an
            // empty list rather than an exception.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String sku = cursor.getString(cursor.getColumnIndexOrThrow(ProductEntry.KEY_SKU));
                    result.add(sku);
                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Lists subscription SKUs regardless of the stored expiration time.
     */
    public List<String> getSubscriptions() {
        SQLiteDatabase db = getReadableDatabase();
        List<String> result = new ArrayList<>();

        try (Cursor cursor = db.rawQuery("select * from products where isSubscription=?", new String[]{ "1" })) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String sku = cursor.getString(cursor.getColumnIndexOrThrow(ProductEntry.KEY_SKU));
                    result.add(sku);
                } while (cursor.moveToNext());
            }
        }

        return result;
    }

    /**
     * Removes every row with this SKU; if there is none, the call changes nothing.
     */
    public void deletePurchaseInfo(Product product) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(ProductEntry.TABLE_PRODUCTS, ProductEntry.KEY_SKU + "=?", new String[]{ product.getId() });
    }
}
