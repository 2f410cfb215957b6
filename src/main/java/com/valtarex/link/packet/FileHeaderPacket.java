/*
 * Builds the body of a 0x0500 packet field by field, into a buffer sized by getSize, so the name's
 * length sets both the size and byte 10.
 */
package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * Starts the storing of an image on the server: its type, the channel its
 * data will come on, its size in 512-byte blocks and its name.
 */
public class FileHeaderPacket extends Packet {
	protected int type;
	protected int version;
	protected int channel;
	protected boolean readOnly;
	protected boolean overwrite;
	protected int blockCount;
	protected String name = "";

	public FileHeaderPacket() {
		super(0x0500);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public byte[] toBytes() {
		// The body leaves out the header, so it holds exactly the 11 fixed bytes plus the name.
		byte[] result = new byte[getSize() - HEADER_LENGTH];
		writeShort(result, 0, (short)type);
		result[2] = (byte)version;
		writeShort(result, 3, (short)channel);
		// Bit 0 is read-only and bit 1 is overwrite, so both set gives 3.
		result[5] = (byte)((readOnly ? 1 : 0) | (overwrite ? 2 : 0));
		writeInt(result, 6, blockCount);
		// The name's length is kept in a single byte.
		result[10] = (byte)name.length();
		writeString(result, 11, name);
		return result;
	}

	@Override
	public int getSize() {
		// Eleven fixed bytes, then one per character; a 5-character name gives HEADER_LENGTH + 16.
		return HEADER_LENGTH + 11 + name.length();
	}
}
