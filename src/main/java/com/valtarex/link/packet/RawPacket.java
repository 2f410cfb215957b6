package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * A piece of an image's data on the channel its file header opened; flag 1
 * marks the last piece.
 */
public class RawPacket extends Packet {
	protected int channel;
	protected int flags;
	protected byte[] payload = new byte[0];

	public RawPacket() {
		super(0x0501);
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setPayload(byte[] data, int offset, int length) {
		payload = new byte[length];
		// Copies the slice, so the caller may reuse its buffer.
		System.arraycopy(data, offset, payload, 0, length);
	}

	@Override
	public byte[] toBytes() {
		byte[] result = new byte[getSize() - HEADER_LENGTH];
		// Body: channel at 0, flags at 2, data from 4; 512 data bytes make a 516-byte body.
		writeShort(result, 0, (short)channel);
		writeShort(result, 2, (short)flags);
		System.arraycopy(payload, 0, result, 4, payload.length);
		return result;
	}

	@Override
	public int getSize() {
		return HEADER_LENGTH + 4 + payload.length;
	}
}
