package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 6: the Pritanex module's access, connection, buttons, device facts and preferences. */
@RunWith( RobolectricTestRunner.class )
public class PritanexTest
{
	private static String answer( CordovaHost host, String callbackId, String args ) throws InterruptedException
	{
		host.exec( "Pritanex", callbackId, args );
		return host.result( callbackId, 0 ).message;
	}

	@Test
	public void exclusiveAccessStateIsReplayedThenFollowsLostAndAcquiredEvents() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "Pritanex", "access", "{\"command\":\"registerExclusiveAccessCallback\"}" );
		assertEquals( "true", host.result( "access", 0 ).message );
		assertTrue( host.result( "access", 0 ).keepCallback );

		com.pritanex.Pritanex.getInstance().takeExclusiveAccess( "com.example.other" );
		assertEquals( "false", host.result( "access", 1 ).message );
		host.webView.handleResume( false );
		assertEquals( "true", host.result( "access", 2 ).message );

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
		assertEquals( "false", host.result( "conn", 0 ).message );
		assertEquals( "false", answer( host, "c1", "{\"command\":\"isConnected\"}" ) );
		com.pritanex.Pritanex.getInstance().attachSled( "PX-200", "2", "1", "A", 50 );
		assertEquals( "true", host.result( "conn", 1 ).message );
		assertEquals( "true", answer( host, "c2", "{\"command\":\"isConnected\"}" ) );

		host.exec( "Pritanex", "clear", "{\"command\":\"clearConnectionCallback\"}" );
		com.pritanex.Pritanex.getInstance().detachSled();
		assertEquals( 3, host.results( "conn" ).size() );
	}

	@Test
	public void eachButtonCallbackGetsOnlyItsOwnButton() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		host.exec( "Pritanex", "left", "{\"command\":\"registerLeftButtonCallback\"}" );
		host.exec( "Pritanex", "right", "{\"command\":\"registerRightButtonCallback\"}" );
		com.pritanex.Pritanex.getInstance().pressButton( true, true );
		assertEquals( "true", host.result( "left", 0 ).message );
		assertEquals( "true", answer( host, "c1", "{\"command\":\"getLeftButtonState\"}" ) );
		assertEquals( "false", answer( host, "c2", "{\"command\":\"getRightButtonState\"}" ) );
		com.pritanex.Pritanex.getInstance().pressButton( true, false );
		assertEquals( "false", host.result( "left", 1 ).message );
		assertEquals( 0, host.results( "right" ).size() );
		com.pritanex.Pritanex.getInstance().pressButton( false, true );
		assertEquals( "true", host.result( "right", 0 ).message );

		host.exec( "Pritanex", "clear", "{\"command\":\"clearButtonCallbacks\"}" );
		com.pritanex.Pritanex.getInstance().pressButton( true, true );
		assertEquals( 3, host.results( "left" ).size() );
	}

	@Test
	public void deviceFactsComeFromTheAttachedSled() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		assertEquals( "87", answer( host, "c1", "{\"command\":\"getBatteryLevel\"}" ) );
		assertEquals( "2.4.1", answer( host, "c2", "{\"command\":\"getFirmwareVersion\"}" ) );
		assertEquals( "rev C", answer( host, "c3", "{\"command\":\"getHardwareVersion\"}" ) );
		assertEquals( "PX-100", answer( host, "c4", "{\"command\":\"getModel\"}" ) );
		assertEquals( "PX100-000123", answer( host, "c5", "{\"command\":\"getSerialNumber\"}" ) );
		assertEquals( "stand-in 1.0", answer( host, "c6", "{\"command\":\"getDriverVersion\"}" ) );

		com.pritanex.Pritanex.getInstance().detachSled();
		assertTrue( answer( host, "c7", "{\"command\":\"getModel\"}" ).startsWith( "Error: " ) );
	}

	@Test
	public void preferencesAreSetReadAndKeptOnceSaved() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		assertEquals( "OK", answer( host, "c1", "{\"command\":\"setIntPref\",\"prefID\":\"timeout\",\"newValue\":7}" ) );
		assertEquals( "7", answer( host, "c2", "{\"command\":\"getIntPref\",\"prefID\":\"timeout\"}" ) );
		assertEquals( "OK", answer( host, "c3", "{\"command\":\"setBoolPref\",\"prefID\":\"beep\",\"newValue\":true}" ) );
		assertEquals( "true", answer( host, "c4", "{\"command\":\"getBoolPref\",\"prefID\":\"beep\"}" ) );
		assertEquals( "OK", answer( host, "c5", "{\"command\":\"savePreferences\"}" ) );

		CordovaHost reopened = new CordovaHost();
		assertEquals( "7", answer( reopened, "c6", "{\"command\":\"getIntPref\",\"prefID\":\"timeout\"}" ) );
		assertEquals( "true", answer( reopened, "c7", "{\"command\":\"getBoolPref\",\"prefID\":\"beep\"}" ) );
	}

	@Test
	public void preferenceErrors() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		assertTrue( answer( host, "c1", "{\"command\":\"getIntPref\",\"prefID\":\"neverSet\"}" ).startsWith( "Error: " ) );
		assertTrue( answer( host, "c2", "{\"command\":\"getBoolPref\",\"prefID\":\"neverSet\"}" ).startsWith( "Error: " ) );
		// Missing arguments are answered at once, on the calling thread.
		host.exec( "Pritanex", "c3", "{\"command\":\"setIntPref\",\"prefID\":\"timeout\"}" );
		host.exec( "Pritanex", "c4", "{\"command\":\"setBoolPref\",\"newValue\":true}" );
		host.exec( "Pritanex", "c5", "{\"command\":\"getIntPref\"}" );
		for ( String callbackId : new String[] { "c3", "c4", "c5" } )
		{
			assertEquals( Status.ERROR.ordinal(), host.results( callbackId ).get( 0 ).status );
		}
	}
}
