package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Part of the stand-in server (see StubServer). Replaces the identity (OpenID) server's device
 * authorization grant, by which a TV signs in: the TV asks for a code and shows its verification
 * page, where the user, on another device, signs in and approves the code (a POST of userCode,
 * email and password to /accountservices/device); the TV's polls of the token endpoint then get
 * an access token whose payload carries a login service session ("lt") and the client id
 * ("fs_lcid"), and userinfo answers that account's claims.
 */
final class IdentityService {
    static final String DEVICE_GRANT = "urn:ietf:params:oauth:grant-type:device_code";

    /** An answer: the HTTP code and the JSON body. */
    static final class Reply {
        final int code;
        final Object json;

        Reply(int code, Object json) {
            this.code = code;
            this.json = json;
        }
    }

    private final LoginService login;
    private final SecureRandom random = new SecureRandom();
    /** device code → user code, and user code → the approving email once approved. */
    private final Map<String, String> userCodes = new LinkedHashMap<>();
    private final Map<String, String> approvals = new LinkedHashMap<>();

    IdentityService(LoginService login) {
        this.login = login;
    }

    /** path: after /accountservices/; form: the posted form fields; bearer: the access token or null. */
    synchronized Reply handle(String path, Map<String, String> form, String bearer, String base) throws IOException {
        switch (path) {
            case "connect/deviceauthorization": {
                String deviceCode = UUID.randomUUID().toString();
                String userCode = String.format("%04d-%04d", random.nextInt(10000), random.nextInt(10000));
                userCodes.put(deviceCode, userCode);
                String verification = base + "/accountservices/device";
                return new Reply(200, Json.obj("device_code", deviceCode, "user_code", userCode,
                        "verification_uri", verification, "verification_uri_complete", verification + "?userCode=" + userCode,
                        "expires_in", 300, "interval", 1));
            }
            case "connect/token": {
                if (!DEVICE_GRANT.equals(form.get("grant_type")))
                    return new Reply(400, Json.obj("error", "unsupported_grant_type"));
                String userCode = userCodes.get(form.getOrDefault("device_code", ""));
                if (userCode == null)
                    return new Reply(400, Json.obj("error", "expired_token"));
                String email = approvals.get(userCode);
                String[] session = email != null ? login.openSession(email) : null;
                if (session == null)
                    return new Reply(400, Json.obj("error", "authorization_pending"));
                userCodes.remove(form.get("device_code"));
                approvals.remove(userCode);
                String payload = Json.write(Json.obj("lt", session[0], "fs_lcid", session[1], "sub", session[1]));
                return new Reply(200, Json.obj("access_token", jwtPart("{\"alg\":\"none\"}") + "." + jwtPart(payload) + ".unsigned",
                        "token_type", "Bearer", "expires_in", 3600, "scope", "openid profile email"));
            }
            case "device": {
                String userCode = form.getOrDefault("userCode", "");
                if (!userCodes.containsValue(userCode))
                    return new Reply(404, Json.obj("error", "unknown code " + userCode));
                if (!login.passwordMatches(form.getOrDefault("email", ""), form.getOrDefault("password", "")))
                    return new Reply(401, Json.obj("error", "wrong email or password"));
                approvals.put(userCode, form.get("email"));
                return new Reply(200, Json.obj("approved", userCode));
            }
            case "connect/userinfo": {
                Map<String, Object> claims = null;
                if (bearer != null && bearer.split("\\.").length == 3) {
                    String payload = new String(Base64.getDecoder().decode(bearer.split("\\.")[1]), StandardCharsets.UTF_8);
                    claims = login.userClaims(LoginService.str(Json.parseObject(payload), "lt"));
                }
                return claims != null ? new Reply(200, claims) : new Reply(401, Json.obj("error", "invalid_token"));
            }
            default:
                return new Reply(404, Json.obj("error", "not_found"));
        }
    }

    private static String jwtPart(String json) {
        return Base64.getEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
