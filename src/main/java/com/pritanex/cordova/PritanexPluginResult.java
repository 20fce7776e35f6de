/*
 * Lets callers set the status, the payload and Cordova's keepCallback flag in one constructor
 * call. Each constructor passes status and payload to the matching PluginResult constructor, then
 * sets the flag. With true, as the read listeners use, the JavaScript callback stays registered
 * for later results; with false it receives its last result.
 */
package com.pritanex.cordova;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extension to PluginResult that sets the keepCallback flag on construction.
 * 
 */
public class PritanexPluginResult extends PluginResult
{
	public PritanexPluginResult(Status status, boolean keepCallback)
	{
		super(status);

		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, String message)
	{
		super(status, message);

		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, JSONObject message)
	{
		super(status, message);

		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, JSONArray message)
	{
		super(status, message);

		setKeepCallback(keepCallback);
	}
	
	public PritanexPluginResult(Status status, boolean keepCallback, int message)
	{
		super(status, message);
	
		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, float message)
	{
		super(status, message);

		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, boolean message)
	{
		super(status, message);

		setKeepCallback(keepCallback);
	}

	public PritanexPluginResult(Status status, boolean keepCallback, byte[] message)
	{
		super(status, message);

		setKeepCallback(keepCallback);
	}

	/**
	 * Here keepCallback comes after the message, not before it as in the other constructors,
	 * because binaryString follows it.
	 */
	public PritanexPluginResult(Status status, byte[] message, boolean keepCallback, boolean binaryString)
	{
		super(status, message, binaryString);

		setKeepCallback(keepCallback);
	}
}
