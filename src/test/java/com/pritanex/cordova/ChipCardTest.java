/*
 * Drives the e-passport chip, contact smartcard and Mifare modules through CordovaHost.withSled,
 * putting a chip or card in front of the sled through the library's singletons and then checking
 * the answers the page would get. Byte arrays come back as JSON arrays of unsigned values, so 0x3B
 * becomes 59 and 0xA4 becomes 164. Registrations use exec with a named callback id, while one-off
 * commands use call, which waits up to five seconds for the first answer. assertError only checks
 * the "Error: " prefix that failures carry.
 */
package com.pritanex.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritanex.PritanexSmartcard.InterfaceID;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The e-passport chip, the contact smartcard and the Mifare card. */
@RunWith( RobolectricTestRunner.class )
public class ChipCardTest
{
	/**
	 * presentChip is given this text and the reads pass it as trackData; a read with any other
	 * text, such as "WRONG", is expected to fail.
	 */
	private static final String MRZ = "L898902C36UTO7408122F1204159";
	/**
	 * The one command APDU that the smartcard tests map to an answer; sent from the page it is the
	 * JSON array [0,164,4,0,2,63,0].
	 */
	private static final byte[] SELECT = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00 };

	private static void assertError( CordovaHost.Result result )
	{
		// The message is also the assertion text, so a failing check shows what came back instead.
		assertTrue( result.message, result.message.startsWith( "Error: " ) );
	}

	@Test
	public void mrtdReadsAFileWithProgress() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// Registered with exec under the id "progress", so every progress value the read sends is
		// kept under that id.
		host.exec( "PritanexMRTD", "progress", "{\"command\":\"registerCallbackMRTDProgress\"}" );
		// File 1 holds 0x61 0xFF; no other file ID is in the chip's map.
		com.pritanex.PritanexMRTD.getInstance().presentChip( MRZ, Map.of( 1, new byte[] { 0x61, (byte) 0xFF } ) );
		// Bytes come back as unsigned numbers: 0x61 is 97 and 0xFF is 255.
		assertEquals( "[97,255]", host.call( "PritanexMRTD", "{\"command\":\"getDataFromMRZ\",\"trackData\":\"" + MRZ + "\",\"fileID\":1}" ).message );
		// The progress callback has 0, 50 and 100 in that order by the time the read answered;
		// results does not wait, so they must already be recorded.
		assertEquals( "0 50 100", host.results( "progress" ).get( 0 ).message + " " + host.results( "progress" ).get( 1 ).message
				+ " " + host.results( "progress" ).get( 2 ).message );

		// A wrong MRZ and a file ID missing from the chip's map both fail.
		assertError( host.call( "PritanexMRTD", "{\"command\":\"getDataFromMRZ\",\"trackData\":\"WRONG\",\"fileID\":1}" ) );
		assertError( host.call( "PritanexMRTD", "{\"command\":\"getDataFromMRZ\",\"trackData\":\"" + MRZ + "\",\"fileID\":9}" ) );
		// After clearCallbacks a further read must add no progress results; the count is taken
		// after the clear, so only results from the later read are compared.
		host.exec( "PritanexMRTD", "clear", "{\"command\":\"clearCallbacks\"}" );
		int progress = host.results( "progress" ).size();
		host.call( "PritanexMRTD", "{\"command\":\"getDataFromMRZ\",\"trackData\":\"" + MRZ + "\",\"fileID\":1}" );
		assertEquals( progress, host.results( "progress" ).size() );
	}

	@Test
	public void mrtdWithoutAChip() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// With no chip presented, the same read that succeeds above fails.
		assertError( host.call( "PritanexMRTD", "{\"command\":\"getDataFromMRZ\",\"trackData\":\"" + MRZ + "\",\"fileID\":1}" ) );
	}

	@Test
	public void smartcardSessionExchangesApdusUntilTheCardIsRemoved() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// Inserted and removed are registered before the card goes in, so each event reaches a
		// callback.
		host.exec( "PritanexSmartcard", "inserted", "{\"command\":\"registerCallbackInserted\"}" );
		host.exec( "PritanexSmartcard", "removed", "{\"command\":\"registerCallbackRemoved\"}" );
		com.pritanex.PritanexSmartcard.getInstance().insertCard( InterfaceID.PRIMARY_SLOT, new byte[] { 0x3B, 0x00 },
				Map.of( ByteBuffer.wrap( SELECT ), new byte[] { (byte) 0x90, 0x00 } ) );
		// results does not wait, so the inserted event must already be recorded when insertCard
		// returns.
		assertEquals( 1, host.results( "inserted" ).size() );
		assertEquals( "true", host.call( "PritanexSmartcard", "{\"command\":\"isInserted\"}" ).message );
		// Interface 0 reaches the card in PRIMARY_SLOT; the answer is the bytes given to
		// insertCard, 0x3B 0x00, as [59,0].
		assertEquals( "[59,0]", host.call( "PritanexSmartcard", "{\"command\":\"startSession\",\"inter\":0}" ).message );
		// SELECT gets its mapped answer 0x90 0x00, that is [144,0].
		assertEquals( "[144,0]", host.call( "PritanexSmartcard", "{\"command\":\"exchangeAPDU\",\"commandAPDU\":[0,164,4,0,2,63,0]}" ).message );
		// A command with no entry in the card's map still answers, with [109,0], rather than
		// failing.
		assertEquals( "[109,0]", host.call( "PritanexSmartcard", "{\"command\":\"exchangeAPDU\",\"commandAPDU\":[0,176,0,0]}" ).message );
		// A two-byte command is expected to fail.
		assertError( host.call( "PritanexSmartcard", "{\"command\":\"exchangeAPDU\",\"commandAPDU\":[0,164]}" ) );

		// After removal the removed callback has fired once, isInserted says false and even SELECT
		// fails.
		com.pritanex.PritanexSmartcard.getInstance().removeCard( InterfaceID.PRIMARY_SLOT );
		assertEquals( 1, host.results( "removed" ).size() );
		assertEquals( "false", host.call( "PritanexSmartcard", "{\"command\":\"isInserted\"}" ).message );
		assertError( host.call( "PritanexSmartcard", "{\"command\":\"exchangeAPDU\",\"commandAPDU\":[0,164,4,0,2,63,0]}" ) );
	}

	@Test
	public void smartcardInterfaces() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		com.pritanex.PritanexSmartcard.getInstance().insertCard( InterfaceID.PRIMARY_SAM, new byte[] { 0x3B, 0x11 },
				Map.of( ByteBuffer.wrap( SELECT ), new byte[] { 0x61, 0x10 } ) );
		// Only 0 and 1 are valid interfaces; 2 is refused with the exception's message after
		// "Error: ".
		assertEquals( "Error: java.lang.IllegalArgumentException: interface must be 0 or 1",
				host.call( "PritanexSmartcard", "{\"command\":\"startSession\",\"inter\":2}" ).message );
		// The card sits in PRIMARY_SAM, so interface 0 has no card and fails, while interface 1
		// reaches it: its bytes 0x3B 0x11 come back as [59,17].
		assertError( host.call( "PritanexSmartcard", "{\"command\":\"startSession\",\"inter\":0}" ) );
		assertEquals( "[59,17]", host.call( "PritanexSmartcard", "{\"command\":\"startSession\",\"inter\":1}" ).message );
		// exchangeAPDU takes the same inter field, and SELECT gets this card's mapped answer 0x61
		// 0x10, that is [97,16].
		assertEquals( "[97,16]", host.call( "PritanexSmartcard", "{\"command\":\"exchangeAPDU\",\"inter\":1,\"commandAPDU\":[0,164,4,0,2,63,0]}" ).message );
	}

	@Test
	public void mifareBlockIsWrittenAndReadBackAfterAuthentication() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// The UID is what selectCard answers: 0x04 0xA1 0x22 0x33 as [4,161,34,51].
		com.pritanex.PritanexMifare.getInstance().presentMifareCard( new byte[] { 0x04, (byte) 0xA1, 0x22, 0x33 } );
		assertEquals( "[4,161,34,51]", host.call( "PritanexMifare", "{\"command\":\"selectCard\"}" ).message );
		// Key type 0 with six 0xFF bytes as the key, plus four random bytes; the error test
		// expects this key to authenticate and [1,2,3,4,5,6] not to.
		String key = "\"mifareKey\":[255,255,255,255,255,255],\"random\":[1,2,3,4]";
		assertEquals( "OK", host.call( "PritanexMifare", "{\"command\":\"authenticate\",\"block\":4,\"keyType\":0," + key + "}" ).message );
		// Three bytes written to block 5 after authenticating block 4; reading four back gives
		// those three bytes followed by a 0.
		assertEquals( "OK", host.call( "PritanexMifare", "{\"command\":\"writeBlock\",\"block\":5,\"writeData\":[1,2,254]}" ).message );
		assertEquals( "[1,2,254,0]", host.call( "PritanexMifare", "{\"command\":\"readBlock\",\"block\":5,\"length\":4}" ).message );
		// getRandom's message splits on commas into eight parts, that is eight values.
		assertEquals( 8, host.call( "PritanexMifare", "{\"command\":\"getRandom\",\"blockIndex\":4}" ).message.split( "," ).length );
		assertEquals( "OK", host.call( "PritanexMifare", "{\"command\":\"loadKey\",\"keyRefOID\":[1],\"keyValue\":[255,255,255,255,255,255]}" ).message );
	}

	@Test
	public void mifareErrors() throws Exception
	{
		CordovaHost host = CordovaHost.withSled();
		// Before any card is presented, selectCard fails.
		assertError( host.call( "PritanexMifare", "{\"command\":\"selectCard\"}" ) );
		com.pritanex.PritanexMifare.getInstance().presentMifareCard( new byte[] { 0x04, 0x01 } );
		// This selection's answer is not checked; it only has to come before authenticate.
		host.call( "PritanexMifare", "{\"command\":\"selectCard\"}" );
		// Authentication fails with the wrong key and with no mifareKey at all.
		assertError( host.call( "PritanexMifare", "{\"command\":\"authenticate\",\"block\":4,\"mifareKey\":[1,2,3,4,5,6],\"random\":[]}" ) );
		assertError( host.call( "PritanexMifare", "{\"command\":\"authenticate\",\"block\":4,\"random\":[]}" ) );
		String authenticate = "{\"command\":\"authenticate\",\"block\":4,\"mifareKey\":[255,255,255,255,255,255],\"random\":[]}";
		// The right key; the answer is not checked, it only sets up the read and write below.
		host.call( "PritanexMifare", authenticate );
		// With only block 4 authenticated, a read of block 8 is expected to fail, and so is a
		// write with no writeData.
		assertError( host.call( "PritanexMifare", "{\"command\":\"readBlock\",\"block\":8,\"length\":16}" ) );
		assertError( host.call( "PritanexMifare", "{\"command\":\"writeBlock\",\"block\":4}" ) );

		// halt and powerDown each answer OK and leave the card needing a new selectCard:
		// authenticate fails until the card is selected again, then succeeds; the command's name
		// is the assertion text.
		for ( String off : new String[] { "halt", "powerDown" } )
		{
			assertEquals( "OK", host.call( "PritanexMifare", "{\"command\":\"" + off + "\"}" ).message );
			assertError( host.call( "PritanexMifare", authenticate ) );
			host.call( "PritanexMifare", "{\"command\":\"selectCard\"}" );
			assertEquals( off, "OK", host.call( "PritanexMifare", authenticate ).message );
		}
	}
}
