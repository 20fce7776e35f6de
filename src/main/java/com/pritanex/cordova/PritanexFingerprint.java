/*
 * Bridges fingerprint enrolment, identification, verification, database maintenance and template
 * or image conversion to Cordova. execute dispatches each action name. Device operations other
 * than isSupported parse any needed arguments on the calling thread, then run on a new thread and
 * report only exceptions on the given context. compareTemplates and performImageConversion run
 * inline and answer directly. Template data, image data and user messages reach JavaScript through
 * an inner listener that packs each event into a JSON object and sends it on the matching callback
 * slot, which handleOnResume and handleOnPause attach and detach on the device-level
 * PritanexFingerprint singleton.
 */
package com.pritanex.cordova;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pritanex.PritanexException;
import com.pritanex.PritanexFingerprintListener;
import com.pritanex.PritanexFingerprintUserRecord;

import java.io.ByteArrayOutputStream;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//-----------------------------------------------------------------------------

public class PritanexFingerprint implements PritanexCordovaInterface
{
    /**
     * Created lazily by getInstance and returned on every later call.
     */
    private static PritanexFingerprint instance = null;
	
    /**
     * Each slot receives one event kind from fingerprintListener, and null means that kind is
     * dropped; slots are set by the register actions and reset by clearCallbacks.
     */
    private CallbackContext templateCallback    = null;
    private CallbackContext imageCallback       = null;
	private CallbackContext userMessageCallback = null;
    
    //--------------------------------------------
    
    private PritanexFingerprint()
    {
    }
    
    // fingerprint listener ----------------------------------
    
