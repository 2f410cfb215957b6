package com.valtarex.protocol.packet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PacketTest {
	@Test
	public void helpersRoundTrip() {
		byte[] b = new byte[12];
		Packet.writeShort(b, 0, (short) -2);
		Packet.writeInt(b, 2, 0x89ABCDEF);
		Packet.writeString(b, 6, "a\u00e9z");
		assertEquals(-2, Packet.readShort(b, 0));
		assertEquals(0x89ABCDEF, Packet.readInt(b, 2));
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
		received.read(header, sent.toBytes());
		assertEquals(7, received.getCode());
		assertEquals(-1, received.getId());
		assertEquals(0x8240, received.getTypeCode());
	}
}
