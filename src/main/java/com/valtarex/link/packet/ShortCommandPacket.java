package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * Asks the server to delete the stored image at the given index of its list.
 */
public class ShortCommandPacket extends Packet {
	protected short value;

	public ShortCommandPacket() {
		super(0x0503);
	}

	public void setValue(short value) {
		this.value = value;
	}

	@Override
	public byte[] toBytes() {
		byte[] result = new byte[2];
		writeShort(result, 0, value);
		return result;
	}

	@Override
	public int getSize() {
		return HEADER_LENGTH + 2;
	}

	@Override
	public int getCode() {
		// Sign-extended from the short, e.g. (short)40000 reads back as -25536.
		return value;
	}
}
