/*
 * Collects what a user sends as feedback: an email address and a note, an optional zip of attached
 * files, and a plain-text report of app settings, device details, owned purchases and messaging
 * state. The setters fill the email and note, which getAsJSONObject later reads back. addFiles
 * zips the given paths into one archive in the app cache and keeps its path for getFile and
 * hasFile. getUserSettings reads current values from the settings, library, storage, billing,
 * login and messaging managers on each call, so the report shows state at that moment and nothing
 * is stored.
 */
package com.jalrafen.audiobible.login;

import android.os.Build;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.MessageTopics;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.storage.StorageLocation;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.billing.Product;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Feedback
{
    private String _emailAddress;
    private String _userNote;
    /**
     * Absolute path of the zip made by the latest successful addFiles call; null until one
     * succeeds.
     */
    private String _file;

    public Feedback()
    {
    }

    public boolean hasFile()
    {
        // Checks the disk as well as the field, so a path whose file has since been deleted, for
        // instance by cache cleanup, reports false.
        return (_file != null) && (new File(_file).exists());
    }

    public void addFiles(String[] fileNames)
    {
        // A null or empty array does nothing and leaves any earlier attachment in place.
        if ( (fileNames != null) && (fileNames.length > 0) )
        {
            try
            {
                // The temp file goes in the app cache directory, named feedback_<current millis>
                // plus the unique part that createTempFile adds, with a .zip suffix.
                File zipFile = File.createTempFile(String.format(Locale.US, "feedback_%d", System.currentTimeMillis()), ".zip", BibleApplication.getContext().getCacheDir());
                FileUtils.zip(fileNames, zipFile.getAbsolutePath());

                // The path is stored only after zipping returns, so a failed zip keeps the earlier
                // path, or null if there was none.
                _file = zipFile.getAbsolutePath();
            }
            catch (Exception e)
            {
                // Failures are only printed. A caller with no earlier attachment sees the failure
                // as hasFile returning false.
                e.printStackTrace();
            }
        }
    }

    public String getFile()
    {
        return _file;
    }

    public void setEmailAddress(String emailAddress)
    {
        _emailAddress = emailAddress;
    }

    public void setUserNote(String userNote)
    {
        _userNote = userNote;
    }

    public JSONObject getAsJSONObject()
    {
        JSONObject jsonObj = new JSONObject();
        try
        {
            // With the org.json JSONObject a null value stores no key, so an unset email or note
            // is simply absent from the object.
            jsonObj.put("email", _emailAddress);
            jsonObj.put("notes", _userNote);
        }
        catch (JSONException e)
        {
            // Callers get null rather than a partly filled object when a put fails, so they must
            // check for it.
            jsonObj = null;
        }
        return jsonObj;
    }

    /**
     * Builds a multi-line report with one "Key: value" line per setting, grouped under starred
     * section headings; booleans print as YES or NO.
     */
    public String getUserSettings()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("************ App Config ************\n");
        Bible currentBible = Managers.get(Library.class).getCurrentBible();
        // Locale.US keeps the version digits ASCII whatever the device locale is.
        sb.append(String.format(Locale.US, "CurrentBible: %s [%d]\n", currentBible.getName(), currentBible.getVersion()));
        // 0 = normal playback, 1 = playlist, 2 = range
        switch (UserSettings.getInt("currentPlaybackState"))
        {
            case 0:
                sb.append("PlayerMode: Normal\n");
                // requireNonNull makes a missing saved position throw NullPointerException here
                // instead of printing a broken line.
                BiblePosition pos = Objects.requireNonNull(UserSettings.getObject("currentBiblePosition", BiblePosition.class));
                Book book = currentBible.getBook(pos);
                // Stored chapter and verse are zero-based and printed plus one, so chapter 2,
                // verse 0 prints as "3:1".
                sb.append(String.format("CurrentBiblePosition: %s\n", String.format(Locale.US, "%s %d:%d", book.getName(), pos.chapter + 1, pos.verse + 1)));
                break;

            case 1:
                sb.append("PlayerMode: Playlist\n");
                String playlistName = UserSettings.getString("currentPlaylist");
                Playlist playlist = Managers.get(UserContentManager.class).getPlaylist(playlistName);
                if (playlist != null)
                {
                    // Playlist progress is kept under keys built from the playlist name, e.g.
                    // "Morning_section" and "Morning_item" for a playlist named Morning. Both
                    // values are zero-based and printed plus one.
                    int sectionIndex = UserSettings.getInt(playlistName + "_section");
                    int verseIndex = UserSettings.getInt(playlistName + "_item");
                    sb.append("Playlist: ").append(playlist.getName()).append("\nPlaylistSection: ").append(sectionIndex + 1);
                    sb.append("\nPlaylistVerseIndex: ").append(verseIndex + 1).append("\n");

                }
                else
                {
                    sb.append("Invalid playlist\n");
                }
                break;

            case 2:
                sb.append("PlayerMode: Range\n");
                BiblePosition[] positions = UserSettings.getObject("currentRange", BiblePosition[].class);
                // The range must hold exactly a start and an end position; a missing array or any
                // other length prints as invalid.
                if ( (positions != null) && (positions.length == 2) )
                {
                    int currentIndex = UserSettings.getInt("currentRangeIndex");
                    book = currentBible.getBook(positions[0]);
                    // The book name comes from the start position only.
                    sb.append("Range: ").append(book.getName()).append(" ").append(positions[0].chapter + 1).append(":").append(positions[0].verse + 1);
                    sb.append("  to  ").append(positions[positions.length-1].chapter + 1).append(":").append(positions[positions.length-1].verse + 1);
                    sb.append("\nCurrentVerseIndex: ").append(currentIndex + 1).append("\n");
                }
                else
                {
                    sb.append("Range: Invalid\n");
                }
                break;

            default:
                sb.append("PlayerMode: Unknown\n");
                break;
        }

        sb.append(String.format("OrgAssociation: %s\n", OrganizationSettings.getOrganizationName()));
        sb.append(String.format("AutoDownload: %s\n", UserSettings.getBoolean("autoDownload") ? "YES" : "NO"));
        sb.append(String.format("PlayChapterIntros: %s\n", UserSettings.getBoolean("playChapterExtras") ? "YES" : "NO"));
        sb.append(String.format("PlaylistEndRepeat: %s\n", UserSettings.getBoolean("repeatPlaylists") ? "YES" : "NO"));
        sb.append(String.format("PlaylistSectionPrompt: %s\n", UserSettings.getBoolean("repeatPlaylists") ? "YES" : "NO"));
        sb.append(String.format("HighQualityAudio: %s\n", UserSettings.getBoolean("useHighQualityAudio") ? "YES" : "NO"));
        sb.append(String.format("AudioFormat: %s\n", UserSettings.getString("audioFormat")));
        sb.append(String.format("MultiColumn: %s\n", UserSettings.getBoolean("multicolumn") ? "YES" : "NO"));
        sb.append(String.format("Font: %s\n", UserSettings.getString("font")));
        sb.append(String.format(Locale.US, "FontSize: %d\n", UserSettings.getInt("fontSize")));
        sb.append(String.format("KeepScreenOn: %s\n", UserSettings.getBoolean("disableAutoScreenLock") ? "YES" : "NO"));

        sb.append(String.format("UserLoggedIn: %s\n", Managers.get(LoginManager.class).isLoggedIn() ? "YES" : "NO"));
        sb.append(String.format("CompatVideoPlayback: %s\n", UserSettings.getBoolean("useCompatVideoPlayback") ? "YES" : "NO"));
        sb.append(String.format("SyncEnabled: %s\n", UserSettings.getBoolean("contentSyncEnabled") ? "YES" : "NO"));
        long lastSyncTime = UserSettings.getLong("lastSyncTime");

        if (UserSettings.getBoolean("contentSyncEnabled"))
        {
            String timeString;
            // A stored time of zero or less means no sync has happened and prints "Never". Any
            // other value is formatted in the device's default date-time style.
            if (lastSyncTime > 0)
            {
                DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
                Calendar last = Calendar.getInstance();
                last.setTimeInMillis(lastSyncTime);
                timeString = dateFormat.format(last.getTime());
            }
            else
            {
                timeString = "Never";
            }

            sb.append(String.format("LastSync: %s\n", timeString));
            sb.append(String.format("SyncPlaylists: %s\n", UserSettings.getBoolean("contentSyncPlaylists") ? "YES" : "NO"));
            sb.append(String.format("SyncBookmarks: %s\n", UserSettings.getBoolean("contentSyncBookmarks") ? "YES" : "NO"));
            sb.append(String.format("SyncNotes: %s\n", UserSettings.getBoolean("contentSyncNotes") ? "YES" : "NO"));
            sb.append(String.format("SyncHighlights: %s\n", UserSettings.getBoolean("contentSyncHighlights") ? "YES" : "NO"));
            sb.append(String.format("SyncReadingPosition: %s\n", UserSettings.getBoolean("contentSyncReadingPosition") ? "YES" : "NO"));
            sb.append(String.format("SyncTags: %s\n", UserSettings.getBoolean("contentSyncTags") ? "YES" : "NO"));

            sb.append("************ Device Info ************\n");
            sb.append(String.format("DeviceManufacture: %s\n", Build.MANUFACTURER));
            sb.append(String.format("DeviceBrand: %s\n", Build.BRAND));
            sb.append(String.format("Device: %s\n", Build.DEVICE));
            sb.append(String.format("DeviceModel: %s\n", Build.MODEL));
            sb.append(String.format("DeviceProduct: %s\n", Build.PRODUCT));
            sb.append(String.format("DeviceBuildID: %s\n", Build.ID));
            sb.append(String.format("DeviceBuildDisplay: %s\n", Build.DISPLAY));
            sb.append(String.format("DeviceBoard: %s\n", Build.BOARD));

            sb.append(String.format(Locale.US, "AvailableSpaceBytes: %d\n", Managers.get(StorageManager.class).getAvailableSpace()));
            StorageLocation storageLocation = Managers.get(StorageManager.class).getCurrentStorageLocation();
            // The current storage location line is left out when no location is set.
            if (storageLocation != null)
                sb.append(String.format("CurrentStorageLocation: %s\n", storageLocation));
            List<StorageLocation> storageLocations = Managers.get(StorageManager.class).getAvailableLocations();
            if (storageLocations != null)
            {
                for (StorageLocation location : storageLocations)
                {
                    sb.append(String.format("AvailableStorageLocation: %s\n", location.toString()));
                }
            }
        }

        List<Product> items = BillingManager.manager().getOwnedItems();
        sb.append("************ Owned Items ************\n");
        if (items.size() > 0)
        {
            for (Product item : items)
            {
                // Rented items print the rental SKU, rented date and rental start/finish value;
                // owned items print the purchase SKU.
                if (item.isRented())
                {
                    sb.append(String.format("Item: %s  :  %s :  Rented %s   %s\n", item.getName(), item.getRentalSku(), item.getRentedDate(), item.getRentalStartedFinishDate()));
                }
                else
                {
                    sb.append(String.format("Item: %s  :  %s\n", item.getName(), item.getPurchaseSku()));
                }
            }
        }
        else
        {
            sb.append("nothing owned.\n");
        }

        // This section is written only when a messaging manager exists and its provider is
        // available. It lists the endpoint identifier, the device token and each topic with its
        // subscription identifier.
        if ( (MessagingManager.manager() != null) && (MessagingManager.manager().isProviderAvailable()) )
        {
            sb.append("************ Messaging Info ************\n");
            sb.append(String.format("DeviceARN: %s\n", MessagingManager.manager().getSNSEndpointARN()));
            sb.append(String.format("DeviceToken: %s\n", MessagingManager.manager().getDeviceToken()));
            ArrayList<MessageTopics.Topic> topics = MessagingManager.manager().getMessageTopics();
            if (topics != null)
            {
                for (MessageTopics.Topic topic : topics)
                {
                    sb.append(String.format("Topic: %s     :   subscription arn: %s\n", topic.getTopicARN(), topic.getSubscriptionARN()));
                }
            }
        }

        return sb.toString();
    }
}
