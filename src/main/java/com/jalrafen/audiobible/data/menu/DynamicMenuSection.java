/*
 * Holds a titled group of menu actions, either parsed from a JSON section's "buttons" array or
 * passed in directly. Each getButtons call filters the stored actions through
 * DynamicMenu.isMenuActionVisible and returns a read-only list.
 */
package com.jalrafen.audiobible.data.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DynamicMenuSection
{
    private static final String TITLE_KEY = "title";
    private static final String BUTTONS_KEY = "buttons";


    private String _title;
    private ArrayList<DynamicMenuAction> _buttons;

    public DynamicMenuSection(JSONObject sectionObj)
    {
        load(sectionObj);
    }

    /**
     * The list is copied, so later changes to the caller's list do not affect the section.
     */
    public DynamicMenuSection(String title, List<DynamicMenuAction> buttons)
    {
        _title = title;
        _buttons = new ArrayList<>(buttons);
    }

    public String getTitle()
    {
        return _title;
    }

    /**
     * Returns null when no buttons were loaded, which includes a missing or empty array; otherwise
     * it returns a new unmodifiable list, possibly empty.
     */
    public List<DynamicMenuAction> getButtons()
    {
        List<DynamicMenuAction> visible = null;

        if (null != _buttons)
        {
            visible = new ArrayList<>();
            for (DynamicMenuAction item : _buttons)
            {
                if(DynamicMenu.isMenuActionVisible(item)) {
                    visible.add(item);
                }
            }
            visible =  Collections.unmodifiableList(visible);
        }
        return visible;
    }

    private void load(JSONObject sectionObj)
    {
        _title = sectionObj.has(TITLE_KEY) ? sectionObj.optString(TITLE_KEY) : null;

        JSONArray buttonsArray = sectionObj.optJSONArray(BUTTONS_KEY);
        // A missing or empty array leaves _buttons null rather than an empty list.
        if (null != buttonsArray && buttonsArray.length() > 0)
        {
            _buttons = new ArrayList<>();
            for (int i = 0; i <  buttonsArray.length(); i++)
            {
                DynamicMenuAction model = new DynamicMenuAction(buttonsArray.optJSONObject(i));

                _buttons.add(model);
            }
        }
    }
}
