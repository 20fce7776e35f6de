package com.pritanex.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/**
 * The plugin's host, under Robolectric: an Activity with Cordova's own web view and plugin
 * manager, set up from the feature in plugin.xml, so that Cordova creates and initializes
 * PritanexPlugin as an app that added the plugin would. It records every result that the page
 * would get.
 */
public class CordovaHost
{
	/** One result, as the page gets it. */
	public static final class Result
	{
		/**
		 * One result as the page would get it. Its fields are copied when it is recorded, so later
		 * changes to the PluginResult do not affect it.
		 */
		public final String callbackId;
		public final int status;
		public final boolean keepCallback;
		/** The text of a string result, else the JSON that the page decodes. */
		public final String message;

		Result( String callbackId, PluginResult result )
		{
			this.callbackId   = callbackId;
			this.status       = result.getStatus();
			this.keepCallback = result.getKeepCallback();
			// Every type but a string keeps the JSON text from getMessage. That is why tests
			// compare results as text, such as "[97,255]" or "true".
			this.message      = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
		}

		@Override
		public String toString()
		{
			// status holds the ordinal of PluginResult.Status, so values() turns it back into a
			// name.
			return callbackId + " " + PluginResult.Status.values()[ status ] + " keepCallback=" + keepCallback + " " + message;
		}
	}

	/**
	 * Guarded by this object's monitor: record, results and result are all synchronized.
	 */
	private final List<Result> results = new ArrayList<>();
	/**
	 * Only call() uses this counter, giving the ids call1, call2 and so on. A hand-given id of the
	 * same form passed to exec would mix with them.
	 */
	private int calls = 0;
	public final CordovaWebViewImpl webView;

	/** Makes the Pritanex driver app known to the package manager. */
	public static void installDriver()
	{
		PackageInfo driver = new PackageInfo();
		driver.packageName = com.pritanex.Pritanex.DRIVER_PACKAGE;
		driver.applicationInfo = new ApplicationInfo();
		driver.applicationInfo.packageName = driver.packageName;
		// Without this package every call answers the fatal "could not bind" error.
		shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).installPackage( driver );
	}

	/** Installs the driver, starts the host and attaches a stand-in sled. */
	public static CordovaHost withSled() throws Exception
	{
		installDriver();
		CordovaHost host = new CordovaHost();
		// The withSled tests assert these values: model, serial, firmware, hardware and a battery
		// level of 87.
		com.pritanex.Pritanex.getInstance().attachSled( "PX-100", "PX100-000123", "2.4.1", "rev C", 87 );
		return host;
	}

	public CordovaHost() throws Exception
	{
		// setup() takes the activity through create, start and resume before Cordova uses it.
		Activity activity = Robolectric.buildActivity( Activity.class ).setup().get();
		CordovaInterfaceImpl cordova = new CordovaInterfaceImpl( activity );
		ConfigXmlParser parser = new ConfigXmlParser();
		// plugin.xml is read relative to the working directory. Its feature entry is what makes
		// Cordova load PritanexPlugin.
		try ( FileReader pluginXml = new FileReader( "plugin.xml" ) )
		{
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput( pluginXml );
			parser.parse( xml );
		}
		webView = new CordovaWebViewImpl( CordovaWebViewImpl.createEngine( activity, parser.getPreferences() ) )
		{
			@Override
			public void sendPluginResult( PluginResult result, String callbackId )
			{
				// A NO_RESULT that keeps the callback never reaches the page.
				if ( result.getStatus() != PluginResult.Status.NO_RESULT.ordinal() || !result.getKeepCallback() )
				{
					// A NO_RESULT that ends its callback is recorded, so tests can see a callback
					// being ended.
					record( new Result( callbackId, result ) );
				}
				// Cordova still gets every result, so its bridge queue behaves as it would in an
				// app.
				super.sendPluginResult( result, callbackId );
			}
		};
		// init creates the plugin manager, so onCordovaInit has to follow it.
		webView.init( cordova, parser.getPluginEntries(), parser.getPreferences() );
		cordova.onCordovaInit( webView.getPluginManager() );
	}

	private synchronized void record( Result result )
	{
		results.add( result );
		// Wakes result() callers that are waiting for this callback id.
		notifyAll();
	}

	/** What cordova.exec( ok, fail, "PritanexPlugin", module, [ args ] ) does on the native side. */
	public void exec( String module, String callbackId, String args )
	{
		// Cordova passes arguments as a JSON array. The plugin gets the one args object as its
		// first element, and "" becomes "[]".
		webView.getPluginManager().exec( "PritanexPlugin", module, callbackId, "[" + args + "]" );
	}

	/** Makes a call with a callback id of its own, and waits for its first answer. */
	public Result call( String module, String args ) throws InterruptedException
	{
		String callbackId = "call" + ( ++calls );
		exec( module, callbackId, args );
		// Only the first answer is awaited. Later ones stay in results.
		return result( callbackId, 0 );
	}

	/** Every result so far, or those for one callback id. */
	public synchronized List<Result> results( String callbackId )
	{
		List<Result> found = new ArrayList<>();
		for ( Result result : results )
		{
			// A null callback id selects every result.
			if ( callbackId == null || result.callbackId.equals( callbackId ) )
			{
				found.add( result );
			}
		}
		return found;
	}

	/** Waits up to five seconds for the index-th result (from 0) for a callback id. */
	public synchronized Result result( String callbackId, int index ) throws InterruptedException
	{
		// Gives up after 5000 ms and then returns null.
		long end = System.currentTimeMillis() + 5000;
		while ( results( callbackId ).size() <= index && System.currentTimeMillis() < end )
		{
			// wait releases the monitor so that record can add results. The 50 ms bound rechecks
			// the list even if a notify was missed.
			wait( 50 );
		}
		List<Result> found = results( callbackId );
		return found.size() > index ? found.get( index ) : null;
	}
}
