/*
 * Keeps every account, session and synced user item in one in-memory state map, loaded from
 * state.json or seeded from accounts.json, and rewrites the whole file through save after each
 * change. handleLogin and handleOrg dispatch on the lowercased first path segment; the sessions
 * map links each login token to a clientID, and accountForToken, requireAccount and userItems find
 * an account and its items by that clientID. Organizations, app content, redemption codes and app
 * settings are read again from the data folder on each call rather than kept in state. The methods
 * other classes call, apart from the static str, are synchronized, so IdentityService's
 * openSession, passwordMatches and userClaims calls work on the same state as the request
 * handlers.
 */
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in server (see StubServer). Replaces the app's login service
 * (LoginService.svc) and organization service (OrgService.svc): accounts, sessions, organizations
 * with their menus, the app content catalogue and downloads, user content sync, email options,
 * feedback, account deletion and EULA records. Licences and purchases always answer that nothing
 * is licensed or owned. Seed data comes from the data folder; what changes is kept in
 * STATE_DIR/state.json (and feedback in STATE_DIR/feedback/).
 */
final class LoginService {
    /** Status codes of the login service (the app's LoginManagerHelper.SERVICE_RESPONSE_CODES). */
    static final int MISSING_USERNAME = 2, MISSING_EMAILADDRESS = 3, MISSING_PASSWORD = 4,
            USERNAME_EXISTS = 5, EMAILADDRESS_EXISTS = 6, PASSWORD_LENGTH_INVALID = 7,
            EMAILADDRESS_NOTVALID = 9, INCORRECT_PASSWORD = 11, EMAILADDRESS_NOT_FOUND = 13,
            MISSING_NEW_PASSWORD = 15, CLIENT_NOT_LOGGED_IN = 17, NOT_AUTHORIZED = 22,
            GENERAL_ERROR = 23, REDEMPTION_CODE_DOES_NOT_EXIST = 29;

    /** A reply other than 200: the app reads the code from "Status" and the text from "Message". */
    static final class ServiceError extends Exception {
        final int httpCode;
        final int status;

        ServiceError(int httpCode, int status, String message) {
            super(message);
            this.httpCode = httpCode;
            this.status = status;
        }
    }

    private final StubServer server;
    private final Path stateFile;
    private final Path feedbackDir;
    private final long startTime = System.currentTimeMillis();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Object> state;
    private long lastTimestamp;

    @SuppressWarnings("unchecked")
    LoginService(StubServer server, Path stateDir) throws IOException {
        this.server = server;
        this.stateFile = stateDir.resolve("state.json");
        this.feedbackDir = stateDir.resolve("feedback");
        if (Files.exists(stateFile)) {
            state = Json.parseObject(Files.readString(stateFile));
        } else {
            state = Json.obj("accounts", new ArrayList<>(), "sessions", new LinkedHashMap<>(), "userContent", new ArrayList<>());
            for (Object account : (List<Object>) Json.parse(server.readData("accounts.json")))
                accounts().add(account);
            save();
        }
    }

    // ------------------------------------------------------------------ login service

