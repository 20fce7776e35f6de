/*
 * Bridges the device barcode scanner to Cordova. execute maps action names to a support check, a
 * trigger request and the filling of four callback slots, and an inner listener turns scanner
 * events into results sent on whichever slot is filled. handleOnResume and handleOnPause add and
 * remove that same listener object on the device-level PritanexBarcode singleton, so events reach
 * JavaScript only between a resume and the next pause. Callback fields are written on the thread
 * that calls execute and read on whatever thread delivers listener events. isSupported and trigger
 * do their device work on fresh threads and answer through the CallbackContext they were given.
 */
package com.pritanex.cordova;

import com.pritanex.PritanexBarcodeListener;
import com.pritanex.PritanexBarcodeSymbology;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------------------

public class PritanexBarcode implements PritanexCordovaInterface
{
    /**
     * Created lazily by getInstance; the private constructor makes that the only way to obtain an
     * object.
     */
    private static PritanexBarcode instance;

    /**
     * One slot per event kind, replaced through PritanexPlugin.setCallback by its register action
     * and reset by clearCallbacks; while a slot is null, that event kind is dropped.
     */
    private CallbackContext triggeredCallback = null;
    private CallbackContext timeoutCallback    = null;
    private CallbackContext stoppedCallback    = null;
    private CallbackContext scannedCallback    = null;
    
    //--------------------------------------------
    
    private PritanexBarcode()
    {
    }
    
    // barcode listener --------------------------------------
    
    private final PritanexBarcodeListener barcodeListener = new PritanexBarcodeListener()
    {
        @Override
        public void barcodeTriggeredEvent()
        {
            // The null check keeps events silent until a triggered callback is registered.
            CallbackContext callback = triggeredCallback;
            if ( callback != null )
            {
                callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, true ) );
            }
        }

        @Override
        public void barcodeTimeoutEvent()
        {
            // Copying the field into a local means the null check and the send use the same
            // reference, even if clearCallbacks replaces the field on another thread in between;
            // every handler here does the same.
            CallbackContext callback = timeoutCallback;
            if ( callback != null )
            {
                callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, true ) );
            }
        }

        @Override
        public void barcodeScanningStopped()
        {
            CallbackContext callback = stoppedCallback;
            if ( callback != null )
            {
                callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, true ) );
            }
        }

        @Override
        public void barcodeScannedEvent( String data, int symbology )
        {
            CallbackContext callback = scannedCallback;
            if ( callback != null )
            {
                JSONObject json = new JSONObject();
                
                try
                {
                    json.put( "data", data );
                    // Both the name looked up from the index and the raw index itself are sent, so
                    // JavaScript can use either form.
                    json.put( "symbology", PritanexBarcodeSymbology.getSymbologyStringFromIndex( symbology ) );
                    json.put( "symbologyInt",  symbology );
                }
                catch ( JSONException e )
                {
                    callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.ERROR, true, "Error creating JSON object." ) );
                }
                
                callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, true, json ) );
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
        // register barcode events
        com.pritanex.PritanexBarcode.getInstance().addEventListener( barcodeListener );        
    }
    
    /* (non-Javadoc)
     * @see com.pritanex.cordova.PritanexCordovaInterface#handleOnPause()
     */
    @Override
    public void handleOnPause()
    {
        // unregister barcode listener
        com.pritanex.PritanexBarcode.getInstance().removeEventListener( barcodeListener );        
    }
    
    /**
     * Creates the bridge on the first call and returns that same object afterwards, so callback
     * slots filled through one call are still there for the listener.
     */
    public static PritanexBarcode getInstance()
    {
        if ( instance == null )
        {
            instance = new PritanexBarcode();
        }
        
        return instance; 
    }

    /* (non-Javadoc)
	 * @see com.pritanex.cordova.PritanexCordovaInterface#execute(java.lang.String, org.json.JSONObject, org.apache.cordova.CallbackContext)
	 */
	@Override
	public boolean execute( String action, JSONObject jsonArgs, CallbackContext context )
    {
        // Returns true for each recognised action name, even when the real answer arrives later on
        // the context, and false for any other name; matching is exact and case-sensitive.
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
        
        else if ( action.equals( "registerCallbackTriggered" ) )
        {
            // Whatever PritanexPlugin.setCallback returns replaces the stored slot, so registering
            // again for the same event keeps only that returned value.
            triggeredCallback = PritanexPlugin.setCallback( triggeredCallback, context );
            return true;
        }
        else if ( action.equals( "registerCallbackTimeout" ) )
        {
            timeoutCallback = PritanexPlugin.setCallback( timeoutCallback, context );
            return true;
        }
        else if ( action.equals( "registerCallbackStopped" ) )
        {
            stoppedCallback = PritanexPlugin.setCallback( stoppedCallback, context );
            return true;
        }
        else if ( action.equals( "registerCallbackScanned" ) )
        {
            scannedCallback = PritanexPlugin.setCallback( scannedCallback, context );
            return true;
        }
        
        else if ( action.equals( "trigger" ) )
        {
            trigger( context, jsonArgs );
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
        // The support query runs off the calling thread so execute returns at once; the boolean
        // answer goes back as a plain Cordova PluginResult.
        Thread isSupportedThread = new Thread()
        {
            @Override
            public void run()
            {
                boolean isSupported = com.pritanex.PritanexBarcode.getInstance().isBarcodeSupported();
                cbc.sendPluginResult( new PluginResult( PluginResult.Status.OK, isSupported ) );
            }
        };
        isSupportedThread.start();
    }
    
    /**
     * Resets all four slots through PritanexPlugin.clearCallback; the listener then sends nothing
     * until a slot is registered again.
     */
    private void clearCallbacks()
    {
        triggeredCallback = PritanexPlugin.clearCallback( triggeredCallback );
        timeoutCallback   = PritanexPlugin.clearCallback( timeoutCallback );
        stoppedCallback   = PritanexPlugin.clearCallback( stoppedCallback );
        scannedCallback   = PritanexPlugin.clearCallback( scannedCallback );
    }
    
    private void trigger( final CallbackContext cbc, final JSONObject args )
    {
        Thread triggerThread = new Thread()
        {
            @Override
            public void run()
            {
                // A missing enable key gives false, so args {} becomes trigger(false) and
                // {"enable": true} becomes trigger(true).
                boolean enable = args.optBoolean( "enable", false );
                
                try 
                {
                    // Any exception, checked or not, goes to cbc.error and returns before success
                    // is sent, so this method replies on the context exactly once.
                    com.pritanex.PritanexBarcode.getInstance().trigger( enable );
                }
                catch ( Exception ex )
                {
                    cbc.error( "Error: " + ex.toString() );
                    return;
                }
                
                cbc.success();
            }
        };
        triggerThread.start();
    }
    
}

//-----------------------------------------------------------------------------
