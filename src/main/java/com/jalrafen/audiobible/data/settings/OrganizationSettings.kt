package com.jalrafen.audiobible.data.settings

import android.content.Context
import com.jalrafen.audiobible.R
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.menu.DynamicMenu
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.util.FileUtils
import java.io.IOException
import org.json.JSONException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class OrganizationSettings {
    companion object {
        //region Constants
        /* These are setting keys used with SharedPreferences */
        private const val ORG_SETTINGS = "ORG_SETTINGS"
        private const val OrgSettingsDefaultOrgNameKey = "OrgSettingsDefaultOrgNameKey"
        private const val OrgSettingsDynamicMenuDefaultsKey = "OrgSettingsDynamicMenuDefaultsKey"
        private const val OrgSettingsDynamicMenuDefaultImageKey = "OrgSettingsDynamicMenuDefaultImageKey"
        private const val OrgSettingsDynamicMenuDefaultsTimestampKey = "OrgSettingsDynamicMenuDefaultsTimestampKey"
        private const val OrgSettingsDynamicMenuDefaultsDescription = "OrgSettingsDynamicMenuDefaultsDescription"
        private const val OrgSettingsDefaultAppWebPlaylistsKey = "OrgSettingsDefaultAppWebPlaylistsKey"
        private const val OrgSettingsDefaultOrgSmallImageKey = "OrgSettingsDefaultOrgSmallImageKey"
        private const val OrgSettingsDefaultBook = "OrgSettingsDefaultBook"
        private const val OrgSettingsOrgID = "OrgSettingsOrgID"
        private const val OrgSettingsOrgName = "OrgSettingsOrgName"
        private const val OrgSettingsOrgDescription = "OrgSettingsOrgDescription"
        private const val OrgSettingsOrgSmallImage = "OrgSettingsOrgSmallImage"
        private const val OrgSettingsOrgTimestamp = "OrgSettingsOrgTimestamp"
        private const val OrgSettingsOrgDynamicMenu = "OrgSettingsOrgMenu"
        private const val OrgSettingsOrgDynamicMenuImage = "OrgSettingsOrgDynamicMenuImage"
        private const val OrgSettingsOrgPlaylist = "OrgSettingsOrgPlaylist"
        private const val OrgSettingsUserCanChangeOrgKey = "OrgSettingsUserCanChangeOrgKey"
        private const val OrgPolicyUrl = "policyUrl"
        //endregion

        //region Instance data and setup
        private var menu: DynamicMenu? = null;
        /**
         * Declared before init so it exists when setup() runs. Companion members initialize in
         * declaration order, and loadMenuFromResource may log.
         */
        private val logger: Logger = LoggerFactory.getLogger(OrganizationSettings::class.java)

        init {
            setup()
        }

        /**
         * Order matters: embedded defaults must be stored before resetToDefaultOrg copies them
         * into the organization keys. Each of the three calls runs loadMenu, so a fresh install
         * builds the menu three times.
         */
        private fun setup() {
            // On new install, set default DynamicMenu and Organization settings.
            // This will leave previous Organization installs alone.
            if (getOrganizationDefaultTimestamp() == null) {
                // Writes the non-empty timestamp "00000000", so later launches skip this branch.
                revertToEmbeddedDefaultOrg()
            }
            if (getOrganizationID() == null) {
                resetToDefaultOrg()
            }

            loadMenu()
        }
        //endregion

        @JvmStatic
        val dynamicMenu : DynamicMenu?
            get () { return menu }

        /**
         * Builds the defaults from the stored default menu, or else from the raw resource. The
         * organization menu is used only when a LoginManager is registered and reports logged in.
         * A null manager counts as logged out.
         */
        @JvmStatic
        fun loadMenu() {
            // Choose the appropriate menu to use.  This will either be the default menu from the app
            // bundle or the last stored default menu.
            val defaultMenu = getOrganizationDefaultDynamicMenu() ?:
                    // There is no stored default, so the app menu will be used (from resources)
                    loadMenuFromResource()

            // If the second DynamicMenu throws, menu stays as the defaults built just before it.
            // If the first throws, the previous menu is kept.
            try {
                // Create menu with defaults
                menu = DynamicMenu(defaultMenu)

                // If user is not logged in, the default menu is used.
                menu = if (Managers.get(LoginManager::class.java)?.isLoggedIn() == true) {
                    // If an organization is set and has a menu, then use it instead of defaults.
                    val orgID = getOrganizationID()
                    val orgMenu = getOrganizationDynamicMenu()

                    if (!orgMenu.isNullOrEmpty()) {
                        // This equals is null-safe, so a null ID is not "default". Its menu then
                        // replaces the defaults rather than layering over them.
                        if (orgID.equals("default")) {
                            // Apply the organization menu over the defaults already created
                            DynamicMenu(orgMenu, menu)
                        } else {
                            // If this is a loaded organization, then use it raw
                            DynamicMenu(orgMenu)
                        }
                    } else {
                        // just use the defaults that have already been set
                        menu
                    }
                } else {
                    // Otherwise, if user is not logged in just use the default menu
                    menu
                }
            } catch (e: JSONException) {
                // Keep whatever menu is currently set
            }
        }

        @JvmStatic
        private fun loadMenuFromResource() : String? {
            // Stays null if the raw resource cannot be read. revertToEmbeddedDefaultOrg then
            // stores it as "", which reads back as null.
            var defaultMenu: String? = null
            try {
                val resources = BibleApplication.getContext().resources
                defaultMenu = FileUtils.read(resources.openRawResource(R.raw.dynamic_menu))
            } catch (e: IOException) {
                // Nothing needs to be done since defaultMenu would still be null...
                logger.error("Error reading dynamic menu from resources", e)
            }

            return defaultMenu
        }

        @JvmStatic
        private fun getString(settingName: String?) : String? {
            val context = BibleApplication.getContext()
            val sharedPref = context.getSharedPreferences(ORG_SETTINGS, Context.MODE_PRIVATE)
            // An empty stored value reads back as null, matching setString, which stores null as
            // "". So these getters never return "".
            return sharedPref.getString(settingName, null)?.ifEmpty { null }
        }

        @JvmStatic
        private fun setString(settingName: String?, settingValue: String?) {
            val context = BibleApplication.getContext()
            val sharedPref = context.getSharedPreferences(ORG_SETTINGS, Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            // Null is stored as "" and read back as null by getString, so setting null clears a
            // value.
            editor.putString(settingName, settingValue ?: "")
            // apply() writes to disk asynchronously, but later reads in this process see the new
            // value at once.
            editor.apply()
        }

        @JvmStatic
        fun getOrganizationID() : String? {
           return getString(OrgSettingsOrgID)
        }
        @JvmStatic
        fun setOrganizationID(orgID: String?) {
            setString(OrgSettingsOrgID, orgID)
        }

        @JvmStatic
        fun getOrganizationName() : String? {
           return getString(OrgSettingsOrgName)
        }
        @JvmStatic
        fun setOrganizationName(orgName: String?) {
            setString(OrgSettingsOrgName, orgName)
        }

        @JvmStatic
        fun getOrganizationDescription() : String? {
           return getString(OrgSettingsOrgDescription)
        }
        @JvmStatic
        fun setOrganizationDescription(orgDescription: String?) {
            setString(OrgSettingsOrgDescription, orgDescription)
        }

        @JvmStatic
        fun getOrganizationSmallUrlImage() : String? {
           return getString(OrgSettingsOrgSmallImage)
        }
        @JvmStatic
        fun setOrganizationSmallUrlImage(orgSmallImageUrl: String?) {
            setString(OrgSettingsOrgSmallImage, orgSmallImageUrl)
        }

        @JvmStatic
        fun getOrganizationTimestamp() : String? {
           return getString(OrgSettingsOrgTimestamp)
        }
        @JvmStatic
        fun setOrganizationTimestamp(orgTimestamp: String?) {
            setString(OrgSettingsOrgTimestamp, orgTimestamp)
        }

        @JvmStatic
        fun getOrganizationDynamicMenu() : String? {
           return getString(OrgSettingsOrgDynamicMenu)
        }
        @JvmStatic
        fun setOrganizationDynamicMenu(menu: String?) {
            setString(OrgSettingsOrgDynamicMenu, menu)
        }

        @JvmStatic
        fun getOrganizationDynamicMenuImage() : String? {
            return getString(OrgSettingsOrgDynamicMenuImage)
         }
        @JvmStatic
         fun setOrganizationDynamicMenuImage(menuImageLink: String?) {
            setString(OrgSettingsOrgDynamicMenuImage, menuImageLink)
         }

        @JvmStatic
        fun getOrganizationPlaylistLink() : String? {
           return getString(OrgSettingsOrgPlaylist)
        }
        @JvmStatic
        fun setOrganizationPlaylistLink(playlistLink: String?) {
            setString(OrgSettingsOrgPlaylist, playlistLink)
         }

        @JvmStatic
        fun getOrganizationPolicyLink() : String? {
           return getString(OrgPolicyUrl)
        }
        @JvmStatic
        fun setOrganizationPolicyLink(policyLink: String?) {
            setString(OrgPolicyUrl, policyLink)
         }

        @JvmStatic
        fun getOrganizationDefaultDynamicMenuImageUrl() : String? {
           return getString(OrgSettingsDynamicMenuDefaultImageKey)
        }
        @JvmStatic
        fun setOrganizationDefaultDynamicMenuImageUrl(menuImageUrl: String?) {
            setString(OrgSettingsDynamicMenuDefaultImageKey, menuImageUrl)
         }

        @JvmStatic
        fun getOrganizationDefaultPlaylistUrl() : String? {
           return getString(OrgSettingsDefaultAppWebPlaylistsKey)
        }
        @JvmStatic
        fun setOrganizationDefaultPlaylistUrl(playlistUrl: String?) {
            setString(OrgSettingsDefaultAppWebPlaylistsKey, playlistUrl)
        }

        /**
         * Returns the stored default organization name.
         *
         * @return the stored default organization name
         */
        @JvmStatic
        fun getOrganizationDefaultName() : String? {
            return getString(OrgSettingsDefaultOrgNameKey)
        }

        /**
         * Sets the default organization name.
         * @param orgName The default organization name
         */
        @JvmStatic
        fun setOrganizationDefaultName(orgName: String?) {
            setString(OrgSettingsDefaultOrgNameKey, orgName)
        }

        @JvmStatic
        fun getOrganizationDefaultDescription() : String? {
           return getString(OrgSettingsDynamicMenuDefaultsDescription)
        }
        @JvmStatic
        fun setOrganizationDefaultDescription(orgDescription: String?) {
            setString(OrgSettingsDynamicMenuDefaultsDescription, orgDescription)
         }

        @JvmStatic
        fun getOrganizationDefaultSmallImageUrl() : String? {
           return getString(OrgSettingsDefaultOrgSmallImageKey)
        }
        @JvmStatic
        fun setOrganizationDefaultSmallImageUrl(orgSmallImageUrl: String?) {
            setString(OrgSettingsDefaultOrgSmallImageKey, orgSmallImageUrl)
         }

        /**
         * Returns the stored default dynamic menu datetime.
         *
         * @return A String representing the datetime of the dynamic menu
         */
        @JvmStatic
        fun getOrganizationDefaultTimestamp() : String? {
            return getString(OrgSettingsDynamicMenuDefaultsTimestampKey)
        }

        /**
         * Sets the default dynamic menu datetime.
         *
         * @param orgTimestamp A String representing the datetime of the dynamic menu
         */
        @JvmStatic
        fun setOrganizationDefaultTimestamp(orgTimestamp: String?) {
            setString(OrgSettingsDynamicMenuDefaultsTimestampKey, orgTimestamp)
        }

        /**
         * Returns the stored default dynamic menu.
         *
         * @return A String representing the Json of the dynamic menu
         */
        @JvmStatic
        fun getOrganizationDefaultDynamicMenu() : String? {
            return getString(OrgSettingsDynamicMenuDefaultsKey)
        }

        /**
         * Sets the default dynamic menu.
         *
         * @param menu The default dynamic menu
         */
        @JvmStatic
        fun setOrganizationDefaultDynamicMenu(menu: String?) {
            setString(OrgSettingsDynamicMenuDefaultsKey, menu)
        }

        /**
         * Returns the stored default book.
         *
         * @return the stored default book
         */
        @JvmStatic
        fun getOrganizationDefaultBook() : String? {
            return getString(OrgSettingsDefaultBook)
        }

        /**
         * Sets the stored default book.
         *
         * @param book The default book
         */
        @JvmStatic
        fun setOrganizationDefaultBook(book: String?) {
            setString(OrgSettingsDefaultBook, book)
        }

        /**
         * Uses the app's boolean user_can_change_org bundle resource.
         *
         * @return `true` if allowed to change organizations, `false` otherwise
         */
        @JvmStatic
        fun canUserChangeOrg(): Boolean {
            val context = BibleApplication.getContext()
            // Read from resources, not SharedPreferences, so it cannot be changed at runtime.
            val userCanChange = context.resources.getBoolean(R.bool.user_can_change_org)

            return userCanChange
        }

        @JvmStatic
        fun isURL(imageUrl: String?) : Boolean {
            // The prefix check is case-sensitive. Null and the "Resources" marker both return
            // false.
            return imageUrl != null &&
                    (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))
        }

        /**
         * Use the app bundle resource for the default organization and
         * save it in app settings. Also sets timestamp and other default
         * app settings.
         */
        @JvmStatic
        fun revertToEmbeddedDefaultOrg() {
            val defaultMenuString = loadMenuFromResource()

            // Set default menu (raw) to what was found in resources
            setOrganizationDefaultName(BibleApplication.getContext().getString(R.string.app_name_full))
            setOrganizationDefaultDynamicMenu(defaultMenuString)
            // "Resources" is stored in place of a URL, and isURL returns false for it.
            setOrganizationDefaultDynamicMenuImageUrl("Resources")
            setOrganizationDefaultSmallImageUrl("Resources")

            // Any non-empty value marks the embedded defaults as written, because setup checks
            // only for null.
            setOrganizationDefaultTimestamp("00000000")
            setOrganizationDefaultBook(null)

            // Load or reload the menu.
            loadMenu()
        }

        /**
         * Reset the organization to the default organization.
         */
        @JvmStatic
        fun resetToDefaultOrg() {
            // The "default" ID makes loadMenu layer the organization menu over the stored defaults
            // instead of using it raw.
            setOrganizationID("default")
            setOrganizationName(getOrganizationDefaultName())
            // Stored as "" and read back as null.
            setOrganizationDescription("")
            setOrganizationSmallUrlImage(getOrganizationDefaultSmallImageUrl())
            setOrganizationDynamicMenu(getOrganizationDefaultDynamicMenu())
            setOrganizationDynamicMenuImage(getOrganizationDefaultDynamicMenuImageUrl())
            setOrganizationTimestamp(getOrganizationDefaultTimestamp())
            // revertToEmbeddedDefaultOrg never sets the default playlist URL, so this copies null
            // unless setOrganizationDefaultPlaylistUrl was called.
            setOrganizationPlaylistLink(getOrganizationDefaultPlaylistUrl())
            setOrganizationDefaultBook(null)

            // Load or reload the menu.
            loadMenu()
        }
    }
}
