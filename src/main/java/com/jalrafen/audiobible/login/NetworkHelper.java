/*
 * Wraps the HTTP calls the login code makes to the login and organization servers. Each request
 * method builds a URL with getServerUrl from the active endpoint and a command, then goes through
 * sendRequest, which turns the reply into a ServiceResponse, an error 1000 response or null. The
 * upload helpers add Base64 payloads to the caller's params object before posting, so that object
 * is changed in place. Downloads instead hand back an open connection, or a path in the app cache
 * folder written by saveToCacheFile. copy is the one read loop behind readBytes and
 * saveToCacheFile, and it closes its input.
 */
package com.jalrafen.audiobible.login;

import android.util.Base64;

import com.jalrafen.audiobible.app.BibleApplication;
import com.jalrafen.audiobible.data.settings.AppSettings;
import com.jalrafen.audiobible.network.PAAEndpoint;
import com.jalrafen.audiobible.network.PAAManager;
import com.jalrafen.audiobible.util.FileUtils;
import com.jalrafen.audiobible.util.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport to the login and organization servers. Commands are appended to the active Login or
 * Org endpoint, replies are JSON objects. A reply other than 200 carries its status code under
 * "Status" and its text under "Message".
 */
public class NetworkHelper
{
    private static final Logger _logger = LoggerFactory.getLogger(NetworkHelper.class);

    /**
     * Thrown by getAppContentFromServer when the server answers with anything but 200; the message
     * carries the content id and the code.
     */
    public static class ContentNotAvailableException extends Exception
    {
        public ContentNotAvailableException(String message)
        {
            super(message);
        }
    }

    /**
     * Every connection made here sends this setting as its user agent, read again on each call.
     */
    public static String getUserAgent()
    {
        return AppSettings.getString("userAgent");
    }

    /**
     * Form encoding for a query value: a space becomes '+'. Null gives "".
     */
    public static String urlParameterEncoder(String value)
    {
        if (value == null)
            return "";
        try
        {
            // The platform always supports UTF-8, so the catch below is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return "";
        }
    }

    /**
     * Encoding for a path segment or a query value: a space becomes "%20". Null gives "".
     */
    public static String URLEncodeItem(String item)
    {
        // Example: "a b+c" first encodes to "a+b%2Bc", where only the space's '+' is literal, so
        // the replace gives "a%20b%2Bc" without touching the encoded plus.
        return urlParameterEncoder(item).replace("+", "%20");
    }

    /**
     * The GET senders pass null params, which sendRequest ignores on its GET path.
     */
    public static ServiceResponse sendGETRequestToServer(String command)
    {
        return sendRequest(getServerUrl(PAAEndpoint.EndpointType.Login, command), null, false);
    }

    public static ServiceResponse sendPOSTRequestToServer(String command, JSONObject params)
    {
        return sendRequest(getServerUrl(PAAEndpoint.EndpointType.Login, command), params, true);
    }

    /**
     * Same as sendGETRequestToServer, but against the organization endpoint.
     */
    public static ServiceResponse sendGETRequestToOrgServer(String command)
    {
        return sendRequest(getServerUrl(PAAEndpoint.EndpointType.Org, command), null, false);
    }

    /**
     * Posts the item under "UserItem". A file item also carries its local file, zipped and
     * Base64 encoded, under "FileData".
     */
    public static ServiceResponse sendUserContentToServer(String command, JSONObject params, UserContentItem item)
    {
        try
        {
            // UserItem is put first, so params already holds it even when zipping fails and null
            // is returned.
            params.put("UserItem", item.getAsJSONObject());
            // A file item whose local file is missing is still posted, just without FileData.
            if (item.isFile && new File(item.localFilename).exists())
            {
                // The zip goes to a temp file in the cache folder; the finally block deletes it
                // whether or not reading it succeeded.
                File zipFile = File.createTempFile("usercontent", ".zip", BibleApplication.getContext().getCacheDir());
                try
                {
                    FileUtils.zip(new String[] { item.localFilename }, zipFile.getAbsolutePath());
                    params.put("FileData", Base64.encodeToString(readBytes(zipFile), Base64.NO_WRAP));
                }
                finally
                {
                    zipFile.delete();
                }
            }
        }
        catch (IOException | JSONException e)
        {
            _logger.error("sendUserContentToServer: unable to add the item", e);
            // Null, not an error response, signals that the request was never sent; callers must
            // check for it.
            return null;
        }

        return sendPOSTRequestToServer(command, params);
    }

