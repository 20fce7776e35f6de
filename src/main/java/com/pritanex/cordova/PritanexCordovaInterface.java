/*
 * Common contract for the feature bridges: execute dispatches a named action with JSON arguments,
 * and handleOnResume and handleOnPause attach and detach device listeners.
 */
package com.pritanex.cordova;

import org.apache.cordova.CallbackContext;
import org.json.JSONObject;

//-----------------------------------------------------------------------------

public interface PritanexCordovaInterface
{
	boolean execute( String action, JSONObject jsonArgs, CallbackContext context );
    public void handleOnResume();
    public void handleOnPause();
}

//-----------------------------------------------------------------------------
