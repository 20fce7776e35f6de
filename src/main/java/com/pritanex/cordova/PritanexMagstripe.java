package com.pritanex.cordova;

import com.pritanex.PritanexMagstripeListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pritanex magstripe class.
 * 
 * Contains logic for actions both from and to PritanexMagstripe in Javascript
 * 
 */
public class PritanexMagstripe implements PritanexCordovaInterface
{
	/** Singleton instance */
	private static PritanexMagstripe instance;
	
	/** Stored magstripe read callback */
	private CallbackContext magstripeReadCallback = null;
	
	/** Stored magstripe raw read callback */
	private CallbackContext magstripeRawReadCallback = null;
	
	/**
	 * Private constructor (singleton pattern)
	 */
	private PritanexMagstripe()
	{
	}

	@Override
	public void handleOnResume()
	{
		// Registers on every resume; handleOnPause removes the same listener instance, so the
		// pairing relies on magstripeListener being a single final field.
		com.pritanex.PritanexMagstripe.getInstance().addEventListener(
				magstripeListener);
	}

	@Override
	public void handleOnPause()
	{
		com.pritanex.PritanexMagstripe.getInstance().removeEventListener(
				magstripeListener);
	}

	/**
	 * Singleton pattern
	 * 
	 * @return singleton instance
	 */
	public static PritanexMagstripe getInstance()
	{
		// Unsynchronized lazy creation; correct only while every caller runs on one thread.
		if (instance == null)
		{
			instance = new PritanexMagstripe();
		}

		return instance;
	}

	@Override
	public boolean execute(String actionId, JSONObject cmd,
			CallbackContext callbackContext)
	{
		// Each branch returns true to tell Cordova the action was taken; only unknown commands
		// fall through to false.
		if (actionId.equals("isSupported"))
		{
			isSupported(callbackContext);	// Answered from a background thread
			return true;
		}
		
		if (actionId.equals("clearCallbacks"))
		{
			clearCallbacks();	// Synchronous
			return true;
		}

		// Sets a callback for when magstripe is read
		if (actionId.equals("registerReadCallback"))
		{
			// Replaces any earlier registration; the previous callback gets a final NO_RESULT and
			// is released.
			magstripeReadCallback = PritanexPlugin.setCallback(
					magstripeReadCallback, callbackContext);
			return true;
		}
		
		// Sets a callback for when magstripe is read, delivering raw track bytes
		if (actionId.equals("registerRawReadCallback"))
		{
			magstripeRawReadCallback = PritanexPlugin.setCallback(
					magstripeRawReadCallback, callbackContext);
			return true;
		}
		
		return false;
	}
	
	private void isSupported(final CallbackContext cbc)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// Support is answered from the passport module's query, not a magstripe one, so
				// the result matches PritanexPassport's isSupported.
				boolean isMagstripeSupported = com.pritanex.PritanexPassport.getInstance().isPassportSupported();
				cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, isMagstripeSupported));
			}
		}.start();
	}
	
	public void clearCallbacks()
	{
		magstripeReadCallback = PritanexPlugin.clearCallback(magstripeReadCallback);
		magstripeRawReadCallback = PritanexPlugin.clearCallback(magstripeRawReadCallback);
	}

	/**
	 * The magstripe listeners for sending the magstripe data to the callback.
	 */
	private final PritanexMagstripeListener magstripeListener = new PritanexMagstripeListener()
	{
		@Override
		public void magstripeReadEvent(byte[] track1, byte[] track2,
				byte[] track3)
		{
			// Reads arriving before registration or after clearCallbacks are dropped, not queued.
			CallbackContext callback = magstripeReadCallback;
			if (callback != null)
			{

				JSONObject json = createMagstripeTrackJSONObject(track1,
						track2, track3);

				// A JSON failure is reported as ERROR but keepCallback stays true, so later swipes
				// still reach the same callback.
				if (json == null)
				{
					callback.sendPluginResult(new PritanexPluginResult(
							PluginResult.Status.ERROR, true, "Error creating JSON object."));

					return;
				}

				callback.sendPluginResult(new PritanexPluginResult(
						PluginResult.Status.OK, true, json));
			}
		}

		@Override
		public void magstripeRawReadEvent(byte[] track1, byte[] track2,
				byte[] track3)
		{
			CallbackContext callback = magstripeRawReadCallback;
			if (callback != null)
			{
				JSONObject json = createRawMagstripeTrackJSONObject(track1,
						track2, track3);

				if (json == null)
				{
					callback.sendPluginResult(new PritanexPluginResult(
							PluginResult.Status.ERROR, true, "Error creating JSON object."));

					return;
				}

				callback.sendPluginResult(new PritanexPluginResult(
						PluginResult.Status.OK, true, json));
			}
		}

		private JSONObject createMagstripeTrackJSONObject(byte[] track1,
				byte[] track2, byte[] track3)
		{
			JSONObject json = new JSONObject();

			try
			{
				// Missing tracks are left out of the object rather than sent as null, so JS sees
				// only the keys for tracks that were read.
				if (track1 != null)
				{
					// Decodes with the platform default charset.
					json.put("track1", new String(track1));
				}
				if (track2 != null)
				{
					json.put("track2", new String(track2));
				}
				if (track3 != null)
				{
					json.put("track3", new String(track3));
				}
			}
			catch (JSONException e)
			{
				return null;
			}

			return json;
		}

		private JSONObject createRawMagstripeTrackJSONObject(byte[] track1,
				byte[] track2, byte[] track3)
		{
			JSONObject json = new JSONObject();

			try
			{
				JSONArray jsonA = new JSONArray();
				// As in the text variant, a track that was not read is left out.
				if (track1 != null)
				{
					for (int i = 0; i < track1.length; i++)
						jsonA.put(track1[i]);
					json.put("track1", jsonA);
				}

				if (track2 != null)
				{
					jsonA = new JSONArray();
					for (int i = 0; i < track2.length; i++)
						jsonA.put(track2[i]);
					json.put("track2", jsonA);
				}

				if (track3 != null)
				{
					jsonA = new JSONArray();
					for (int i = 0; i < track3.length; i++)
						jsonA.put(track3[i]);
					json.put("track3", jsonA);
				}
			}
			catch (JSONException e)
			{
				return null;
			}

			return json;
		}
	};
}
