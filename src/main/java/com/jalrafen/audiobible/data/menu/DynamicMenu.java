/*
 * Builds a menu model from a JSON layout string. The constructor calls load, which fills every
 * field once from the JSON keys and, when a base menu is given, puts that menu's required sections
 * and quick actions in front. The quick action, banner, social and auto action getters filter
 * through isMenuActionVisible, which asks BillingManager about SKU ownership at each call, so
 * their results can change after a purchase. getAutoAction records in UserSettings each action it
 * returns, so each auto action id is handed out once. A list key that is missing or empty in the
 * JSON leaves the matching field null.
 */
package com.jalrafen.audiobible.data.menu;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.jalrafen.audiobible.R;
import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.billing.BillingManager;
import com.jalrafen.audiobible.data.settings.UserSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicMenu {
   private static final String AUTO_ACTIONS_KEY = "autoActions";
   private static final String LAYOUT_KEY = "layout";
   private static final String SECTIONS_KEY = "sections";
   private static final String QUICK_ACTIONS_KEY = "quickactions";
   private static final String BACKGROUND_COLORS_KEY = "colors";
   private static final String BACKGROUND_IMAGE_KEY = "background";
   private static final String BANNERS_KEY = "banners";
   private static final String BANNERS_BACKGROUND_COLOR_KEY = "bannersBackgroundColor";
   private static final String RECOMMENDED_BIBLE_ID_KEY = "recommended_bible_id";
   private static final String SOCIALS_KEY = "socials";
   private static final String IS_BACKGROUND_LIGHT = "isBackgroundLight";

   private LayoutStyle _layoutStyle;
   private ArrayList<DynamicMenuSection> _sections;
   private ArrayList<DynamicMenuAction> _quickActions;
   private ArrayList<DynamicMenuAction> _banners;
   private ArrayList<DynamicMenuAction> _socials;
   private String _background;
   private String _recommendedBibleId;
   /**
    * After load this always holds at least two colors: it uses the JSON colors, doubles a single
    * parsed color, or falls back to two copies of the app background color.
    */
   private int[] _colors;
   private boolean _isBackgroundLight;
   /**
    * Stays 0 when the JSON has no banner color; parseColor also gives 0 for text it cannot read.
    */
   private int _bannersBackgroundColor;
   private ArrayList<DynamicMenuAction> _autoActions;

   /************************************************************
    * Publics
    ***********************************************************/

   public DynamicMenu(String layout) throws JSONException {
      // With no base menu, load does no merging.
      this(layout, null);
   }

   public DynamicMenu(String layout, DynamicMenu baseMenu) throws JSONException {
      load(layout, baseMenu);
   }

   public LayoutStyle getLayoutStyle() {
      return _layoutStyle;
   }

   public List<DynamicMenuSection> getSections() {
      // Null when the JSON had no sections and no base menu added any, so callers must check for
      // null.
      if (_sections != null) {
         return Collections.unmodifiableList(_sections);
      } else {
         return null;
      }
   }

   public List<DynamicMenuAction> getQuickActions() {
      if (_quickActions != null) {
         // Builds a new filtered list on each call, so visibility reflects ownership at the time
         // of the call.
         List<DynamicMenuAction> visibleQuickActions = new ArrayList<>();
         for (DynamicMenuAction action : _quickActions) {
            if (isMenuActionVisible(action)) {
               visibleQuickActions.add(action);
            }
         }
         return Collections.unmodifiableList(visibleQuickActions);
      } else {
         return null;
      }
   }

   public boolean hasQuickActions() {
      // Counts unfiltered actions, so this can be true while getQuickActions returns an empty
      // list.
      return _quickActions != null && _quickActions.size() > 0;
   }

   public List<DynamicMenuAction> getBanners() {
      if (_banners != null) {
         List<DynamicMenuAction> visibleBanners = new ArrayList<>();
         for (DynamicMenuAction action : _banners) {
            if (isMenuActionVisible(action)) {
               visibleBanners.add(action);
            }
         }
         return Collections.unmodifiableList(visibleBanners);
      } else {
         return null;
      }
   }

   public DynamicMenuAction getAutoAction() {
      // Returns the first visible action whose id is non-empty and has no flag set yet, and sets
      // the flag before returning it. An id of "welcome" uses the setting
      // "menuAutoActionId_welcome". Hidden actions are not flagged, so one can be returned later
      // once it becomes visible.
      if (_autoActions != null) {
         for (DynamicMenuAction action : _autoActions) {
            if (action.getAutoActionId() != null && !action.getAutoActionId().isEmpty()) {
               String settingName = String.format("menuAutoActionId_%s", action.getAutoActionId());
               if (!UserSettings.getBoolean(settingName, false)) {
                  if (isMenuActionVisible(action)) {
                     UserSettings.setBoolean(settingName, true);
                     return action;
                  }
               }
            }
         }
      }
      return null;
   }

   public static boolean isMenuActionVisible(DynamicMenuAction action) {
      if (action == null) { return false; }
      String hideIfOwnedSku = action.getHideIfOwnedSku();
      String showIfOwnedSku = action.getShowIfOwnedSku();
      // With both SKUs set, the action shows only when the show SKU is owned and the hide SKU is
      // not.
      if (!validSku(hideIfOwnedSku) && !validSku(showIfOwnedSku)) {
         // No visibility rules means the action is visible.
         return true;
      }

      // If hide rule is valid, we can not show the item if we own it.
      if (validSku(hideIfOwnedSku) && BillingManager.manager().isOwned(hideIfOwnedSku)) {
         return false;
      }

      // If show rule is valid, we can only show the item if we own it.
      if (validSku(showIfOwnedSku) && !BillingManager.manager().isOwned(showIfOwnedSku)) {
         return false;
      }

      // Default visible if no visibility rules filter out the item.
      return true;
   }

   public static boolean validSku(String sku) {
      return sku != null && !sku.isEmpty();
   }

   public List<DynamicMenuAction> getSocials() {
      if (_socials != null) {
         List<DynamicMenuAction> visibleSocials = new ArrayList<>();
         for (DynamicMenuAction action : _socials) {
            if (isMenuActionVisible(action)) {
               visibleSocials.add(action);
            }
         }
         return Collections.unmodifiableList(visibleSocials);
      } else {
         return null;
      }
   }

   public int getBannersBackgroundColor() {
      return _bannersBackgroundColor;
   }

   public boolean isBackgroundLight() {
      return _isBackgroundLight;
   }

   public GradientDrawable getColors() {
      // Each call makes a new gradient drawable running from the top-left to the bottom-right over
      // the stored colors.
      return new GradientDrawable(GradientDrawable.Orientation.TL_BR, _colors);
   }

   public String getBackgroundUrl() {
      return _background;
   }

   public String getRecommendedBibleId() {
      return _recommendedBibleId;
   }

   /************************************************************
    * Privates
    ***********************************************************/

   private void load(String layout, DynamicMenu baseMenu) throws JSONException {
      // Throws JSONException unless the string is a JSON object. The opt calls below give defaults
      // for missing keys instead of throwing.
      JSONObject root = new JSONObject(layout);

      // optString gives "" for a missing key, and fromString maps that to DEFAULT.
      _layoutStyle = LayoutStyle.fromString(root.optString(LAYOUT_KEY));

      String back = root.optString(BACKGROUND_IMAGE_KEY);
      if (!TextUtils.isEmpty(back)) {
         if (back.toLowerCase().startsWith("http://") || back.toLowerCase().startsWith("https://")) {
            _background = back;
         } else {
            _background = "resource://" + back;
         }
      } else {
         _background = null;
      }

      JSONArray colorsJson = root.optJSONArray(BACKGROUND_COLORS_KEY);
      if (colorsJson != null && colorsJson.length() > 0) {
         _colors = parseColors(colorsJson);
      }
      // Also covers a missing or empty colors array, where _colors is still null.
      if (_colors == null || _colors.length == 0) {
         // No colors set, so default the colors.
         _colors = new int[]{
               BibleApplication.getContext().getResources().getColor(R.color.app_background_color, null),
               BibleApplication.getContext().getResources().getColor(R.color.app_background_color, null)};
      }

      _isBackgroundLight = false;
      // optBoolean gives false for a missing or non-boolean value.
      if (root.optBoolean(IS_BACKGROUND_LIGHT)) {
         _isBackgroundLight = true;
      }

      JSONArray sectionsJson = root.optJSONArray(SECTIONS_KEY);
      // An empty array leaves the field null rather than holding an empty list, matching the null
      // returns of the getters.
      if (sectionsJson != null && sectionsJson.length() > 0) {
         _sections = parseSections(sectionsJson);
      }

      JSONArray quickActionsJson = root.optJSONArray(QUICK_ACTIONS_KEY);
      if (quickActionsJson != null && quickActionsJson.length() > 0) {
         _quickActions = parseActions(quickActionsJson);
      }

      JSONArray autoActionsJson = root.optJSONArray(AUTO_ACTIONS_KEY);
      if (autoActionsJson != null && autoActionsJson.length() > 0) {
         _autoActions = parseActions(autoActionsJson);
      }

      JSONArray bannersJson = root.optJSONArray(BANNERS_KEY);
      if (bannersJson != null && bannersJson.length() > 0) {
         _banners = parseActions(bannersJson);
      }

      JSONArray socialsJson = root.optJSONArray(SOCIALS_KEY);
      if (socialsJson != null && socialsJson.length() > 0) {
         _socials = parseActions(socialsJson);
      }

      String bannersBackgroundColorStr = root.optString(BANNERS_BACKGROUND_COLOR_KEY);
      if (!TextUtils.isEmpty(bannersBackgroundColorStr)) {
         _bannersBackgroundColor = parseColor(bannersBackgroundColorStr);
      }

      String recommendedBibleIdStr = root.optString(RECOMMENDED_BIBLE_ID_KEY);
      if (!TextUtils.isEmpty(recommendedBibleIdStr)) {
         _recommendedBibleId = recommendedBibleIdStr;
      }

      // If a base menu is provided, its 'required' actions must be added. This ensures
      // this menu has at minimum these components configured.
      if (baseMenu != null) {
         // Merging runs after this menu's own lists are parsed, so base items always come first.
         _sections = mergeSections(_sections, baseMenu);
         _quickActions = mergeQuickActions(_quickActions, baseMenu);
      }
   }

   private ArrayList<DynamicMenuSection> mergeSections(ArrayList<DynamicMenuSection> sections, DynamicMenu baseMenu) {
      // Each base section is cut down to its required buttons and keeps its title; sections with
      // no required buttons are dropped. A base menu with section X (two of four buttons required)
      // and section Y (none required) yields [X with 2 buttons, then this menu's sections].
      ArrayList<DynamicMenuSection> tempSections = new ArrayList<>();
      if (baseMenu.getSections() != null) {
         for (DynamicMenuSection section : baseMenu.getSections()) {
            // Add required menu items from a customized base menu.
            ArrayList<DynamicMenuAction> buttons = new ArrayList<>();
            for (DynamicMenuAction button : section.getButtons()) {
               if (button.getRequired()) {
                  buttons.add(button);
               }
            }

            if (buttons.size() > 0) {
               tempSections.add(new DynamicMenuSection(section.getTitle(), buttons));
            }
         }
      }

      if (tempSections.size() > 0) {
         ArrayList<DynamicMenuSection> combinedSections = new ArrayList<>(tempSections);

         if (sections != null) {
            combinedSections.addAll(sections);
         }

         return combinedSections;
      }

      // When the base menu has nothing required, the list is returned unchanged, which can be
      // null.
      return sections;
   }

   private ArrayList<DynamicMenuAction> mergeQuickActions(ArrayList<DynamicMenuAction> quickActions, DynamicMenu baseMenu) {
      if (baseMenu.hasQuickActions()) {
         ArrayList<DynamicMenuAction> tempActions = new ArrayList<>();
         // getQuickActions filters by visibility, so only required base actions that are visible
         // now are copied, unlike sections, which are read unfiltered.
         for (DynamicMenuAction action : baseMenu.getQuickActions()) {
            if (action.getRequired()) {
               tempActions.add(action);
            }
         }

         if (tempActions.size() > 0) {
            ArrayList<DynamicMenuAction> combinedActions = new ArrayList<>(tempActions);

            if (quickActions != null) {
               combinedActions.addAll(quickActions);
            }

            return combinedActions;
         }
      }

      return quickActions;
   }

   private ArrayList<DynamicMenuSection> parseSections(JSONArray json) {
      ArrayList<DynamicMenuSection> sections = new ArrayList<>();
      for (int i = 0; i < json.length(); ++i) {
         // org.json's optJSONObject gives null for an element that is not an object, and that null
         // goes to the constructor unchanged.
         sections.add(new DynamicMenuSection(json.optJSONObject(i)));
      }
      return sections;
   }

   private ArrayList<DynamicMenuAction> parseActions(JSONArray json) {
      ArrayList<DynamicMenuAction> actions = new ArrayList<>();
      for (int i = 0; i < json.length(); ++i) {
         actions.add(new DynamicMenuAction(json.optJSONObject(i)));
      }
      return actions;
   }

   private int[] parseColors(JSONArray colors) {
      // The array is sized to the input. An element that is not a string or does not parse stays
      // 0.
      int[] parsedColors = new int[colors.length()];

      for (int i = 0; i < colors.length(); ++i) {
         try {
            parsedColors[i] = parseColor((String) colors.get(i));
         } catch (Exception ignore) {
         }
      }

      // Need to ensure colors has at least two colors.
      if (parsedColors.length == 1) {
         // A gradient needs two colors, so one color is repeated to draw a solid fill.
         parsedColors = new int[]{parsedColors[0], parsedColors[0]};
      }
      return parsedColors;
   }

   private int parseColor(String value) {
      // Accepts "r,g,b" with optional spaces, e.g. "255, 128, 0" gives Color.rgb(255, 128, 0). Any
      // other form, or a non-integer part, returns 0.
      int parsedColor = 0;
      try {
         String[] components = value.split(",");
         if (components.length == 3) {
            int red = Integer.parseInt(components[0].trim());
            int green = Integer.parseInt(components[1].trim());
            int blue = Integer.parseInt(components[2].trim());

            parsedColor = Color.rgb(red, green, blue);
         }
      } catch (Exception ignore) {
      }
      return parsedColor;
   }

   public enum LayoutStyle {
      DEFAULT,
      LARGE,
      WIDE;

      static LayoutStyle fromString(String value) {
         // Matching is exact and case-sensitive, so "Large" or an unknown value gives DEFAULT.
         switch (value) {
            case "large":
               return LARGE;
            case "wide":
               return WIDE;
         }
         return DEFAULT;
      }
   }

}