    /**
     * command: the path after LoginService.svc/, split at '/'; query: the decoded query; body: the
     * posted JSON (empty for a GET); base: this server's base URL as the request named it.
     */
    synchronized Object handleLogin(List<String> command, Map<String, String> query, Map<String, Object> body, String base) throws ServiceError, IOException {
        String name = command.get(0).toLowerCase(Locale.ROOT);
        switch (name) {
            case "servercheck":
                return Json.obj("UpTime", (System.currentTimeMillis() - startTime) / 1000 + " s");
            case "verifylogin":
                return Json.obj("isLoggedIn", accountForToken(arg(command, 1)) != null);
            case "logout":
                sessions().remove(str(body, "Token"));
                save();
                return Json.obj();
            case "login":
                return login(body, base);
            case "updateappaccess":
                requireAccount(str(body, "Token"));
                return Json.obj();
            case "createaccount":
                return createAccount(body, base);
            case "updateaccountsettings":
                return updateAccount(body);
            case "forgotpassword":
                requireEmailAccount(str(body, "EmailAddress"));
                return Json.obj("Status", "A message to reset the password has been sent to " + str(body, "EmailAddress") + ".");
            case "resendaccountconfirmation":
                requireEmailAccount(str(body, "EmailAddress"));
                return Json.obj("Status", "A confirmation message has been sent to " + str(body, "EmailAddress") + ".");
            case "changepassword":
                return changePassword(body);
            case "getapplicationinfo":
                return Json.obj("appInfo", applicationInfo(null, base));
            case "getemailoptions":
                return Json.obj("emailOptions", emailOptions(requireAccount(str(body, "Token"))));
            case "setemailoptions":
                return setEmailOptions(body);
            case "registerorganization":
                return registerOrganization(body, base);
            case "getorganization": {
                Map<String, Object> account = requireAccount(str(body, "Token"));
                return orgFields(org(str(account, "orgID")), base);
            }
            case "redeemcode":
                return redeemCode(body, base);
            case "getusercontentlist":
                return userContentList(requireAccount(arg(command, 1)), query);
            case "getusercontentfortype":
                return userContentForType(requireAccount(arg(command, 1)), arg(command, 2), query.get("t"));
            case "putusercontentitemex":
                return putUserContent(body);
            case "getappcontentlist":
                return appContentList(query, base);
            case "getappcontentiteminfo": {
                Map<String, Object> item = findAppContent(query.get("id"), base);
                if (item == null)
                    throw new ServiceError(404, GENERAL_ERROR, "No content with id " + query.get("id"));
                return Json.obj("appContentItem", describe(item));
            }
            case "putuserfeedback":
                return putFeedback(body);
            case "exchangeurl":
                return Json.obj("url", query.getOrDefault("url", ""));
            case "updateremotemessagingendpoint":
                return Json.obj();
            case "requestaccountdelete":
                return requestAccountDelete(query);
            case "deleteaccount":
                return deleteAccount(query);
            case "getappeulaid":
                return Json.obj("eula", str(appData(), "eulaId"), "eula_required", Boolean.TRUE.equals(appData().get("eulaRequired")));
            case "updateusereulaaccountforapp": {
                Map<String, Object> account = requireAccount(arg(command, 2));
                account.put("eula", Json.obj("eulaId", query.get("eulaId"), "accepted", "true".equals(query.get("accepted")), "terms", query.get("terms")));
                save();
                return Json.obj();
            }
            // Licences, purchases and rentals: nothing is ever licensed, owned or rented here.
            case "checkforavailablelicense":
                return Json.obj("licenseAvailable", false, "refreshUserProducts", false, "refreshDeviceProducts", false);
            case "checkitemowned":
                requireAccount(arg(command, 1));
                return Json.obj("productOwned", false);
            case "registerappitem":
            case "registerpurchase":
            case "registeredappitems":
                return Json.obj("productItems", new ArrayList<>());
            case "getdeviceproducts":
                return Json.obj("deviceProducts", new ArrayList<>());
            case "rentalstarted":
                throw new ServiceError(403, NOT_AUTHORIZED, "No rental of " + query.get("sku") + " on record");
            default:
                throw new ServiceError(404, GENERAL_ERROR, "Unknown command " + command.get(0));
        }
    }

    /** The raw reply of GetUserFile (the stored zip), or null when the item has no file. */
    synchronized byte[] userFile(Map<String, Object> body) throws ServiceError {
        Map<String, Object> account = requireAccount(str(body, "Token"));
        for (Map<String, Object> item : userItems(account)) {
            if (str(item, "itemID").equals(str(body, "ItemID")) && item.get("fileData") != null)
                return Base64.getDecoder().decode(str(item, "fileData"));
        }
        return null;
    }

    /** The path of an app content item's package file, or null when there is none. */
    synchronized Path appContentFile(String id) throws ServiceError, IOException {
        Map<String, Object> item = findAppContent(id, "");
        if (item == null || item.get("file") == null)
            return null;
        if (Boolean.TRUE.equals(item.get("requires_purchase_to_download")))
            throw new ServiceError(403, NOT_AUTHORIZED, "A purchase is required to download " + id);
        return server.dataPath(str(item, "file"));
    }

