/*
 * Service-style ADM callback receiver. Messages go to ADMHelper with this handler as the Context.
 * Registration ids and errors go to the current FSMessageProvider when one exists, and otherwise
 * are only logged.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.Intent;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.jalrafen.audiobible.messaging.FSMessageProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ADMLegacyMessageHandler extends ADMMessageHandlerBase
{
	private static final Logger _logger = LoggerFactory.getLogger(ADMLegacyMessageHandler.class);
	protected static Logger getLogger()
	{
		return _logger;
	}

	public ADMLegacyMessageHandler()
	{
		super(ADMLegacyMessageHandler.class.getName());
	}

	@Override
	protected void onMessage(Intent intent)
	{
		// ADMHelper ignores intents that carry no extras.
		ADMHelper.onMessage(this, intent);
	}

	@Override
	protected void onRegistrationError(final String error)
	{
		getLogger().error("onRegistrationError: " + error);

		FSMessageProvider provider = FSMessageProvider.getProvider();

		if (provider != null) {
			provider.OnRegistrationError(error);
		}
	}

	@Override
	protected void onRegistered(final String newRegistrationId)
	{
		getLogger().info("onRegistered: " + newRegistrationId);

		FSMessageProvider provider = FSMessageProvider.getProvider();

		if (provider != null) {
			// A newly issued id reaches the provider here after
			// AmazonMessagingProvider._initialize called startRegister.
			provider.OnTokenUpdated(newRegistrationId);
		}
	}

	@Override
	protected void onUnregistered(final String s)
	{
		getLogger().info("onUnregistered: " + s);

		FSMessageProvider.getProvider();
	}
}
