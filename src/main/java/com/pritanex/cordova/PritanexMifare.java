/*
 * Routes MIFARE card actions from JavaScript to the driver's com.pritanex.PritanexMifare
 * singleton. The execute method matches the command name and hands the command JSON to one
 * handler, and each handler starts its own thread, reads its arguments, calls the driver and
 * answers the callback exactly once. Byte results go back as JSON arrays via PritanexJSONUtil,
 * calls without a result send plain success, and any exception in a guarded handler becomes an
 * "Error: " string. The class keeps no callbacks or other state beyond its singleton, so nothing
 * is shared between handlers and every call is independent.
 */
package com.pritanex.cordova;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pritanex mifare class.
 * 
 * Contains logic for actions both from and to the module, in Javascript
 * 
 */
public class PritanexMifare implements PritanexCordovaInterface
{
	/** Singleton instance */
	private static PritanexMifare instance;
	
	/**
	 * Private constructor (singleton pattern)
	 */
	private PritanexMifare()
	{
	}

	/**
	 * No listener is registered here, unlike the passport and magstripe modules, so
	 * PritanexPlugin's resume and pause sweeps pass through without effect.
	 */
	@Override
	public void handleOnResume()
	{
		// Nothing to do, no relative activity listener
	}

	@Override
	public void handleOnPause()
	{
		// Nothing to do, no relative activity listener
	}

	/**
	 * Singleton pattern
	 * 
	 * @return singleton instance
	 */
	public static PritanexMifare getInstance()
	{
		if (instance == null)
		{
			instance = new PritanexMifare();
		}

		return instance;
	}

	/**
	 * Returns true as soon as a handler thread is started, before the driver answers; the real
	 * result reaches JavaScript later through the callback. A false return for an unknown name
	 * makes PritanexPlugin log "Unknown action" and report failure to Cordova.
	 */
	@Override
	public boolean execute(String actionId, JSONObject cmd,
			CallbackContext callbackContext)
	{
        if (actionId.equals("isSupported")) 
        {
        	isSupported(callbackContext);
        	return true;
        }
        else if (actionId.equals("selectCard")) 
        {
        	selectCard(callbackContext, cmd);
        	return true;
        }
        else if (actionId.equals("authenticate")) 
        {
        	authenticate(callbackContext, cmd);
        	return true;
        }
        else if (actionId.equals("readBlock")) 
        {
        	readBlock(callbackContext, cmd);
        	return true;
        }
        else if (actionId.equals("writeBlock")) 
        {
        	writeBlock(callbackContext, cmd);
        	return true;
        }
        else if (actionId.equals("loadKey")) 
        {
        	loadKey(callbackContext, cmd);
        	return true;
        }
        else if (actionId.equals("getRandom")) 
        {
        	getRandom(callbackContext, cmd);
        	return true;
        }
        else if (actionId.equals("halt")) 
        {
        	mifareHalt(callbackContext);
        	return true;
        }
        else if (actionId.equals("powerDown")) 
        {
        	powerDown(callbackContext);
        	return true;
        }
		
		
		return false;
	}
	
