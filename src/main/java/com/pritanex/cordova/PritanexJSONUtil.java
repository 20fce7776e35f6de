/*
 * Converts between byte arrays and JSON arrays of integers for the bridges: outgoing bytes become
 * unsigned values from 0 to 255, and incoming integers keep only their low 8 bits.
 */
package com.pritanex.cordova;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;

//-----------------------------------------------------------------------------

public class PritanexJSONUtil
{
	public static byte[] jsonArrayToByteArray( JSONArray jsonArray ) throws JSONException
	{
		ByteArrayOutputStream bArray = new ByteArrayOutputStream();
		
		for ( int i = 0; i < jsonArray.length(); i++ )
		{
			// write keeps only the low 8 bits, so 256 becomes 0 and -1 becomes 255; a non-numeric
			// element makes getInt throw JSONException.
			bArray.write( jsonArray.getInt( i ) );
		}

		return bArray.toByteArray();
	}
	
	public static JSONArray byteArrayToJsonArray( byte[] byteArray )
	{
		JSONArray jsonArray = new JSONArray();
		
		for ( int i = 0; i < byteArray.length; i++ )
		{
			jsonArray.put( unsigned( byteArray[ i ] ) );
		}
		
		return jsonArray;
	}

	public static int unsigned( byte b )
	{
		// Masking turns (byte)-1 into 255 instead of -1.
		return b & 0xFF;
	}
}

//-----------------------------------------------------------------------------
