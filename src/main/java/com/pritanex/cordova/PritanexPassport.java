package com.pritanex.cordova;

import com.pritanex.PritanexPassportListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * Pritanex passport class.
 * 
 * Contains logic for actions both from and to PritanexPassport in Javascript
 * 
 */
public class PritanexPassport implements PritanexCordovaInterface
{
	/** Singleton instance */
	private static PritanexPassport instance;
	
	/** Stored passport read callback */
	private CallbackContext passportReadCallback = null;
	
	/**
	 * Private constructor (singleton pattern)
	 */
	private PritanexPassport()
	{
	}

	@Override
	public void handleOnResume()
	{
		// Added on each resume and removed on pause, using the same final listener instance so the
		// removal matches.
		com.pritanex.PritanexPassport.getInstance().addEventListener(
				passportListener);
	}

	@Override
	public void handleOnPause()
	{
		com.pritanex.PritanexPassport.getInstance().removeEventListener(
				passportListener);
	}

	/**
	 * Singleton pattern
	 * 
	 * @return singleton instance
	 */
	public static PritanexPassport getInstance()
	{
		// Unsynchronized lazy creation; assumes single-threaded callers.
		if (instance == null)
		{
			instance = new PritanexPassport();
		}

		return instance;
	}

	@Override
	public boolean execute(String actionId, JSONObject cmd,
			CallbackContext callbackContext)
	{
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

		// Sets a callback for when passport is read
		if (actionId.equals("registerCallback"))
		{
			// Only one read callback is kept; the old one receives a final NO_RESULT.
			passportReadCallback = PritanexPlugin.setCallback(passportReadCallback, callbackContext);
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
				// No catch: if the driver throws, the thread dies and the callback is never
				// answered.
				boolean isPassportSupported = com.pritanex.PritanexPassport.getInstance().isPassportSupported();
				cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, isPassportSupported));
			}
		}.start();
	}
	
	public void clearCallbacks()
	{
		passportReadCallback = PritanexPlugin.clearCallback(passportReadCallback);
	}

	/**
	 * The passport listener for sending the passport data to the callback.
	 */
	private final PritanexPassportListener passportListener = new PritanexPassportListener()
	{
		@Override
		public void passportReadEvent(String passport)
		{
			// Passport reads with no registered callback are discarded.
			CallbackContext callback = passportReadCallback;
			if (callback!= null)
			{
				// keepCallback true keeps the same JS callback alive for every later read.
				callback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.OK,
						true, passport));
			}
		}
	};
}
