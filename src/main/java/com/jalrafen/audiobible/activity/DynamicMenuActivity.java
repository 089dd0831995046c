/*
 * Shows the organisation-configured home menu: a background image or blurred colour drawable, a
 * rotating banner strip, and RecyclerView grids of sections and optional quick actions, all read
 * from OrganizationSettings.getDynamicMenu(). updateMenu rebuilds these on every onStart and when
 * local broadcasts arrive. Grid taps, banner taps and "menuaction" push notifications all go
 * through performAction, which checks whether the item is enabled and whether it needs a login or
 * a purchase. It then turns the outcome into an AuthenticationState and dispatches the selected
 * action string to another activity, a dialog, a purchase request or a download. Sizes that need
 * measured views are applied once from a global-layout listener, and onDestroy releases the
 * receiver, banners, background image, audio helper connection and any Bible install still
 * running.
 */
package com.jalrafen.audiobible.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.AudioServiceHelper;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.bible.Bible;
import com.jalrafen.audiobible.data.bible.BiblePosition;
import com.jalrafen.audiobible.data.bible.Library;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.billing.PackageData;
import com.jalrafen.audiobible.data.menu.DynamicMenu;
import com.jalrafen.audiobible.data.menu.DynamicMenuAction;
import com.jalrafen.audiobible.data.menu.DynamicMenuSection;
import com.jalrafen.audiobible.data.parser.FeedType;
import com.jalrafen.audiobible.data.resources.ResourceManager;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.data.settings.OrganizationSettings;
import com.jalrafen.audiobible.data.settings.UserSettings;
import com.jalrafen.audiobible.data.usercontent.Playlist;
import com.jalrafen.audiobible.data.usercontent.UserContentManager;
import com.jalrafen.audiobible.graphics.drawable.BlurredDrawable;
import com.jalrafen.audiobible.login.appcontent.BibleAppContentItem;
import com.jalrafen.audiobible.login.LoginManager;
import com.jalrafen.audiobible.login.RegisteredItem;
import com.jalrafen.audiobible.login.UserNotLoggedInException;
import com.jalrafen.audiobible.manager.ManagerHelper;
import com.jalrafen.audiobible.manager.Managers;
import com.jalrafen.audiobible.messaging.FSMessageProvider;
import com.jalrafen.audiobible.util.AnalyticsTracker;
import com.jalrafen.audiobible.util.BitmapUtils;
import com.jalrafen.audiobible.util.DeviceUtils;
import com.jalrafen.audiobible.util.NetworkUtils;
import com.jalrafen.audiobible.util.VerseUtils;
import com.jalrafen.audiobible.widget.BannerRotatorView;
import com.jalrafen.audiobible.widget.FSImageView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class DynamicMenuActivity extends BaseActivity implements AudioServiceHelper.IAudioServiceHelper {

    /**
     * Identifier of the bundled logo banner shown when the menu has no banners. The click handler
     * ignores it because it has no index in the menu's banner list.
     */
    private static final String DEFAULT_BANNER_NAME   = "default";

    private final org.slf4j.Logger _logger            = org.slf4j.LoggerFactory.getLogger(DynamicMenuActivity.class);

    /**
     * Registered in onCreate for five broadcast actions and unregistered in onDestroy. Its
     * handlers rebuild the menu, and an organisation update also rechecks the recommended Bible.
     */
    private LocalBroadcastReceiver _localBroadcastReceiver;

    /**
     * Holds the subscription of the background Bible install so that onDestroy can dispose it.
     * After that its result callback no longer runs against this activity and its dialog.
     */
    private final CompositeDisposable _compositeDisposable = new CompositeDisposable();

    private org.slf4j.Logger getLogger() { return _logger; }

    /**
     * Created with the "resourceAudio" type, connected in onStart and disconnected in onDestroy.
     * showNowPlaying asks it whether that audio type is loaded.
     */
    private AudioServiceHelper _audioServiceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The base class may already have finished the activity during super.onCreate. Returning
        // here skips layout inflation, receiver registration and intent handling for an activity
        // that will not be shown.
        if (isFinishing()) return;

        setContentView(R.layout.activity_dynamic_menu);

        setGAScreenName("Dynamic Menu");

        _audioServiceHelper = new AudioServiceHelper(this, "resourceAudio");

        // Banner height and grid padding depend on measured sizes, which are zero before the first
        // layout pass. Both are therefore applied from a global layout listener.
        final View root = getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // The listener removes itself before doing its work, so the two size updates run
                // exactly once per onCreate and not on every later layout pass.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                updateGridPadding();
                updateBannerSize();
            }
        });

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

        _localBroadcastReceiver = new LocalBroadcastReceiver();

        // The same receiver instance is registered once per action, and
        // LocalBroadcastReceiver.onReceive switches on the action string to decide what to
        // refresh.
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("UserOrgUpdatedNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("playerPositionUpdated"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("resourcesLoaded"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductPurchasedNotification"));
        manager.registerReceiver(_localBroadcastReceiver, new IntentFilter("BillingProductRestoredNotification"));

        // Handles a launch from a push notification. onNewIntent repeats this for intents
        // delivered while the activity already exists.
        processIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        processIntent(intent);
    }

    private void processIntent(Intent intent)
    {
        // Only remote notifications are processed; any other intent leaves the activity unchanged.
        if (FSMessageProvider.isRemoteNotification(intent))
        {
            HashMap<String, String> messageDetails = FSMessageProvider.getNotificationData(intent);
            intent.setAction(null);

            // A notification whose data cannot be read is logged and neither tracked nor acted on.
            if(messageDetails != null)
            {
                getLogger().info(messageDetails.toString());

                processNotificationAction(messageDetails);

                String category = "remote notification";
                String action = "open";
                String title = messageDetails.get("title");
                String trackerTag = messageDetails.get("tracker-tag");
                // The analytics label prefers the tracker tag and falls back to the title. For
                // example, tracker-tag "" with title "Easter" gives the label "Easter", and a null
                // tag does the same.
                String label = (trackerTag == null || trackerTag.isEmpty()) ? title : trackerTag;

                AnalyticsTracker.Tracker().sendEventWithCategory(category, action, label, 0L);
            }
            else
            {
                getLogger().error("invalid notification data.");
            }
        }
    }

    private void processNotificationAction(HashMap<String, String> messageDetails)
    {
        String type = messageDetails.get("type");

        // Only notifications whose type is "menuaction", in any letter case, run an action. The
        // whole notification map becomes the action's fields, and it passes through the same
        // enabled, login and purchase checks as a tap on the grid.
        if (type != null && type.equalsIgnoreCase("menuaction"))
        {
            DynamicMenuAction menuItem = new DynamicMenuAction(messageDetails);
            performAction(menuItem);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Rebuilt on every start so that ownership, current Bible and organisation changes made in
        // other screens show when the user comes back to the menu.
        updateMenu();

        // The recommended-Bible check runs here only when the "appUpdated" setting is true. The
        // organisation-update broadcast runs it as well.
        if (AppSettings.getBoolean("appUpdated"))
            checkForRecommendedBible();

        LoginManager.manager().track("menu_displaying");

        // Organisation updates are requested only when a LoginManager is registered with Managers.
        LoginManager loginMgr = Managers.get(LoginManager.class);
        if(loginMgr != null)
            loginMgr.checkForOrgUpdates();

        // Connecting lets showNowPlaying ask the helper whether resource audio is currently
        // loaded.
        if(_audioServiceHelper != null) _audioServiceHelper.connect(this, this);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Teardown releases banner images, recycles the background bitmap and removes recycler
        // children before the receiver and audio connection go away.
        BannerRotatorView bannerRotator = (BannerRotatorView) findViewById(R.id.dynamic_menu_banner_rotator);
        if(bannerRotator != null)
            bannerRotator.removeBanners();

        FSImageView iv = (FSImageView) findViewById(R.id.dynamic_menu_background);
        if(iv != null)
            iv.recycle();

        RecyclerView rv = (RecyclerView) findViewById(R.id.dynamic_menu_recycler_view);
        if(rv != null)
            rv.removeAllViews();

        if(_localBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_localBroadcastReceiver);

        if(_audioServiceHelper != null) _audioServiceHelper.disconnect(this);

        // Disposing stops an install that is still running from delivering its result to the
        // destroyed activity and its dismissed dialog.
        _compositeDisposable.dispose();
    }

    // checks to see if a new bible needs to be downloaded, if org is
    // recommending one.
    private void checkForRecommendedBible()
    {
        DynamicMenu menu = OrganizationSettings.getDynamicMenu();

        // With no organisation menu there is no recommendation to apply.
        if(menu == null) return;

        String previousRecommendedBible = UserSettings.getRecommendedBibleSetForAppLanguage();
        String newRecommendedBible = menu.getRecommendedBibleId();

        // A menu without a recommended Bible id leaves the current Bible untouched.
        if (TextUtils.isEmpty(newRecommendedBible)) return;

        Bible bible = Library.manager().getBible(newRecommendedBible);
        // When the recommended Bible is already installed, it becomes current only in two cases.
        // Either there is no current Bible, or the preferred locale is not the previous one and
        // the recommendation differs, ignoring case, from the one last applied for the app
        // language. Otherwise the user's own Bible choice is kept.
        if (bible != null)
        {
            if ((Library.manager().getCurrentBible() == null) ||
                    ((UserSettings.getPreferredLocale() != UserSettings.getPreviousLocale()) &&
                            !newRecommendedBible.equalsIgnoreCase(previousRecommendedBible)))
            {
                UserSettings.setRecommendedBibleSetForAppLanguage(newRecommendedBible);
                Library.manager().setCurrentBible(bible);
            }
        }
        else if (!newRecommendedBible.equalsIgnoreCase(previousRecommendedBible))
        {
            // When the Bible is not installed and is not the last applied recommendation, its id
            // is recorded as asked for this language and the download and install start.
            UserSettings.setAskedToInstallBibleForAppLanguage(newRecommendedBible);
            installBible(newRecommendedBible);
        }
    }

    /**
     * Downloads a Bible as an app content item while a non-cancelable 0–100 progress dialog is
     * shown, then installs it on an io thread and makes it current. The dialog is closed only by
     * install completion, install failure or a download error.
     */
    private void installBible(final String bibleId)
    {
        final ProgressDialog downloadProgressDialog = new ProgressDialog(this);
        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadProgressDialog.setMessage(getString(R.string.preparing_to_download_bible_msg));
        downloadProgressDialog.setIndeterminate(false);
        downloadProgressDialog.setCancelable(false);
        downloadProgressDialog.setMax(100);
        downloadProgressDialog.show();

        LoginManager loginMgr = Managers.get(LoginManager.class);

        // All callbacks below update or close the dialog created above; they belong to the
        // UI-flavoured callback type.
        loginMgr.getAppContentItemAsync(bibleId,
                new ManagerHelper.CallbackUIWithProgressAndResult<BibleAppContentItem>() {
                    @Override
                    public void onStart(BibleAppContentItem object) {
                        // Once the content item is known, the message changes to name the Bible
                        // being downloaded.
                        downloadProgressDialog.setMessage(DynamicMenuActivity.this.getString(
                                R.string.downloading_bible_message_format, object.getName()));
                    }

                    @Override
                    public void onProgress(BibleAppContentItem object, float percent) {
                        // Percent arrives as a float and is truncated, so 42.9 shows as 42 on the
                        // 0–100 bar.
                        int progress = (int) (percent);
                        downloadProgressDialog.setProgress(progress);
                    }

                    @Override
                    public void onSuccess(final BibleAppContentItem result) {
                        downloadProgressDialog.setMessage(
                                DynamicMenuActivity.this.getString(R.string.installing_new_bible_format,
                                        result.getName()));
                        // The download is finished, so the bar is set full and then switched to an
                        // indeterminate spinner, because the install step reports no progress.
                        downloadProgressDialog.setProgress(100);
                        downloadProgressDialog.setIndeterminate(true);
                        downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        downloadProgressDialog.setCancelable(false);

                        _compositeDisposable.add(
                                Single.fromCallable(() -> {
                                    AnalyticsTracker.Tracker().sendEventWithCategory(
                                            "available bibles", "download",
                                            result.getName(), 0L);

                                    Library library = Managers.get(Library.class);
                                    library.installBible(result.getLocalFile());
                                    return true;
                                })
                                        .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(iReturnValue -> {
                                            // The Bible is looked up again by the requested id to
                                            // confirm the install produced it. Only then is it
                                            // made current, recorded as the app-language
                                            // recommendation, and given its license from the
                                            // content item.
                                            Bible bible = Library.manager().getBible(bibleId);
                                            if(bible != null)
                                            {
                                                Library.manager().setCurrentBible(bible);

                                                UserSettings.setRecommendedBibleSetForAppLanguage(bibleId);

                                                Library.manager().setBibleLicense(bible.getIdentifier(), result);
                                            }

                                            // The dialog is dismissed on both the success and the
                                            // error branch, so the non-cancelable dialog cannot
                                            // stay open after the install ends.
                                            downloadProgressDialog.dismiss();
                                        }, error -> downloadProgressDialog.dismiss())
                        );
                    }

                    @Override
                    public void onError(int nErrorCode, String error) {

                        // A download failure closes the progress dialog first and then shows the
                        // error text from the callback in an alert.
                        downloadProgressDialog.dismiss();

                        new AlertDialog.Builder(DynamicMenuActivity.this)
                                .setTitle(DynamicMenuActivity.this.getString(R.string.error_downloading_bible))
                                .setMessage(error)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(DynamicMenuActivity.this.getString(R.string.ok), null)
                                .show();
                    }
                }
        );
    }

    private void updateMenu()
    {
        // Background, banners and grids each read the menu again and return without change when it
        // is null, so this is harmless before any organisation menu exists.
        updateBackground();
        updateBanners();
        updateGrids();
    }

    private void updateBackground()
    {
        DynamicMenu menu = OrganizationSettings.getDynamicMenu();

        FSImageView iv = (FSImageView) findViewById(R.id.dynamic_menu_background);

        if(iv != null && menu != null)
        {
            String backgroundUrl = menu.getBackgroundUrl();

            if(backgroundUrl != null)
            {
                if(backgroundUrl.startsWith("resource://"))
                {
                    Bitmap b = BitmapUtils.loadBitmapResource(getResources(), backgroundUrl.replace("resource://", ""));
                    if(b != null) {
                        iv.setImageBitmap(b);
                    }
                    else
                    {
                        iv.setImageDrawable(new BlurredDrawable(this, menu.getColors()));
                    }
                }
                else
                {
                    // Any other URL is handed to FSImageView as a parsed URI, together with a
                    // blurred colour drawable.
                    iv.setImageURI(Uri.parse(backgroundUrl), new BlurredDrawable(this, menu.getColors()));
                }
            }
            else
            {
                // A menu without a background URL shows only the blurred colour drawable.
                iv.setImageDrawable(new BlurredDrawable(this, menu.getColors()));
            }
        }
    }

    private String getUsableSku(String sku)
    {
        // Converts a menu SKU into the id the billing store uses, before any ownership check. The
        // grid adapter reaches this method through its context.
        return BillingManager.manager().getStoreId(sku);
    }

    private void updateBanners()
    {
        DynamicMenu menu = OrganizationSettings.getDynamicMenu();

        if(menu != null)
        {
            BannerRotatorView bannerRotatorView = (BannerRotatorView) findViewById(R.id.dynamic_menu_banner_rotator);
            // The code below assumes the layout always contains the banner rotator; the spacer is
            // coloured to match it.
            assert bannerRotatorView != null;

            bannerRotatorView.setBackgroundColor(menu.getBannersBackgroundColor());

            View spacer = findViewById(R.id.dynamic_menu_banner_rotator_spacer_view);
            spacer.setBackgroundColor(menu.getBannersBackgroundColor());

            // Banners are rebuilt on every menu update, so the old banners and the old click
            // listener are removed before new ones are added.
            bannerRotatorView.removeBanners();
            bannerRotatorView.setOnBannerClickListener(null);

            final List<DynamicMenuAction> banners = menu.getBanners();
            if(banners != null && banners.size() > 0)
            {
                // Banners whose hide-if-owned SKU is owned are not shown; identifiers index into the full banner list.
                int bannerIndex = 0;
                for(DynamicMenuAction banner : banners)
                {
                    String bannerSKU = getUsableSku(banner.getHideIfOwnedSku());
                    // The index is taken before the ownership skip, so each identifier equals the
                    // banner's position in the full list. For example, with banners A, B and C
                    // where B is owned, the identifiers are "0" and "2", and tapping "2" runs C.
                    String identifier   = Integer.toString(bannerIndex++);
                    if(BillingManager.manager().isOwned(bannerSKU))
                        continue;

                    String bannerImage  = banner.getImageURL();

                    // A banner without an image URL adds nothing but still uses up its index,
                    // which keeps later identifiers aligned.
                    if(bannerImage != null && bannerImage.length() > 0)
                    {
                        // Tablets get two image variants, made by inserting suffixes before the
                        // last dot. "promo.png" becomes "promo_t.png" as the second argument and
                        // "promo_t_p.png" as the first. On a tablet, a URL with no dot adds no
                        // banner.
                        if(DeviceUtils.isTablet())
                        {
                            StringBuilder sb = new StringBuilder(bannerImage);
                            int n = sb.lastIndexOf(".");
                            if(n >= 0)
                            {
                                sb.insert(n, "_t");
                                bannerImage = sb.toString();
                                sb.insert(n + 2, "_p");

                                bannerRotatorView.addBanner(sb.toString(), bannerImage, identifier);
                            }
                        }
                        else
                        {
                            // Phones pass null for the first argument and only the plain image
                            // URL.
                            bannerRotatorView.addBanner(null, bannerImage, identifier);
                        }
                    }
                }

                // The click listener parses the identifier back to an index into the captured full
                // banner list and runs that banner's action through the normal gating.
                bannerRotatorView.setOnBannerClickListener(
                        banner -> {

                            if(!banner.getIdentifier().equals(DEFAULT_BANNER_NAME))
                            {
                                DynamicMenuAction item = banners.get(Integer.parseInt(banner.getIdentifier()));
                                performAction(item);
                            }
                        });
            }
            else
            {
                // With no banners configured, the bundled logo is shown under the default
                // identifier. If banners are configured but every one is skipped, no logo is added
                // either.
                bannerRotatorView.addBanner(-1, R.drawable.dynamic_menu_logo, DEFAULT_BANNER_NAME);
            }

            bannerRotatorView.start();
        }
    }

    /**
     * Sets the banner strip's height from the visible content area. It runs after the first
     * layout, when that area has real dimensions.
     */
    private void updateBannerSize()
    {
        BannerRotatorView bannerRotatorView = (BannerRotatorView) findViewById(R.id.dynamic_menu_banner_rotator);

        ViewGroup.LayoutParams lp = bannerRotatorView.getLayoutParams();

        Rect viewRect = new Rect();

        getWindow().getDecorView().findViewById(android.R.id.content).getGlobalVisibleRect(viewRect);

        int w = viewRect.width();
        int h = viewRect.height();

        // The view counts as landscape only when it is strictly wider than tall; a square area
        // counts as portrait.
        boolean isLandscape = w > h;

        if(DeviceUtils.isTablet())
        {
            // On tablets the height follows the width. A 1280×800 landscape area gives 1280 ×
            // 0.175 = 224 px, a 800×1280 portrait one gives 800 × 0.234 = 187 px, and CENTER_CROP
            // fills the strip.
            float hFactor = isLandscape ? 0.175f : 0.234f;

            lp.height = (int)((float) w * hFactor);
            bannerRotatorView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else
        {
            // On phones the height follows the shorter side, so it stays the same in both
            // orientations. 1080×1920 gives 1080 × 0.375 = 405 px, and FIT_CENTER keeps the whole
            // image visible.
            lp.height = (int) ((float) Math.min(w, h) * 0.375f);
            bannerRotatorView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        bannerRotatorView.setOrientation(isLandscape ? DeviceUtils.Orientation.LANDSCAPE : DeviceUtils.Orientation.PORTRAIT);

        // Setting the params again applies the new height on the next layout.
        bannerRotatorView.setLayoutParams(lp);
    }

    /**
     * Centres the fixed-width large-style grid horizontally inside the recycler view by padding
     * both sides equally.
     */
    private void updateGridPadding()
    {
        DynamicMenu menu = OrganizationSettings.getDynamicMenu();
        if (menu == null) return;

        DynamicMenu.LayoutStyle layoutStyle = menu.getLayoutStyle();
        RecyclerView rv = (RecyclerView) findViewById(R.id.dynamic_menu_recycler_view);

        if (layoutStyle == DynamicMenu.LayoutStyle.DEFAULT)
        {
            // The default layout style uses the recycler's full width with no side padding.
            rv.setPadding(0, 0, 0, 0);
        }
        else
        {
            Resources res = getResources();

            // One cell is the image size plus the spacing on each side. With a 120 px image and 8
            // px spacing a cell is 136 px, three columns make 408 px, and a 1080 px wide view gets
            // (1080 − 408) / 2 = 336 px of padding on each side.
            int wMenuItem = res.getDimensionPixelSize(R.dimen.dynamic_menu_section_item_large_image_size) +
                    res.getDimensionPixelOffset(R.dimen.dynamic_menu_section_item_large_spacing) * 2;

            int wAll = wMenuItem * res.getInteger(R.integer.dynamic_menu_section_item_large_column_count);

            int pad = (rv.getWidth() - wAll) / 2;

            rv.setPadding(pad, 0, pad, 0);
        }
    }

    /**
     * Builds the main section grid and chooses where quick actions appear, based on the menu's
     * layout style.
     */
    private void updateGrids()
    {
        DynamicMenu menu = OrganizationSettings.getDynamicMenu();

        if(menu == null) return;

        DynamicMenu.LayoutStyle layoutStyle = menu.getLayoutStyle();

        RecyclerView rv = (RecyclerView) findViewById(R.id.dynamic_menu_recycler_view);
        // A new adapter replaces the old one on every update, so no change notification is needed.
        // setSections fills it before it is attached.
        GridAdapter adapter = createAdapter();
        adapter.setSections(menu.getSections(), layoutStyle);
        updateGrid(rv, adapter, layoutStyle);

        RecyclerView sideRV = (RecyclerView) findViewById(R.id.dynamic_menu_quick_actions_side_recycler_view);
        RecyclerView bottomRV = (RecyclerView) findViewById(R.id.dynamic_menu_quick_actions_bottom_recycler_view);

        // The default style always shows the side column of quick actions as a vertical list, even
        // when the menu has none, and hides the bottom row.
        if(layoutStyle == DynamicMenu.LayoutStyle.DEFAULT)
        {
            GridAdapter quickAdapter = createAdapter();
            quickAdapter.setQuickActions(menu.getQuickActions());
            sideRV.setVisibility(View.VISIBLE);
            bottomRV.setVisibility(View.GONE);
            updateGrid(sideRV, quickAdapter, new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        }
        else if (layoutStyle == DynamicMenu.LayoutStyle.LARGE && menu.hasQuickActions())
        {
            GridAdapter quickAdapter = createAdapter();
            quickAdapter.setQuickActions(menu.getQuickActions());
            sideRV.setVisibility(View.GONE);
            bottomRV.setVisibility(View.VISIBLE);
            updateGrid(bottomRV, quickAdapter, new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        }
        else
        {
            // In every other case both quick-action lists are hidden and get no adapter.
            sideRV.setVisibility(View.GONE);
            bottomRV.setVisibility(View.GONE);
        }
    }

    /**
     * Final step of the updateGrid overloads: attach the layout manager and the adapter to the
     * view.
     */
    private void updateGrid(RecyclerView rv, GridAdapter adapter, RecyclerView.LayoutManager layoutManager)
    {
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);
    }

    private void updateGrid(RecyclerView rv, GridAdapter adapter, DynamicMenu.LayoutStyle layoutStyle)
    {
        // LARGE uses the large column-count resource, and every other style uses the normal one.
        int numberOfColumns = layoutStyle == DynamicMenu.LayoutStyle.LARGE ?
                getResources().getInteger(R.integer.dynamic_menu_section_item_large_column_count) :
                getResources().getInteger(R.integer.dynamic_menu_section_item_column_count);

        updateGrid(rv, adapter, numberOfColumns);
    }

    private void updateGrid(RecyclerView rv, GridAdapter adapter, int numberOfColumns)
    {
        GridLayoutManager lm = new GridLayoutManager(this, numberOfColumns);
        // The span lookup lets section headers take a whole row while menu items take one column
        // each.
        lm.setSpanSizeLookup(new GridSpanLookup(adapter, numberOfColumns));
        updateGrid(rv, adapter, lm);
    }

    private GridAdapter createAdapter()
    {
        GridAdapter adapter = new GridAdapter(this);
        adapter.setOnItemClickListener(
                (gridAdapter, position) -> {
                    // Header rows carry a String title, so only DynamicMenuAction items run an
                    // action when tapped.
                    Object data = gridAdapter.getItem(position);

                    if (data instanceof DynamicMenuAction) performAction((DynamicMenuAction) data);
                });

        return adapter;
    }

    /**
     * Explains through the title why a login is needed. "Log in" opens LoginActivity and "Cancel"
     * just closes the dialog.
     */
    private void loginRequired(String title)
    {
        new AlertDialog.Builder(DynamicMenuActivity.this)
                .setTitle(title)
                .setMessage(getString(R.string.login_now_prompt))
                .setPositiveButton(getString(R.string.login_button_title), (dialog, which) ->
                        startActivity(new Intent(this, LoginActivity.class)))
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code used when FSLoginOrgPickerActivity is launched for
        // "change-affiliated-org". The chosen organisation arrives in the "orgID" extra.
        if(requestCode == 100)
        {
            if (resultCode == Activity.RESULT_OK)
                performChangeOrg(data.getStringExtra("orgID"));
        }
        // A cancelled language picker changes nothing. An OK result stores the selected Locale and
        // restarts the application.
        if (requestCode == LanguageSelectorActivity.LANGUAGE_SELECTOR_RESULT_REQUEST)
        {
            if (resultCode != Activity.RESULT_OK) return;
            UserSettings.setPreferredLocale((Locale)data.getSerializableExtra("selectedLanguage"));
            BibleApplication.restart();
        }
    }

    /**
     * Changes organisation only when the user is logged in, the id is non-empty and it differs,
     * ignoring case, from the current organisation. In every other case nothing happens and
     * nothing is shown.
     */
    private void performChangeOrg(String orgID)
    {
        if(LoginManager.manager().isLoggedIn() && orgID != null && orgID.length() > 0) {
            if (!orgID.equalsIgnoreCase(OrganizationSettings.getOrganizationID())) {
                final ProgressDialog updateOrgProgress = new ProgressDialog(DynamicMenuActivity.this);
                updateOrgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                updateOrgProgress.setMessage(getString(R.string.updating_msg));
                updateOrgProgress.setIndeterminate(true);
                updateOrgProgress.setCancelable(true);
                updateOrgProgress.show();

                // The callback result is not inspected. Success, error and the not-logged-in
                // exception all only close the cancellable spinner.
                try {
                    LoginManager.manager().registerOrganization(orgID,
                            new ManagerHelper.CallbackWithResult<Boolean>() {
                                @Override
                                public void onSuccess(Boolean result) {
                                    updateOrgProgress.dismiss();
                                }

                                @Override
                                public void onError(int nErrorCode, String error) {
                                    updateOrgProgress.dismiss();
                                }
                            });
                } catch (UserNotLoggedInException e) {
                    updateOrgProgress.dismiss();
                }
            }
        }
    }


    /**
     * Single entry point for grid taps, banner taps and notifications; it decides the
     * AuthenticationState. Disabled items do nothing. A login-required item sends a logged-out
     * user to LoginActivity without running. Purchase-required items are Authenticated when the
     * SKU is owned locally or the server confirms it, and Failed otherwise. All other items run
     * with None.
     */
    private void performAction(final DynamicMenuAction menuItem)
    {
        if(menuItem.getEnabled())
        {
            if(menuItem.isRequiresLogin() && !LoginManager.manager().isLoggedIn()) {
                startActivity(new Intent(DynamicMenuActivity.this, LoginActivity.class));
            }
            else {

                if(menuItem.isPurchaseRequired())
                {
                    // Test for presence of SKU on device.
                    String skuRequired = menuItem.getRequiredSku();
                    if(BillingManager.manager().isOwned(skuRequired))
                    {
                        performAction(menuItem, AuthenticationState.Authenticated);
                    }
                    else
                    {
                        final ProgressDialog updateOrgProgress = new ProgressDialog(DynamicMenuActivity.this);
                        updateOrgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        updateOrgProgress.setMessage(getString(R.string.please_wait_msg));
                        updateOrgProgress.setIndeterminate(true);
                        updateOrgProgress.setCancelable(true);
                        updateOrgProgress.show();

                        // When the SKU is not owned on the device, the server is asked while a
                        // cancellable spinner is shown. Both callbacks close the spinner before
                        // continuing.
                        LoginManager.manager().checkItemOwned(skuRequired,
                            new ManagerHelper.CallbackWithResult<RegisteredItem>() {
                                @Override
                                public void onSuccess(RegisteredItem item) {
                                    updateOrgProgress.dismiss();
                                    // A null item means the server has no record of the purchase,
                                    // so the item's fail action runs.
                                    if(item != null)
                                    {
                                        performAction(menuItem, AuthenticationState.Authenticated);
                                    }
                                    else
                                    {
                                        performAction(menuItem, AuthenticationState.Failed);
                                    }
                                }

                                @Override
                                public void onError(int nErrorCode, String error) {

                                    // A failed ownership check is treated like not owning the
                                    // item, so the fail action still runs instead of nothing.
                                    updateOrgProgress.dismiss();
                                    performAction(menuItem, AuthenticationState.Failed);
                                }
                            });
                    }
                }
                else
                {
                    performAction(menuItem, AuthenticationState.None);
                }
            }
        }
    }

    /**
     * Selects which action/value pair a menu item runs. Authenticated uses the auth-success pair,
     * Failed uses the auth-fail pair, and None uses the plain pair for items that need no
     * purchase.
     */
    private enum AuthenticationState
    {
        Authenticated,
        Failed,
        None
    };

    /**
     * For example, an item whose auth-fail action is "display-purchase-ui" offers the purchase
     * when the SKU is not owned, while its auth-success action opens the paid content.
     */
    private String getAction(DynamicMenuAction menuItem, AuthenticationState authState)
    {
        if(authState == AuthenticationState.Authenticated)
            return menuItem.getAuthSuccessAction();
        else if(authState == AuthenticationState.Failed)
            return menuItem.getAuthFailAction();

        return menuItem.getAction();
    }

    /**
     * Mirrors getAction, so the value always comes from the same pair as the action.
     */
    private String getActionValue(DynamicMenuAction menuItem, AuthenticationState authState)
    {
        if(authState == AuthenticationState.Authenticated)
            return menuItem.getAuthSuccessValue();
        else if(authState == AuthenticationState.Failed)
            return menuItem.getAuthFailValue();

        return menuItem.getValue();
    }

    private void performAction(final DynamicMenuAction menuItem, final AuthenticationState authState)
    {
        // A null item, for example one built from an invalid index, is ignored.
        if(menuItem == null) return;

        // URL exchange sends the item's plain value, not the state-selected one, to the server.
        // When the URL comes back, a copy of the item is updated with it and run again with the
        // same authentication state. An exchange error ends the action without any message.
        if (menuItem.isUrlExchangeRequired())
        {
            LoginManager.manager().exchangeUrl(menuItem.getUrlExchangeType(), menuItem.getValue(), "", new ManagerHelper.CallbackUIWithResult<String>()
            {
                @Override
                public void onSuccess(String result)
                {
                    // Update menuAction with the url
                    // Now that url is available, perform the action
                    DynamicMenuAction newAction = new DynamicMenuAction(menuItem);
                    newAction.handelUrlExchanged(result);
                    performAction(newAction, authState);
                }

                @Override
                public void onError(int nErrorCode, String error)
                {
                }
            });

            return;
        }

        // From here on, action and value reflect the authentication state, while the fallback,
        // style, title and readability flag come straight from the item.
        String action = getAction(menuItem, authState);
        String style = menuItem.getStyle();
        String value = getActionValue(menuItem, authState);
        String value2 = menuItem.getFallback();
        String title = menuItem.getTitle();
        boolean readability = menuItem.getUseReadability();

        // Tracking is wrapped so that any exception from LoginManager or analytics is swallowed
        // and never stops the dispatch below.
        try {
            String tag = menuItem.getTackerTag();
            // LoginManager tracking uses the tracker tag, or the selected action when the item has
            // no tag.
            if (TextUtils.isEmpty(tag)) tag = action;

            LoginManager.manager().track(tag);

            String category = "menu";
            // Analytics uses the tracker tag as its action, or the item's plain value when there
            // is no tag.
            String action2  = !TextUtils.isEmpty(menuItem.getTackerTag()) ? menuItem.getTackerTag() : menuItem.getValue();

            AnalyticsTracker.Tracker().sendEventWithCategory(category, action2, null, 0L);
        }
        catch(Exception ignored)
        {
        }

        // A null action does nothing. The two switches share no labels, so at most one branch runs
        // per call. Matching is case-sensitive, and unknown actions are silently ignored.
        if(action != null) {
            switch (action) {
                case "player":
                    showPlayer();
                    break;

                case "nowPlaying":
                    showNowPlaying();
                    break;

                case "daily-readings":
                    startActivity(new Intent(this, DailyReadingsActivity.class));
                    break;

                case "view-playlist":
                    // value is the playlist UUID, and the fallback is the URL used to download the
                    // playlist when it is not stored locally.
                    showPlaylist(value, menuItem.getJumpToSection(), value2);
                    break;

                case "feed-news":
                case "feed-video":
                case "feed-audio":
                case "feed-schedule":
                case "feed-news-category":
                case "feed-video-category":
                case "feed-audio-category":
                case "feed-schedule-category":
                case "feed-subcategories":
                    // All nine feed actions share one launcher; getActionFeedType maps the action
                    // string to its FeedType.
                    performFeedAction(value, title, style, getActionFeedType(action), readability);
                    break;

                case "audio":
                case "audio-live":
                    performAudioAction(menuItem);
                    break;

                case "video":
                    performVideoAction(menuItem);
                    break;

                case "facebook":
                    performFacebookAction(value);
                    break;

                case "twitter":
                    performTwitterAction(value);
                    break;

                case "youtube":
                    performYoutubeAction(value);
                    break;

                case "web":
                    performWebAction(value, title, false);
                    break;

                case "web-external":
                    performWebAction(value, title, true);
                    break;


                case "related_content_store":
                case "store_catalog":
                    // Both store actions open the same screen; the "useOnDemandCatalog" app
                    // setting chooses the on-demand store or the resource store.
                    if (AppSettings.getBoolean("useOnDemandCatalog"))
                        showOnDemandStore();
                    else
                        showResourcesStore();
                    break;

                case "view-resource":
                    showResource(value);
                    break;

                case "my_purchases":
                    showPurchasedResources();
                    break;
            }
            switch (action) {
                case "change-org":
                    if (LoginManager.manager().isLoggedIn()) {
                        performChangeOrg(value);
                    } else {
                        loginRequired(getString(R.string.login_required_to_change_org_title));
                    }
                    break;

                case "change-affiliated-org":
                    if (LoginManager.manager().isLoggedIn()) {
                        // The organisation picker is filtered to sub-organisations of value, so
                        // "abc" becomes the filter "getsubs:abc". Its result comes back through
                        // onActivityResult with request code 100.
                        startActivityForResult(new Intent(this, FSLoginOrgPickerActivity.class).putExtra("orgFilter", String.format("getsubs:%s", value)), 100);
                    } else {
                        loginRequired(getString(R.string.login_required_to_change_org_title));
                    }
                    break;

                case "jump":
                    Intent intent = new Intent(this, BibleActivity.class);
                    intent.setAction("newPosition");
                    // value is a verse reference, which VerseUtils turns into a position. It is
                    // sent as "positionStart" with the "newPosition" action.
                    intent.putExtra("positionStart", VerseUtils.getPosition(value));
                    startActivity(intent);
                    break;

                case "help":
                    performWebAction(getString(R.string.help_url), getString(R.string.player_menu_help), false);
                    break;

                case "feedback":
                    startActivity(new Intent(this, FeedbackActivity.class));
                    break;

                case "login":
                    // The same action opens account details for a logged-in user and the login
                    // screen otherwise.
                    if (LoginManager.manager().isLoggedIn())
                        startActivity(new Intent(this, FSAccountDetailsActivity.class));
                    else
                        startActivity(new Intent(this, LoginActivity.class));
                    break;

                case "ask_for_code":
                    if (LoginManager.manager().isLoggedIn()) {
                        // For this action, value is used as the title of the code-entry dialog.
                        performAskForCode(value);
                    } else {
                        loginRequired(getString(R.string.login_required_to_enter_code));
                    }
                    break;

                case "display-purchase-ui":
                    BillingManager manager = BillingManager.manager();
                    // The value "store", in any case, opens the purchase screen for the item's
                    // hide-if-owned SKU. Any other value is a package id, mapped to its store id
                    // through freshly loaded PackageData, or used as the SKU itself when there is
                    // no mapping. A purchase is requested only when that SKU is not already owned.
                    if (value.equalsIgnoreCase("store")) {
                        Intent storeIntent = new Intent(this, PurchaseActivity.class);
                        storeIntent.putExtra("SKU", menuItem.getHideIfOwnedSku());

                        startActivity(storeIntent);
                    } else {
                        PackageData packageData = new PackageData();
                        packageData.load(false);

                        String skuId = packageData.getStoreIDFromPackageID(value);
                        if (skuId == null || skuId.length() == 0)
                            skuId = value;

                        if (!manager.isOwned(skuId))
                            manager.requestPurchase(skuId, this);
                    }
                    break;

                case "lh_promo":
                case "promo_code":
                    // Both promo actions pass value as the name of the resource provider whose
                    // code entry should open.
                    handleActionResourceProviderPromoCodeEntry(value);
                    break;

                case "change-language":
                    showLanguagePicker();
                    break;

                case "related_content":
                    showRelatedResources();
                    break;

                case "sermon-playlists":
                    // The "sermonsArePlaylists" app setting chooses the playlist list or the
                    // sermons screen for the package in value.
                    if (AppSettings.getBoolean("sermonsArePlaylists")) {
                        showPlaylists();
                    } else {
                        showSermons(value, title);
                    }
                    break;
            }
        }
    }

    /**
     * Asks for a code in a dialog with a text field and redeems it through LoginManager. Success
     * triggers a purchase restore, and failure shows the returned error text. The spinner is
     * closed on every outcome, including the not-logged-in exception.
     */
    private void performAskForCode(String title)
    {
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_edit_text, null);
        final EditText edt = dialogView.findViewById(R.id.edit_text);

        edt.setText("");

        AlertDialog alertDialog = new AlertDialog.Builder(DynamicMenuActivity.this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton("Code Entry", (dialog, id) ->
                {
                    final ProgressDialog progress = new ProgressDialog(DynamicMenuActivity.this);
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.setMessage(getString(R.string.updating_msg));
                    progress.setIndeterminate(true);
                    progress.setCancelable(true);
                    progress.show();

                    String code = edt.getText().toString();

                    try
                    {
                        Managers.get(LoginManager.class).redeemCode(code, new ManagerHelper.CallbackUIWithResult<JSONArray>()
                        {
                            @Override
                            public void onSuccess(JSONArray result)
                            {
                                progress.dismiss();
                                BillingManager.manager().restorePurchases(true);
                            }

                            @Override
                            public void onError(int nErrorCode, String error)
                            {
                                progress.dismiss();
                                new AlertDialog.Builder(DynamicMenuActivity.this)
                                        .setTitle("Error processing code")
                                        .setMessage(error)
                                        .setPositiveButton(R.string.ok, null)
                                        .show();
                            }
                        });
                    }
                    catch (UserNotLoggedInException e)
                    {
                        progress.dismiss();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .create();

        // The soft keyboard is requested for the dialog window, so the code can be typed as soon
        // as the dialog appears.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.show();
    }

    private void showSermons(String packageId, String title)
    {
        Intent intent = new Intent(this, SermonsActivity.class);
        intent.putExtra("PACKAGE_ID", packageId);
        intent.putExtra("TITLE", title);
        startActivity(intent);
    }

    private void performFacebookAction(String id)
    {
        String[] values = id != null ? id.split(";") : null;

        // Guards a null value; a non-null string always splits into at least one element.
        if (values == null || values.length <= 0)
        {
            _logger.error("Unable to perform Facebook action: value missing.");
            return;
        }

        if (values.length == 2)
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("fb://page/%s", values[0]))));
            }
            catch (Exception e)
            {
                // startActivity throws when nothing can handle the fb scheme, so any exception
                // from the app link falls back to the web address built from the second field.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("http://facebook.com/%s", values[1]))));
            }
        }
        else if (values.length >= 3 && values.length % 3 == 0)
        {
            int count = values.length / 3;

            if (count > 1)
            {
                String[] ids = new String[count];
                String[] urls = new String[count];
                String[] names = new String[count];

                for (int index = 0; index < count; index++)
                {
                    int offset = index * 3;

                    ids[index] = values[offset];
                    urls[index] = values[offset + 1];
                    names[index] = values[offset + 2];
                }

                new AlertDialog.Builder(this)
                        .setTitle(R.string.facebook_profile_selection_prompt)
                        .setItems(names, (dialog, which) -> performFacebookAction(ids[which] + ";" + urls[which]))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
            else
            {
                // A single triple drops its label and opens directly without a chooser.
                performFacebookAction(values[0] + ";" + values[1]);
            }
        }
        else
        {
            // Any other field count, for example a lone id or four fields, is only logged.
            _logger.error("Unable to perform Facebook action: invalid value '" + id + "'.");
        }
    }

    /**
     * value is either one screen name or repeated "screenName;label" pairs; a list of pairs shows
     * a chooser of labels.
     */
    private void performTwitterAction(String screenName)
    {
        String[] values = screenName != null ? screenName.split(";") : null;

        if (values == null || values.length <= 0)
        {
            _logger.error("Unable to perform Twitter action: value missing.");
            return;
        }

        if (values.length == 1)
        {
            try
            {
                // The app link is tried first, and any exception falls back to the web profile
                // with the same screen name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("twitter://user?screen_name=%s", screenName))));
            }
            catch (Exception e)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://twitter.com/%s", screenName))));
            }
        }
        else if (values.length % 2 == 0)
        {
            int count = values.length / 2;

            // Example: "a;Main;b;Youth" shows Main and Youth, and picking Youth recurses with "b"
            // alone, which opens that profile.
            if (count > 1)
            {
                String[] screenNames = new String[count];
                String[] names = new String[count];

                for (int index = 0; index < count; index++)
                {
                    int offset = index * 2;

                    screenNames[index] = values[offset];
                    names[index] = values[offset + 1];
                }

                new AlertDialog.Builder(this)
                        .setTitle(R.string.twitter_profile_selection_prompt)
                        .setItems(names, (dialog, which) -> performTwitterAction(screenNames[which]))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
            else
            {
                // A single pair drops its label and opens the screen name directly.
                performTwitterAction(values[0]);
            }
        }
        else
        {
            // Odd counts above one, such as three fields, are only logged.
            _logger.error("Unable to perform Twitter action: invalid value '" + screenName + "'.");
        }
    }

    private void performVideoAction(DynamicMenuAction menuItem)
    {
        // Starts the in-app player for a video URL. The title is used both as the displayed title
        // and as the "startTimeKey" extra.
        Intent intent = new Intent(this, MediaPlayerActivity.class);
        intent.putExtra("videoURL", menuItem.getValue());
        intent.putExtra("mediaTitle", menuItem.getTitle() );
        intent.putExtra("startTimeKey", menuItem.getTitle());
        intent.putExtra("placeHolderURL", menuItem.getPlaceHolderURL());
        intent.putExtra("placeHolderImageURL", menuItem.getPlaceHolderImageURL());

        startActivity(intent);
    }

    private void performAudioAction(DynamicMenuAction menuItem)
    {
        Intent intent = new Intent(this, MediaPlayerActivity.class);
        intent.putExtra("audioURL", menuItem.getValue());
        intent.putExtra("mediaTitle", menuItem.getTitle() );
        intent.putExtra("startTimeKey", menuItem.getTitle());
        // The feed is live when the item's plain action is "audio-live" in any case. This reads
        // getAction, not the state-selected action.
        intent.putExtra("liveFeed", menuItem.getAction().equalsIgnoreCase("audio-live"));

        intent.putExtra("feedDescription", menuItem.getDescription());
        intent.putExtra("placeHolderURL", menuItem.getPlaceHolderURL());
        intent.putExtra("placeHolderImageURL", menuItem.getPlaceHolderImageURL());

        startActivity(intent);
    }

    private void performYoutubeAction(String channelId)
    {
        // value is appended directly to the site root, so it must already be a valid path such as
        // a channel path.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/" + channelId)));
    }


    /**
     * Opens a web page in WebActivity or in an external app. value is one URL or repeated
     * "url;label" pairs, and pairs are offered in a chooser.
     */
    private void performWebAction(String value, String title, boolean isExternal)
    {
        // Without a connection, only the network dialog is shown and nothing is opened.
        if(NetworkUtils.isConnected()) {

            String[] values = value != null ? value.split(";") : null;

            if (values == null || values.length <= 0) {
                _logger.error("Unable to perform web action: value missing.");
                return;
            }

            if (values.length == 1) {
                // A single URL gets login details added to its parameters before opening. External
                // pages open through ACTION_VIEW, and others open in WebActivity with the given
                // title.
                value = LoginManager.manager().addLoginDetailsToUrlParams(value);
                if(isExternal)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
                }
                else
                {
                    Intent webIntent = new Intent(this, WebActivity.class);
                    webIntent.putExtra("title", title);
                    webIntent.putExtra("url", value);
                    startActivity(webIntent);
                }
            } else if (values.length % 2 == 0) {
                // Example: "u1;News;u2;Events" lists News and Events, and picking one recurses
                // with its URL and uses its label as the page title.
                int count = values.length / 2;

                if (count > 1) {
                    String[] urls = new String[count];
                    String[] names = new String[count];

                    for (int index = 0; index < count; index++) {
                        int offset = index * 2;

                        urls[index] = values[offset];
                        names[index] = values[offset + 1];
                    }

                    new AlertDialog.Builder(this)
                            .setTitle(R.string.website_selection_prompt)
                            .setItems(names, (dialog, which) -> performWebAction(urls[which], names[which], isExternal))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    // A single pair opens its URL with its label as the title.
                    performWebAction(values[0], values[1], isExternal);
                }
            } else {
                // Odd field counts above one are only logged.
                _logger.error("Unable to perform web action: invalid value '" + value + "'.");
            }
        }
        else {
            NetworkUtils.displayNetworkNotAvailableDialog(this, getString(R.string.unable_to_connect_to_org_website));
        }

    }

    private void performFeedAction(String value, String title, String style, FeedType feedType, boolean useReadability)
    {
        // An UNKNOWN feed type never launches the list, so actions missing from getActionFeedType
        // do nothing.
        if(feedType != FeedType.UNKNOWN)
        {
            Intent intent = new Intent(this, ItemsListActivity.class);
            intent.putExtra("feed", value);
            intent.putExtra("title", title);
            intent.putExtra("type", feedType);
            intent.putExtra("style", style);
            intent.putExtra("readability", useReadability);

            startActivity(intent);
        }
    }

    private void showLanguagePicker()
    {
        // The chosen language comes back through onActivityResult under
        // LANGUAGE_SELECTOR_RESULT_REQUEST.
        startActivityForResult(new Intent(this, LanguageSelectorActivity.class), LanguageSelectorActivity.LANGUAGE_SELECTOR_RESULT_REQUEST);
    }

    private void showPlayer()
    {
        // "currentPlaybackState" defaults to 0 when unset. Setting the "exitPlaylist" action asks
        // BibleActivity to leave playlist playback.
        int state = UserSettings.getInt("currentPlaybackState", 0);

        final Intent intent = new Intent(this, BibleActivity.class);
        // With always_show_current_bible_position, any non-zero playback state exits the playlist.
        // Otherwise only state 1 with a hidden current playlist does, and a visible playlist is
        // left as it is.
        if(getResources().getBoolean(R.bool.always_show_current_bible_position))
        {
            if(state != 0)
                intent.setAction("exitPlaylist");
        }
        else
        {
            if(state == 1)
            {
                String playlistUUID = UserSettings.getString("currentPlaylist");

                UserContentManager ucMgr = Managers.get(UserContentManager.class);
                if (ucMgr.getPlaylist(playlistUUID).isHidden())
                    intent.setAction("exitPlaylist");
            }
        }

        startActivity(intent);
    }

    /**
     * Applies the Gregorian rule, only to years after 1582. 2024 is a leap year, 2100 is not
     * because it is divisible by 100 but not by 400, and 2000 is.
     */
    private boolean isLeapYear()
    {
        int year = Calendar.getInstance().get(Calendar.YEAR);

        if((year > 1582) &&
           (year % 4 == 0) &&
           ((year % 100 != 0) || (year % 400 == 0)))
        {
            return true;
        }

        return false;
    }

    private void showPlaylists() {

        Intent intent = new Intent(this, PlaylistsActivity.class);
        startActivity(intent);
    }

    private void showPlaylist(String uuid, int startSection, final String playlistURL)
    {
        UserContentManager ucMgr = Managers.get(UserContentManager.class);

        // A playlist that is not stored locally is downloaded from playlistURL when one is given;
        // otherwise nothing happens.
        if (ucMgr.getPlaylist(uuid) == null)
        {
            if(!TextUtils.isEmpty(playlistURL))
                downloadPlaylist(playlistURL, startSection);
        }
        else
        {
            int section = startSection;
            // A section of -1 means "today": the day of the year becomes a zero-based section of a
            // 365-day year. In a leap year, days after 29 February shift back by one. So 1 March
            // (day 61) gives section 59, as it does in a common year (day 60), and 29 February
            // (day 60) gives 58, the same as 28 February.
            if (section == -1)
            {
                section = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

                if(isLeapYear() && (section > 59))
                    section--;

                section--;
            }

            Intent intent = new Intent(this, BibleActivity.class);
            intent.setAction("newPlaylist");
            intent.putExtra("playlistUUID", uuid);
            intent.putExtra("playlistSection", section);

            startActivity(intent);
        }
    }

    /**
     * Fetches the playlist JSON on a plain background thread, adds it to user content, then shows
     * it. A cancellable spinner stays visible during the download.
     */
    private void downloadPlaylist(final String playlistURL, final int startSection)
    {
        getLogger().info("Downloading playlist " + playlistURL);

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.downloading));
        progress.setIndeterminate(true);
        progress.setCancelable(true);
        progress.show();

        new Thread(()->
        {
            try
            {
                UserContentManager ucMgr = Managers.get(UserContentManager.class);

                URL url = new URL(playlistURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                String json = com.jalrafen.resourcelib.NetworkUtils.readStringInput(conn);
                Playlist playlist = new Playlist(json);

                playlist.setFilename(null);

                ucMgr.addPlaylist(playlist, false, false, false);

                // UI work is posted to the main looper because dialogs and startActivity must run
                // on the main thread, not on this worker.
                new Handler(getMainLooper()).post(()->
                {
                    progress.dismiss();
                    // Re-entering with a null URL means that a playlist still missing after the
                    // add cannot start another download.
                    showPlaylist(playlist.getUUID(), startSection, null);
                });
            }
            catch(Exception ex)
            {
                // Any failure, whether from the URL, the connection, reading, parsing or adding,
                // is logged. The spinner is then closed and an alert shown on the main thread.
                getLogger().error("Error downloading playlist", ex);

                new Handler(getMainLooper()).post(()->
                {
                    progress.dismiss();

                    new AlertDialog.Builder(this)
                            .setTitle( getString(R.string.playlist_download_failed_title))
                            .setMessage(getString(R.string.playlist_download_failed_message))
                            .setPositiveButton(getString(R.string.ok), null)
                            .show();
                });
            }
        }).start();
    }

    private void showRelatedResources()
    {
        // Both store screens receive the verse saved under "currentlySelectedBibleVerse". The
        // related variant also sets a flag to show only content related to that verse.
        BiblePosition biblePosition = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);

        Intent intent = new Intent(this, ResourceStoreActivity.class);
        intent.putExtra("biblePosition", biblePosition);
        intent.putExtra("showRelatedContentOnly", true);

        startActivity(intent);
    }

    private void showPurchasedResources()
    {
        Intent intent = new Intent(this, ResourceStoreCategoriesActivity.class);
        startActivity(intent);
    }


    private void showResourcesStore()
    {
        BiblePosition biblePosition = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);

        Intent intent = new Intent(this, ResourceStoreActivity.class);
        intent.putExtra("biblePosition", biblePosition);

        startActivity(intent);
    }

    private void showResource(String value)
    {
        Intent intent = new Intent(this, ResourceStoreItemDetailsActivity.class);
        // The resource id is lowercased before it is passed to the details screen.
        intent.putExtra("resourceID", value.toLowerCase());

        startActivity(intent);
    }

    private void showNowPlaying()
    {
        // When the helper reports its "resourceAudio" type is loaded, resource details open in
        // now-playing mode; otherwise the Bible player opens.
        if (_audioServiceHelper.isMyAudioTypeLoaded())
        {
            Intent resIntent = new Intent(this, ResourceStoreItemDetailsActivity.class);
            resIntent.putExtra("showNowPlaying", true);
            startActivity(resIntent);
        }
        else
        {
            startActivity(new Intent(this, BibleActivity.class));
        }
    }

    private void showOnDemandStore()
    {
        Intent intent = new Intent(this, OnDemandStoreActivity.class);
        startActivity(intent);
    }

    private void handleActionResourceProviderPromoCodeEntry(String referredResourceProviderName)
    {
        LoginManager loginMgr = LoginManager.manager();

        // Promo code entry needs a logged-in user; otherwise the login prompt explains that the
        // feature requires an account.
        if(loginMgr.isLoggedIn())
        {
            ResourceManager resourceManager = Managers.get(ResourceManager.class);
            resourceManager.handlePromoCodeEntry(referredResourceProviderName, this);
        }
        else
            loginRequired(getString(R.string.login_required_to_access_feature_string));
    }

    /**
     * Maps each feed action string to its FeedType. It must list the same strings as the feed
     * cases in performAction; anything else yields UNKNOWN.
     */
    private FeedType getActionFeedType(String feedType)
    {
        FeedType feed = FeedType.UNKNOWN;

        switch (feedType)
        {
            case "feed-news":
                feed = FeedType.NEWS;
                break;

            case "feed-video":
                feed = FeedType.MEDIA_VIDEO;
                break;

            case "feed-audio":
                feed = FeedType.MEDIA_AUDIO;
                break;

            case "feed-schedule":
                feed = FeedType.SCHEDULE;
                break;

            case "feed-news-category":
                feed = FeedType.NEWS_CATEGORY;
                break;

            case "feed-video-category":
                feed = FeedType.MEDIA_VIDEO_CATEGORY;
                break;

            case "feed-audio-category":
                feed = FeedType.MEDIA_AUDIO_CATEGORY;
                break;

            case "feed-schedule-category":
                feed = FeedType.SCHEDULE_CATEGORY;
                break;

            case "feed-subcategories":
                feed = FeedType.SUB_CATEGORIES;
                break;
        }

        return feed;
    }

    /**
     * These callbacks are required by the helper interface. The activity only queries the helper,
     * so they have nothing to do.
     */
    @Override
    public void onAudioServiceConnected() {
    }

    @Override
    public void onAudioServiceCommand(String action, String type, String track, String audioID, String tag, int nLastPosition) {

    }

    @Override
    public void onAudioServiceDisconnected() {
    }

    /**
     * Tells the grid how many columns each row item occupies, so that headers start a new
     * full-width row.
     */
    private static class GridSpanLookup extends GridLayoutManager.SpanSizeLookup
    {
        private final GridAdapter _adapter;

        /**
         * Column count of the grid this lookup belongs to. It is passed in by updateGrid together
         * with the same value used for the GridLayoutManager.
         */
        int _maxSpan;

        public GridSpanLookup(GridAdapter adapter, int maxSpan)
        {
            _adapter = adapter;
            _maxSpan = maxSpan;
        }

        @Override
        public int getSpanSize(int position) {

            // Headers span the whole row when the grid has several columns. With 3 columns a
            // header takes 3 spans and each item takes 1, and a single-column grid needs no
            // special case.
            if((_maxSpan > 1) && (_adapter.getItemViewType(position) == GridItem.TYPE_HEADER))
                return _maxSpan;

            return 1;
        }

        public void setMaxSpan(int maxSpan)
        {
            _maxSpan = maxSpan;
        }
    }

    /**
     * One row of the grid. type doubles as the RecyclerView view type; data is a String title for
     * headers and a DynamicMenuAction for menu items and quick actions.
     */
    private static class GridItem
    {
        public static final int TYPE_HEADER = 0;
        public static final int TYPE_MENU_ITEM = 1;
        public static final int TYPE_QUICK_ACTION = 2;

        public final int type;
        public final Object data;

        public GridItem(int type, Object data)
        {
            this.type = type;
            this.data = data;
        }
    }

    /**
     * Flattens menu sections into header and item rows, or lists quick actions, then binds and
     * inflates each row by its type. Taps are reported to the listener by position.
     */
    private static class GridAdapter extends RecyclerView.Adapter<GridItemViewHolder>
    {
        public interface OnItemClickListener
        {
            void onItemClick(GridAdapter adapter, int position);
        }

        private final ArrayList<GridItem> _items = new ArrayList<>();
        private final Context _context;

        /**
         * Chooses the normal or large menu-item layout in onCreateViewHolder. It is set only by
         * setSections.
         */
        private DynamicMenu.LayoutStyle _layoutStyle = DynamicMenu.LayoutStyle.DEFAULT;

        private OnItemClickListener _itemClickListener;

        public GridAdapter(Context context)
        {
            _context = context;
        }

        public void clear()
        {
            _items.clear();

            // Unlike the setters, clearing notifies the view, because it can be used on an adapter
            // that is already attached.
            notifyDataSetChanged();
        }

        public void setOnItemClickListener(OnItemClickListener listener)
        {
            _itemClickListener = listener;
        }

        public void setSections(List<DynamicMenuSection> sections, DynamicMenu.LayoutStyle layoutStyle)
        {
            _layoutStyle = layoutStyle;
            _items.clear();

            for(DynamicMenuSection section : sections)
            {
                String title = section.getTitle();

                // A header row is added for every titled section, and also for any untitled
                // section once earlier rows exist, where it acts as a divider. An untitled first
                // section gets no header, and untitled headers bind with their text hidden.
                if((_items.size() > 0) || ((title != null) && (title.length() > 0)))
                    _items.add(new GridItem(GridItem.TYPE_HEADER, section.getTitle()));

                for(DynamicMenuAction item : section.getButtons())
                {
                    // Items whose hide-if-owned SKU is owned are left out. The cast requires the
                    // adapter's context to be a DynamicMenuActivity.
                    String sku = ((DynamicMenuActivity) _context).getUsableSku(item.getHideIfOwnedSku());
                    if(BillingManager.manager().isOwned(sku)) continue;
                    _items.add(new GridItem(GridItem.TYPE_MENU_ITEM, item));
                }
            }
        }

        /**
         * Quick actions use the same ownership filter as menu items, but no headers are added.
         */
        public void setQuickActions(List<DynamicMenuAction> quickActions)
        {
            _items.clear();

            for(DynamicMenuAction item : quickActions)
            {
                String sku = ((DynamicMenuActivity) _context).getUsableSku(item.getHideIfOwnedSku());
                if(BillingManager.manager().isOwned(sku)) continue;
                _items.add(new GridItem(GridItem.TYPE_QUICK_ACTION, item));
            }
        }

        @Override
        public int getItemCount() {
            return _items.size();
        }

        public Object getItem(int position)
        {
            // Returns the row's data, a String for headers and a DynamicMenuAction otherwise, for
            // the click listener to inspect.
            return _items.get(position).data;
        }

        @Override
        public int getItemViewType(int position)
        {
            return _items.get(position).type;
        }

        @Override
        public void onBindViewHolder(GridItemViewHolder holder, int position)
        {
            GridItem item = _items.get(position);

            // The position is stored on the view so that the shared click lambda can find its row
            // when tapped.
            holder.itemView.setTag(position);

            if(item.type == GridItem.TYPE_HEADER)
            {
                if(holder.titleTextView != null)
                {
                    // Empty header titles hide the text view, so untitled divider headers take
                    // little space.
                    if (!TextUtils.isEmpty((String) item.data))
                    {
                        holder.titleTextView.setText((String) item.data);
                        holder.titleTextView.setVisibility(View.VISIBLE);
                        holder.titleTextView.setContentDescription((String) item.data);
                    }
                    else
                    {
                        holder.titleTextView.setVisibility(View.GONE);
                    }
                    // Clearing the listener stops a recycled item view from keeping its click
                    // handler after it is bound as a header.
                    holder.itemView.setOnClickListener(null);
                }
            }
            else
            {
                DynamicMenuAction menuItem = (DynamicMenuAction) item.data;

                // Titles and descriptions are only set for menu items, not for quick actions.
                if(item.type == GridItem.TYPE_MENU_ITEM) {
                    if (holder.titleTextView != null) {
                        holder.titleTextView.setText(menuItem.getTitle());
                        holder.titleTextView.setContentDescription(menuItem.getTitle());
                    }

                    if (holder.detailTextView != null) {
                        String description = menuItem.getDescription();
                        // For the "player" item, the current Bible's name replaces the configured
                        // description whenever a current Bible exists.
                        if (menuItem.getAction().equalsIgnoreCase("player")) {
                            Library library = Managers.get(Library.class);
                            if(library != null) {
                                Bible bible = library.getCurrentBible();
                                if(bible != null)
                                    description = bible.getName();
                            }
                        }
                        holder.detailTextView.setText(description);
                        holder.detailTextView.setContentDescription(description);
                    }
                }

                if(holder.imageView != null)
                {
                    String imageURL = menuItem.getImageURL();

                    if(imageURL != null)
                    {
                        if(imageURL.startsWith("resource://"))
                        {
                            Bitmap b = BitmapUtils.loadBitmapResource(_context.getResources(), imageURL.replace("resource://", ""));

                            holder.imageView.setImageBitmap(b);
                        }
                        else
                        {
                            holder.imageView.setImageURI(Uri.parse(imageURL),
                                    BitmapUtils.createPlaceHolder(_context.getResources(), !TextUtils.isEmpty
                                                (menuItem.getTitle()) ? menuItem.getTitle() : ""));
                        }
                    }

                    if(menuItem.getTitle() != null) {
                        holder.imageView.setContentDescription(menuItem.getTitle());
                    }

                    // The image pulses from full to half opacity over 2 s and reverses. It repeats
                    // forever or 3 times, depending on isAnimateRepeat.
                    if(menuItem.isAnimate())
                    {
                        Animation animation = new AlphaAnimation(1.0f, 0.5f);
                        animation.setDuration(2000);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        animation.setRepeatCount(menuItem.isAnimateRepeat() ? Animation.INFINITE : 3);
                        animation.setRepeatMode(Animation.REVERSE);

                        holder.imageView.startAnimation(animation);
                    }
                }

                if(menuItem.getDescription() != null) {
                     holder.itemView.setContentDescription(menuItem.getDescription());
                }

                // Disabled items are drawn at 25% opacity and given no click handler, matching
                // performAction's own enabled check.
                if(menuItem.getEnabled()) {
                    holder.itemView.setAlpha(1.0f);
                    holder.itemView.setOnClickListener((view) -> handleClick((int) view.getTag()));
                }
                else {
                    holder.itemView.setAlpha(0.25f);
                    holder.itemView.setOnClickListener(null);
                }

                // Only the "related_content" item shows a resource count badge. Other items hide
                // it explicitly, because recycled views can still show a badge from an earlier
                // binding.
                if(menuItem.getAction().equalsIgnoreCase("related_content"))
                {
                    setResourcesCount(holder);
                }
                else
                {
                    if(holder.badgeView != null)
                        holder.badgeView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Shows how many resources exist for the saved current verse and uses the verse's formal
         * name as the item's subtitle.
         */
        private void setResourcesCount(GridItemViewHolder holder)
        {
            if(holder.badgeView != null)
            {
                BiblePosition bibleVerse = UserSettings.getObject("currentlySelectedBibleVerse", BiblePosition.class);

                int count = ResourceManager.manager().getResourceCountPosition(bibleVerse);
                // A count of zero hides the badge instead of showing "0".
                if (count != 0)
                {
                    holder.badgeView.setVisibility(View.VISIBLE);
                    holder.badgeView.setText(String.valueOf(count));
                }
                else
                    holder.badgeView.setVisibility(View.GONE);

                // The verse name overwrites the description set earlier in onBindViewHolder; when
                // no verse is saved, the description stays.
                if(bibleVerse != null)
                {
                    if(holder.detailTextView != null)
                        holder.detailTextView.setText(bibleVerse.toFormalName());
                }
            }
        }

        @Override
        public GridItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int type)
        {
            LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

            View v;
            GridItemViewHolder rv;

            // Each view type gets its own layout. Menu items use the large variant only in the
            // LARGE style, and every other type gets the quick-action layout.
            if(type == GridItem.TYPE_HEADER)
            {
                v = inflater.inflate(R.layout.dynamic_menu_section_header, viewGroup, false);
                rv = new GridItemViewHolder(v, type);
            }
            else if(type == GridItem.TYPE_MENU_ITEM)
            {
                v = inflater.inflate((_layoutStyle == DynamicMenu.LayoutStyle.LARGE) ? R.layout.dynamic_menu_section_item_large  : R.layout.dynamic_menu_section_item, viewGroup, false);
                rv = new GridItemViewHolder(v, type);
            }
            else
            {
                v = inflater.inflate(R.layout.dynamic_menu_quick_action, viewGroup, false);
                rv = new GridItemViewHolder(v, type);
            }

            return(rv);
        }

        private void handleClick(int position)
        {
            // Taps are dropped when no listener is set.
            if(_itemClickListener != null)
                _itemClickListener.onItemClick(this, position);
        }
    }

    /**
     * Caches the child views of a row. A header holds only its title, and item layouts may lack
     * some of the four views, so onBindViewHolder checks each for null.
     */
    private static class GridItemViewHolder extends RecyclerView.ViewHolder
    {
        public GridItemViewHolder(View itemView, int type)
        {
            super(itemView);

            if(type == GridItem.TYPE_HEADER)
                titleTextView = (TextView) itemView.findViewById(R.id.dynamic_menu_section_header_text_view);
            else {
                imageView = (FSImageView) itemView.findViewById(R.id.dynamic_menu_item_image_view);
                titleTextView = (TextView) itemView.findViewById(R.id.dynamic_menu_item_title_text_view);
                detailTextView = (TextView) itemView.findViewById(R.id.dynamic_menu_item_description_text_view);
                badgeView = (TextView) itemView.findViewById(R.id.dynamic_menu_item_resource_count_text_view);
            }
        }

        public FSImageView imageView;
        public TextView titleTextView;
        public TextView detailTextView;
        public TextView badgeView;
    }

    /**
     * Rebuilds the menu when playback, resources, billing restores or the user's organisation
     * change.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            assert action != null;

            switch (action) {
                // A new player position can change the current Bible name shown on the "player"
                // item and the verse-based resource badge.
                case "playerPositionUpdated":
                    updateMenu();
                    break;

                case "resourcesLoaded":
                    updateMenu();
                    // falls through
                case "BillingPricesUpdated":
                case "BillingProductRestoredNotification":
                    updateMenu();
                    break;

                // An organisation change can bring a new menu with a different recommended Bible,
                // so both the menu and the recommendation are refreshed.
                case "UserOrgUpdatedNotification":
                    updateMenu();
                    checkForRecommendedBible();
                    break;
            }
        }
    }
}
