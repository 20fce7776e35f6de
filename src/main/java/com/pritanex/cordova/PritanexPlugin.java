package com.pritanex.cordova;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pritanex.PritanexDriverNotInstalledException;
import com.pritanex.PritanexNotOpenException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pritanex plugin class. 
 * 
 * Handles Cordova's exec() and returns errors up to JS. All actual action 
 * (and action constants) is defined in the inner Pritanex classes.
 * 
 */
public class PritanexPlugin extends CordovaPlugin
{
	/** Log tag */
	private static final String TAG = "PritanexPlugin";

	/** Bridge that receives a copy of every log message */
	private static final CommsDebugBridge cdb = new CommsDebugBridge("");

	/** Holds any fatal error encountered, to return to JS on next exec call */
	private String fatalError = null;
	
	/**
	 * Logs message locally into LogCat, and remotely to communication debug utility.
	 * 
	 * @param str The message to log
	 */
    public static void log(String str) 
    {
        // Logged at error level so messages show up under default LogCat filters.
        Log.e(TAG, TAG + " " + str);
        cdb.log(TAG + " " + str);
    }
    
    /**
     * Used by modules to wrap "register" callbacks. Keeps only one read
     * callback at a time, sending NO_RESULT to any existing one.
     * 
     * @param oldCallback The old, stored Cordova callback context
     * @param newCallback The new Cordova callback context, to overwrite oldCallback
     * @return Returns the newCallback, and sends NO_RESULT plugin result to oldCallback
     */
	public static CallbackContext setCallback(CallbackContext oldCallback, CallbackContext newCallback)
	{
		// keepCallback false on the old callback makes Cordova release it, so it never fires
		// again.
		if (oldCallback != null)
		{
			oldCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.NO_RESULT, false));

		}
		if (newCallback != null)
		{
			// A NO_RESULT with keepCallback true keeps the new JS callback open for later events
			// without calling it now.
			newCallback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.NO_RESULT, true));
		}
		
		return newCallback;
	}
	
	/**
     * Used by modules to wrap "clear callback" function.
     * 
	 * @param callback The Cordova callback to clear
	 * @return Returns null, and sends NO_RESULT plugin result to callback param
	 */
	public static CallbackContext clearCallback(CallbackContext callback)
	{
		if (callback != null)
			callback.sendPluginResult(new PritanexPluginResult(PluginResult.Status.NO_RESULT, false));
		
		// Callers assign this null back to their field, which is what stops later events from
		// being delivered.
		return null;
	}

    @Override
	public void onResume(boolean multitasking)
    {
        super.onResume(multitasking);
        
        handleOnResume();
    }
	
	private void handleOnResume()
	{
		try
		{
			// If any module throws PritanexNotOpenException, the modules after it in this list are
			// skipped, so order decides which ones still attach.
			Pritanex.getInstance().handleOnResume();
			PritanexBarcode.getInstance().handleOnResume();
			PritanexProxcard.getInstance().handleOnResume();
			PritanexPassport.getInstance().handleOnResume();
			PritanexMagstripe.getInstance().handleOnResume();
			PritanexFingerprint.getInstance().handleOnResume();
			PritanexMRTD.getInstance().handleOnResume();
			PritanexUtil.getInstance().handleOnResume();
			PritanexSmartcard.getInstance().handleOnResume();
			PritanexMifare.getInstance().handleOnResume();
		}
		catch (PritanexNotOpenException e)
		{
			// Ignored silently
		}
	}

	@Override
    public void onPause(boolean multitasking) 
    {
    	// Listeners are detached before Cordova's own pause handling runs, the reverse of the
    	// order in onResume.
    	handleOnPause();

    	super.onPause(multitasking);
    }

    private void handleOnPause() 
	{
		try
		{
			// The pause order differs from resume (PritanexUtil last here); a throw skips the
			// remaining modules.
			Pritanex.getInstance().handleOnPause();
			PritanexBarcode.getInstance().handleOnPause();
			PritanexProxcard.getInstance().handleOnPause();
			PritanexPassport.getInstance().handleOnPause();
			PritanexMagstripe.getInstance().handleOnPause();
			PritanexFingerprint.getInstance().handleOnPause();
			PritanexMRTD.getInstance().handleOnPause();
			PritanexSmartcard.getInstance().handleOnPause();
			PritanexMifare.getInstance().handleOnPause();
			PritanexUtil.getInstance().handleOnPause();
		}
		catch (PritanexNotOpenException e)
		{
			// Ignored silently
		}
	}

	@Override
	public void onReset()
    {
        // Not used at the moment
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
        
        Context context = cordova.getActivity();
        
        // Get Android application name
        String appName = "Generic Cordova Application"; // Default

        try
        {
        	PackageManager pm = context.getPackageManager();
        	ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), 0);
        	// Only the label is needed; on any failure the default name is passed to the driver
        	// instead.
        	appName = (String) pm.getApplicationLabel(ai);
        }
        catch (Exception e)
        {
        	log("Could not get application name: " + e.toString());
        }    	
        
        // Attempt to bind to the Pritanex driver
        try
        {
			com.pritanex.Pritanex.open(context, appName);
		}
        catch (PritanexDriverNotInstalledException e)
		{
			log("Could not bind to Pritanex driver: " + e.toString());
			
			// Once set this is never cleared, so every later exec call fails with this message for
			// the life of the plugin.
			fatalError = "Could not bind to Pritanex driver. Pritanex driver is not installed.";
		}
        
        // Forcefully let all modules attach listeners
        handleOnResume();
    }
    
    @Override
	public boolean execute(String action, JSONArray args, CallbackContext context)
    {
    	// If a fatal error has occurred, return it to JS right away
    	if (fatalError != null)
    	{	
    		// Returns true so that Cordova treats the error as delivered rather than as an unknown
    		// action.
    		context.error(fatalError);

    		return true;
    	}

    	JSONObject cmd;
		String command;
    	
    	try
		{
	        // Every call must send a single object with a "command" string as args[0]; anything
	        // else is rejected as an unknown action.
	        cmd = args.getJSONObject(0);
	        command = cmd.getString("command");
		}
		catch (JSONException e)
		{
			log("JSON exception, missing command.");
			return false;
		}
		
    	log("Cordova invoked: " + action);
    	log("Command: " + command);

    	// Constants are set up inside each module. This routes
    	// the request to the appropriate functionality.
    	
    	boolean result = false;
        
    	// The action picks the module and the command picks the operation inside it; a module
    	// returning false for an unknown command also ends up here.
    	if (action.length() > 0)
        {
        	// @formatter:off
            if (action.equals("Pritanex"))
            {
                result = Pritanex.getInstance().execute(command, cmd, context);
            }
            else if (action.equals("PritanexBarcode"))
            {
            	result = PritanexBarcode.getInstance().execute(command, cmd, context);
            }
            else if (action.equals("PritanexProxcard"))
            {
            	result = PritanexProxcard.getInstance().execute(command, cmd, context);
            }
            else if (action.equals("PritanexPassport"))
            {
            	result = PritanexPassport.getInstance().execute(command, cmd, context);
            }
            else if (action.equals("PritanexMagstripe"))
            {
            	result = PritanexMagstripe.getInstance().execute(command, cmd, context);
            }
            else if (action.equals("PritanexFingerprint"))
            {
            	result = PritanexFingerprint.getInstance().execute(command, cmd, context);
            }
            else if (action.equals("PritanexMRTD"))
            {
            	result = PritanexMRTD.getInstance().execute(command, cmd, context);
            }
            else if (action.equals("PritanexSmartcard"))
            {
            	result = PritanexSmartcard.getInstance().execute(command, cmd, context);
            }
            else if (action.equals("PritanexMifare"))
            {
            	result = PritanexMifare.getInstance().execute(command, cmd, context);
            }
            else if (action.equals("PritanexUtil"))
            {
            	result = PritanexUtil.getInstance().execute(command, cmd, context);
            }
            // @formatter:on
            
            if (!result)
            	log("Error: Unknown action.");
        }

    	// False makes Cordova report an invalid action to JS.
    	return result;
   	}
}
