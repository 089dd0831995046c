package com.jalrafen.audiobible.login;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One kind of email the user can opt in to or out of. dirty marks an option the user changed
 * locally that still has to be sent to the server.
 */
public class EmailOption
{
    public int id;
    public String option;
    public String description;
    public boolean enabled;
    public String type;
    public boolean defaultSetting;
    public boolean dirty;

    /**
     * A null array gives an empty list. Entries that are not objects are skipped.
     */
    public static List<EmailOption> getEmailOptionsFromJSONArray(JSONArray jsonArray)
    {
        List<EmailOption> options = new ArrayList<>();

        if (jsonArray != null)
        {
            for (int x = 0, nSize = jsonArray.length(); x < nSize; ++x)
            {
                JSONObject obj = jsonArray.optJSONObject(x);
                if (obj != null)
                {
                    EmailOption emailOption = new EmailOption();
                    emailOption.id = obj.optInt("id");
                    emailOption.option = obj.optString("option");
                    emailOption.description = obj.optString("description");
                    emailOption.enabled = obj.optBoolean("enabled");
                    emailOption.type = obj.optString("type");
                    emailOption.defaultSetting = obj.optBoolean("defaultSetting");
                    options.add(emailOption);
                }
            }
        }

        return options;
    }
}
