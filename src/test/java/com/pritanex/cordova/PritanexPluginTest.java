/*
 * Checks how PritanexPlugin, as loaded by Cordova, depends on the driver app being installed
 * through CordovaHost.installDriver, how the web view's pause and resume affect exclusive access,
 * and how calls are routed. The first argument of exec names the module and the JSON object's
 * command field picks the command.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;

import org.apache.cordova.PluginResult.Status;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cordova loads the plugin, which opens the driver; its lifecycle and its routing. */
@RunWith( RobolectricTestRunner.class )
public class PritanexPluginTest
{
	@Test
	public void startOpensTheDriverAndPauseAndResumeReleaseAndAcquireAccess() throws Exception
	{
		// Driver installed but no sled attached, so isConnected answers false.
		CordovaHost.installDriver();
		CordovaHost host = new CordovaHost();
		host.exec( "Pritanex", "c1", "{\"command\":\"isConnected\"}" );
		assertEquals( "false", host.result( "c1", 0 ).message );

		// Pausing the web view releases exclusive access, so a call fails with this message;
		// resuming takes access back and calls succeed again.
		host.webView.handlePause( false );
		host.exec( "Pritanex", "c2", "{\"command\":\"isConnected\"}" );
		assertEquals( "Error: You do not have exclusive access to the Pritanex driver", host.result( "c2", 0 ).message );

		host.webView.handleResume( false );
		host.exec( "Pritanex", "c3", "{\"command\":\"isConnected\"}" );
		assertEquals( Status.OK.ordinal(), host.result( "c3", 0 ).status );
	}

	@Test
	public void everyModulesIsSupportedFollowsTheSled() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// Every module answers isSupported true while a sled is attached and false once it is
		// detached.
		String[] modules = { "PritanexBarcode", "PritanexProxcard", "PritanexPassport", "PritanexMagstripe", "PritanexFingerprint",
				"PritanexMRTD", "PritanexSmartcard", "PritanexMifare" };
		for ( String module : modules )
		{
			assertEquals( module, "true", host.call( module, "{\"command\":\"isSupported\"}" ).message );
		}
		com.pritanex.Pritanex.getInstance().detachSled();
		for ( String module : modules )
		{
			assertEquals( module, "false", host.call( module, "{\"command\":\"isSupported\"}" ).message );
		}
	}

	@Test
	public void withoutTheDriverEveryCallAnswersTheFatalError() throws Exception
	{
		// No installDriver here, so binding fails and every call, even to an unknown module, gets
		// this ERROR instead of being routed.
		CordovaHost host = new CordovaHost();
		host.exec( "PritanexBarcode", "c1", "{\"command\":\"isSupported\"}" );
		host.exec( "NoSuchModule", "c2", "{}" );
		for ( String callbackId : new String[] { "c1", "c2" } )
		{
			CordovaHost.Result result = host.result( callbackId, 0 );
			assertEquals( Status.ERROR.ordinal(), result.status );
			assertEquals( "Could not bind to Pritanex driver. Pritanex driver is not installed.", result.message );
		}
	}

	@Test
	public void noCommandUnknownModuleOrUnknownCommandIsAnInvalidAction() throws Exception
	{
		CordovaHost.installDriver();
		CordovaHost host = new CordovaHost();
		// With the driver installed, a missing command field, an unknown module name and an
		// unknown command each give INVALID_ACTION.
		host.exec( "Pritanex", "c1", "{}" );
		host.exec( "NoSuchModule", "c2", "{\"command\":\"isSupported\"}" );
		host.exec( "PritanexMifare", "c3", "{\"command\":\"noSuchCommand\"}" );
		for ( String callbackId : new String[] { "c1", "c2", "c3" } )
		{
			assertEquals( Status.INVALID_ACTION.ordinal(), host.result( callbackId, 0 ).status );
		}
	}
}
