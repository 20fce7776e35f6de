/*
 * These tests check that simulated swipes on the stub passport and magstripe readers reach the
 * Cordova callbacks that scripts register. Each test builds a CordovaHost with a sled and
 * registers callbacks by calling exec with a callback id and a JSON command. It then swipes
 * through the stub's singleton and reads the results that the host recorded under each callback
 * id.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Passport and magstripe swipes. */
@RunWith( RobolectricTestRunner.class )
public class SwipeTest
{
	/**
	 * Two MRZ lines joined by a newline; the callback is expected to get exactly this text,
	 * newline included.
	 */
	private static final String MRZ = "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<\nL898902C36UTO7408122F1204159ZE184226B<<<<<10";

	private static byte[] bytes( String text )
	{
		// US-ASCII gives one byte per character, so the 25-character track 1 becomes a JSON array
		// of 25 numbers in the raw result.
		return text.getBytes( StandardCharsets.US_ASCII );
	}

	@Test
	public void eachSwipedPassportReachesTheCallbackUntilCleared() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "PritanexPassport", "read", "{\"command\":\"registerCallback\"}" );
		com.pritanex.PritanexPassport.getInstance().swipePassport( MRZ );
		assertEquals( MRZ, host.result( "read", 0 ).message );
		// keepCallback must be true so that the read callback stays open for later swipes.
		assertTrue( host.result( "read", 0 ).keepCallback );

		host.exec( "PritanexPassport", "clear", "{\"command\":\"clearCallbacks\"}" );
		com.pritanex.PritanexPassport.getInstance().swipePassport( MRZ );
		// Counts every result posted to the read id across the registration, both swipes and the
		// clear.
		assertEquals( 2, host.results( "read" ).size() );
	}

	@Test
	public void aSwipedCardGivesItsTracksAsTextAndAsBytes() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "PritanexMagstripe", "text", "{\"command\":\"registerReadCallback\"}" );
		host.exec( "PritanexMagstripe", "raw", "{\"command\":\"registerRawReadCallback\"}" );
		com.pritanex.PritanexMagstripe.getInstance().swipeCard( bytes( "%B4111^DOE/J^25121010000?" ), bytes( ";4111=2512101?" ), bytes( ";0123?" ) );

		// The text callback gets one JSON object with one string per track, keyed track1 to
		// track3.
		JSONObject text = new JSONObject( host.result( "text", 0 ).message );
		assertEquals( "%B4111^DOE/J^25121010000?", text.getString( "track1" ) );
		assertEquals( ";4111=2512101?", text.getString( "track2" ) );
		assertEquals( ";0123?", text.getString( "track3" ) );
		JSONObject raw = new JSONObject( host.result( "raw", 0 ).message );
		// The raw callback gives each track as an array of byte values; here 59, 48 to 51 and 63
		// are the ASCII codes of ";0123?".
		assertEquals( "[59,48,49,50,51,63]", raw.getJSONArray( "track3" ).toString() );
		assertEquals( 25, raw.getJSONArray( "track1" ).length() );
	}

	@Test
	public void aCardWithoutTrack3ReachesBothCallbacksWithoutIt() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "PritanexMagstripe", "text", "{\"command\":\"registerReadCallback\"}" );
		host.exec( "PritanexMagstripe", "raw", "{\"command\":\"registerRawReadCallback\"}" );
		// A null track stands for a card with nothing on track 3.
		com.pritanex.PritanexMagstripe.getInstance().swipeCard( bytes( "%B4111^DOE/J^25121010000?" ), bytes( ";4111=2512101?" ), null );

		for ( String callbackId : new String[] { "text", "raw" } )
		{
			JSONObject tracks = new JSONObject( host.result( callbackId, 0 ).message );
			assertTrue( tracks.has( "track2" ) );
			// The missing track is left out as a key in both payloads, rather than sent as null or
			// empty.
			assertTrue( !tracks.has( "track3" ) );
		}
	}
}
