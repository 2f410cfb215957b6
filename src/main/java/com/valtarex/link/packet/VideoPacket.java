package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * Maps a local CD onto the remote CD drive of the header's id: block size,
 * capacity in blocks, read-only flag, and the table of contents of the disc.
 */
public class VideoPacket extends Packet {
	protected short code;
	protected int blockSize;
	protected int capacity;
	protected byte readOnly;
	protected byte[] payload = new byte[0];

	public VideoPacket() {
		this(0x0400);
	}

	protected VideoPacket(int typeCode) {
		super(typeCode);
	}

	public void setCode(int code) {
		// Keeps the low 16 bits; getCode returns them sign-extended.
		this.code = (short)code;
	}

	/**
	 * The block size of the drive.
	 */
	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	/**
	 * The capacity of the drive in blocks.
	 */
	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * 1 when the drive is mapped read-only.
	 */
	public void setReadOnly(byte readOnly) {
		this.readOnly = readOnly;
	}

	public void setPayload(byte[] data, int offset, int length) {
		payload = new byte[length];
		// Copies the slice, so the caller may reuse its buffer.
		System.arraycopy(data, offset, payload, 0, length);
	}

	@Override
	public byte[] toBytes() {
		// Sized by getSize, which ChannelPacket overrides.
		byte[] result = new byte[getSize() - HEADER_LENGTH];
		writeShort(result, 0, code);
		writeInt(result, 2, blockSize);
		writeInt(result, 6, capacity);
		result[10] = readOnly;
		// Body: code 0, block size 2, capacity 6, read-only 10, 16-bit payload length 11, payload
		// from 13; an 804-byte payload makes an 817-byte body.
		writeShort(result, 11, (short)payload.length);
		System.arraycopy(payload, 0, result, 13, payload.length);
		return result;
	}

	@Override
	public int getSize() {
		return HEADER_LENGTH + 13 + payload.length;
	}

	@Override
	public int getCode() {
		return code;
	}
}
