/*
 * These tests cover the PritanexUtil convertJpegToBase64 command and the UDP reports of
 * CommsDebugBridge. The image test makes a JPEG with Android's Bitmap and a JPEG 2000 with
 * ImageIO, puts three filler bytes in front of each and sends them through the host. It then
 * decodes the PNG data URI that comes back and checks the image size. The bridge tests listen on
 * loopback UDP port 5556 and check the frame layout of each packet. They also check that the
 * plugin's own bridge sends nothing and starts no thread.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** JPEG and JPEG 2000 images to PNG, and the comms debug bridge. */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class UtilTest
{
	/** Answers convertJpegToBase64 for the image after three bytes of something else. */
	private static String convert( CordovaHost host, byte[] image ) throws InterruptedException
	{
		// Three leading bytes that are not part of the image, so that the "offset":3 field has to
		// be honoured to find the image.
		byte[] input = new byte[ image.length + 3 ];
		System.arraycopy( image, 0, input, 3, image.length );
		// The image travels as a JSON array of byte values, spliced into the command text.
		String json = PritanexJSONUtil.byteArrayToJsonArray( input ).toString();
		return host.call( "PritanexUtil", "{\"command\":\"convertJpegToBase64\",\"offset\":3,\"image\":" + json + "}" ).message;
	}

	private static Bitmap png( String uri )
	{
		assertTrue( uri, uri.startsWith( "data:image/png;base64," ) );
		// Keeps only the base64 text after the comma of the data URI.
		byte[] png = Base64.decode( uri.substring( uri.indexOf( ',' ) + 1 ), Base64.DEFAULT );
		return BitmapFactory.decodeByteArray( png, 0, png.length );
	}

	@Test
	public void jpegAndJpeg2000BecomePngOtherBytesDoNot() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A blank 5 by 3 bitmap, compressed to JPEG at quality 90, just to give a valid JPEG of a
		// known size.
		Bitmap.createBitmap( 5, 3, Bitmap.Config.ARGB_8888 ).compress( Bitmap.CompressFormat.JPEG, 90, jpeg );
		Bitmap fromJpeg = png( convert( host, jpeg.toByteArray() ) );
		assertEquals( 5, fromJpeg.getWidth() );
		assertEquals( 3, fromJpeg.getHeight() );

		ByteArrayOutputStream jpeg2000 = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer for the format is installed, so this fails
		// early if JPEG 2000 cannot be produced.
		assertTrue( ImageIO.write( new BufferedImage( 6, 4, BufferedImage.TYPE_3BYTE_BGR ), "jpeg2000", jpeg2000 ) );
		Bitmap fromJpeg2000 = png( convert( host, jpeg2000.toByteArray() ) );
		assertEquals( 6, fromJpeg2000.getWidth() );
		assertEquals( 4, fromJpeg2000.getHeight() );

		// Eight bytes that are neither JPEG nor JPEG 2000 must give this exact error text.
		assertEquals( "Error: unable to decode image.", convert( host, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 } ) );
		// A command with no offset and a two-byte image must also answer with an error.
		assertTrue( host.call( "PritanexUtil", "{\"command\":\"convertJpegToBase64\",\"image\":[1,2]}" ).message.startsWith( "Error: " ) );
		// In the stub, this clears exclusive access and tells the access listeners that another
		// package took it.
		com.pritanex.Pritanex.getInstance().takeExclusiveAccess( "com.example.other" );
		assertTrue( convert( host, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 } ).startsWith( "Error: " ) );
	}

	@Test
	public void bridgeSendsEachReportAsOneFramedPacket() throws Exception
	{
		try ( DatagramSocket listener = new DatagramSocket( 5556, InetAddress.getLoopbackAddress() ) )
		{
			// With a 5-second timeout, a packet that never comes fails the test instead of hanging
			// it.
			listener.setSoTimeout( 5000 );
			CommsDebugBridge bridge = new CommsDebugBridge( "127.0.0.1" );
			byte[] data = { 1, 2, 3 };
			bridge.log( "hello" );
			bridge.reportSentMessage( data );
			bridge.reportReceivedMessage( data );
			bridge.reportSFPMessage( true, data );
			bridge.reportSFPMessage( false, data );
			bridge.reportConnected();
			bridge.reportDisconnected();
			byte[][] payloads = { "hello".getBytes( StandardCharsets.US_ASCII ), data, data, data, data, {}, {} };
			// The expected type bytes, in the order of the calls above: log 0x09, sent 0x11,
			// received 0x10, SFP true 0x07 and false 0x08, connected 0x12, disconnected 0x13.
			int[] types = { 0x09, 0x11, 0x10, 0x07, 0x08, 0x12, 0x13 };
			for ( int i = 0; i < types.length; i++ )
			{
				// A 64-byte buffer is enough for these frames, whose payloads are at most five
				// bytes.
				DatagramPacket packet = new DatagramPacket( new byte[ 64 ], 64 );
				listener.receive( packet );
				byte[] bytes = Arrays.copyOf( packet.getData(), packet.getLength() );
				// Each frame starts with the byte 2, then a 4-byte little-endian timestamp, a type
				// byte, a 2-byte little-endian payload length and the payload.
				assertEquals( 2, bytes[ 0 ] );
				// The top byte is masked as a long so that shifting it by 24 cannot make the value
				// negative; bytes 0x10 0x27 0 0 give 10000.
				long timestamp = ( bytes[ 1 ] & 0xFF ) | ( bytes[ 2 ] & 0xFF ) << 8 | ( bytes[ 3 ] & 0xFF ) << 16 | ( bytes[ 4 ] & 0xFFL ) << 24;
				assertTrue( "timestamp " + timestamp, timestamp < 60000 );
				assertEquals( types[ i ], bytes[ 5 ] );
				// For "hello" the length bytes are 5 and 0; connected and disconnected carry 0.
				assertEquals( payloads[ i ].length, ( bytes[ 6 ] & 0xFF ) | ( bytes[ 7 ] & 0xFF ) << 8 );
				// Comparing with Arrays.toString makes a failure show both byte lists.
				assertEquals( Arrays.toString( payloads[ i ] ), Arrays.toString( Arrays.copyOfRange( bytes, 8, bytes.length ) ) );
			}
		}
	}

	@Test
	public void thePluginsOwnBridgeStartsNoThreadAndSendsNothing() throws Exception
	{
		try ( DatagramSocket listener = new DatagramSocket( 5556, InetAddress.getLoopbackAddress() ) )
		{
			// Here the timeout is the passing outcome, so a short one keeps the test quick.
			listener.setSoTimeout( 1000 );
			// The bridge threads already running are counted first, so that threads from other
			// tests do not count against this one.
			long bridgeThreads = bridgeThreads();
			CordovaHost host = CordovaHost.withSled();
			host.call( "Pritanex", "{\"command\":\"getModel\"}" );
			PritanexPlugin.log( "not sent" );
			assertEquals( bridgeThreads, bridgeThreads() );
			// This should time out; the SocketTimeoutException caught below is how the test
			// passes.
			listener.receive( new DatagramPacket( new byte[ 64 ], 64 ) );
			// Reached only when a packet did arrive.
			throw new AssertionError( "a packet was sent" );
		}
		catch ( SocketTimeoutException nothingSent )
		{
		}
	}

	private static long bridgeThreads()
	{
		// Matches thread classes whose names start with CommsDebugBridge's name, which includes
		// its nested classes such as CommsDebugBridge$1.
		return Thread.getAllStackTraces().keySet().stream().filter( thread -> thread.getClass().getName().startsWith( CommsDebugBridge.class.getName() ) ).count();
	}
}