    /**
     * Posts the feedback email and notes with the request parameters. An attached zip goes along
     * Base64 encoded under "Attachment".
     */
    public static ServiceResponse postUserFeedback(Feedback feedback, JSONObject params)
    {
        try
        {
            // A null JSON from the feedback skips email and notes, but an attachment is still
            // added.
            JSONObject feedbackJson = feedback.getAsJSONObject();
            if (feedbackJson != null)
            {
                params.put("email", feedbackJson.opt("email"));
                params.put("notes", feedbackJson.opt("notes"));
            }
            if (feedback.hasFile())
            {
                // NO_WRAP gives a single line with no newlines, usable as a JSON string value,
                // about four thirds the file's size.
                params.put("Attachment", Base64.encodeToString(readBytes(new File(feedback.getFile())), Base64.NO_WRAP));
            }
        }
        catch (IOException | JSONException e)
        {
            _logger.error("postUserFeedback: unable to add the feedback", e);
            return null;
        }

        return sendPOSTRequestToServer("PutUserFeedback", params);
    }

    public static HttpURLConnection createGETConnection(String url) throws IOException
    {
        // The caller owns the returned connection and must disconnect it.
        HttpURLConnection connection = NetworkUtils.createUrlConnection(url, getUserAgent());
        connection.setRequestMethod("GET");
        return connection;
    }

    /**
     * Opens the download of an app content item from the login server. A reply other than 200
     * means the item cannot be downloaded.
     */
    public static HttpURLConnection getAppContentFromServer(String contentID, String downloadToken) throws ContentNotAvailableException, IOException
    {
        // Example: contentID "a b" and token "x/y" give id=a%20b&t=x%2Fy; each part is encoded on
        // its own, so a slash in the token cannot add a path segment.
        String command = String.format("GetAppContentItem/%s?id=%s&t=%s", URLEncodeItem(LoginManagerHelper.getAppLoginServerID()), URLEncodeItem(contentID), URLEncodeItem(downloadToken));
        HttpURLConnection connection = createGETConnection(getServerUrl(PAAEndpoint.EndpointType.Login, command));

        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK)
        {
            // Closed before throwing so a failed lookup does not stay open; on success the caller
            // must read and disconnect it.
            connection.disconnect();
            throw new ContentNotAvailableException("App content " + contentID + " not available: " + code);
        }

