/*
 * Round-trips Packet's static byte helpers, then the header and body encoding of FlagPacket,
 * CounterPacket and StatusPacket, each read back with read(header, body).
 */
package com.valtarex.protocol.packet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketTest {
	@Test
	public void helpersRoundTrip() {
		byte[] b = new byte[12];
		Packet.writeShort(b, 0, (short) -2);
		Packet.writeInt(b, 2, 0x89ABCDEF);
		// Three characters are written at offset 6 and read back with length 3 within the 12-byte
		// buffer.
		Packet.writeString(b, 6, "a\u00e9z");
		assertEquals(-2, Packet.readShort(b, 0));
		assertEquals(0x89ABCDEF, Packet.readInt(b, 2));
		// The first byte of the int is its most significant one.
		assertEquals((byte) 0x89, b[2]); // big-endian
		assertEquals("a\u00e9z", Packet.readString(b, 6, 3));
	}

	@Test
	public void headerAndBodyRoundTrip() {
		FlagPacket sent = new FlagPacket();
		sent.level = 7;
		sent.setId(-1);
		byte[] header = sent.getBytes();
		assertEquals(14, Packet.readInt(header, 2));
		FlagPacket received = new FlagPacket();
		// The received packet is filled only from the sent header and body, so code and id must
		// survive encoding.
		received.read(header, sent.toBytes());
		assertEquals(7, received.getCode());
		assertEquals(-1, received.getId());
		assertEquals(0x8240, received.getTypeCode());
	}

	@Test
	public void spaceAndStatusBodiesRoundTrip() {
		CounterPacket space = new CounterPacket();
		space.maximum = 1000;
		space.current = 250;
		CounterPacket spaceRead = new CounterPacket();
		spaceRead.read(space.getBytes(), space.toBytes());
		assertEquals(250, spaceRead.getCurrent());
		assertEquals(1000, spaceRead.getMaximum());

		// A 101-byte body with 2 at byte 4 and "ok" from byte 5. Reading it sets text, and toBytes
		// writes the text back starting at offset 3.
		byte[] body = new byte[101];
		body[4] = 2;
		Packet.writeString(body, 5, "ok");
		StatusPacket status = new StatusPacket();
		status.read(new StatusPacket().getBytes(), body);
		assertEquals("ok", status.text);
		assertEquals("ok", Packet.readString(status.toBytes(), 3, 2));
	}
}
