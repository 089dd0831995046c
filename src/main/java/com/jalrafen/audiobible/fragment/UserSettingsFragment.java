/*
 * Builds the user settings screen from a preference XML kept in its own shared-preferences file,
 * then hides, enables or wires each preference according to device features and the current
 * settings. refreshSettings does this wiring, and it runs again whenever a local broadcast reports
 * that the appearance or indicator style changed; other broadcast keys only refresh one summary or
 * the screen-lock flag. Changing audio format, audio quality or storage location blocks the
 * framework's own save and applies the value only after the user confirms in a dialog. Any
 * deletion or copying then runs on an I/O thread behind a progress dialog. The broadcast receiver
 * lives from onAttach to onDetach, and background subscriptions are collected in one disposable
 * set that onDestroy disposes.
 */
package com.jalrafen.audiobible.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.WindowManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.AppearancePickerActivity;
import com.jalrafen.audiobible.activity.ColorPickerActivity;
import com.jalrafen.audiobible.activity.FontPickerActivity;
import com.jalrafen.audiobible.activity.IndicatorStylePickerActivity;
import com.jalrafen.audiobible.activity.LanguageSelectorActivity;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Book;
import com.jalrafen.audiobible.data.bible.Chapter;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bible.Testament;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.preference.ColorPreference;
import com.jalrafen.audiobible.storage.StorageLocation;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.view.BookView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Also acts as the result callback for the language selector started through _activityLauncher.
 */
public class UserSettingsFragment extends PreferenceFragmentCompat implements ActivityResultCallback<ActivityResult> {

    // Member Variables:
    private LocalBroadcastReceiver _settingsReceiver;
    /**
     * Registered in onCreatePreferences and used only to launch the language selector, so
     * onActivityResult treats every result as coming from there.
     */
    private ActivityResultLauncher<Intent> _activityLauncher;