    private Map<String, Object> login(Map<String, Object> body, String base) throws ServiceError, IOException {
        String email = str(body, "EmailAddress");
        String password = str(body, "Password");
        if (email.isEmpty())
            throw new ServiceError(400, MISSING_EMAILADDRESS, "Missing email address");
        if (password.isEmpty())
            throw new ServiceError(400, MISSING_PASSWORD, "Missing password");
        Map<String, Object> account = requireEmailAccount(email);
        if (!password.equals(str(account, "password")))
            throw new ServiceError(401, INCORRECT_PASSWORD, "Incorrect password");

        String token = UUID.randomUUID().toString().replace("-", "");
        sessions().put(token, str(account, "clientID"));
        save();

        Map<String, Object> reply = orgFields(org(str(account, "orgID")), base);
        reply.put("loginToken", token);
        reply.put("clientID", account.get("clientID"));
        reply.put("appContext", "");
        reply.put("userName", account.get("userName"));
        reply.put("firstName", account.get("firstName"));
        reply.put("lastName", account.get("lastName"));
        reply.put("emailOptions", emailOptions(account));
        return reply;
    }

    private Map<String, Object> createAccount(Map<String, Object> body, String base) throws ServiceError, IOException {
        String email = str(body, "EmailAddress").trim();
        String password = str(body, "Password");
        String userName = str(body, "UserName").trim();
        if (userName.isEmpty())
            throw new ServiceError(400, MISSING_USERNAME, "Missing user name");
        checkEmail(email, null);
        if (password.isEmpty())
            throw new ServiceError(400, MISSING_PASSWORD, "Missing password");
        if (password.length() < 6)
            throw new ServiceError(400, PASSWORD_LENGTH_INVALID, "The password must have at least 6 characters");
        for (Map<String, Object> other : accountList())
            if (str(other, "userName").equalsIgnoreCase(userName))
                throw new ServiceError(409, USERNAME_EXISTS, "User name exists");

        String orgID = str(body, "OrganizationID");
        Map<String, Object> account = Json.obj("email", email, "password", password, "userName", userName,
                "firstName", str(body, "FirstName"), "lastName", str(body, "LastName"),
                "clientID", UUID.randomUUID().toString(), "orgID", org(orgID) != null ? orgID : "",
                "emailOptions", new LinkedHashMap<>());
        accounts().add(account);
        save();

        Map<String, Object> reply = orgFields(org(str(account, "orgID")), base);
        reply.put("clientID", account.get("clientID"));
        return reply;
    }

    private Map<String, Object> updateAccount(Map<String, Object> body) throws ServiceError, IOException {
        Map<String, Object> account = requireAccount(str(body, "Token"));
        String email = str(body, "EmailAddress").trim();
        checkEmail(email, account);
        account.put("email", email);
        account.put("userName", str(body, "UserName"));
        account.put("firstName", str(body, "FirstName"));
        account.put("lastName", str(body, "LastName"));
        save();
        return Json.obj();
    }

    private Map<String, Object> changePassword(Map<String, Object> body) throws ServiceError, IOException {
        Map<String, Object> account = requireAccount(str(body, "Token"));
        if (!str(body, "Password").equals(str(account, "password")))
            throw new ServiceError(401, INCORRECT_PASSWORD, "Incorrect password");
        String newPassword = str(body, "NewPassword");
        if (newPassword.isEmpty())
            throw new ServiceError(400, MISSING_NEW_PASSWORD, "Missing new password");
        if (newPassword.length() < 6)
            throw new ServiceError(400, PASSWORD_LENGTH_INVALID, "The password must have at least 6 characters");
        account.put("password", newPassword);
        save();
        return Json.obj("Status", "Your password has been changed.");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> setEmailOptions(Map<String, Object> body) throws ServiceError, IOException {
        Map<String, Object> account = requireAccount(str(body, "Token"));
        Map<String, Object> chosen = (Map<String, Object>) account.computeIfAbsent("emailOptions", k -> new LinkedHashMap<>());
        Object options = body.get("EmailOptions");
        if (options instanceof List) {
            for (Object o : (List<Object>) options) {
                Map<String, Object> option = (Map<String, Object>) o;
                chosen.put(String.valueOf(option.get("id")), Boolean.TRUE.equals(option.get("enabled")));
            }
        }
        save();
        return Json.obj();
    }

    private Map<String, Object> registerOrganization(Map<String, Object> body, String base) throws ServiceError, IOException {
        Map<String, Object> account = requireAccount(str(body, "Token"));
        String orgID = str(body, "OrganizationID");
        if (!orgID.isEmpty() && !orgID.equalsIgnoreCase("default") && org(orgID) == null)
            throw new ServiceError(404, GENERAL_ERROR, "No organization " + orgID);
        account.put("orgID", orgID.equalsIgnoreCase("default") ? "" : orgID);
        save();
        return orgFields(org(str(account, "orgID")), base);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> redeemCode(Map<String, Object> body, String base) throws ServiceError, IOException {
        Map<String, Object> account = requireAccount(str(body, "Token"));
        Map<String, Object> codes = Json.parseObject(server.readData("codes.json"));
        Map<String, Object> code = (Map<String, Object>) codes.get(str(body, "Receipt").trim().toUpperCase(Locale.ROOT));
        if (code == null)
            throw new ServiceError(404, REDEMPTION_CODE_DOES_NOT_EXIST, "No such code");

        Map<String, Object> reply = Json.obj();
        String orgID = str(code, "OrganizationID");
        if (!orgID.isEmpty()) {
            account.put("orgID", orgID);
            save();
            reply = orgFields(org(orgID), base);
        }
        reply.put("codeType", code.get("codeType"));
        reply.put("productItems", new ArrayList<>());
        return reply;
    }

    // ------------------------------------------------------------------ user content

    private Map<String, Object> userContentList(Map<String, Object> account, Map<String, String> query) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> item : userItems(account))
            items.add(publicItem(item));
        return page(items, parseLong(query.get("o")), "userItems", "moreContentOffset");
    }

