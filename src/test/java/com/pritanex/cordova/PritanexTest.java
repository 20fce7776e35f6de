/*
 * Exercises the Pritanex module's own commands with a sled attached by CordovaHost.withSled: the
 * exclusive-access, connection and button callbacks, device facts and preferences. Events are
 * raised through Pritanex.getInstance(), with takeExclusiveAccess, detachSled, attachSled and
 * pressButton, and each one lands as the next result under the callback's id. In the
 * exclusive-access test, clearing a callback adds one NO_RESULT, after which further events add
 * nothing; the connection and button counts likewise include one result from the clear.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Pritanex module's access, connection, buttons, device facts and preferences. */
@RunWith( RobolectricTestRunner.class )
public class PritanexTest
{
	@Test
	public void exclusiveAccessStateIsReplayedThenFollowsLostAndAcquiredEvents() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "Pritanex", "access", "{\"command\":\"registerExclusiveAccessCallback\"}" );
		// Registering sends the current state at once: true, with keepCallback set so that later
		// events reach the same id.
		assertEquals( "true", host.result( "access", 0 ).message );
		assertTrue( host.result( "access", 0 ).keepCallback );

		// Another package taking exclusive access sends false; resuming the web view takes access
		// back and sends true.
		com.pritanex.Pritanex.getInstance().takeExclusiveAccess( "com.example.other" );
		assertEquals( "false", host.result( "access", 1 ).message );
		host.webView.handleResume( false );
		assertEquals( "true", host.result( "access", 2 ).message );

		// The clear ends the callback with a NO_RESULT as result 3; another package taking access
		// afterwards adds nothing, so the count stays at 4.
		host.exec( "Pritanex", "clear", "{\"command\":\"clearExclusiveAccessCallback\"}" );
		assertEquals( Status.NO_RESULT.ordinal(), host.result( "access", 3 ).status );
		com.pritanex.Pritanex.getInstance().takeExclusiveAccess( "com.example.other" );
		assertEquals( 4, host.results( "access" ).size() );
	}

	@Test
	public void connectionCallbackFollowsTheSledUntilCleared() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "Pritanex", "conn", "{\"command\":\"registerConnectionCallback\"}" );
		com.pritanex.Pritanex.getInstance().detachSled();
		// Result 0 comes from the detach, so registering sent no current state here, unlike the
		// exclusive-access callback.
		assertEquals( "false", host.result( "conn", 0 ).message );
		assertEquals( "false", host.call( "Pritanex", "{\"command\":\"isConnected\"}" ).message );
		// Attaching a sled again sends true as result 1.
		com.pritanex.Pritanex.getInstance().attachSled( "PX-200", "2", "1", "A", 50 );
		assertEquals( "true", host.result( "conn", 1 ).message );
		assertEquals( "true", host.call( "Pritanex", "{\"command\":\"isConnected\"}" ).message );

		host.exec( "Pritanex", "clear", "{\"command\":\"clearConnectionCallback\"}" );
		com.pritanex.Pritanex.getInstance().detachSled();
		// Two events plus the result of the clear make three; the detach after the clear adds
		// none.
		assertEquals( 3, host.results( "conn" ).size() );
	}

	@Test
	public void eachButtonCallbackGetsOnlyItsOwnButton() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "Pritanex", "left", "{\"command\":\"registerLeftButtonCallback\"}" );
		host.exec( "Pritanex", "right", "{\"command\":\"registerRightButtonCallback\"}" );
		// pressButton's first argument picks the left button when true, and the second is whether
		// it is pressed, as the results below show.
		com.pritanex.Pritanex.getInstance().pressButton( true, true );
		assertEquals( "true", host.result( "left", 0 ).message );
		// The state getters follow the presses: left pressed, right not.
		assertEquals( "true", host.call( "Pritanex", "{\"command\":\"getLeftButtonState\"}" ).message );
		assertEquals( "false", host.call( "Pritanex", "{\"command\":\"getRightButtonState\"}" ).message );
		com.pritanex.Pritanex.getInstance().pressButton( true, false );
		assertEquals( "false", host.result( "left", 1 ).message );
		// Releasing the left button reaches only the left callback; the right one is still empty.
		assertEquals( 0, host.results( "right" ).size() );
		com.pritanex.Pritanex.getInstance().pressButton( false, true );
		assertEquals( "true", host.result( "right", 0 ).message );

		host.exec( "Pritanex", "clear", "{\"command\":\"clearButtonCallbacks\"}" );
		com.pritanex.Pritanex.getInstance().pressButton( true, true );
		// After the clear, a left press leaves three results: the press, the release and the
		// clear's own result.
		assertEquals( 3, host.results( "left" ).size() );
	}

	@Test
	public void deviceFactsComeFromTheAttachedSled() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// Each value is what withSled passed to attachSled: model PX-100, serial PX100-000123,
		// firmware 2.4.1, hardware rev C and battery 87; the driver version does not come from the
		// sled.
		assertEquals( "87", host.call( "Pritanex", "{\"command\":\"getBatteryLevel\"}" ).message );
		assertEquals( "2.4.1", host.call( "Pritanex", "{\"command\":\"getFirmwareVersion\"}" ).message );
		assertEquals( "rev C", host.call( "Pritanex", "{\"command\":\"getHardwareVersion\"}" ).message );
		assertEquals( "PX-100", host.call( "Pritanex", "{\"command\":\"getModel\"}" ).message );
		assertEquals( "PX100-000123", host.call( "Pritanex", "{\"command\":\"getSerialNumber\"}" ).message );
		assertEquals( "stand-in 1.0", host.call( "Pritanex", "{\"command\":\"getDriverVersion\"}" ).message );

		com.pritanex.Pritanex.getInstance().detachSled();
		// With the sled detached, device facts fail.
		assertTrue( host.call( "Pritanex", "{\"command\":\"getModel\"}" ).message.startsWith( "Error: " ) );
	}

	@Test
	public void preferencesAreSetReadAndKeptOnceSaved() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		assertEquals( "OK", host.call( "Pritanex", "{\"command\":\"setIntPref\",\"prefID\":\"timeout\",\"newValue\":7}" ).message );
		assertEquals( "7", host.call( "Pritanex", "{\"command\":\"getIntPref\",\"prefID\":\"timeout\"}" ).message );
		assertEquals( "OK", host.call( "Pritanex", "{\"command\":\"setBoolPref\",\"prefID\":\"beep\",\"newValue\":true}" ).message );
		assertEquals( "true", host.call( "Pritanex", "{\"command\":\"getBoolPref\",\"prefID\":\"beep\"}" ).message );
		// savePreferences keeps the values beyond this plugin instance: a second host, with its
		// own web view and plugin, reads them back.
		assertEquals( "OK", host.call( "Pritanex", "{\"command\":\"savePreferences\"}" ).message );

		CordovaHost reopened = new CordovaHost();
		assertEquals( "7", reopened.call( "Pritanex", "{\"command\":\"getIntPref\",\"prefID\":\"timeout\"}" ).message );
		assertEquals( "true", reopened.call( "Pritanex", "{\"command\":\"getBoolPref\",\"prefID\":\"beep\"}" ).message );
	}

	@Test
	public void preferenceErrors() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// A preference that was never set fails for either type.
		assertTrue( host.call( "Pritanex", "{\"command\":\"getIntPref\",\"prefID\":\"neverSet\"}" ).message.startsWith( "Error: " ) );
		assertTrue( host.call( "Pritanex", "{\"command\":\"getBoolPref\",\"prefID\":\"neverSet\"}" ).message.startsWith( "Error: " ) );
		// Missing arguments are answered at once, on the calling thread.
		host.exec( "Pritanex", "c3", "{\"command\":\"setIntPref\",\"prefID\":\"timeout\"}" );
		// c3 lacks newValue, and c4 and c5 lack prefID; each gets an ERROR that is already
		// recorded, so results is read without waiting.
		host.exec( "Pritanex", "c4", "{\"command\":\"setBoolPref\",\"newValue\":true}" );
		host.exec( "Pritanex", "c5", "{\"command\":\"getIntPref\"}" );
		for ( String callbackId : new String[] { "c3", "c4", "c5" } )
		{
			assertEquals( Status.ERROR.ordinal(), host.results( callbackId ).get( 0 ).status );
		}
	}
}
