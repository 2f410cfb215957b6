package com.valtarex.link.packet;

/**
 * Maps a local removable drive onto the remote removable drive of the
 * header's id: block size, capacity in blocks and read-only flag as a
 * VideoPacket has them, then the disk's geometry in place of a table of
 * contents.
 */
public class ChannelPacket extends VideoPacket {
	protected int cylinders;
	protected int heads;
	protected int sectorsPerTrack;

	public ChannelPacket() {
		super(0x0401);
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
		// super.toBytes sizes its array by this getSize (17 bytes); cylinders then overwrite its
		// payload-length field at 11, so the payload must stay empty.
		byte[] result = super.toBytes();
		// Each value keeps its low 16 bits only.
		writeShort(result, 11, (short)cylinders);
		writeShort(result, 13, (short)heads);
		writeShort(result, 15, (short)sectorsPerTrack);
		return result;
	}

	@Override
	public int getSize() {
		return HEADER_LENGTH + 17;
	}
}
