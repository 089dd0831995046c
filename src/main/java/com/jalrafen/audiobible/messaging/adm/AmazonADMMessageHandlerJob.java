/*
 * Job-based counterpart of ADMLegacyMessageHandler that receives the Context with each callback
 * instead of being one. Messages are passed to ADMHelper. Registration ids and errors are
 * forwarded to the current FSMessageProvider when one exists, and otherwise are only logged.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.Context;
import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerJobBase;
import com.jalrafen.audiobible.messaging.FSMessageProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonADMMessageHandlerJob extends ADMMessageHandlerJobBase
{
	private static final Logger _logger = LoggerFactory.getLogger(ADMLegacyMessageHandler.class);
	protected static Logger getLogger()
	{
		return _logger;
	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		// Parsing, checksum logging, notification and provider relay all happen in ADMHelper, so
		// both handlers behave alike.
		ADMHelper.onMessage(context, intent);
	}

	@Override
	protected void onRegistrationError(Context context, final String error)
	{
		getLogger().error("onRegistrationError: " + error);

		FSMessageProvider provider = FSMessageProvider.getProvider();

		if (provider != null) {
			provider.OnRegistrationError(error);
		}
	}

	@Override
	protected void onRegistered(Context context, final String newRegistrationId)
	{
		getLogger().info("onRegistered: " + newRegistrationId);

		FSMessageProvider provider = FSMessageProvider.getProvider();

		if (provider != null) {
			// Passed on as a refresh, which the provider reports with its second argument true.
			provider.OnTokenUpdated(newRegistrationId);
		}
	}

	@Override
	protected void onUnregistered(Context context, final String s)
	{
		getLogger().info("onUnregistered: " + s);

		FSMessageProvider.getProvider();
	}

}
