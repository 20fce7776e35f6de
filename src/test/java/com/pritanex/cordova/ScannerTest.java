/*
 * Triggers the barcode and prox card scanners with a sled attached and checks the events that
 * follow. Each name in EVENTS is both the suffix of its register command and the callback id it is
 * registered under, so the trigger helper can give the order of events as a string such as
 * "Triggered Scanned Stopped". What the scanner sees is set beforehand with presentBarcode or
 * presentCard; with nothing presented, a trigger times out.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Barcode and prox card scans. */
@RunWith( RobolectricTestRunner.class )
public class ScannerTest
{
	/**
	 * Callback ids and command suffixes at once; their order here is not the order of events.
	 */
	private static final String[] EVENTS = { "Triggered", "Timeout", "Stopped", "Scanned" };

	private static void registerAll( CordovaHost host, String module )
	{
		for ( String event : EVENTS )
		{
			host.exec( module, event, "{\"command\":\"registerCallback" + event + "\"}" );
		}
	}

	/** Triggers, then gives the events' callback ids in the order that they came. */
	private static String trigger( CordovaHost host, String module, boolean enable ) throws InterruptedException
	{
		// from marks where this trigger's results begin, and answered counts earlier trigger
		// answers, so the wait below is for this trigger's own answer at that index.
		int from = host.results( null ).size(), answered = host.results( "trigger" ).size();
		host.exec( module, "trigger", "{\"command\":\"trigger\",\"enable\":" + enable + "}" );
		assertEquals( Status.OK.ordinal(), host.result( "trigger", answered ).status );
		StringBuilder order = new StringBuilder();
		List<CordovaHost.Result> results = host.results( null );
		// Only results recorded by the time the trigger's answer arrives are read, so the events
		// must come before it; each must keep its callback.
		for ( CordovaHost.Result result : results.subList( from, results.size() ) )
		{
			if ( !result.callbackId.equals( "trigger" ) )
			{
				assertTrue( result.keepCallback );
				order.append( result.callbackId ).append( ' ' );
			}
		}
		// Ids joined by single spaces, or an empty string when no event came.
		return order.toString().trim();
	}

	@Test
	public void barcodeTriggerGivesTriggeredScannedStopped() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		registerAll( host, "PritanexBarcode" );
		// A barcode with symbology 2, which the scan reports by name as EAN-13 alongside the
		// number.
		com.pritanex.PritanexBarcode.getInstance().presentBarcode( "4006381333931", 2 );
		assertEquals( "Triggered Scanned Stopped", trigger( host, "PritanexBarcode", true ) );
		JSONObject scan = new JSONObject( host.result( "Scanned", 0 ).message );
		assertEquals( "4006381333931", scan.getString( "data" ) );
		assertEquals( "EAN-13", scan.getString( "symbology" ) );
		assertEquals( 2, scan.getInt( "symbologyInt" ) );
	}

	@Test
	public void proxcardTriggerGivesTheUidAsUnsignedBytes() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		registerAll( host, "PritanexProxcard" );
		// 0xFF and 0x80 come back as 255 and 128, since bytes are unsigned in the JSON array; type
		// 1 is reported as EM4100.
		com.pritanex.PritanexProxcard.getInstance().presentCard( new byte[] { (byte) 0xFF, 0x01, (byte) 0x80 }, 1 );
		assertEquals( "Triggered Scanned Stopped", trigger( host, "PritanexProxcard", true ) );
		JSONObject scan = new JSONObject( host.result( "Scanned", 0 ).message );
		assertEquals( "[255,1,128]", scan.getJSONArray( "data" ).toString() );
		assertEquals( "EM4100", scan.getString( "type" ) );
		assertEquals( 1, scan.getInt( "typeInt" ) );
	}

	@Test
	public void nothingInFrontTimesOutAndDisablingStops() throws Exception
	{
		for ( String module : new String[] { "PritanexBarcode", "PritanexProxcard" } )
		{
			CordovaHost host = CordovaHost.withSled();
			registerAll( host, module );
			// Triggering with nothing presented ends with Timeout before Stopped; disabling gives
			// only Stopped.
			assertEquals( module, "Triggered Timeout Stopped", trigger( host, module, true ) );
			assertEquals( module, "Stopped", trigger( host, module, false ) );
		}
	}

	@Test
	public void registeringAgainEndsTheOldCallbackAndClearingEndsThemAll() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "PritanexBarcode", "old", "{\"command\":\"registerCallbackScanned\"}" );
		host.exec( "PritanexBarcode", "new", "{\"command\":\"registerCallbackScanned\"}" );
		// Registering Scanned again ends the earlier id with a NO_RESULT that does not keep the
		// callback.
		CordovaHost.Result ended = host.result( "old", 0 );
		assertEquals( Status.NO_RESULT.ordinal(), ended.status );
		assertFalse( ended.keepCallback );

		// clearCallbacks ends the newer one the same way, so a later scan reaches no callback and
		// the trigger helper finds no events.
		host.exec( "PritanexBarcode", "clear", "{\"command\":\"clearCallbacks\"}" );
		assertEquals( Status.NO_RESULT.ordinal(), host.result( "new", 0 ).status );
		com.pritanex.PritanexBarcode.getInstance().presentBarcode( "ABC", 0 );
		assertEquals( "", trigger( host, "PritanexBarcode", true ) );
	}

	@Test
	public void triggerWithoutExclusiveAccessAnswersAnError() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// Pausing releases exclusive access, so triggering either scanner fails.
		host.webView.handlePause( false );
		host.exec( "PritanexBarcode", "c1", "{\"command\":\"trigger\",\"enable\":true}" );
		host.exec( "PritanexProxcard", "c2", "{\"command\":\"trigger\",\"enable\":true}" );
		assertTrue( host.result( "c1", 0 ).message.startsWith( "Error: " ) );
		assertTrue( host.result( "c2", 0 ).message.startsWith( "Error: " ) );
	}
}
