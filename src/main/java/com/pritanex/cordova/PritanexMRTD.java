/*
 * Bridges the device-level PritanexMRTD reader to Cordova: execute handles a support check, MRZ
 * data reads and one progress callback slot. An inner listener forwards each progress value as an
 * OK result on that slot, and handleOnResume and handleOnPause add and remove the listener on the
 * device singleton. Support checks and MRZ reads run on new threads and answer on the context they
 * were given.
 */
package com.pritanex.cordova;

import com.pritanex.PritanexMRTDProgressListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

//-----------------------------------------------------------------------------

public class PritanexMRTD implements PritanexCordovaInterface
{
	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static PritanexMRTD instance = null;
	
    /**
     * The only slot for progress events; while it is null, progress updates are dropped.
     */
    private CallbackContext mrtdProgressCallback = null;

    //-----------------------------------------------------------------------------

    private PritanexMRTD()
    {
    }

    public static PritanexMRTD getInstance()
    {
        if ( instance == null )
        {
            instance = new PritanexMRTD();
        }

        return instance;
    }

	// mrtd listener -----------------------------------

    private PritanexMRTDProgressListener listener = new PritanexMRTDProgressListener()
    {
        /* (non-Javadoc)
         * @see com.pritanex.PritanexMRTDProgressListener#progressUpdate(int)
         */
        @Override
        public void progressUpdate( int progress )
        {
            // Reading the field once keeps the null check and the send on the same reference.
            CallbackContext callback = mrtdProgressCallback;
            if ( callback != null )
            {
                // progress is passed on unchanged as a bare integer value.
                callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, true, progress ) );
            }
        }
    };

    // -------------------------------------------

    /* (non-Javadoc)
     * @see com.pritanex.cordova.PritanexCordovaInterface#handleOnResume()
     */
    @Override
    public void handleOnResume()
    {
        // register MRTD progress listener
        com.pritanex.PritanexMRTD.getInstance().addEventListener( listener );
    }

    /* (non-Javadoc)
     * @see com.pritanex.cordova.PritanexCordovaInterface#handleOnPause()
     */
    @Override
    public void handleOnPause()
    {
        // unregister MRTD progress listener
        com.pritanex.PritanexMRTD.getInstance().removeEventListener( listener );
    }

    /* (non-Javadoc)
     * @see com.pritanex.cordova.PritanexCordovaInterface#execute(java.lang.String, org.json.JSONObject, org.apache.cordova.CallbackContext)
     */
	@Override
	public boolean execute( String action, JSONObject jsonArgs, CallbackContext context )
    {
        // Four action names are recognised; any other name returns false and nothing is sent on
        // context.
        if ( action.equals( "isSupported" ) )
        {
            isSupported( context );
            return true;
        }
        else if ( action.equals( "clearCallbacks" ) )
        {
            clearCallbacks();
            return true;
        }

        else if ( action.equals( "registerCallbackMRTDProgress" ) )
        {
        	mrtdProgressCallback = PritanexPlugin.setCallback( mrtdProgressCallback, context );
            return true;
        }

        else if ( action.equals( "getDataFromMRZ" ) )
        {
            getDataFromMRZ( context, jsonArgs );
            return true;
        }

        else
        {
            return false;
        }
    }

    // -------------------------------------------

    private void isSupported( final CallbackContext cbc )
    {
        // The support check runs on a new thread and answers with a plain PluginResult carrying a
        // boolean.
        Thread isSupportedThread = new Thread()
        {
            @Override
            public void run()
            {
                boolean isSupported = com.pritanex.PritanexMRTD.getInstance().isPritanexMRTDSupported();
                cbc.sendPluginResult( new PluginResult( PluginResult.Status.OK, isSupported ) );
            }
        };
        isSupportedThread.start();
    }

    private void getDataFromMRZ( final CallbackContext cbc, final JSONObject args )
    {
        Thread getDataFromMRZThread = new Thread()
        {
            @Override
            public void run()
            {
                // Missing keys fall back to defaults: trackData to an empty string and fileID to
                // 0.
                String trackData = args.optString( "trackData", "" );
                int fileID = args.optInt( "fileID", 0 );

                PritanexPlugin.log( "fileID: " + fileID );

                try
                {
                    // The raw bytes of the result are sent as an array of unsigned values from 0
                    // to 255; any exception from the lookup or the conversion goes to cbc.error
                    // instead.
                    JSONArray returnValue = PritanexJSONUtil.byteArrayToJsonArray( com.pritanex.PritanexMRTD.getDataFromMRZ( trackData, fileID ).getRawData() );
                    cbc.sendPluginResult( new PluginResult( PluginResult.Status.OK, returnValue ) );
                }
                catch ( Exception ex )
                {
                    cbc.error( "Error: " + ex.toString() );
                    return;
                }
            }
        };
        getDataFromMRZThread.start();
    }

    private void clearCallbacks()
    {
    	// After this, progressUpdate sends nothing until registerCallbackMRTDProgress runs again.
    	mrtdProgressCallback = PritanexPlugin.clearCallback( mrtdProgressCallback );
    }
}

//-----------------------------------------------------------------------------
