/*
 * Connects the app's message-provider framework to ADM. Construction fails unless the ADM class
 * can be loaded. _initialize then checks the manifest, reads the API key, and either starts
 * registration or reports an existing registration id. Later callbacks arrive from the handler
 * classes through onMessage, OnTokenUpdated and OnRegistrationError, and are passed on to the
 * inherited notify methods.
 */
package com.jalrafen.audiobible.messaging.adm;

import android.content.res.AssetManager;

import com.amazon.device.messaging.ADM;
import com.amazon.device.messaging.development.ADMManifest;
import com.jalrafen.audiobible.messaging.FSMessageProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class AmazonMessagingProvider extends FSMessageProvider {

	/**
	 * Set only in the constructor, so any instance that finishes construction has it true.
	 */
	private boolean _bADMSupported;

	@Override
	protected boolean _initialize()
	{
		getLogger().info("initializing");

		if (isADMSupported())
		{
			// Failures in manifest checking or registration are logged, yet initialization is
			// still reported and true returned.
			try {

				ADMManifest.checkManifestAuthoredProperly(getContext());

				String apiKey = getApiKey();
				getLogger().info("Api key is " + (apiKey == null || apiKey.isEmpty() ? "NOT FOUND" : "FOUND"));

				// Now start the registration process
				ADM adm = new ADM(getContext());
				if (adm.isSupported())
				{
					String registrationId = adm.getRegistrationId();
					// A null id means the device is not registered yet. The id later arrives
					// through onRegistered in the handler classes, which calls OnTokenUpdated.
					if (registrationId == null)
					{
						adm.startRegister();
					}
					else {
						getLogger().info("ADM reg id: " + registrationId);
						// false marks an already known id, unlike the refresh that OnTokenUpdated
						// reports.
						notifyProviderDeviceTokenRefreshed(registrationId, false);
					}
				} else {
					getLogger().info("ADM not available on this device!");
				}
			}
			catch (Exception ex)
			{
				getLogger().error("initialization error", ex);
			}

			notifyProviderInitialized();

			return true;
		}
		else
		{
			notifyProviderError("Device messaging not supported.");
			getLogger().error("Device messaging not supported.");
		}

		return false;
	}

	public AmazonMessagingProvider() throws MessageProviderException {
		try {
			Class.forName("com.amazon.device.messaging.ADM");
			_bADMSupported = true;

		} catch (ClassNotFoundException ex) {
			_bADMSupported = false;
			throw new MessageProviderException("ADM not supported on this device.");
		}

		// This object is stored in the inherited _instance field only after the ADM class check
		// has passed.
		_instance = this;
	}

	private boolean isADMSupported()
	{
		return _bADMSupported;
	}

	/**
	 * Returns the first line of assets/api_key.txt, or null when the file can't be read or is
	 * empty. Callers only check the key for presence and never log it.
	 */
	private String getApiKey()
	{
		// Read the API key out of the api_key.txt file in the assets directory.
		String apiKey = null;
		final AssetManager assetManager = getContext().getAssets();
		BufferedReader bin = null;

		try {
			final InputStream inputStream = assetManager.open("api_key.txt");
			bin = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			apiKey = bin.readLine();
		}
		catch (final IOException e) {
			getLogger().error("Unable to load api key.", e);
		}
		finally {
			if (bin != null) {
				try {
					bin.close();
				}
				catch (final IOException e2) {
					getLogger().error("Error closing api key file.", e2);
				}
			}
		}

		return apiKey;
	}

	@Override
	public void shutdown()
	{
		getLogger().info("shutdown");
	}

	@Override
	public void applicationEnteredForeground()
	{
		getLogger().info("applicationEnteredForeground");
	}

	@Override
	public void applicationEnteredBackground()
	{

		getLogger().info("applicationEnteredBackground");
	}

	@Override
	public void onMessage(Map<String, String> map) {
		notifyProviderMessageReceived(map);
	}

	@Override
	public void OnRegistrationError(String error) {
		getLogger().error("Device messaging token registration error : " + error);

	}

	@Override
	public void OnTokenUpdated(String newRegistrationId) {

		notifyProviderDeviceTokenRefreshed(newRegistrationId, true);

	}

	@Override
	public String getToken()
	{
		// A new ADM object is made on each call; null means registration has not completed.
		return new ADM(getContext()).getRegistrationId();
	}

}
