/*
 * Runs the fingerprint module against a finger image put on the sensor through
 * PritanexFingerprint.getInstance().placeFinger, with the template, image and user-message
 * callbacks registered under those ids. Enrolment, identification and verification report through
 * these callbacks rather than through the command's own id, so checks read the nth result of a
 * callback id with result, which waits up to five seconds. Message indices count within one host:
 * enrolling with two acquisitions gives messages 0 and 1 to place the finger and 2 when done, and
 * each later command adds the next.
 */
package com.pritanex.cordova;

import static com.pritanex.PritanexFingerprint.MESSAGE_ABORTED;
import static com.pritanex.PritanexFingerprint.MESSAGE_ENROLMENT_DONE;
import static com.pritanex.PritanexFingerprint.MESSAGE_MATCH;
import static com.pritanex.PritanexFingerprint.MESSAGE_NO_MATCH;
import static com.pritanex.PritanexFingerprint.MESSAGE_PLACE_FINGER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Enrol, identify and verify; compare templates; fingerprint image to PNG. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class FingerprintTest
{
	/**
	 * Two acquisitions of one finger with template type 0 and image type 0, spliced into a command
	 * object after its command field.
	 */
	private static final String ENROL = "\"templateType\":0,\"imageType\":0,\"numAcquisitions\":2,\"numFingers\":1";

	/**
	 * Each test gets a new host, so its callback ids start with no results; the finger is placed
	 * after the callbacks are registered.
	 */
	private static CordovaHost hostWithCallbacks( int finger ) throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "PritanexFingerprint", "template", "{\"command\":\"registerTemplateDataCallback\"}" );
		host.exec( "PritanexFingerprint", "image", "{\"command\":\"registerImageDataEventCallback\"}" );
		host.exec( "PritanexFingerprint", "message", "{\"command\":\"registerUserMessageEventCallback\"}" );
		placeFinger( finger );
		return host;
	}

	/** A 4 x 3 grey image that differs from finger to finger. */
	private static void placeFinger( int finger )
	{
		byte[] image = new byte[ 12 ];
		for ( int i = 0; i < image.length; i++ )
		{
			// Finger 1 gives 40, 60, up to 260, which wraps to 4 in a byte; finger 2 starts at 80,
			// so fingers 1 and 2 give different images.
			image[ i ] = (byte) ( finger * 40 + i * 20 );
		}
		// Three rows of four columns, matching numRows 3 and numColumns 4 in the image events.
		com.pritanex.PritanexFingerprint.getInstance().placeFinger( image, 3, 4 );
	}

	private static JSONObject json( CordovaHost host, String callbackId, int index ) throws Exception
	{
		// If no such result comes within five seconds, result gives null and this throws a
		// NullPointerException.
		return new JSONObject( host.result( callbackId, index ).message );
	}

	@Test
	public void enrolGivesMessagesImagesAndATemplate() throws Exception
	{
		CordovaHost host = hostWithCallbacks( 1 );
		host.exec( "PritanexFingerprint", "enrol", "{\"command\":\"enrolFingerprint\"," + ENROL + "}" );
		// The template is a JSON object with 32 data bytes and type 0, named ISO 19794-2.
		JSONObject template = json( host, "template", 0 );
		assertEquals( 32, template.getJSONArray( "data" ).length() );
		assertEquals( 0, template.getInt( "typeInt" ) );
		assertEquals( "ISO 19794-2", template.getString( "type" ) );
		// Message 1 is the second request to place the finger, numbered 2 of total 2.
		JSONObject message = json( host, "message", 1 );
		assertEquals( MESSAGE_PLACE_FINGER, message.getInt( "id" ) );
		assertEquals( "Place finger on the sensor", message.getString( "text" ) );
		assertEquals( 2, message.getInt( "number" ) );
		assertEquals( 2, message.getInt( "total" ) );
		// Image 1 is the second acquisition: 3 rows, 4 columns and 12 bytes of raw grey.
		JSONObject image = json( host, "image", 1 );
		assertEquals( 3, image.getInt( "numRows" ) );
		assertEquals( 4, image.getInt( "numColumns" ) );
		assertEquals( 12, image.getJSONArray( "data" ).length() );
		assertEquals( "Raw 8-bit grey", image.getString( "type" ) );
		// Nothing the page would see arrived under the enrol id itself; all output went to the
		// registered callbacks.
		assertEquals( 0, host.results( "enrol" ).size() );
	}

	@Test
	public void enrolErrors() throws Exception
	{
		CordovaHost host = hostWithCallbacks( 1 );
		// A missing argument is answered at once.
		host.exec( "PritanexFingerprint", "c1", "{\"command\":\"enrolFingerprint\",\"templateType\":0}" );
		// A missing argument gives an ERROR straight away, so results is read without waiting;
		// enrolling to the database without a userRecord does the same.
		assertEquals( Status.ERROR.ordinal(), host.results( "c1" ).get( 0 ).status );
		host.exec( "PritanexFingerprint", "c2", "{\"command\":\"enrolFingerprintToDatabase\"," + ENROL + "}" );
		assertEquals( Status.ERROR.ordinal(), host.results( "c2" ).get( 0 ).status );

		// With no finger on the sensor the enrolment itself fails; that answer comes later, so
		// result waits for it.
		com.pritanex.PritanexFingerprint.getInstance().liftFinger();
		host.exec( "PritanexFingerprint", "c3", "{\"command\":\"enrolFingerprint\"," + ENROL + "}" );
		assertTrue( host.result( "c3", 0 ).message.startsWith( "Error: " ) );
	}

	@Test
	public void identifyFindsTheEnrolledUserUntilTheDatabaseIsClearedOrReset() throws Exception
	{
		// The same scenario runs once for each way of emptying the database, each time on a new
		// host.
		for ( String emptying : new String[] { "clearFingerprintDatabase", "resetFingerprintDatabase" } )
		{
			CordovaHost host = hostWithCallbacks( 1 );
			// The userRecord carries a userID and user data bytes; identify gives both back on a
			// match.
			host.exec( "PritanexFingerprint", "enrol", "{\"command\":\"enrolFingerprintToDatabase\"," + ENROL
					+ ",\"userRecord\":{\"userID\":\"anna\",\"userData\":[1,2,255]}}" );
			// Message 2 is the end of enrolment, after the two place-finger requests.
			assertEquals( MESSAGE_ENROLMENT_DONE, json( host, "message", 2 ).getInt( "id" ) );

			host.exec( "PritanexFingerprint", "identify", "{\"command\":\"identifyFingerprint\"}" );
			// Identifying the same finger gives MATCH as message 3, with the enrolled user record.
			JSONObject match = json( host, "message", 3 );
			assertEquals( MESSAGE_MATCH, match.getInt( "id" ) );
			assertEquals( "anna", match.getJSONObject( "userRecord" ).getString( "userID" ) );
			assertEquals( "[1,2,255]", match.getJSONObject( "userRecord" ).getJSONArray( "userData" ).toString() );

			// Finger 2's image does not match: message 4 is NO_MATCH and has no userRecord.
			placeFinger( 2 );
			host.exec( "PritanexFingerprint", "identify", "{\"command\":\"identifyFingerprint\"}" );
			JSONObject noMatch = json( host, "message", 4 );
			assertEquals( MESSAGE_NO_MATCH, noMatch.getInt( "id" ) );
			assertFalse( noMatch.has( "userRecord" ) );

			// Finger 1 goes back on the sensor, so the NO_MATCH that follows comes from the
			// emptied database and not from a different finger.
			placeFinger( 1 );
			host.exec( "PritanexFingerprint", "empty", "{\"command\":\"" + emptying + "\"}" );
			// The empty command's answer is not awaited; the pause gives it time to finish before
			// identify runs.
			Thread.sleep( 500 );
			host.exec( "PritanexFingerprint", "identify", "{\"command\":\"identifyFingerprint\"}" );
			// Message 5 must be NO_MATCH; the command's name is the assertion text.
			assertEquals( emptying, MESSAGE_NO_MATCH, json( host, "message", 5 ).getInt( "id" ) );
		}
	}

	@Test
	public void verifyMatchesTheTemplateOfTheSameFingerOnly() throws Exception
	{
		CordovaHost host = hostWithCallbacks( 1 );
		host.exec( "PritanexFingerprint", "enrol", "{\"command\":\"enrolFingerprint\"," + ENROL + "}" );
		// Dropping the opening brace of the template object lets its fields follow the command
		// field inside one JSON object, which works only while the template holds no nested
		// object.
		String template = host.result( "template", 0 ).message.replace( "{", "" );
		host.exec( "PritanexFingerprint", "verify", "{\"command\":\"verifyFingerprint\"," + template );
		// Message 2 comes after the two place-finger messages of enrolment.
		assertEquals( MESSAGE_MATCH, json( host, "message", 2 ).getInt( "id" ) );
		// With finger 2 on the sensor the same template gives NO_MATCH as message 3.
		placeFinger( 2 );
		host.exec( "PritanexFingerprint", "verify", "{\"command\":\"verifyFingerprint\"," + template );
		assertEquals( MESSAGE_NO_MATCH, json( host, "message", 3 ).getInt( "id" ) );
	}

	@Test
	public void abortAndClearCallbacks() throws Exception
	{
		CordovaHost host = hostWithCallbacks( 1 );
		host.exec( "PritanexFingerprint", "abort", "{\"command\":\"abort\"}" );
		// Aborting reports ABORTED as the first message.
		assertEquals( MESSAGE_ABORTED, json( host, "message", 0 ).getInt( "id" ) );

		// Clearing ends the message callback with a NO_RESULT that does not keep the callback,
		// which CordovaHost records; after the pause the second abort has added nothing, leaving
		// two results.
		host.exec( "PritanexFingerprint", "clear", "{\"command\":\"clearCallbacks\"}" );
		host.exec( "PritanexFingerprint", "abort", "{\"command\":\"abort\"}" );
		Thread.sleep( 500 );
		assertEquals( 2, host.results( "message" ).size() );
		assertEquals( Status.NO_RESULT.ordinal(), host.results( "message" ).get( 1 ).status );
	}

	@Test
	public void compareTemplatesAnswersTheIndexOfTheMatch() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// The answer is the index of the matching template in templateList: [3,4] is at index 1,
		// and [5,6], found nowhere, gives -1.
		String compare = "{\"command\":\"compareTemplates\",\"templateType\":0,\"templateList\":[[1,2],[3,4]],\"inputTemplate\":";
		host.exec( "PritanexFingerprint", "c1", compare + "[3,4]}" );
		host.exec( "PritanexFingerprint", "c2", compare + "[5,6]}" );
		// A templateList that is not a list of templates fails.
		host.exec( "PritanexFingerprint", "c3", "{\"command\":\"compareTemplates\",\"templateType\":0,\"inputTemplate\":[1],\"templateList\":[1]}" );
		assertEquals( "1", host.result( "c1", 0 ).message );
		assertEquals( "-1", host.result( "c2", 0 ).message );
		assertTrue( host.result( "c3", 0 ).message.startsWith( "Error: " ) );
	}

	@Test
	public void anImageFromAnImageEventBecomesAPng() throws Exception
	{
		CordovaHost host = hostWithCallbacks( 1 );
		host.exec( "PritanexFingerprint", "enrol", "{\"command\":\"enrolFingerprint\"," + ENROL + "}" );
		// The first image event's JSON is passed back unchanged as the image argument.
		String image = host.result( "image", 0 ).message;
		host.exec( "PritanexFingerprint", "png", "{\"command\":\"convertImageToBase64\",\"image\":" + image + "}" );
		String uri = host.result( "png", 0 ).message;
		// The answer is a PNG data URI; decoding the part after the comma gives a bitmap 4 wide
		// and 3 high, from the 3 rows of 4 columns.
		assertTrue( uri.startsWith( "data:image/png;base64," ) );
		byte[] png = Base64.decode( uri.substring( uri.indexOf( ',' ) + 1 ), Base64.DEFAULT );
		Bitmap bitmap = BitmapFactory.decodeByteArray( png, 0, png.length );
		assertEquals( 4, bitmap.getWidth() );
		assertEquals( 3, bitmap.getHeight() );

		// With typeInt changed to 1 the conversion is refused, yet the status is OK: the error is
		// only in the message text.
		host.exec( "PritanexFingerprint", "wsq", "{\"command\":\"convertImageToBase64\",\"image\":" + image.replace( "\"typeInt\":0", "\"typeInt\":1" ) + "}" );
		assertEquals( Status.OK.ordinal(), host.result( "wsq", 0 ).status );
		assertEquals( "Error: Image type decoding not supported.", host.result( "wsq", 0 ).message );
	}
}