    private final PritanexFingerprintListener fingerprintListener = new PritanexFingerprintListener()
    {
        /* (non-Javadoc)
		 * @see com.pritanex.PritanexFingerprintListener#imageDataEvent(byte[], int, int, int)
		 */
		@Override
		public void imageDataEvent( byte[] data, int type, int numRows, int numColumns )
		{
			// The field is read once into a local so the null check and the send see the same
			// reference while another thread may be clearing it.
			CallbackContext callback = imageCallback;
			if ( callback != null )
            {
                // A null result means the conversion failed and was already logged; it becomes an
                // ERROR result on the same callback.
                JSONObject json = createImageJSONObject( data, type, numRows, numColumns );
                
                if ( json == null )
                {
                    callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.ERROR, true, "Error creating JSON object." ) );
                    return;
                }
                
                callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, true, json ) );
            }
			            
		}

		/* (non-Javadoc)
		 * @see com.pritanex.PritanexFingerprintListener#templateDataEvent(byte[], int)
		 */
		@Override
		public void templateDataEvent( byte[] data, int type )
		{
			CallbackContext callback = templateCallback;
			if ( callback != null )
            {
				// Template events carry data, a type name and typeInt, which are the keys
				// verifyFingerprint reads back.
				JSONObject json = createTemplateJSONObject( data, type );
                
				if ( json == null )
				{
					callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.ERROR, true, "Error creating JSON object." ) );
					return;
				}
               
				callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, true, json ) );
            }
			
		}

		/* (non-Javadoc)
		 * @see com.pritanex.PritanexFingerprintListener#userMessageEvent(int, int, int, com.pritanex.PritanexFingerprintUserRecord)
		 */
		@Override
		public void userMessageEvent( int index, int current, int total, PritanexFingerprintUserRecord record )
		{
			CallbackContext callback = userMessageCallback;
			if ( callback != null )
            {
				// record may be null; the builder then leaves out the userRecord key instead of
				// failing.
				JSONObject json = createUserMessageJSONObject( index, current, total, record );
                
				if ( json == null )
				{
					callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.ERROR, true, "Error creating JSON object." ) );
					return;
				}
               
				callback.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, true, json ) );
            }
		}
    };
    
    // ---------------------------
    
    /* (non-Javadoc)
     * @see com.pritanex.cordova.PritanexCordovaInterface#handleOnResume()
     */
    @Override
    public void handleOnResume()
    {
        // register fingerprint callback
        com.pritanex.PritanexFingerprint.getInstance().addEventListener( fingerprintListener );        
    }
    
    /* (non-Javadoc)
     * @see com.pritanex.cordova.PritanexCordovaInterface#handleOnPause()
     */
    @Override
    public void handleOnPause()
    {
        // unregister fingerprint callback
        com.pritanex.PritanexFingerprint.getInstance().removeEventListener( fingerprintListener );        
    }
    
    /**
     * Creates the bridge on the first call and then keeps returning it, so the slots filled
     * through execute are the ones the listener reads.
     */
    public static PritanexFingerprint getInstance()
    {
        if ( instance == null )
        {
        	instance = new PritanexFingerprint();
        }
        
        return instance; 
    }

    /* (non-Javadoc)
     * @see com.pritanex.cordova.PritanexCordovaInterface#execute(java.lang.String, org.json.JSONObject, org.apache.cordova.CallbackContext)
     */
    @Override
    public boolean execute( String action, JSONObject jsonArgs, CallbackContext context )
    {
        // True means the action name was recognised, with any result coming later on context; any
        // other name returns false and nothing is sent.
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
        
        else if ( action.equals( "registerTemplateDataCallback" ) )
        {
            // The value returned by PritanexPlugin.setCallback replaces the slot, whatever it held
            // before.
            templateCallback = PritanexPlugin.setCallback( templateCallback, context );
            return true;
        }
        else if ( action.equals( "registerImageDataEventCallback" ) )
        {
            imageCallback = PritanexPlugin.setCallback( imageCallback, context );
            return true;
        }
        else if ( action.equals( "registerUserMessageEventCallback" ) )
        {
            userMessageCallback = PritanexPlugin.setCallback( userMessageCallback, context );
            return true;
        }
        
        else if ( action.equals( "enrolFingerprint" ) )
        {
            enrolFingerprint( context, jsonArgs );
            return true;
        }
        else if ( action.equals( "enrolFingerprintToDatabase" ) )
        {
            enrolFingerprintToDatabase( context, jsonArgs );
            return true;
        }
        else if ( action.equals( "identifyFingerprint" ) )
        {
            identifyFingerprint( context, jsonArgs );
            return true;
        }
        else if ( action.equals( "verifyFingerprint" ) )
        {
            verifyFingerprint( context, jsonArgs );
            return true;
        }
        else if ( action.equals( "clearFingerprintDatabase" ) )
        {
            clearFingerprintDatabase( context, jsonArgs );
            return true;
        }
        else if ( action.equals( "resetFingerprintDatabase" ) )
        {
            resetFingerprintDatabase( context, jsonArgs );
            return true;
        }
        else if ( action.equals( "abort" ) )
        {
            abort( context, jsonArgs );
            return true;
        }
        else if ( action.equals( "convertImageToBase64" ) )
        {
        	// Unlike the device operations above, this action and compareTemplates run on the
        	// calling thread and reply before execute returns.
        	performImageConversion( context, jsonArgs );
        	return true;
        }
        else if ( action.equals( "compareTemplates" ) )
        {
        	compareTemplates( context, jsonArgs );
        	return true;
        }
        else
        {
            return false;
        }
    }
	
	// ---------------------------------------
    
    private void isSupported( final CallbackContext cbc )
    {
        // The support check runs on a new thread, and its boolean answer is sent as a plain
        // PluginResult.
        Thread isSupportedThread = new Thread()
        {
            @Override
            public void run()
            {
                boolean isSupported = com.pritanex.PritanexFingerprint.getInstance().isFingerprintSupported();
                cbc.sendPluginResult( new PluginResult( PluginResult.Status.OK, isSupported ) );
            }
        };
        isSupportedThread.start();
    }
    
    /**
     * Empties all three event slots; the listener drops events until they are registered again.
     */
    private void clearCallbacks()
    {
        templateCallback    = PritanexPlugin.clearCallback( templateCallback );
        imageCallback       = PritanexPlugin.clearCallback( imageCallback );
        userMessageCallback = PritanexPlugin.clearCallback( userMessageCallback );
    }
    
    // fingerprint methods -------------------------------
    
    private void enrolFingerprint( final CallbackContext cbc, final JSONObject args)
    {
        // All four values are read before the worker starts, so a missing or non-integer key fails
        // at once with an ERROR result and no device call is made.
        final int templateType, imageType;
        final int numAcquisitions, numFingers;
        
        try
        {
            templateType    = args.getInt( "templateType" );
            imageType       = args.getInt( "imageType" );
            numAcquisitions = args.getInt( "numAcquisitions" );
            numFingers      = args.getInt( "numFingers" );
        }
        catch( JSONException ex )
        {
            cbc.sendPluginResult( new PritanexPluginResult( PluginResult.Status.ERROR, false, ex.toString() ) );
            return;
        }
        
        Thread enrolFingerprintThread = new Thread()
        {
            @Override
            public void run()
            {
                try 
                {
                    // Only a PritanexException produces a reply on cbc; a normal return sends
                    // nothing here.
                    com.pritanex.PritanexFingerprint.getInstance().enrolFingerprint_v2( templateType, imageType, numAcquisitions, numFingers );
                }
                catch ( PritanexException ex )
                {
                    cbc.error( "Error: " + ex.toString() );
                    return;
                }
            }
        };
        enrolFingerprintThread.start();
    }
    
    private final void enrolFingerprintToDatabase( final CallbackContext cbc, final JSONObject args )
    {
        // userRecord must be an object holding a userID string and a userData array of integers.
        // Each integer keeps only its low 8 bits when packed, so [1, 255] becomes the bytes 0x01
        // and 0xFF.
        final int templateType, imageType, numAcquisitions, numFingers;
        final PritanexFingerprintUserRecord userRecord;
        
        try
        {
            templateType    = args.getInt( "templateType" );
            imageType       = args.getInt( "imageType" );
            numAcquisitions = args.getInt( "numAcquisitions" );
            numFingers      = args.getInt( "numFingers" );
        
            JSONObject jsonUserRecord = args.getJSONObject( "userRecord" );
            String userID = jsonUserRecord.getString( "userID" );
            byte[] userData = PritanexJSONUtil.jsonArrayToByteArray( jsonUserRecord.getJSONArray( "userData" ) );
            userRecord = new PritanexFingerprintUserRecord( userID, userData );
        }
        catch( JSONException ex )
        {
            // Any JSON failure, including one in the nested user record, stops here before a
            // thread is created.
            cbc.sendPluginResult( new PritanexPluginResult( PluginResult.Status.ERROR, false, ex.toString() ) );
            return;
        }
        
        Thread enrolFingerprintToDatabaseThread = new Thread()
        {
            @Override
            public void run()
            {
                try 
                {
                    com.pritanex.PritanexFingerprint.getInstance().enrolFingerprintToDatabase_v2( templateType, imageType, numAcquisitions, numFingers, userRecord );
                }
                catch ( PritanexException ex )
                {
                    cbc.error( "Error: " + ex.toString() );
                    return;
                }
            }
        };
        enrolFingerprintToDatabaseThread.start();
    }
    
    private final void identifyFingerprint( final CallbackContext cbc, final JSONObject args )
    {
        // Identification starts on a new thread, and only a PritanexException produces a reply on
        // cbc.
        Thread identifyFingerprintThread = new Thread()
        {
            @Override
            public void run()
            {
                try 
                {
                    com.pritanex.PritanexFingerprint.getInstance().identifyFingerprint_v2();
                }
                catch ( PritanexException ex )
                {
                    cbc.error( "Error: " + ex.toString() );
                    return;
                }
            }
        };
        identifyFingerprintThread.start();
    }
    
    private final void verifyFingerprint( final CallbackContext cbc, final JSONObject args )
    {
        final byte[] templateData;
        final int templateType;
        
        try
        {       
            // Reads data and typeInt, the keys a template event object carries, so a template
            // received through templateCallback can be passed back unchanged.
            templateData = PritanexJSONUtil.jsonArrayToByteArray( args.getJSONArray( "data" ) );
            templateType = args.getInt( "typeInt" );
        }
        catch( JSONException ex )
        {
            // Unlike enrolFingerprint, argument errors here use cbc.error rather than a
            // PritanexPluginResult.
            cbc.error( "Error: " + ex.toString() );
            return;
        }
        
        Thread verifyFingerprintThread = new Thread()
        {
            @Override
            public void run()
            {
                try 
                {
                    com.pritanex.PritanexFingerprint.getInstance().verifyFingerprint_v2( templateData, templateType );
                }
                catch ( PritanexException ex )
                {
                    cbc.error( "Error: " + ex.toString() );
                    return;
                }
            }
        };
        verifyFingerprintThread.start();
    }
    
    private final void clearFingerprintDatabase( final CallbackContext cbc, final JSONObject args )
    {
        // Clearing, resetting and aborting share one pattern: the device call runs on a new
        // thread, and only a PritanexException is answered, through cbc.error.
        Thread clearFingerprintDatabaseThread = new Thread()
        {
            @Override
            public void run()
            {
                try 
                {
                    com.pritanex.PritanexFingerprint.getInstance().clearFingerprintDatabase();
                }
                catch ( PritanexException ex )
                {
                    cbc.error( "Error: " + ex.toString() );
                    return;
                }
            }
        };
        clearFingerprintDatabaseThread.start();
    }
    
    private final void resetFingerprintDatabase( final CallbackContext cbc, final JSONObject args )
    {
        Thread resetFingerprintDatabaseThread = new Thread()
        {
            @Override
            public void run()
            {
                try 
                {
                	com.pritanex.PritanexFingerprint.getInstance().resetFingerprintDatabase();
                }
                catch ( PritanexException ex )
                {
                    cbc.error( "Error: " + ex.toString() );
                    return;
                }
            }
        };
        resetFingerprintDatabaseThread.start();
    }

    private final void abort( final CallbackContext cbc, final JSONObject args )
    {
        Thread abortThread = new Thread()
        {
            @Override
            public void run()
            {
                try 
                {
                    com.pritanex.PritanexFingerprint.getInstance().abort();
                }
                catch ( PritanexException ex )
                {
                    cbc.error( "Error: " + ex.toString() );
                    return;
                }
            }
        };
        abortThread.start();
    }
    
    /**
     * Runs on the calling thread and answers once: the match result as an OK value, or any
     * exception, whether from JSON or the device, through context.error.
     */
    private final void compareTemplates( CallbackContext context, final JSONObject args )
    {
    	try
    	{
			int templateType = args.getInt( "templateType" );
			
			byte[] inputTemplate = PritanexJSONUtil.jsonArrayToByteArray( args.getJSONArray( "inputTemplate" ) );
			JSONArray jsonTemplateList = args.getJSONArray( "templateList" );
			// The array is sized from the JSON list, so an empty templateList compares against
			// zero records.
			PritanexFingerprintUserRecord[] templateList = new PritanexFingerprintUserRecord[ jsonTemplateList.length() ];
			
			for ( int i = 0; i < templateList.length; i++ )
			{
				// Each element must itself be an array of integers. For templateList [[1,2],[3,4]]
				// the loop builds two records with userData {1,2} and {3,4} and an empty user ID.
				JSONArray template = jsonTemplateList.getJSONArray( i );
				
				byte[] userData = PritanexJSONUtil.jsonArrayToByteArray( template );
				
				templateList[ i ] = new PritanexFingerprintUserRecord( "", userData );
			}
				
			int matchId = com.pritanex.PritanexFingerprint.getInstance().compareTemplates( inputTemplate, templateList, templateType );
			
			context.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, false, matchId ) );
		} 
    	catch ( Exception e ) 
		{
    		context.error( "Error: " + e.toString() );
		}	
    }
    
    /**
     * Expects an object under image with the shape of an image event (numColumns, numRows,
     * typeInt, data), so an object from imageCallback can be converted directly.
     */
    private final void performImageConversion( final CallbackContext context, final JSONObject args )
	{
		try 
		{
			JSONObject image = args.getJSONObject( "image" );
			
			int numColumns = image.getInt( "numColumns" );
			int numRows    = image.getInt( "numRows" );
			int imageType  = image.getInt( "typeInt" );
			
			byte[] rawData = PritanexJSONUtil.jsonArrayToByteArray( image.getJSONArray( "data" ) );
			
			Bitmap bmp = com.pritanex.PritanexFingerprint.getBitmapFromImageData( rawData, imageType, numRows, numColumns );

			// A null bitmap is answered with OK status and a message text in place of the data
			// URI.
			if ( bmp == null )
			{
				context.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, false, "Error: Image type decoding not supported." ) );
			}
			else
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 does not change the output.
				bmp.compress( Bitmap.CompressFormat.PNG, 100, baos );
				byte[] byteArray = baos.toByteArray();
				
				// Base64.DEFAULT inserts line breaks into the encoded text of the data URI.
				String bitmap64 = "data:image/png;base64," + new String( Base64.encode( byteArray, Base64.DEFAULT ) );
				
				context.sendPluginResult( new PritanexPluginResult( PluginResult.Status.OK, false, bitmap64 ) );
			}
		} 
		catch ( Exception e ) 
		{
			// Any failure, from a missing key to decoding, becomes a single error reply.
			context.error( "Error: " + e.toString() );
		}
	}
	
    // ------------------------------------------
    
    private final JSONObject createTemplateJSONObject( byte[] data, int type )
	{
		// Returns null after logging if a JSON put fails, and callers turn that null into an ERROR
		// result; bytes are written as unsigned values from 0 to 255.
		JSONObject json = new JSONObject();
		
		try 
		{
			JSONArray jArray = PritanexJSONUtil.byteArrayToJsonArray( data );
			
			// fill JSON object with data
			json.put( "data", jArray );
			// type holds the name looked up for the index and typeInt the raw index, so JavaScript
			// can use either.
			json.put( "type", com.pritanex.PritanexFingerprint.getTemplateTypeStringFromIndex( type ) );
			json.put( "typeInt", type );
		}
		catch ( JSONException e ) 
		{
			PritanexPlugin.log( e.toString() );
			return null;
		}
		
		return json;
	}

	/**
	 * Catches any Exception, not only JSONException, so a failure in the byte conversion or the
	 * type-name lookup also yields null after logging.
	 */
	private final JSONObject createImageJSONObject( byte[] data, int type, int numRows, int numColumns )
	{
		JSONObject json = new JSONObject();
		
		try 
		{
			JSONArray jArray = PritanexJSONUtil.byteArrayToJsonArray( data );
			
			// fill JSON object with data
			json.put( "data", jArray );
			json.put( "numRows", numRows );
			json.put( "numColumns", numColumns );
			json.put( "type", com.pritanex.PritanexFingerprint.getImageTypeStringFromIndex( type ) );
			json.put( "typeInt", type );
		}
		catch ( Exception e ) 
		{
			PritanexPlugin.log( e.toString() );
			return null;
		}
		
		return json;
	}
	
	private final JSONObject createUserMessageJSONObject( int index, int current, int total, PritanexFingerprintUserRecord record )
	{
		// Builds text, id, number and total from the message index and counters; userRecord is
		// added only when a record is given, and otherwise the key is absent.
		JSONObject json = new JSONObject();
		JSONObject recordJSON = new JSONObject();
		
		try 
		{
			// fill JSON object with data
			json.put( "text", com.pritanex.PritanexFingerprint.getUserMessageStringFromIndex( index ) );
			json.put( "id", index );
			json.put( "number", current );
			json.put( "total", total );
			
			if( record != null )
			{
				// The nested record uses the same userID and userData keys that
				// enrolFingerprintToDatabase reads, with userData given as unsigned byte values.
				JSONArray jArray = PritanexJSONUtil.byteArrayToJsonArray( record.getUserData() );
				recordJSON.put( "userID", record.getDatabaseUserID() );
				recordJSON.put( "userData", jArray );
				
				json.put( "userRecord", recordJSON );
			}
		}
		catch ( Exception e ) 
		{
			PritanexPlugin.log( e.toString() );
			return null;
		}
		
		return json;
	}
	
}

//-----------------------------------------------------------------------------
