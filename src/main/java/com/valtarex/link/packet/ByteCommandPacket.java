package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * A one-byte request to the server; 0x10 asks for the free and total space of
 * the image store.
 */
public class ByteCommandPacket extends Packet {
	protected int value;

	public ByteCommandPacket() {
		super(0x0504);
	}

	public void setValue(int value) {
		this.value = value;
	}

	@Override
	public byte[] toBytes() {
		// Only the low 8 bits of value go out, e.g. 0x110 sends 0x10; the body is this one byte.
		return new byte[] {(byte)value};
	}

	@Override
	public int getSize() {
		return HEADER_LENGTH + 1;
	}

	@Override
	public int getCode() {
		return value;
	}
}
