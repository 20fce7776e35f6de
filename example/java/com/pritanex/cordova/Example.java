package com.pritanex.cordova;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The example: hosts the plugin in Cordova (see CordovaHost) with a stand-in sled attached, makes
 * the calls of a calls file (system property "calls", one "<module> <json args object>" a line) as
 * a page's cordova.exec would, and prints every result that the page gets.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class Example
{
	@Test
	public void run() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		int calls = 0;
		for ( String line : Files.readAllLines( Paths.get( System.getProperty( "calls", "example/calls.txt" ) ) ) )
		{
			// Skipped lines do not use up a callback id.
			if ( line.isBlank() || line.startsWith( "#" ) )
			{
				continue;
			}
			// Splits at the first run of whitespace: the module name, then the args object. A line
			// with only a module sends no args.
			String[] call = line.trim().split( "\\s+", 2 );
			String callbackId = "call" + ( ++calls );
			System.out.println( "> " + callbackId + ": " + line.trim() );
			// Results before this call were already printed, so only the new ones are shown.
			int printed = host.results( null ).size();
			host.exec( call[ 0 ], callbackId, call.length > 1 ? call[ 1 ] : "" );
			// Results come from the plugin's worker threads: wait until they stop coming.
			int seen;
			do
			{
				seen = host.results( null ).size();
				// The results count as done once 300 ms pass with none new. A slower result would
				// be printed under the next call.
				Thread.sleep( 300 );
			}
			while ( host.results( null ).size() != seen );
			List<CordovaHost.Result> results = host.results( null );
			for ( CordovaHost.Result result : results.subList( printed, results.size() ) )
			{
				System.out.println( "  " + result );
			}
		}
	}
}