        return connection;
    }

    /**
     * Downloads the url into the cache folder and returns the local path, or null when the
     * download fails.
     */
    public static String downloadFile(String url)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = createGETConnection(url);
            // Only 200 counts. The early return still passes through finally, which disconnects
            // after the body has been copied to the file.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                return saveToCacheFile(connection.getInputStream());

            // HttpURLConnection keeps the response code, so asking again here does not repeat the
            // request.
            _logger.error("downloadFile: " + url + " returned " + connection.getResponseCode());
        }
        catch (IOException e)
        {
            _logger.error("downloadFile: " + url, e);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }

        // Reached on a non-200 reply or an IOException.
        return null;
    }

    /**
     * Posts the command with the item's id under "ItemID". The reply is the file itself, which is
     * saved in the cache folder; its local path is returned.
     */
    public static String getUserFileFromServer(String command, JSONObject params, UserContentItem item) throws Exception
    {
        // Adds ItemID to the caller's params, changing them.
        params.put("ItemID", item.itemID);

        HttpURLConnection connection = NetworkUtils.openUrlPOSTConnection(getServerUrl(PAAEndpoint.EndpointType.Login, command), getUserAgent(), params);
        try
        {
            int code = connection.getResponseCode();
            // Unlike downloadFile, a non-200 reply throws instead of returning null.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("GetUserFile " + item.itemID + " returned " + code);

            return saveToCacheFile(connection.getInputStream());
        }
        finally
        {
            connection.disconnect();
        }
    }

    private static String getServerUrl(PAAEndpoint.EndpointType endpointType, String command)
    {
        // Example: active endpoint "B" and command "PutUserFeedback" give "B/PutUserFeedback"; a
        // command starting with a slash would give a double slash.
        return PAAManager.getActiveEndpoint(endpointType) + "/" + command;
    }

    private static String saveToCacheFile(InputStream in) throws IOException
    {
        // createTempFile picks a new unique name on each call, so concurrent downloads do not
        // overwrite each other.
        File file = File.createTempFile("download", ".tmp", BibleApplication.getContext().getCacheDir());
        // Only the output is closed here; copy closes the input.
        try (OutputStream out = new FileOutputStream(file))
        {
            copy(in, out);
        }
        return file.getAbsolutePath();
    }

    private static byte[] readBytes(File file) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The FileInputStream is closed by copy, not here.
        copy(new FileInputStream(file), out);
        return out.toByteArray();
    }

    /**
     * Closes the input stream when done.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try (InputStream is = new BufferedInputStream(in))
        {
            byte[] buffer = new byte[64 * 1024];
            int count;
            // The loop ends at the -1 that marks the end of the stream.
            while ((count = is.read(buffer)) >= 0)
                out.write(buffer, 0, count);
        }
    }

    /**
     * An unreachable server gives error 1000, a reply that is not JSON gives null.
     */
    private static ServiceResponse sendRequest(String url, JSONObject params, boolean post)
    {
        HttpURLConnection connection = null;
        try
        {
            if (post)
            {
                connection = NetworkUtils.openUrlPOSTConnection(url, getUserAgent(), params);
            }
            else
            {
                connection = createGETConnection(url);
            }

            int code = connection.getResponseCode();
            // Codes below 400, including redirects, read the normal stream; 400 and up read the
            // error stream, which can be null when no body was sent, and then the JSON is an empty
            // object.
            InputStream is = (code < HttpURLConnection.HTTP_BAD_REQUEST) ? connection.getInputStream() : connection.getErrorStream();
            String body = (is != null) ? FileUtils.read(is) : null;
            // A body that is not a JSON object throws JSONException, and the method returns null.
            JSONObject json = (body != null) ? new JSONObject(body) : new JSONObject();

            if (code == HttpURLConnection.HTTP_OK)
                return new ServiceResponse(json);

            _logger.info("Server reply " + code + " for " + url);
            // Example: a 401 reply carrying 3 under kStatusKey and "x" under Message gives
            // errorCode 3 and message "x"; without a status it falls back to GENERAL_ERROR's
            // ordinal, and without Message to an empty string.
            return new ServiceResponse(json.optInt(LoginManagerHelper.kStatusKey, LoginManagerHelper.SERVICE_RESPONSE_CODES.GENERAL_ERROR.ordinal()), json.optString("Message"), json);
        }
        catch (IOException e)
        {
            _logger.error("Request failed: " + url, e);
            // Any IOException, including one thrown while reading the body, ends here as error
            // 1000 with an empty data object.
            return new ServiceResponse(1000, e.getMessage(), new JSONObject());
        }
        catch (JSONException e)
        {
            _logger.error("Invalid reply from " + url, e);
            return null;
        }
        finally
        {
            // Runs on every path, including the returns above, after the body has been read into a
            // string.
            if (connection != null)
                connection.disconnect();
        }
    }
}
