package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * Maps a local removable drive onto the remote removable drive of the
 * header's id: block size, capacity in blocks, read-only flag and the disk's
 * geometry.
 */
public class ChannelPacket extends Packet {
	protected short code;
	protected int channel;
	protected int offset;
	protected byte flag;
	protected int cylinders;
	protected int heads;
	protected int sectorsPerTrack;

	public ChannelPacket() {
		super(0x0401);
	}

	public void setCode(int code) {
		this.code = (short)code;
	}

	/**
	 * The block size of the drive.
	 */
	public void setChannel(int channel) {
		this.channel = channel;
	}

	/**
	 * The capacity of the drive in blocks.
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * 1 when the drive is mapped read-only.
	 */
	public void setFlag(byte flag) {
		this.flag = flag;
	}

	public void setCylinders(int cylinders) {
		this.cylinders = cylinders;
	}

	public void setHeads(int heads) {
		this.heads = heads;
	}

	public void setSectorsPerTrack(int sectorsPerTrack) {
		this.sectorsPerTrack = sectorsPerTrack;
	}

	@Override
	public byte[] toBytes() {
		byte[] result = new byte[getSize() - HEADER_LENGTH];
		writeShort(result, 0, code);
		writeInt(result, 2, channel);
		writeInt(result, 6, offset);
		result[10] = flag;
		writeShort(result, 11, (short)cylinders);
		writeShort(result, 13, (short)heads);
		writeShort(result, 15, (short)sectorsPerTrack);
		return result;
	}

	@Override
	public int getSize() {
		return HEADER_LENGTH + 17;
	}

	@Override
	public int getCode() {
		return code;
	}
}