    /** Items of the type changed after the given server timestamp, oldest first, 100 at a time. */
    private Map<String, Object> userContentForType(Map<String, Object> account, String type, String since) {
        long after = parseLong(since);
        List<Object> items = new ArrayList<>();
        String last = since == null ? "" : since;
        for (Map<String, Object> item : userItems(account)) {
            if (str(item, "itemType").equals(type) && parseLong(str(item, "timestamp")) > after) {
                if (items.size() == 100)
                    return Json.obj("userItems", items, "moreData", true, "serverTimestamp", last);
                items.add(publicItem(item));
                last = str(item, "timestamp");
            }
        }
        return Json.obj("userItems", items, "moreData", false, "serverTimestamp", last);
    }

    /**
     * Stores the posted UserItem (and its FileData) under a new server timestamp. An item is
     * matched by itemID, or else by type and name.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> putUserContent(Map<String, Object> body) throws ServiceError, IOException {
        Map<String, Object> account = requireAccount(str(body, "Token"));
        Map<String, Object> posted = (Map<String, Object>) body.get("UserItem");
        if (posted == null)
            throw new ServiceError(400, GENERAL_ERROR, "Missing UserItem");

        List<Object> all = (List<Object>) state.get("userContent");
        Map<String, Object> item = null;
        for (Map<String, Object> existing : userItems(account)) {
            boolean sameId = !str(posted, "itemID").isEmpty() && str(existing, "itemID").equals(str(posted, "itemID"));
            boolean sameName = str(existing, "itemType").equals(str(posted, "itemType")) && str(existing, "name").equals(str(posted, "name"));
            if (sameId || sameName) {
                item = existing;
                break;
            }
        }
        if (item == null) {
            item = Json.obj("itemID", UUID.randomUUID().toString(), "clientID", account.get("clientID"),
                    "registeredDate", java.time.Instant.now().toString(), "registeringDeviceID", str(body, "DeviceID"));
            all.add(item);
        } else {
            // the item moves to the end, so the list stays in timestamp order
            all.remove(item);
            all.add(item);
        }
        for (String key : new String[] {"itemType", "name", "data", "isFile", "isDeleted", "tags"})
            item.put(key, posted.get(key));
        item.put("timestamp", String.valueOf(nextTimestamp()));
        item.put("lastSyncFromDeviceID", str(body, "DeviceID"));
        item.put("lastSyncFromDate", java.time.Instant.now().toString());
        if (body.get("FileData") != null)
            item.put("fileData", body.get("FileData"));
        save();
        return Json.obj("userItem", publicItem(item));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> userItems(Map<String, Object> account) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (Object o : (List<Object>) state.get("userContent")) {
            Map<String, Object> item = (Map<String, Object>) o;
            if (str(item, "clientID").equals(str(account, "clientID")))
                items.add(item);
        }
        return items;
    }

    /** The item as the app reads it: without the owner and the stored file. */
    private static Map<String, Object> publicItem(Map<String, Object> item) {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        copy.remove("clientID");
        copy.remove("fileData");
        copy.put("url", "");
        return copy;
    }