	private void selectCard(final CallbackContext cbc, final JSONObject cmd)
	{
		// Each handler runs on a new thread so execute can return without waiting on the blocking
		// driver call.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					byte[] data = com.pritanex.PritanexMifare.getInstance().mifareSelectCard();
					JSONArray dataArray = PritanexJSONUtil.byteArrayToJsonArray(data);
					
					cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, dataArray));
				}
				catch(Exception ex)
				{
					// toString gives the exception class plus message, so a missing JSON key
					// arrives in JavaScript as, for example, "Error: org.json.JSONException: No
					// value for mifareKey".
					cbc.error("Error: " + ex.toString());
				}
			}
		}.start();
	}
	
	
	private void isSupported(final CallbackContext cbc)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// The driver's boolean is sent back directly as an OK result.
				boolean isMifareSupported = com.pritanex.PritanexMifare.getInstance().isPritanexMifareSupported();
				cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, isMifareSupported));
			}
		}.start();
	}
	
	private void authenticate(final CallbackContext cbc, final JSONObject args) 
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// optInt falls back to 0 when "block" or "keyType" is absent or not numeric,
					// so a call without them targets block 0 with key type 0.
					int block = args.optInt("block", 0);
					int keyType = args.optInt("keyType", 0);
					// getJSONArray throws when "mifareKey" or "random" is missing, so the driver
					// is never called and the catch sends an error instead.
					byte[] mifareKey = PritanexJSONUtil.jsonArrayToByteArray(args.getJSONArray("mifareKey"));
					byte[] random = PritanexJSONUtil.jsonArrayToByteArray(args.getJSONArray("random"));
					
					// The driver takes key and random first, then block and key type, unlike the
					// order the JSON is read in.
					com.pritanex.PritanexMifare.getInstance().mifareMutualAuth(mifareKey, random, block, keyType);
					cbc.success();
				}
				catch(Exception ex)
				{
					cbc.error("Error: " + ex.toString());
				}
			}
		}.start();
	}
	
	private void readBlock(final CallbackContext cbc, final JSONObject args)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					int block = args.optInt("block", 0);
					// A missing "length" is passed to the driver as 0 without any check here.
					int length = args.optInt("length", 0);
					// optBoolean yields false when the key is absent, so MAC and encryption are
					// off unless JavaScript asks for them.
					boolean requestMac = args.optBoolean("requestMAC");
					boolean requestEncryption = args.optBoolean("requestEncryption");
					
					byte[] response = com.pritanex.PritanexMifare.getInstance().mifareReadBlock(block, length, requestMac, requestEncryption);
					
					JSONArray responseArray = PritanexJSONUtil.byteArrayToJsonArray(response);
					
					cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, responseArray));
				}
				catch(Exception ex)
				{
					cbc.error("Error: " + ex.toString());
				}
			}
		}.start();
	}
	
	private void writeBlock(final CallbackContext cbc, final JSONObject args)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					int block = args.optInt("block", 0);
					boolean requestMac = args.optBoolean("requestMAC");
					boolean requestEncryption = args.optBoolean("requestEncryption");
					// The write data is required; without it the handler reports an error before
					// any write reaches the card.
					byte[] writeData = PritanexJSONUtil.jsonArrayToByteArray(args.getJSONArray("writeData"));
					
					com.pritanex.PritanexMifare.getInstance().mifareWriteBlock(block, writeData, requestMac, requestEncryption);
					cbc.success();
				}
				catch(Exception ex)
				{
					cbc.error("Error: " + ex.toString());
				}
			}
		}.start();
	}
	
	private void loadKey(final CallbackContext cbc, final JSONObject args)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// "isPersistent" defaults to false, while both key byte arrays below are
					// required.
					boolean isPersistent = args.optBoolean("isPersistent");
					byte[] keyRefOID = PritanexJSONUtil.jsonArrayToByteArray(args.getJSONArray("keyRefOID"));
					byte[] keyValue = PritanexJSONUtil.jsonArrayToByteArray(args.getJSONArray("keyValue"));
					
					com.pritanex.PritanexMifare.getInstance().loadKey(isPersistent, keyRefOID, keyValue);
					cbc.success();
				}
				catch(Exception ex)
				{
					cbc.error("Error: " + ex.toString());
				}
			}
		}.start();
	}
	
	private void mifareHalt(final CallbackContext cbc)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					com.pritanex.PritanexMifare.getInstance().mifareHalt();
					cbc.success();
				}
				catch(Exception ex)
				{
					cbc.error("Error: " + ex.toString());
				}
			}
		}.start();
	}
	
	private void getRandom(final CallbackContext cbc, final JSONObject args)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// This action reads "blockIndex", not the "block" key used by authenticate,
					// readBlock and writeBlock.
					int blockIndex = args.optInt("blockIndex", 0);
					int keyType = args.optInt("keyType", 0);
					boolean authenticated = args.optBoolean("authenticated");
					
					byte[] response = com.pritanex.PritanexMifare.getInstance().mifareGetRandom(blockIndex, keyType, authenticated);
					JSONArray responseArray = PritanexJSONUtil.byteArrayToJsonArray(response);
					cbc.sendPluginResult(new PluginResult(PluginResult.Status.OK, responseArray));
				}
				catch(Exception ex)
				{
					cbc.error("Error: " + ex.toString());
				}
			}
		}.start();
	}
	
	private void powerDown(final CallbackContext cbc)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// halt and powerDown take no arguments from the command JSON.
					com.pritanex.PritanexMifare.getInstance().powerDown();
					cbc.success();
				}
				catch(Exception ex)
				{
					cbc.error("Error: " + ex.toString());
				}
			}
		}.start();
	}
}
