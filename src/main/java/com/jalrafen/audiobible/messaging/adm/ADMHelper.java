/*
 * Turns an incoming ADM intent into a flat string map, posts a notification from it and relays it
 * to the current message provider. onMessage first checks the MD5 checksum, then takes the JSON
 * from the "ADM" field inside the "default" extra, or builds it by wrapping all extras under
 * "data". fillData then flattens that "data" object. Both message handler classes call in here.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.jalrafen.audiobible.messaging.FSMessageProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADMHelper
{
	private static final Logger _logger = LoggerFactory.getLogger(ADMLegacyMessageHandler.class);
	protected static Logger getLogger()
	{
		return _logger;
	}

	public static void onMessage(final Context context, final Intent intent) {
		getLogger().info("onMessage: received a message");

		final Bundle extras = intent.getExtras();

		if (extras != null)
		{

			// A checksum mismatch is only logged; the message is still processed.
			verifyMD5Checksum(extras);

			// When present, "default" must be a JSON string whose "ADM" field is itself a JSON
			// string holding a "data" object.
			String message = extras.getString("default");
			try {
				String adm;
				if (message != null)
				{
					JSONObject messageJSON = new JSONObject(message);
					adm = messageJSON.getString("ADM");
				}
				else
				{
					// Without a "default" entry, build the message from the raw extras.

					JSONObject json = new JSONObject();
					JSONObject data = new JSONObject();
					// Example: extras {title: "Hi"} become {"data":{"title":"Hi"}}, so fillData
					// sees the same shape as on the "default" path.
					for (String key : extras.keySet()) {
						data.put(key, extras.get(key));
					}
					json.put("data",data);
					adm = json.toString();
				}

				JSONObject json = new JSONObject(adm);
				HashMap<String, String> data = fillData(json);

				// The notification is posted before relaying, so it appears even when no provider
				// exists.
				FSMessageProvider.sendNotification(context, data);


				FSMessageProvider provider = FSMessageProvider.getProvider();

				if (provider != null) {
					getLogger().info("Relaying message to provider.");
					provider.onMessage(data);
				}
				else {
					getLogger().info("Amazon message provider not available.");
				}

			} catch (JSONException e) {
				// Any parse failure, including a missing "data" object, drops the message with no
				// notification and no relay.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Copies title, body and sound only when non-empty and defaults the icon to "ic_app". Type,
	 * action, value and tracker-tag are always set, using "" when absent. Example: {"title":"Hi"}
	 * gives title=Hi, icon=ic_app and those four keys empty.
	 */
	private static HashMap<String, String> fillData(JSONObject json) throws JSONException {
		JSONObject n = json.getJSONObject("data");
		HashMap<String, String> data = new HashMap<>();

		String title = n.optString("title");
		String body = n.optString("body");
		String icon = n.optString("icon");
		String sound = n.optString("sound");

		if (!TextUtils.isEmpty(title)) {
			data.put("title", title);
		}
		if (!TextUtils.isEmpty(body)) {
			data.put("body", body);
		}

		if (!TextUtils.isEmpty(sound)) {
			data.put("sound", sound);
		}

		//See if there's an icon already specified, if not, fall back to the app icon.
		String iconFilename = data.get("icon");
		if (iconFilename == null && TextUtils.isEmpty(icon)) {
			icon = "ic_app";
		}

		if (!TextUtils.isEmpty(icon)) {
			data.put("icon", icon);
		}


		String action = n.optString("type", "");
		data.put("type", action);

		action = n.optString("action","");
		data.put("action", action);

		String value = n.optString("value", "");
		data.put("value", value);

		String trackerTag = n.optString("tracker-tag", "");
		data.put("tracker-tag", trackerTag);


		return data;
	}

	/**
	 * Checks the MD5 checksum of the received intent and logs a warning on mismatch.
	 *
	 * @param extras
	 *            The intent extras
	 */
	private static void verifyMD5Checksum(final Bundle extras) {
		final Set<String> extrasKey = extras.keySet();
		final Map<String, String> data = new HashMap<>();
		// The calculator's result is compared ignoring surrounding whitespace; with no
		// adm_message_md5 extra, nothing is checked.
		for (final String key : extrasKey) {
			// The checksum and collapse key are not part of the checksummed data
			if (key.equals("adm_message_md5") || key.equals("collapse_key")) {
				continue;
			}
			data.put(key, extras.getString(key));
		}

		final MD5ChecksumCalculator calculator = new MD5ChecksumCalculator();
		final String hash = calculator.calculateChecksum(data);
		final String md5 = extras.getString("adm_message_md5");
		if (md5 != null && !md5.trim().equals(hash.trim())) {
			Log.w("verifyMD5Checksum",
					"SampleADMMessageHandler:onMessage MD5 checksum verification failure. Message received with errors");

		}
	}
}