    private long nextTimestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }

    // ------------------------------------------------------------------ app content

    @SuppressWarnings("unchecked")
    private Map<String, Object> appContentList(Map<String, String> query, String base) throws IOException {
        String type = query.getOrDefault("t", "all");
        boolean unpublished = query.getOrDefault("f", "").contains("showunpublished");
        List<Object> items = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse(server.expand(server.readData("appcontent.json"), base))) {
            Map<String, Object> item = (Map<String, Object>) o;
            if ((type.equals("all") || type.equals(str(item, "type"))) && (unpublished || !Boolean.FALSE.equals(item.get("published"))))
                items.add(describe(item));
        }
        return page(items, parseLong(query.get("o")), "appContentList", "moreContentOffset");
    }

    /** The item of data/appcontent.json with this id, or null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> findAppContent(String id, String base) throws IOException {
        for (Object o : (List<Object>) Json.parse(server.expand(server.readData("appcontent.json"), base))) {
            if (str((Map<String, Object>) o, "id").equals(id))
                return (Map<String, Object>) o;
        }
        return null;
    }

    /**
     * The item as the app reads it. Its package is downloaded through GetAppContentItem, so
     * "url" stays empty; the size is that of the package file.
     */
    private Map<String, Object> describe(Map<String, Object> item) throws IOException {
        Map<String, Object> copy = new LinkedHashMap<>(item);
        copy.remove("file");
        copy.remove("published");
        copy.put("url", "");
        if (item.get("file") != null) {
            Path file = server.dataPath(str(item, "file"));
            copy.put("filename", file.getFileName().toString());
            if (Files.exists(file)) {
                long size = Files.size(file);
                copy.put("size_bytes", size);
                copy.putIfAbsent("size_description", String.format(Locale.US, "%.1f MB", size / 1048576.0));
            }
        }
        return copy;
    }

    // ------------------------------------------------------------------ feedback, deletion

    private Map<String, Object> putFeedback(Map<String, Object> body) throws IOException {
        Files.createDirectories(feedbackDir);
        int number;
        try (var files = Files.list(feedbackDir)) {
            number = (int) files.filter(p -> p.toString().endsWith(".json")).count() + 1;
        }
        Map<String, Object> record = new LinkedHashMap<>(body);
        Object attachment = record.remove("Attachment");
        if (attachment != null)
            Files.write(feedbackDir.resolve("feedback-" + number + ".zip"), Base64.getDecoder().decode(attachment.toString()));
        Files.writeString(feedbackDir.resolve("feedback-" + number + ".json"), Json.write(record));
        return Json.obj("feedbackStatus", "Feedback #" + number + " received. Thank you.");
    }

    private Map<String, Object> requestAccountDelete(Map<String, String> query) throws ServiceError, IOException {
        Map<String, Object> account = requireAccount(query.get("t"));
        if (!str(account, "password").equals(query.getOrDefault("p", "")))
            throw new ServiceError(401, INCORRECT_PASSWORD, "Incorrect password");
        String code = String.format("%06d", random.nextInt(1000000));
        account.put("deleteCode", code);
        save();
        return Json.obj("code", code, "apps", List.of(str(appData(), "name")));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> deleteAccount(Map<String, String> query) throws ServiceError, IOException {
        Map<String, Object> account = requireAccount(query.get("t"));
        if (!str(account, "password").equals(query.getOrDefault("p", "")))
            throw new ServiceError(401, INCORRECT_PASSWORD, "Incorrect password");
        if (str(account, "deleteCode").isEmpty() || !str(account, "deleteCode").equals(query.getOrDefault("s", "")))
            throw new ServiceError(403, NOT_AUTHORIZED, "Wrong or missing confirmation code");
        String clientID = str(account, "clientID");
        accounts().remove(account);
        sessions().values().removeIf(clientID::equals);
        ((List<Object>) state.get("userContent")).removeIf(o -> clientID.equals(((Map<String, Object>) o).get("clientID")));
        save();
        return Json.obj();
    }

    // ------------------------------------------------------------------ organization service

    @SuppressWarnings("unchecked")
    synchronized Object handleOrg(List<String> command, Map<String, String> query, String base) throws ServiceError, IOException {
        String name = command.get(0).toLowerCase(Locale.ROOT);
        switch (name) {
            case "getorgdetails": {
                Map<String, Object> org = requireOrg(query.get("c"));
                return Json.obj("orgDetail", Json.obj("timestamp", org.get("timestamp"), "name", org.get("name"),
                        "description", org.get("description"), "smallImageUrl", server.expand(str(org, "smallImageUrl"), base)));
            }
            case "getorgassets":
                return Json.obj("assetlist", orgAssets(requireOrg(query.get("c")), base));
            case "getorglist": {
                // "getsubs:ORG" asks for the sub-organizations of ORG (their "parent"), any other filter for names containing it
                String filter = query.getOrDefault("f", "").toLowerCase(Locale.ROOT);
                String parent = filter.startsWith("getsubs:") ? filter.substring("getsubs:".length()) : null;
                boolean unpublished = "showunpublished".equals(query.get("d"));
                List<Object> list = new ArrayList<>();
                for (Object o : (List<Object>) Json.parse(server.readData("orgs.json"))) {
                    Map<String, Object> org = (Map<String, Object>) o;
                    if (str(org, "id").equals("default") || (!unpublished && Boolean.FALSE.equals(org.get("published"))))
                        continue;
                    if (parent != null ? str(org, "parent").equalsIgnoreCase(parent) : str(org, "name").toLowerCase(Locale.ROOT).contains(filter))
                        list.add(Json.obj("orgID", org.get("id"), "name", org.get("name"), "description", org.get("description"),
                                "smallImageUrl", server.expand(str(org, "smallImageUrl"), base), "privacyUrl", server.expand(str(org, "privacyUrl"), base)));
                }
                return Json.obj("orglist", list);
            }
            default:
                throw new ServiceError(404, GENERAL_ERROR, "Unknown command " + command.get(0));
        }
    }

    /** The org fields of the login replies; an empty OrganizationID means the default menu. */
    private Map<String, Object> orgFields(Map<String, Object> org, String base) throws IOException {
        if (org == null || str(org, "id").equals("default"))
            return Json.obj("OrganizationID", "", "OrganizationTimestamp", "");
        return Json.obj("OrganizationID", org.get("id"), "OrganizationTimestamp", org.get("timestamp"),
                "OrganizationName", org.get("name"), "OrganizationDescription", org.get("description"),
                "OrganizationSmallImageUrl", server.expand(str(org, "smallImageUrl"), base),
                "OrganizationDefaultBook", str(org, "defaultBook"), "privacyUrl", server.expand(str(org, "privacyUrl"), base),
                "OrganizationAssets", Json.write(orgAssets(org, base)));
    }

    /** dynamicMenu carries the menu JSON itself; menuImage and playlists carry URLs. */
    private List<Object> orgAssets(Map<String, Object> org, String base) throws IOException {
        List<Object> assets = new ArrayList<>();
        if (org.get("menu") != null)
            assets.add(Json.obj("type", "dynamicMenu", "asset", server.expand(server.readData(str(org, "menu")), base)));
        if (org.get("menuImage") != null)
            assets.add(Json.obj("type", "menuImage", "asset", server.expand(str(org, "menuImage"), base)));
        if (org.get("playlists") != null)
            assets.add(Json.obj("type", "playlists", "asset", server.expand(str(org, "playlists"), base)));
        return assets;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> org(String id) throws IOException {
        if (id == null || id.isEmpty())
            return null;
        for (Object o : (List<Object>) Json.parse(server.readData("orgs.json"))) {
            if (str((Map<String, Object>) o, "id").equalsIgnoreCase(id))
                return (Map<String, Object>) o;
        }
        return null;
    }

    private Map<String, Object> requireOrg(String id) throws ServiceError, IOException {
        Map<String, Object> org = org(id);
        if (org == null)
            throw new ServiceError(404, GENERAL_ERROR, "No organization " + id);
        return org;
    }

    // ------------------------------------------------------------------ app info, accounts

    private Map<String, Object> appData() throws IOException {
        return Json.parseObject(server.readData("app.json"));
    }

    private Map<String, Object> applicationInfo(Map<String, Object> account, String base) throws IOException {
        Map<String, Object> app = appData();
        return Json.obj("appID", app.get("appID"), "name", app.get("name"),
                "privacyStatement", server.expand(str(app, "privacyStatement"), base),
                "website", server.expand(str(app, "website"), base), "supportEmail", app.get("supportEmail"),
                "emailOptions", emailOptions(account));
    }

    /** The app's email options, each enabled as the account chose or else by its default. */
    @SuppressWarnings("unchecked")
    private List<Object> emailOptions(Map<String, Object> account) throws IOException {
        List<Object> options = new ArrayList<>();
        Map<String, Object> chosen = account != null ? (Map<String, Object>) account.get("emailOptions") : null;
        for (Object o : (List<Object>) appData().get("emailOptions")) {
            Map<String, Object> option = new LinkedHashMap<>((Map<String, Object>) o);
            Object enabled = chosen != null ? chosen.get(String.valueOf(option.get("id"))) : null;
            option.put("enabled", enabled != null ? enabled : option.get("defaultSetting"));
            options.add(option);
        }
        return options;
    }

    private void checkEmail(String email, Map<String, Object> self) throws ServiceError {
        if (email.isEmpty())
            throw new ServiceError(400, MISSING_EMAILADDRESS, "Missing email address");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new ServiceError(400, EMAILADDRESS_NOTVALID, "Invalid email address");
        Map<String, Object> other = accountForEmail(email);
        if (other != null && other != self)
            throw new ServiceError(409, EMAILADDRESS_EXISTS, "Email address exists");
    }

    /** A new session for the account of this email, as {loginToken, clientID}, or null when there is none. */
    synchronized String[] openSession(String email) throws IOException {
        Map<String, Object> account = accountForEmail(email);
        if (account == null)
            return null;
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions().put(token, str(account, "clientID"));
        save();
        return new String[] {token, str(account, "clientID")};
    }

    synchronized boolean passwordMatches(String email, String password) {
        Map<String, Object> account = accountForEmail(email);
        return account != null && !password.isEmpty() && password.equals(str(account, "password"));
    }

    /** The identity claims of the account of this session, or null. */
    synchronized Map<String, Object> userClaims(String loginToken) {
        Map<String, Object> account = accountForToken(loginToken);
        return account == null ? null : Json.obj("sub", account.get("clientID"), "email", account.get("email"),
                "given_name", account.get("firstName"), "family_name", account.get("lastName"), "user_name", account.get("userName"));
    }

    private Map<String, Object> requireEmailAccount(String email) throws ServiceError {
        Map<String, Object> account = accountForEmail(email);
        if (account == null)
            throw new ServiceError(404, EMAILADDRESS_NOT_FOUND, "No account for " + email);
        return account;
    }

    private Map<String, Object> accountForEmail(String email) {
        for (Map<String, Object> account : accountList())
            if (str(account, "email").equalsIgnoreCase(email.trim()))
                return account;
        return null;
    }

    private Map<String, Object> requireAccount(String token) throws ServiceError {
        Map<String, Object> account = accountForToken(token);
        if (account == null)
            throw new ServiceError(401, CLIENT_NOT_LOGGED_IN, "Not logged in");
        return account;
    }

    private Map<String, Object> accountForToken(String token) {
        Object clientID = token != null ? sessions().get(token) : null;
        if (clientID != null)
            for (Map<String, Object> account : accountList())
                if (clientID.equals(account.get("clientID")))
                    return account;
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<Object> accounts() {
        return (List<Object>) state.get("accounts");
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> accountList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : accounts())
            list.add((Map<String, Object>) o);
        return list;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> sessions() {
        return (Map<String, Object>) state.get("sessions");
    }

    private void save() throws IOException {
        Files.writeString(stateFile, Json.write(state), StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ helpers

    /** 50 entries a page; the offset of the next page, or 0 after the last. */
    private static Map<String, Object> page(List<Object> items, long offset, String listKey, String offsetKey) {
        int from = (int) Math.min(Math.max(offset, 0), items.size());
        int to = Math.min(from + 50, items.size());
        return Json.obj(listKey, new ArrayList<>(items.subList(from, to)), offsetKey, to < items.size() ? to : 0);
    }

    private static String arg(List<String> command, int index) {
        return index < command.size() ? command.get(index) : "";
    }

    static String str(Map<String, Object> map, String key) {
        Object v = map != null ? map.get(key) : null;
        return v != null ? v.toString() : "";
    }

    private static long parseLong(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