    /**
     * Collects the audio deletion and storage copy subscriptions so that onDestroy can dispose
     * them together.
     */
    private final CompositeDisposable _compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey){
        // Must come before addPreferencesFromResource so that the inflated preferences read and
        // write the user_settings file rather than the default preferences.
        getPreferenceManager().setSharedPreferencesName("user_settings");
        addPreferencesFromResource(R.xml.general_settings);

        // Registered before refreshSettings so that the language preference's click listener
        // already has a launcher to use.
        _activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this);

        refreshSettings();
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // A cancelled selection leaves the locale unchanged.
        if(result.getResultCode() == Activity.RESULT_OK) {

            // This was the result from language selector activity.
            Intent data = Objects.requireNonNull(result.getData());
            Locale selectedLang = (Locale) data.getSerializableExtra("selectedLanguage");
            // A result with no locale extra is ignored. A chosen locale is saved and the whole app
            // restarts so that the new language applies everywhere.
            if(selectedLang != null) {
                UserSettings.setPreferredLocale(selectedLang);
            BibleApplication.restart();
            }
        }
    }

    /**
     * Runs at creation and again after appearance or indicator style changes. Each preference is
     * looked up by key and skipped when null, which also covers preferences that an earlier run
     * removed. Listeners and summaries are simply replaced on each run.
     */
    private void refreshSettings() {
        Preference languagePref = findPreference("preferredLanguage");
        if (languagePref != null){
            languagePref.setOnPreferenceClickListener(preference -> {
                _activityLauncher.launch(new Intent(getActivity(), LanguageSelectorActivity.class));
                return true;
            });
        }

        // Storage location
        Preference storageLocationPref = findPreference("storageLocation");
        if (storageLocationPref != null) {
            StorageManager storageManager = Managers.get(StorageManager.class);

            // Only show storage location settings if there are multiple
            // storage locations available.
            List<StorageLocation> locations = storageManager.getAvailableLocations();
            // With a null list or a single location, the preference is removed. With two or more,
            // the list is filled and the current storage root is preselected.
            if(locations != null && locations.size() > 1) {
                prepareStoragePreference(
                        (ListPreference)storageLocationPref,
                        locations,
                        storageManager.getAbsolutePath(""));
            } else{
                PreferenceCategory category = findPreference("generalCategory");
                if(category != null) {
                    category.removePreference(storageLocationPref);
                }
            }
        }

        Preference highQualityAudioPref = findPreference("useHighQualityAudio");
        if (highQualityAudioPref != null) {
            // Only show this option if high-quality audio is available.
            boolean hasHighQualityAudio = AppSettings.getBoolean("hasHighQualityAudio");
            if(hasHighQualityAudio) {
                highQualityAudioPref.setOnPreferenceChangeListener((p, newValue) -> {

                    // Changing the quality asks the user to confirm and removes
                    // the existing audio content before applying the new value.
                    handleAudioQualityChangeRequest(p, (boolean) newValue);
                    // Returning false stops the framework from storing the value; only the dialog
                    // handler updates the checkbox and the setting.
                    return false;
                });
            } else {
                PreferenceCategory category = findPreference("generalCategory");
                if(category != null)
                    category.removePreference(highQualityAudioPref);
            }
        }

        Preference autoDownloadPref = findPreference("autoDownload");
        if (autoDownloadPref != null) {
            // Without telephony no listener is attached, so the checkbox changes and saves
            // directly, with no cellular data warning.
            if (requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                autoDownloadPref.setOnPreferenceChangeListener((p, newValue) -> {
                    handleAutoDownloadChangeRequest(p, (boolean) newValue);
                    return false;
                });
            }
        }

        findPreference("autoCheckForNewBibleContent");
        findPreference("showDownloadStatusNotifications");

        Preference audioFormatPref = findPreference("audioFormat");
        if(audioFormatPref != null) {
            // The summary shows the stored format string as it is.
            audioFormatPref.setSummary(UserSettings.getString("audioFormat"));
            audioFormatPref.setOnPreferenceChangeListener((p, newValue) -> {

                // Changing the format requires deleting the downloaded audio,
                // so the user is asked to confirm first.
                handleAudioFormatChangeRequest(p, (String) newValue);
                // Returning false keeps the old value until the user confirms and the audio
                // deletion has finished.
                return false;
            });
        }

        Preference multicolumnPref = findPreference("multicolumn");
        if (multicolumnPref != null) {
            // Multicolumn is offered only when the current Bible allows it.
            if (!Library.manager().getCurrentBible().getAllowMulticolumn()) {
                PreferenceCategory category = findPreference("generalCategory");
                if (category != null)
                    category.removePreference(multicolumnPref);
            }
        }

        Preference appearancePref = findPreference("appearance");
        if (appearancePref != null){
            if(DeviceUtils.supportsDarkMode()) {
                AppearanceStyle appearance = UserSettings.getObject("appearance", AppearanceStyle.class);
                // A missing stored appearance throws here rather than leaving the summary blank.
                switch (Objects.requireNonNull(appearance)) {
                    case LIGHT -> appearancePref.setSummary(R.string.appearance_light);
                    case DARK -> appearancePref.setSummary(R.string.appearance_dark);
                    case SYSTEM -> appearancePref.setSummary(R.string.appearance_system);
                }
                appearancePref.setOnPreferenceClickListener(preference -> {
                    startActivity(new Intent(getActivity(), AppearancePickerActivity.class));
                    return true;
                });
            } else {
                PreferenceCategory category = findPreference("generalCategory");
                if(category != null)
                    category.removePreference(appearancePref);
            }
        }

        Preference fontPref = findPreference("font");
        if (fontPref != null){
            fontPref.setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), FontPickerActivity.class));
                return true;
            });

            updateFontSummary();
        }

        Preference textColorPref = findPreference("textColor");
        if (textColorPref != null){
            // Colour choices can be edited only while appearance follows the system. Because an
            // appearance change reruns refreshSettings, these enabled states stay current.
            textColorPref.setEnabled(canCustomizeColorSettings());
            textColorPref.setOnPreferenceClickListener(p -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("colorProperty", "textColor");
                startActivity(intent);
                return true;
            });

            updateColorIndicator("textColor");
        }

        Preference textBgColorPref = findPreference("textBackgroundColor");
        if (textBgColorPref != null){
            textBgColorPref.setEnabled(canCustomizeColorSettings());
            textBgColorPref.setOnPreferenceClickListener(p -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("colorProperty", "textBackgroundColor");
                startActivity(intent);
                return true;
            });

            updateColorIndicator("textBackgroundColor");
        }

        Preference currentVerseColorPref = findPreference("currentVerseTextColor");
        if (currentVerseColorPref != null){
            currentVerseColorPref.setEnabled(canCustomizeColorSettings());
            currentVerseColorPref.setOnPreferenceClickListener(p -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("colorProperty", "currentVerseTextColor");
                startActivity(intent);
                return true;
            });

            updateColorIndicator("currentVerseTextColor");
        }

        Preference indicatorColorPref = findPreference("currentVerseIndicatorColor");
        if (indicatorColorPref != null){
            // The indicator colour also needs an indicator style other than bold or none; see
            // canCustomizeIndicatorColorSettings.
            indicatorColorPref.setEnabled(canCustomizeIndicatorColorSettings());
            indicatorColorPref.setOnPreferenceClickListener(p -> {
                Intent intent = new Intent(getActivity(), ColorPickerActivity.class);
                intent.putExtra("colorProperty", "currentVerseIndicatorColor");
                startActivity(intent);
                return true;
            });

            updateColorIndicator("currentVerseIndicatorColor");
        }

        Preference indicatorStylePref = findPreference("currentVerseIndicatorStyle");
        if (indicatorStylePref != null){
            // The style picker is gated only on appearance, unlike the indicator colour above.
            indicatorStylePref.setEnabled(canCustomizeColorSettings());
            indicatorStylePref.setOnPreferenceClickListener(p -> {
                startActivity(new Intent(getActivity(), IndicatorStylePickerActivity.class));
                return true;
            });

            updateIndicatorStyleSummary();
        }

        Preference resetTextSettingsPref = findPreference("resetTextSettings");
        if (resetTextSettingsPref != null){
            resetTextSettingsPref.setOnPreferenceClickListener(p -> {
                UserSettings.resetTextSettings();
                return true;
            });
        }

        // Strip the cast category when the device doesn't support casting.
        // Otherwise refresh the dynamic summaries.
        if (Managers.get(CastManager.class).isCastingSupported()) {
            // Casting is supported, so only the second-screen position summary needs filling in.
            updateSecondScreenTextPositionSummary();
        } else {
            Preference castCategory = findPreference("castCategory");
            if (castCategory != null) {
                getPreferenceScreen().removePreference(castCategory);
            }
        }

        // Strip the video category when the device doesn't support ExoPlayer.
        if (!DeviceUtils.supportsExoPlayer()) {
            Preference videoCategory = findPreference("videoCategory");
            if (videoCategory != null) {
                getPreferenceScreen().removePreference(videoCategory);
            }
        }
    }


    // region Settings get/set handlers:

    private void handleAutoDownloadChangeRequest(final Preference preference, Boolean newValue) {
        // Turning the option on first shows a cellular data warning, and the checkbox follows the
        // answer. Turning it off applies at once.
        if(newValue){
            new AlertDialog.Builder(requireActivity())
                    .setTitle(requireActivity().getString(R.string.data_warning_msg_title))
                    .setMessage(requireActivity().getString(R.string.cellular_data_download_warning))
                    .setPositiveButton(requireActivity().getString(R.string.yes), (dialog, which) -> ((CheckBoxPreference)preference).setChecked(true))
                    .setNegativeButton(requireActivity().getString(R.string.no), (dialog, which) -> ((CheckBoxPreference)preference).setChecked(false))
                    .show();
        } else {
            ((CheckBoxPreference)preference).setChecked(false);
        }
    }

    private void handleAudioFormatChangeRequest(final Preference preference, final String newValue) {
        final String oldValue = UserSettings.getString("audioFormat");
        // Nothing happens when no format is stored yet or when the new value equals the old one
        // ignoring case. Because the listener returned false, the stored value stays as it was.
        if(oldValue != null && newValue.compareToIgnoreCase(oldValue) != 0){
            String msg = requireActivity().getString(R.string.audio_format_change_prompt);
            new AlertDialog.Builder(requireActivity()).setMessage(msg)
                    .setPositiveButton(requireActivity().getString(R.string.yes), (dialog, which) -> {
                        // The new format is saved and shown only once deletion completes. If
                        // deletion fails, the callback never runs and the old format stays.
                        deleteAudio(() -> {
                            UserSettings.setString("audioFormat", newValue);
                            preference.setSummary(newValue);
                        });
                    })
                    .setNegativeButton(requireActivity().getString(R.string.no), (dialog, which) -> {
                        // Keep the old settings.
                        UserSettings.setString("audioFormat", oldValue);
                        // Writes the old value back so that both the stored setting and the
                        // summary stay as they were.
                        preference.setSummary(oldValue);
                    })
                .show();
        }
    }

    /**
     * Deletes every chapter audio file of every Bible on an I/O thread while a non-cancellable
     * progress dialog names the current book. The callback runs on the main thread only after a
     * normal completion. On error the dialog is only dismissed.
     */
    private void deleteAudio(final Callback callback) {

        // Created up front so that the subscribe-time setup, the per-book updates and the
        // completion handler all work on the same dialog.
        final ProgressDialog pd = new ProgressDialog(getActivity());

        _compositeDisposable.add(Observable.create((ObservableEmitter<Book> e) -> {
                // Remove all audio files associated with this setting.
                List<Bible> bibles = Library.manager().getBibles();
                for(Bible bible : bibles) {
                    boolean unloadBible = false;
                    // A Bible whose testaments are not loaded is loaded just for this scan and
                    // unloaded afterwards, so its loaded state ends as it was found.
                    if (bible.getTestaments() == null){
                        bible.loadBible();
                        unloadBible = true;
                    }

                    for(Testament testament : bible.getTestaments()) {
                        // Only testaments that report audio are walked; the others have no files
                        // to delete.
                        if(testament.hasAudio()) {
                            for (Book book : testament.getBooks()) {
                                // Each book is emitted before its chapters are deleted, so the
                                // dialog names the book being processed.
                                e.onNext(book);
                                //noinspection ResultOfMethodCallIgnored
                                for (Chapter chapter : book.getChapters())
                                    try {
                                        // A failure on one chapter is ignored so that a missing or
                                        // locked file does not stop the rest of the deletion.
                                        FileUtils.delete(chapter.getAudioFile());
                                    } catch (Exception ignored) {
                                    }
                            }
                        }
                    }
                    if(unloadBible)
                        bible.unloadBible();
                }
                // Completion is signalled only after every Bible has been processed.
                e.onComplete();
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(disposable -> {
                // doOnSubscribe runs on the thread that calls subscribe, which is the dialog
                // button's thread, before the I/O work starts.
                pd.setTitle(requireActivity().getString(R.string.please_wait));
                pd.setMessage(requireActivity().getString(R.string.deleting_audio_general_msg));
                pd.setIndeterminate(true);
                pd.setCancelable(false);
                pd.show();
            })
            .doOnComplete(() -> {
                // The setting is applied before the dialog closes, so the summary or checkbox is
                // already updated when the screen is visible again.
                callback.onFinished();
                pd.dismiss();
            })
            .subscribe(book -> pd.setMessage(requireActivity().getString(R.string.deleting_audio_with_book_name_format, book.getName())),
                    throwable -> pd.dismiss())
        );
    }

    private void handleAudioQualityChangeRequest(final Preference preference, final Boolean newValue) {
        // The stored value, not the checkbox state, decides whether this is a change.
        final boolean oldValue = UserSettings.getBoolean("useHighQualityAudio");
        if(newValue != oldValue){
            // The prompt describes the direction of the change. For example, old true and new
            // false shows the standard-quality prompt.
            String msg = oldValue
                ? requireActivity().getString(R.string.standard_quality_prompt)
                : requireActivity().getString(R.string.high_quality_audio_prompt);

            new AlertDialog.Builder(requireActivity()).setMessage(msg)
                .setPositiveButton(requireActivity().getString(R.string.yes), (dialog, which) ->
                    deleteAudio(() -> {
                        // The quality flag and checkbox change only after deletion completes, so
                        // the user never sees the new quality with old files.
                        UserSettings.setBoolean("useHighQualityAudio", newValue);
                        ((CheckBoxPreference)preference).setChecked(newValue);
                    }))
                .setNegativeButton(requireActivity().getString(R.string.no), (dialog, which) -> {
                    // Declining writes the old value back and restores the checkbox.
                    UserSettings.setBoolean("useHighQualityAudio", oldValue);
                    ((CheckBoxPreference)preference).setChecked(oldValue);
                }).show();
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // A new receiver is created on each attach and listens for the userSettingsChanged action.
        _settingsReceiver = new LocalBroadcastReceiver();
        LocalBroadcastManager
            .getInstance(context)
            .registerReceiver(_settingsReceiver,new IntentFilter("userSettingsChanged"));
    }

    @Override
    public void onDetach(){
        // LocalBroadcastManager is an app-wide instance, so unregistering through the activity
        // reaches the receiver that was registered through the attach context.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(_settingsReceiver);
        super.onDetach();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Disposing stops the handlers of pending deletion or copy work from running against a
        // destroyed fragment.
        _compositeDisposable.dispose();
    }

    // region Storage:

    private void prepareStoragePreference(final ListPreference pref, final List<StorageLocation> storageVolumes, final String oldPath){
        // Builds parallel label and path arrays. When there are more than two locations, external
        // labels get their list position appended. For example, internal, external, external
        // becomes the internal label, external 1 and external 2. With exactly two locations, the
        // external one keeps the plain label.
        String internal = getString(R.string.storage_type_internal);
        String external = getString(R.string.storage_type_external);
        String[] names = new String[storageVolumes.size()];
        String[] values = new String[storageVolumes.size()];
        int index = 0;
        for(StorageLocation loc : storageVolumes){
            if(loc.getType() == StorageLocation.Type.INTERNAL){
                names[index] = internal;
            }else{
                names[index] = external;
                if(storageVolumes.size() > 2)
                    names[index] += " " + index;
            }

            values[index] = loc.getPath();
            // The summary shows the label of the entry whose path matches the current storage
            // root.
            if(values[index].equals(oldPath))
                pref.setSummary(names[index]);

            index++;
        }

        pref.setEntries(names);
        pref.setEntryValues(values);
        pref.setValue(oldPath);
        pref.setOnPreferenceChangeListener((preference, newValue) -> {

            // Choosing the current path does nothing. Yes copies user data from the old path and
            // then restarts, No switches without copying, and Cancel changes nothing.
            if(!((String) newValue).equals(oldPath)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.storage_change_prompt_title)
                        .setMessage(R.string.storage_change_prompt_message)
                        .setNegativeButton(R.string.no, (dialog, which) -> {
                            // setValue stores the new path before the restart, so the app starts
                            // with the new location.
                            pref.setValue((String) newValue);
                            handleStorageLocationChange(null);
                        }).setPositiveButton(R.string.yes, (dialog, which) -> {
                    pref.setValue((String) newValue);
                    handleStorageLocationChange(oldPath);
                }).setNeutralButton(R.string.cancel, null)
                        .show();
            }
            // Returning false means the value is stored only through setValue in the dialog
            // buttons.
            return false;
        });
    }

    private void handleStorageLocationChange(final String oldPath) {
        final StorageManager storageManager = Managers.get(StorageManager.class);

        // A null or empty old path means no copy is wanted, so the app restarts straight away.
        if(!TextUtils.isEmpty(oldPath)) {
            final ProgressDialog pd = ProgressDialog.show(
                getActivity(),
                getString(R.string.storage_copying_prompt_title),
                getString(R.string.storage_copying_prompt_message),
                true);

            // Not cancellable, so the user cannot leave the screen while data is being copied.
            pd.setCancelable(false);

            _compositeDisposable.add(Observable.fromCallable(() -> {
                storageManager.copyUserData(oldPath);
                return true;
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aBoolean -> {
                        // The app restarts after success and after failure alike; in both cases
                        // the new location has already been saved.
                        pd.dismiss();
                        BibleApplication.restart();
                    }, throwable -> {
                        pd.dismiss();
                        BibleApplication.restart();
                    }));
        }else{
            BibleApplication.restart();
        }
    }

    // endregion


    private void updateFontSummary(){
        Preference fontPref = findPreference("font");
        if(fontPref != null){
            String fontName = UserSettings.getString("font");
            Pair<ArrayList<String>,ArrayList<String>> fonts = FontPickerActivity.getAvailableFonts(requireActivity());
            // The stored font name is looked up in the first list and replaced by the entry at the
            // same position in the second. An unknown name is shown as stored.
            int index = fonts.first.indexOf(fontName);
            if(index > -1)
                fontName = fonts.second.get(index);

            // Shows, for example, 18pt followed by the font name.
            fontPref.setSummary(UserSettings.getInt("fontSize") + "pt, " + fontName);
        }
    }

    private void updateColorIndicator(String colorName){
        Preference colorPref = findPreference(colorName);
        // Only a ColorPreference can refresh its swatch; any other preference type is ignored.
        if(colorPref instanceof ColorPreference){
            ((ColorPreference)colorPref).refreshValue();
        }
    }

    private void updateIndicatorStyleSummary(){
        Preference stylePref = findPreference("currentVerseIndicatorStyle");
        if(stylePref != null){
            int style = UserSettings.getInt("currentVerseIndicatorStyle");
            String name;
            // Any stored style other than highlight, underline or bold is shown as none.
            switch (style){
                case BookView.INDICATOR_HIGHLIGHT:
                    name = getString(R.string.highlight);
                    break;
                case BookView.INDICATOR_UNDERLINE:
                    name = getString(R.string.underline);
                    break;
                case BookView.INDICATOR_BOLD:
                    name = getString(R.string.bold);
                    break;
                default:
                    name = getString(R.string.none);
                    break;
            }
            stylePref.setSummary(name);
        }
    }

    private void updateScreenTimeout() {
        // Keeping the screen on is a flag on the activity window, so it lasts only while this
        // activity is showing.
        if(UserSettings.getBoolean("disableAutoScreenLock"))
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void handleSecondScreenTextPositionChangeRequest(Preference p, String newPos){
        // The summary is read back from the settings, so it shows the stored value as UserSettings
        // returns it.
        UserSettings.setString("secondScreenTextPosition", newPos);
        p.setSummary(UserSettings.getString("secondScreenTextPosition"));
    }

    private void updateSecondScreenTextPositionSummary() {
        Preference secondScreenTextPositionPreference = findPreference("secondScreenTextPosition");
        if(secondScreenTextPositionPreference != null ) {
            String position = UserSettings.getString("secondScreenTextPosition");
            String[] options = getResources().getStringArray(R.array.secondScreenTextPositionsValues);
            String[] names = getResources().getStringArray(R.array.secondScreenTextPositions);
            int index = 0;
            for(String opt : options) {
                // Values and display names are parallel arrays matched ignoring case. If nothing
                // matches, the summary is left as it was.
                if(opt.equalsIgnoreCase(position))
                    secondScreenTextPositionPreference.setSummary(names[index]);
                index++;
            }
        }
    }

    private boolean canCustomizeColorSettings(){
        // True only when appearance is SYSTEM; light and dark lock the colours.
        return (UserSettings.getObject("appearance", AppearanceStyle.class) == AppearanceStyle.SYSTEM);
    }

    private boolean canCustomizeIndicatorColorSettings(){
        // Bold and none draw no coloured indicator, so the indicator colour is disabled for them
        // as well.
        return (UserSettings.getObject("appearance", AppearanceStyle.class) == AppearanceStyle.SYSTEM
                && UserSettings.getInt("currentVerseIndicatorStyle") != BookView.INDICATOR_BOLD
                && UserSettings.getInt("currentVerseIndicatorStyle") != BookView.INDICATOR_NONE);
    }

    /**
     * Lets deleteAudio report completion so that a setting is applied only after its files are
     * gone.
     */
    public interface Callback{
        void onFinished();
    }

    private class LocalBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra holds the key of the changed setting; a missing key or an unlisted key is
            // ignored.
            String key = intent.getStringExtra("userSettingsChangedSettings");
            if(key != null) {
                switch (key) {
                    case "font", "fontSize" ->
                        updateFontSummary();
                    case "textColor", "textBackgroundColor",
                            "currentVerseTextColor", "currentVerseIndicatorColor" ->
                        updateColorIndicator(key);
                    case "disableAutoScreenLock" -> updateScreenTimeout();
                    // These two keys change which preferences are enabled, so the whole screen is
                    // wired again.
                    case "currentVerseIndicatorStyle", "appearance" -> refreshSettings();
                    case "secondScreenTextPosition" -> updateSecondScreenTextPositionSummary();
                }
            }
        }
    }

    // endregion
}
