package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * Asks the server for a number of remote CD drives (201) and removable
 * drives (202).
 */
public class SetPortPacket extends Packet {
	protected int cdCount;
	protected int removableCount;

	public SetPortPacket() {
		super(0x0201);
	}

	public void setPortSelection(int cdCount, int removableCount) {
		this.cdCount = cdCount;
		this.removableCount = removableCount;
	}

	@Override
	public byte[] toBytes() {
		byte[] result = new byte[4];
		// Body: CD count at 0, removable count at 2, low 16 bits of each; always 4 bytes.
		writeShort(result, 0, (short)cdCount);
		writeShort(result, 2, (short)removableCount);
		return result;
	}

	@Override
	public int getSize() {
		return HEADER_LENGTH + 4;
	}
}
