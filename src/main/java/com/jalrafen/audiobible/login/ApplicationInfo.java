package com.jalrafen.audiobible.login;

import java.util.List;

/**
 * The app's entry on the login server: its name, links and the email options a user can choose.
 * Not to be confused with android.content.pm.ApplicationInfo.
 */
public class ApplicationInfo
{
    public String appID;
    public String name;
    public String privacyStatement;
    public String website;
    public String supportEmail;
    public List<EmailOption> emailOptions;
}
