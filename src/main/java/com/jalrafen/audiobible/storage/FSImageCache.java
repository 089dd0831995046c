package com.jalrafen.audiobible.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSImageCache {

    private final static Logger _logger = LoggerFactory.getLogger(FSImageCache.class);

    /**
     * Picks the largest power of two that keeps the halved size above the request. Example:
     * 2000x1500 with 400x300 gives 1000x750 halves; 1 -> 2 -> 4, then 250 > 400 fails, so 4
     * (500x375).
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    private static Bitmap decodeSampledBitmapFromFile(String fullPathToFile, int reqWidth, int reqHeight) {
        // Set inJustDecodeBounds to true first
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A non-positive width or height skips the bounds pass and decodes at full size;
        // getCachedImage passes -1,-1 for files already resized.
        if(reqWidth > 0 && reqHeight > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fullPathToFile, options);

            // Calculate new size
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        }

        // Decode bitmap with all the options set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(fullPathToFile, options);
    }

    /**
     * Synchronized with cacheImage so a lookup and the write of its resized copy do not
     * interleave.
     */
    public static synchronized Bitmap getCachedImage(String srcPathStr, int nWidth, int nHeight) {
        Bitmap objBitmap = null;
        // Each size is its own entry, keyed by source key plus "_WxH", e.g. "cover_200x100".
        String destPath = srcPathStr + "_" + nWidth + "x" + nHeight;
        File objFile = getCacheFile(destPath);
        // A resized copy not newer than its base was made from an image since replaced under the
        // same key, so it is made again.
        if ( objFile.exists() && objFile.lastModified() > getCacheFile(srcPathStr).lastModified() ) {
            objBitmap = decodeSampledBitmapFromFile(objFile.getAbsolutePath(),-1,-1);
        } else {
            // Look for the base version on disk.
            objFile = getCacheFile(srcPathStr);
            if ( objFile.exists() ) {
                objBitmap = decodeSampledBitmapFromFile(objFile.getAbsolutePath(),nWidth,nHeight);
                // The resized bitmap is stored so the next call for the same size takes the first
                // branch and skips sampling.
                if (objBitmap != null) cacheImage(objBitmap, destPath);
            }
        }

        return objBitmap;
    }

    public static synchronized void cacheImage(Bitmap objBitmap, String strFileName) {
        FileOutputStream out = null;
        try {
            File objOutFile = getCacheFile(strFileName);
            File objDir = objOutFile.getParentFile();
            if (objDir != null) objDir.mkdirs();
            out = new FileOutputStream(objOutFile);
            // PNG is lossless, so the quality argument 0 is ignored.
            objBitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
        } catch (Exception e) {
            _logger.error("Unable to cache image" + e.getMessage());
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
    }

    public static void removeCachedImage(String pictureFileName) {
        if(pictureFileName != null && pictureFileName.length() > 0) {
            File objFile = getCacheFile(pictureFileName);
            if (objFile.exists()) {
                objFile.delete();
            }
        }
    }

    public static void removeAllCachedImages() {
        // An empty key's parent is the images folder itself.
        File objPicturesFolder = getCacheFile("").getParentFile();
        if (objPicturesFolder != null && objPicturesFolder.exists()) {
            // A directory can only be deleted once it is empty.
            File[] objFiles = objPicturesFolder.listFiles();
            if (objFiles != null) {
                for (File objFile : objFiles) {
                    objFile.delete();
                }
            }
            // Delete the entire directory.
            objPicturesFolder.delete();
        }
    }

    private static File getCacheFile(String fileName) {
        // Cache all processed images under images subfolder of main cache folder.
        StorageManager objStorageUtility = Managers.get(StorageManager.class);
        String objCachePath = FileUtils.combine(objStorageUtility.getCachePath(), "images" );
        // Entries sit flat under <cache>/images, named by the key's hashCode, so callers must pass
        // the exact key used when caching.
        File objCacheFile = new File(objCachePath, Integer.toString(fileName.hashCode()));
        return objCacheFile;
    }

}
