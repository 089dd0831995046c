/*
 * Shows a startup screen that makes sure a display language is chosen, builds the app-wide
 * managers on a background loader and then hands off to the mobile or TV main screen. On first run
 * onCreate launches the language selector, whose result either restarts this activity in the new
 * locale or continues. Otherwise it goes straight to initialization, or directly to the main
 * screen when the shared Managers registry is already complete. InitTask creates and registers
 * each manager in a fixed order, posting status text back through a main-looper Handler and the
 * static activity reference. When loading finishes, startMainActivity runs post-init and updates,
 * launches the right activity stack and finishes this activity.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.jalrafen.audiobible.BuildConfig;
import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.app.DownloadService;
import com.jalrafen.audiobible.app.SleepTimerService;
import com.jalrafen.audiobible.cast.CastManager;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.bibleextensions.BibleExtensionManager;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.history.HistoryManager;
import com.jalrafen.audiobible.data.ondemand.OnDemandCatalog;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.sermon.SermonsManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.sync.SyncManager;
import com.jalrafen.audiobible.data.tracker.TrackerManager;
import com.jalrafen.audiobible.data.tvmediasession.TvMediaSessionManager;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.identity.IdentityLoginActivity;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.messaging.MessagingManager;
import com.jalrafen.audiobible.network.NetworkManager;
import com.jalrafen.audiobible.storage.StorageManager;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitActivity extends LanguageAwareActivity implements LoaderManager.LoaderCallbacks<Boolean>
{
    /**
     * Set by the constructor to the most recently created instance; the static InitTask holds only
     * a Context, so it reaches the screen through this field to show status text.
     */
    private static InitActivity _theActivity;
    private Logger _logger;
    /**
     * Creates the logger lazily on first use.
     */
    private Logger getLogger()
    {
        if(_logger == null)
            _logger = LoggerFactory.getLogger(InitActivity.class);
        return _logger;
    }

    public InitActivity()
    {
        _theActivity = this;
    }

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. Any result other than RESULT_OK does nothing, which
     * leaves this screen showing.
     */
    final ActivityResultLauncher<Intent> startActivityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result ->
    {
        if (result.getResultCode() == Activity.RESULT_OK)
        {
            // App language has been selected (or could already be set from previous run/install)
            if(result.getData() != null && result.getData().hasExtra("selectedLanguage"))
            {
                // Stores the chosen locale, then finishes and relaunches this same intent so the
                // activity comes back up in the new language; overridePendingTransition(0, 0)
                // hides the switch.
                UserSettings.setPreferredLocale((Locale) result.getData().getSerializableExtra("selectedLanguage"));
                finish();

                // Restart this activity with the new language.
                Intent intent = getIntent();
                // Read later by startMobileMainActivity, where any non-empty tag forces doUpdates
                // to true, so MainActivity gets that flag and GuideActivity is shown.
                intent.putExtra("new_app_language", UserSettings.getPreferredLocale().toLanguageTag());
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
            else
            {
                // App language is already set, move on..
                if(!areManagersInitialized())
                    initManagers();
                else
                {
                    startMainActivity(false);
                }
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getLogger().info("onCreate");
        if (savedInstanceState != null) {
            getLogger().info("onCreate - called with saved instance state.");
        }

        // A null "preferredLanguage" setting marks a first install.
        if (UserSettings.getString("preferredLanguage") == null) // language not set
        {
            // Configure/select the app's display language first time install
            Intent configApp = new Intent(this, LanguageSelectorActivity.class);
            configApp.putExtra("canCancel", false);
            if (savedInstanceState == null) // after a recreation the selector is already showing
                startActivityResultLauncher.launch(configApp);
        }
        else
        {
            // When every manager is already registered, for example because the process outlived a
            // previous launch, the loader is skipped and no post-init or updates are run (false).
            if(!areManagersInitialized())
                initManagers();
            else
            {
                startMainActivity(false);
            }
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Returns false as soon as any required manager is missing, and only demands
     * TvMediaSessionManager on TV. The final answer comes from Managers.areInitialized. Because
     * initMessagingManager registers MessagingManager only when it initializes, a device where
     * messaging fails gets false here and runs the loader on every launch.
     */
    private boolean areManagersInitialized()
    {
        if(Managers.get(NetworkManager.class) == null) return false;
        if(Managers.get(StorageManager.class) == null) return false;
        if(Managers.get(NetworkManager.class) == null) return false;
        if(Managers.get(LoginManager.class) == null) return false;
        if(Managers.get(TrackerManager.class) == null) return false;
        if(Managers.get(BillingManager.class) == null) return false;
        if(Managers.get(Library.class) == null) return false;
        if(Managers.get(UserContentManager.class) == null) return false;
        if(Managers.get(HistoryManager.class) == null) return false;
        if(Managers.get(SyncManager.class) == null) return false;
        if(Managers.get(BibleExtensionManager.class) == null) return false;
        if(Managers.get(ResourceManager.class) == null) return false;
        if(Managers.get(SermonsManager.class) == null) return false;
        if(Managers.get(CastManager.class) == null) return false;
        if(Managers.get(MessagingManager.class) == null) return false;
        if(DeviceUtils.isTv())
        {
            if(Managers.get(TvMediaSessionManager.class) == null) return false;
        }
        return Managers.areInitialized();
    }

    /**
     * Shows the init layout and keeps the screen on while assets are copied and managers built.
     * LoaderManager reuses an existing loader with id 0, for example after a configuration change,
     * instead of creating a new InitTask.
     */
    private void initManagers()
    {
        getLogger().info("Starting up app, initializing managers.");

        setContentView(R.layout.activity_init);
        updateStatusMessage(getString(R.string.init_msg));
        if (getWindow() != null)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getLogger().info("initializing loader");
        LoaderManager loaderManager = LoaderManager.getInstance(InitActivity.this);
        loaderManager.initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The status view exists only after initManagers sets the init layout. On the fast path, where
     * startMainActivity(false) runs without that layout, the call does nothing.
     */
    private void updateStatusMessage(String msg)
    {
        TextView statusMsg = (TextView)findViewById(R.id.status_msg);
        if(statusMsg != null)
        {
            statusMsg.setText(msg);
            statusMsg.setContentDescription(msg);
        }
    }

    /**
     * Returns false when UserContentManager has not been registered yet.
     */
    private boolean isImportPlaylistRequest(Intent intent)
    {
        UserContentManager manager = Managers.get(UserContentManager.class);
        return manager != null ? manager.isPlaylistImportIntent(intent) : false;
    }

    /**
     * bDoPostManagerInit is true only from onLoadFinished, that is, after a fresh load. Nothing
     * happens if the activity is already finishing, for example after the language-restart path
     * finished it.
     */
    private void startMainActivity(boolean bDoPostManagerInit)
    {
        if(!isFinishing())
        {
            boolean bDoUpdates = false;

            // Cleared on every startup, whichever path leads here.
            UserSettings.setBoolean("bulkDownloadInitiated", false); // set false at startup

            updateStatusMessage(getString(R.string.preparing_ui));
            getLogger().info("startMainActivity");

            LoginManager loginManager = LoginManager.manager();
            if(bDoPostManagerInit)
            {
                // Runs the update step only once the registry reports itself initialized and the
                // "appUpdated" setting is set. The resulting bDoUpdates goes on to the main
                // activity and to the guide screen.
                if(Managers.areInitialized() && AppSettings.getBoolean("appUpdated"))
                {
                    updateStatusMessage(getString(R.string.updating_msg));
                    Managers.doUpdates();
                    bDoUpdates = true;
                }
                Managers.doPostInitialize();
            }

            // Refreshes app access only for a logged-in user.
            if(loginManager != null && loginManager.isLoggedIn())
                loginManager.updateAppAccess();

            startDeviceAppropriateMainActivity(bDoUpdates);
        }
    }

    private void startDeviceAppropriateMainActivity(boolean doUpdates)
    {
        if(DeviceUtils.isTv())
            startTvMainActivity();
        else
            startMobileMainActivity(doUpdates);
    }

    /**
     * Reuses the launching intent, retargeted to MainActivity, so its extras and data, such as a
     * notification payload or an https link, reach MainActivity. startActivities stacks the
     * intents with the last one on top. Example: logged out, login required, no social logins and
     * doUpdates true gives [MainActivity, LoginActivity, GuideActivity], so the guide shows first
     * and Back leads to login and then to the main screen.
     */
    private void startMobileMainActivity(boolean doUpdates)
    {
        List<Intent> intentStack = new ArrayList<>();

        Intent intentMain = getIntent();
        // This only logs; both notifications and app links produce the same message.
        if(FSMessageProvider.isRemoteNotification(intentMain) || isAppLinkIntent(intentMain))
            getLogger().info("starting app due to remote notification.");

        intentMain.setClass(this, MainActivity.class);

        String newAppLanguage = getIntent().getStringExtra("new_app_language");
        doUpdates = doUpdates || (newAppLanguage != null && !newAppLanguage.isEmpty());
        intentMain.putExtra("doUpdates", doUpdates);
        intentStack.add(intentMain);

        /* Check if app login is required. */
        boolean bLoginRequired = AppSettings.getBoolean("loginrequiretouseapp");
        boolean bLoggedIn = LoginManager.manager().isLoggedIn();
        AppSettings.getBoolean("appUpdated");

        if(!bLoggedIn && bLoginRequired)
        {
           // A non-empty SUPPORTED_SOCIAL_LOGINS list selects IdentityLoginActivity; otherwise the
           // plain LoginActivity is used.
           if(BuildConfig.SUPPORTED_SOCIAL_LOGINS.length > 0)
            {
                Intent intentLogin = new Intent(this, IdentityLoginActivity.class);
                intentStack.add(intentLogin);
            }
            else
            {
                Intent intentLogin = new Intent(this, LoginActivity.class);
                intentStack.add(intentLogin);
            }
        }

        if(doUpdates)
        {
            Intent guideActivity = new Intent(this, GuideActivity.class);
            intentStack.add(guideActivity);
        }

        //
        // Launch the main activity (app) but first push any others required based on conditions above.
        //
        startActivities(intentStack.toArray(new Intent[0]));
        finish();
    }

    /**
     * The TV path ignores doUpdates and the launching intent. It opens either the login intro,
     * when login is required and the user is logged out, or the TV main screen.
     */
    private void startTvMainActivity()
    {
        boolean bLoginRequired = AppSettings.getBoolean("loginrequiretouseapp");
        LoginManager manager = LoginManager.manager();
        boolean bLoggedIn = manager.isLoggedIn();

        if(!bLoggedIn && bLoginRequired)
        {
            Intent intentTvMain = new Intent(this, TVRequiredLoginIntroActivity.class);
            startActivity(intentTvMain);
        }
        else
        {
            Intent intentTvMain = new Intent(this, TvMainActivity.class);
            startActivity(intentTvMain);
        }
        finish();
    }

    /**
     * Any ACTION_VIEW intent with an https scheme counts as an app link, whatever its host.
     */
    private boolean isAppLinkIntent(Intent intent)
    {
        if (Intent.ACTION_VIEW.equals(intent.getAction()))
        {
            final String scheme = intent.getScheme();
            if (scheme != null && scheme.equals("https"))
                return true;
        }
        return false;
    }

    private void processIntent(Intent intent)
    {
        getLogger().info("Processing intent");
    }

    /**
     * LoaderManager calls this only when no loader with id 0 exists yet.
     */
    @Override
    public Loader<Boolean> onCreateLoader(int id, Bundle args) 
    {
        getLogger().info("onCreateLoader");
        return new InitTask(this);
    }

    /**
     * The Boolean is not checked; loadInBackground always returns true, so startup always
     * continues with post-init.
     */
    @Override
    public void onLoadFinished(Loader<Boolean> loader, Boolean data) 
    {
        getLogger().info("onLoadFinished");
        startMainActivity(true);
    }

    @Override
    public void onLoaderReset(Loader<Boolean> loader) 
    {
        getLogger().info("onLoaderReset");
    }

    /**
     * Static, so it holds no activity reference and can outlive activity recreation under
     * LoaderManager. _loaded caches the delivered result so that a later start delivers it again
     * without reloading.
     */
    private static class InitTask extends AsyncTaskLoader<Boolean>
    {
        private final Logger _logger = LoggerFactory.getLogger(InitTask.class);
        private boolean _loaded;
        private Handler _callbackHandler;
        /**
         * Bound to the main looper so that status updates posted from the loader's worker thread
         * run on the UI thread.
         */
        private Handler getCallbackHandler() {
            if(_callbackHandler == null)
                _callbackHandler = new Handler(Looper.getMainLooper());
            return _callbackHandler;
        }

        public InitTask(Context context)
        {
            super(context);
        }

        /**
         * Reads _theActivity when the runnable runs, so the text lands on whichever instance is
         * current at that moment.
         */
        private void updateStatusMessage(final int resId)
        {
            if(_theActivity != null)
            {
                getCallbackHandler().post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _theActivity.updateStatusMessage(_theActivity.getString(resId));
                    }
                });
            }
        }

        /**
         * A loader that has already delivered its result hands it back at once. Otherwise it shows
         * the loading message, and forceLoad runs loadInBackground on a worker thread.
         */
        @Override
        protected void onStartLoading()
        {
            if (_loaded) {
                _logger.info("onStartLoading called : already loaded.");
                deliverResult(true);
            } else {
                _logger.info("onStartLoading called : forceLoad.");
                updateStatusMessage(R.string.loading_msg);
                forceLoad();
            }
        }

        /**
         * Order matters. Network and storage come first because the install steps and later
         * managers look up StorageManager paths, and each init registers its manager with
         * Managers.set right away so later steps can fetch it. The earlier shutdown means a rerun
         * does not leave old instances registered. Install failures are logged rather than thrown,
         * so the result is always true.
         */
        @Override
        public Boolean loadInBackground()
        {
            _logger.info("*** loadInBackground started ***");

            Managers.shutdownManagers(); // Release any previously initialized managers before re-initializing
            initNetworkManager();
            initStorageManager();
            installAudio();
            installTimingMarks();
            initLogin();
            initTracker();
            initBilling();
            initLibrary();
            initUserContentManager();
            initHistory();
            initSync();
            initBibleExtensions();
            initResourceManager();
            initSermonsManager();
            initCastManager();
            initMessagingManager();
            boolean useOnDemandCatalog = AppSettings.getBoolean("useOnDemandCatalog");
            // Loads the on-demand catalog only when the app setting enables it.
            if(useOnDemandCatalog) OnDemandCatalog.INSTANCE.load();
            if(DeviceUtils.isTv()) initTvMediaSessionManager();

            if(AppSettings.getBoolean("appUpdated"))
            {
                int prevBuild = AppSettings.getInt("previousBuild", 0);
            }

            startServices();
            _logger.info("*** loadInBackground finished ***");
            return true;
        }

        /**
         * Records the delivered value so that onStartLoading can short-circuit the next time.
         */
        @Override
        public void deliverResult(Boolean data)
        {
            _loaded = data;
            _logger.info(String.format("deliverResult(%s)", data));
            super.deliverResult(_loaded);
        }

        /**
         * Whenever a legacy audio folder exists it is copied over the current audio path.
         * Otherwise, only if the audio path does not exist yet, each bundled asset audio file is
         * copied in one by one. An existing audio path with no legacy folder is left as it is.
         * IOExceptions are logged and loading goes on.
         */
        private synchronized void installAudio()
        {
            try
            {
                StorageManager manager = Managers.get(StorageManager.class);
                String audioPath = manager.getAbsolutePath("audio");
                String legacyAudioPath = manager.getLegacyAbsolutePath("audio");
                if(legacyAudioPath != null && FileUtils.exists(legacyAudioPath))
                {
                    updateStatusMessage(R.string.importing_existing_audio_msg);
                    FileUtils.copy(legacyAudioPath, audioPath, true);
                    _logger.info("Imported legacy audio.");
                }
                else if(!FileUtils.exists(audioPath))
                {
                    String[] audioFiles = FileUtils.list("/android_asset/audio");
                    if(audioFiles.length > 0)
                    {
                        updateStatusMessage(R.string.installing_base_audio_msg);
                        for(String file : audioFiles)
                            FileUtils.copy(FileUtils.combine("/android_asset/audio",file), FileUtils.combine(audioPath, file));
                        _logger.info("Installed audio.");
                    }
                }
            }
            catch(IOException e)
            {
                _logger.error("Failed to install audio.",e);
            }
        }

        /**
         * Reinstalls when at least one asset file exists and either the ".installed" marker is
         * missing or the app was updated. The old folder is deleted and tm.zip is unpacked. The
         * empty marker is written last, so an unzip that fails leaves no marker and the next
         * launch tries again.
         */
        private synchronized void installTimingMarks()
        {
            try
            {
                StorageManager manager = Managers.get(StorageManager.class);
                String tmPath = manager.getAbsolutePath("tm");
                String tmInstalledFile = FileUtils.combine(tmPath, ".installed");
                String[] tmFiles = FileUtils.list("/android_asset/tm");
                if(tmFiles.length > 0 && (!FileUtils.exists(tmInstalledFile) || AppSettings.getBoolean("appUpdated")))
                {
                    updateStatusMessage(R.string.installing_timing_marks);
                    FileUtils.delete(tmPath);
                    FileUtils.unzip("/android_asset/tm/tm.zip", tmPath);
                    FileUtils.write("", tmInstalledFile);
                    _logger.info("Installed timing marks.");
                }
            }
            catch(IOException e)
            {
                _logger.error("Failed to install timing marks.",e);
            }
        }

        private synchronized void initNetworkManager()
        {
            NetworkManager manager = new NetworkManager();
            manager.initialize();
            Managers.set(NetworkManager.class, manager);
        }

        private synchronized void initStorageManager()
        {
            StorageManager manager = new StorageManager();
            manager.initialize();
            Managers.set(StorageManager.class, manager);
        }

        /**
         * Roots the Library at the storage "bibles" path and, once it is initialized, selects the
         * current Bible.
         */
        private synchronized void initLibrary()
        {
            updateStatusMessage(R.string.configuring_bible_msg);
            StorageManager storageManager = Managers.get(StorageManager.class);
            Library manager = new Library(storageManager.getAbsolutePath("bibles"));
            manager.initialize();
            Managers.set(Library.class, manager);
            setBible();
        }

        /**
         * Gives the manager two separate storage folders, one for user content and one for
         * playlists.
         */
        private synchronized void initUserContentManager()
        {
            StorageManager storageManager = Managers.get(StorageManager.class);
            UserContentManager manager = new UserContentManager(storageManager.getAbsolutePath("user_content"),
                                                                storageManager.getAbsolutePath("playlists"));
            manager.initialize();
            Managers.set(UserContentManager.class, manager);
        }

        private synchronized void initHistory()
        {
            StorageManager storageManager = Managers.get(StorageManager.class);
            HistoryManager manager = new HistoryManager(storageManager.getAbsolutePath("history"));
            manager.initialize();
            Managers.set(HistoryManager.class, manager);
        }

        private synchronized void initBilling()
        {
            BillingManager manager = new BillingManager();
            manager.initialize();
            Managers.set(BillingManager.class, manager);
        }

        private synchronized void initSync()
        {
            SyncManager.INSTANCE.initialize();
            Managers.set(SyncManager.class, SyncManager.INSTANCE);
        }

        private synchronized void initTracker()
        {
            TrackerManager.INSTANCE.initialize();
            Managers.set(TrackerManager.class, TrackerManager.INSTANCE);
        }

        private synchronized void initLogin()
        {
            LoginManager manager = new LoginManager();
            manager.initialize();
            Managers.set(LoginManager.class, manager);
        }

        private synchronized void initBibleExtensions()
        {
            BibleExtensionManager manager = new BibleExtensionManager();
            manager.initialize();
            Managers.set(BibleExtensionManager.class, manager);
        }

        private void initResourceManager()
        {
            ResourceManager manager = new ResourceManager();
            manager.initialize();
            Managers.set(ResourceManager.class, manager);
        }

        private void initSermonsManager()
        {
            SermonsManager manager = new SermonsManager();
            manager.initialize();
            Managers.set(SermonsManager.class, manager);
        }

        private void initCastManager()
        {
            // Passes the application context so the manager does not keep an activity context.
            CastManager manager = new CastManager(getContext().getApplicationContext());
            manager.initialize();
            Managers.set(CastManager.class, manager);
        }

        /**
         * The manager is registered only when initialization reports success; otherwise the error
         * is logged and areManagersInitialized will report false.
         */
        private void initMessagingManager()
        {
            MessagingManager manager = new MessagingManager();
            manager.initialize();
            if (manager.isInitialized())
                Managers.set(MessagingManager.class, manager);
            else
                _logger.error("Remote message platform not available.");
        }

        private void initTvMediaSessionManager()
        {
            TvMediaSessionManager manager = new TvMediaSessionManager(BibleApplication.getContext());
            manager.initialize();
            Managers.set(TvMediaSessionManager.class, manager);
        }

        /**
         * Tries the user's "currentBible" first, then the app's "defaultBible" when that is null
         * or empty. If the Library rejects the name, it falls back to the first Bible in the list.
         * When the list is null or empty, no fallback is set.
         */
        private synchronized void setBible()
        {
            String bible = UserSettings.getString("currentBible");
            if(bible == null || bible.isEmpty())
                bible = AppSettings.getString("defaultBible");
            if(!Managers.get(Library.class).setCurrentBible(bible))
            { // Fall back to the first available Bible.
                List<Bible> bibles = Managers.get(Library.class).getBibles();
                if(bibles != null && !bibles.isEmpty())
                    Managers.get(Library.class).setCurrentBible(bibles.get(0));
            }
        }

        /**
         * startService can throw, for example when the app may not start background services. The
         * error is logged and loading still finishes.
         */
        private synchronized void startServices()
        {
            try {
                // Start the sleep timer service.
                Intent sleepTimerIntent = new Intent(getContext(), SleepTimerService.class);
                getContext().startService(sleepTimerIntent);

                // Start the download service.
                Intent downloadService = new Intent(getContext(), DownloadService.class);
                getContext().startService(downloadService);

            } catch (Exception e) {
                _logger.error("startServices() :" + e.getMessage());
            }
        }

    }
}
