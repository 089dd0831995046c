/*
 * Sets up process-wide state at app start: logging to logcat and to per-launch files, settings, a
 * default language, night mode, lifecycle hooks, a crash handler and PAA monitoring. A static
 * reference to the instance lets static helpers such as getContext, getVersion and restart reach
 * the application. Process lifecycle events flip a background flag and broadcast foreground or
 * background actions locally. Activity callbacks track live activities so a "storageUnavailable"
 * broadcast can show a restart dialog on the newest one. onCreate order matters: logging needs the
 * log path, and the language default needs settings initialized first.
 */
package com.jalrafen.audiobible.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.filter.ThresholdFilter;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.util.StatusPrinter;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.activity.InitActivity;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.AppearanceStyle;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.LanguageUtils;
import com.jalrafen.audiobible.util.TimeUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BibleApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks, DefaultLifecycleObserver
{
    /**
     * Assigned in the constructor, so it is set before onCreate and stays available to the static
     * accessors for the life of the process.
     */
    private static BibleApplication _application;
    private static String _logPath;
    /**
     * Activities in creation order; the last entry is the most recently created one still alive
     * and serves as the dialog host.
     */
    private final ArrayList<Activity> _activities = new ArrayList<>();
    private Logger _logger;
    /**
     * True while the storage restart dialog is showing, so repeated broadcasts do not stack
     * further dialogs.
     */
    private boolean _pendingRestart;
    /**
     * Starts true and becomes false only when the process lifecycle reports onStart.
     */
    private boolean _bInBackground = true;
    public static final String ACTION_APPLICATION_ENTERED_FOREGROUND = "enteredForeground";
    public static final String ACTION_APPLICATION_ENTERED_BACKGROUND = "enteredBackground";

    private final BroadcastReceiver _localBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String strAction = intent.getAction();
            if (strAction != null)
            {
                if (strAction.equals("storageUnavailable"))
                    onStorageUnavailable();
            }

        }
    };

    public BibleApplication()
    {
        super();
        _application = this;
    }

    protected Logger getLogger()
    {
        if (_logger == null)
            _logger = LoggerFactory.getLogger(getClass());
        return _logger;
    }
    public static String getLogPath()
    {
        return _logPath;
    }

    /**
     * Returns a new wrapper on each call, localized to the user's preferred locale once user
     * settings are loaded, otherwise to the device default locale.
     */
    public static Context getContext()
    {
        Context context = BibleApplication.getApplication().getApplicationContext();
        Locale locale = UserSettings.getLoaded() ? UserSettings.getPreferredLocale() : Locale.getDefault();
        return new ContextWrapper(LanguageUtils.attachLocale(context, locale));
    }

    public static BibleApplication getApplication()
    {
        return _application;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before initializeLogger, which purges old files and creates the new log file
        // under this directory.
        _logPath = FileUtils.combine(getApplicationContext().getFilesDir().getAbsolutePath(), "app_logs");
        initializeLogger();
        getLogger().info("onCreate() started");

        // Settings
        initializeSettings();

        // Default to traditional Chinese when no language has been chosen yet
        if (UserSettings.getString("preferredLanguage") == null)
        {
            // Runs only when no preferred language is stored, as on first launch; the app code is
            // normalized to a language tag before building the Locale.
            String languageCode = "zh-Hant";
            languageCode = LanguageUtils.getNormalizedLanguageTagForAppCode(languageCode);
            Locale zhHantLocale = Locale.forLanguageTag(languageCode);
            UserSettings.setPreferredLocale(zhHantLocale);
        }

        // User Interface Style
        applyDarkModeSettings();

        initializeFacebookSDK();

        // Application lifecycle
        registerActivityLifecycleCallbacks(this);
        // Process-level observer: its onStart and onStop fire when the app as a whole enters or
        // leaves the foreground, not for each activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Registrations
        LocalBroadcastManager.getInstance(this).registerReceiver(_localBroadcastReceiver, new IntentFilter("storageUnavailable"));

        // Captured before replacement so crashes still reach the platform's handler after being
        // logged.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
        {
            Logger logger = LoggerFactory.getLogger(BibleApplication.class);
            if (BibleApplication.isInBackground())
                logger.error("Uncaught exception while app was in the background", e);
            else
                logger.error("Uncaught exception", e);
            // Without a previous handler the process runs finalization and exits with status -1.
            if (defaultUncaughtExceptionHandler != null)
                defaultUncaughtExceptionHandler.uncaughtException(thread, e);
            else
            {
                System.runFinalization();
                System.exit(-1);
            }
        });
        // Start PAA monitoring
        PAAManager.start();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
    }

    void applyDarkModeSettings()
    {
        // With no stored appearance the current night mode is left unchanged.
        AppearanceStyle appearanceStyle = UserSettings.getObject("appearance", AppearanceStyle.class);
        if (appearanceStyle != null)
        {
            switch (appearanceStyle)
            {
                case DARK:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;

                case LIGHT:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;

                case SYSTEM:
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                    break;
            }
        }
    }

    public static boolean isInBackground()
    {
        return BibleApplication.getApplication()._bInBackground;
    }

    public static String getPlatform()
    {
        try
        {
            // Checks "google" before "amazon", so a value containing both yields "google"; neither
            // match, or a failure, falls through to "android".
            String strClass = BibleApplication.getApplication().getString(R.string.store_class);
            if (strClass.contains("google"))
                return "google";
            if (strClass.contains("amazon"))
                return "amazon";
        }
        catch (Exception e)
        {
            BibleApplication.getApplication().getLogger().warn("Unable to determine device platform: %s", e);
        }
        return "android";
    }

    void initializeFacebookSDK()
    {
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner)
    {

    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner)
    {

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner)
    {
        // The flag is updated before broadcasting, so receivers that call isInBackground see the
        // new state.
        _bInBackground = false;
        Intent intent = new Intent(ACTION_APPLICATION_ENTERED_FOREGROUND);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner)
    {
        _bInBackground = true;
        Intent intent = new Intent(ACTION_APPLICATION_ENTERED_BACKGROUND);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner)
    {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner)
    {
        // Stops the PAA monitoring started at the end of onCreate.
        PAAManager.stop();
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState)
    {
        // InitActivity starts a cleared task (see restart), so earlier entries are dropped to keep
        // the list matching live activities.
        if (activity instanceof InitActivity)
            _activities.clear();
        _activities.add(activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity)
    {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity)
    {
        // Login is re-verified only while the process is in the foreground; on success with a
        // logged-in user, app access is refreshed, and errors are ignored.
        if (!isInBackground())
        {
            LoginManager manager = Managers.get(LoginManager.class);
            if (manager != null)
            {
                manager.verifyLogin(new ManagerHelper.Callback()
                {
                    @Override
                    public void onSuccess()
                    {
                        if (manager.isLoggedIn())
                            manager.updateAppAccess();
                    }

                    @Override
                    public void onError(int nErrorCode, String strErrorMessage)
                    {

                    }
                });
            }
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity)
    {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity)
    {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState)
    {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity)
    {
        _activities.remove(activity);
    }

    private void initializeSettings()
    {
        getLogger().info("initializing app settings");

        AppSettings.initialize();

        getLogger().info("initializing user settings");
        UserSettings.initialize();
    }

    private void initializeLogger()
    {
        // Purging runs first, so the file created below is not counted among the kept files.
        purgeLogs();

        Date date = new Date();
        // The timestamp gives each launch its own file, and its field order makes the names sort
        // chronologically, which purgeLogs relies on.
        String strFormattedDate = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss-SSS", Locale.US).format(date);

        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Reset drops any previously configured appenders, so the root logger ends up with only
        // the two added here.
        context.reset();

        String strLogFormatForLogcat = "%msg%n";
        PatternLayoutEncoder logcatEncoder = new PatternLayoutEncoder();
        logcatEncoder.setPattern(strLogFormatForLogcat);
        logcatEncoder.setContext(context);
        logcatEncoder.start();

        String strLogFormatForLogFiles = "%date{HH:mm:ss.SSS} %-5level [%thread] %logger{0} - %msg%n%n";
        PatternLayoutEncoder logFileEncoder = new PatternLayoutEncoder();
        logFileEncoder.setPattern(strLogFormatForLogFiles);
        logFileEncoder.setContext(context);
        logFileEncoder.start();

        String strTagFormatForLogcat = "%class{0}";
        PatternLayoutEncoder tagEncoder = new PatternLayoutEncoder();
        tagEncoder.setPattern(strTagFormatForLogcat);
        tagEncoder.setContext(context);
        tagEncoder.start();

        // Attached only to the file appender: files receive INFO and above, while logcat gets
        // every level the root logger passes.
        ThresholdFilter filter = new ThresholdFilter();
        filter.setLevel(Level.INFO.levelStr);
        filter.start();

        FileAppender<ILoggingEvent> fileAppender = new FileAppender<>();
        fileAppender.setAppend(true);
        fileAppender.setContext(context);
        fileAppender.setEncoder(logFileEncoder);
        fileAppender.addFilter(filter);
        fileAppender.setFile(FileUtils.combine(_logPath, "audiobible." + strFormattedDate + ".log"));
        fileAppender.start();

        LogcatAppender appender = new LogcatAppender();
        appender.setContext(context);
        appender.setEncoder(logcatEncoder);
        appender.setTagEncoder(tagEncoder);
        appender.start();

        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ch.qos.logback.classic.Logger.ROOT_LOGGER_NAME);
        root.addAppender(appender);
        root.addAppender(fileAppender);

        StatusPrinter.print(context);

        // Header written once per launch at the top of the new log file, describing the app build
        // and device.
        StringBuilder sbInfo = new StringBuilder("\n\n");
        sbInfo.append("************ Info ****************\n")
                .append(String.format("App: %s\n", BibleApplication.getVersion()));

        PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try
        {
            // If the package lookup fails, the firstInstallTime line is left out and the rest of
            // the header is still written.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            sbInfo.append(String.format("firstInstallTime: %s\n", TimeUtils.millisToDateString(packageInfo.firstInstallTime)));
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        sbInfo.append(String.format("DeviceManufacture: %s\n", Build.MANUFACTURER))
                .append(String.format("DeviceBrand: %s\n", Build.BRAND))
                .append(String.format("Device: %s\n", Build.DEVICE))
                .append(String.format("DeviceModel: %s\n", Build.MODEL))
                .append(String.format("DeviceProduct: %s\n", Build.PRODUCT))
                .append(String.format("DeviceBuildID: %s\n", Build.ID))
                .append(String.format("DeviceBuildDisplay: %s\n", Build.DISPLAY))
                .append(String.format("DeviceBoard: %s\n", Build.BOARD))
                .append(String.format("DeviceOS: %s\n", System.getProperty("os.version") + " (" + Build.VERSION.RELEASE + ") API v" + Build.VERSION.SDK_INT))
                .append(String.format("StoreClass: %s\n", getString(R.string.store_class)))
                .append("*************************************\n");

        getLogger().info(sbInfo.toString());
    }

    private void purgeLogs()
    {
        try
        {
            final String[] logFiles = FileUtils.list(getLogPath());
            if (logFiles != null)
            {
                // Sorting by name puts the oldest files first, thanks to the timestamp in each
                // file name.
                Arrays.sort(logFiles);
                final int keepFiles = 10;
                // Deletes from the oldest until 9 remain: with 12 files, indexes 0, 1 and 2 go
                // (12, 11 and 10 are each >= 10), so the new launch's file makes 10; with 9 or
                // fewer nothing is deleted.
                for (int index = 0; logFiles.length - index >= keepFiles; index++)
                {
                    FileUtils.delete(FileUtils.combine(_logPath, logFiles[index]));
                }
            }
        }
        catch (IOException ignored)
        {
        }
    }

    /**
     * Builds "<full app name> v<versionName> (<versionCode>)" plus " : <store name>" when a
     * billing manager exists and its store name does not contain "TheNullStore"; a failed lookup
     * leaves "Unknown" and drops the code.
     */
    public static String getVersion()
    {
        String strName = "Unknown";
        String strBuild = "";
        String strStore = "";

        try
        {
            ComponentName comp = new ComponentName(getApplication().getApplicationContext(), getApplication().getApplicationContext().getClass());
            PackageInfo packageInfo = getApplication().getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            strName = packageInfo.versionName;
            strBuild = String.format(Locale.US, " (%d)", packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }

        BillingManager billingManager = Managers.get(BillingManager.class);
        if (billingManager != null)
        {
            strStore = String.format(" : %s", billingManager.getStoreName());
            if (strStore.contains("TheNullStore"))
                strStore = "";
        }

        return getApplication().getApplicationContext().getString(R.string.app_name_full) + " v" + strName + strBuild + strStore;
    }

    public static void restart()
    {
        // Managers shut down before InitActivity relaunches into a cleared task; NEW_TASK is
        // required because the context used is not an activity.
        Managers.shutdownManagers();
        Context context = getContext();
        Intent intent = new Intent(context, InitActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    private void onStorageUnavailable()
    {
        if (!_pendingRestart && (_activities.size() > 0))
        {
            // The newest tracked activity hosts the dialog, since the application context cannot
            // show one.
            Activity activity = _activities.get(_activities.size() - 1);
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.storage_unavailable_prompt_title)
                    .setMessage(R.string.storage_unavailable_prompt_message)
                    .setPositiveButton(R.string.restart, (dialogInterface, nId) ->
                    {
                        restart();
                        // Reset after restarting, so a later loss of storage can prompt again.
                        _pendingRestart = false;
                    })
                    .setCancelable(false)
                    .show();
            // Set after showing; because the dialog cannot be cancelled, only the restart button
            // clears it.
            _pendingRestart = true;
        }
    }
}
