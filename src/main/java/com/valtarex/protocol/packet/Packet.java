package com.valtarex.protocol.packet;

/**
 * The base of every packet of the media link. A packet is a 10-byte header
 * followed by its body. The header holds, big-endian, the type code (2 bytes),
 * the size of the whole packet including the header (4 bytes) and the id of
 * the drive or channel the packet is about (4 bytes).
 */
public abstract class Packet {
	/**
	 * 2 + 4 + 4 bytes: type code, size, id.
	 */
	public static final int HEADER_LENGTH = 10;

	protected int typeCode;
	protected int size;
	protected int id;

	public Packet(int typeCode) {
		this.typeCode = typeCode;
	}

	/**
	 * Reads the body of a received packet; dataSize is the size of the whole
	 * packet. Packets that only send read the header.
	 */
	protected void parse(byte[] header, byte[] data, int dataSize) {
		parseHeader(header);
	}

	protected void parseHeader(byte[] header) {
		// Masked to 0..65535, since readShort sign-extends.
		typeCode = readShort(header, 0) & 0xFFFF;
		// The size of the whole packet; a header-only packet has size 10.
		size = readInt(header, 2);
		id = readInt(header, 6);
	}

	/**
	 * Fills this packet from a header and the body that followed it.
	 */
	public void read(byte[] header, byte[] data) {
		// dataSize includes the header: a 6-byte body gives 16.
		parse(header, data, HEADER_LENGTH + data.length);
	}

	/**
	 * The 10 header bytes of this packet.
	 */
	public byte[] getBytes() {
		byte[] header = new byte[HEADER_LENGTH];
		// Only the low 16 bits of the type code are written.
		writeShort(header, 0, (short) typeCode);
		// Written from getSize, not the parsed size field, so that subclasses with a body give
		// their own length.
		writeInt(header, 2, getSize());
		writeInt(header, 6, id);
		return header;
	}

	/**
	 * The body of this packet: none unless the packet has one.
	 */
	public byte[] toBytes() {
		return new byte[0];
	}

	/**
	 * The size of the whole packet, header included: the header alone unless
	 * the packet has a body.
	 */
	public int getSize() {
		return HEADER_LENGTH;
	}

	/**
	 * The name of the packet's type: its type code in hex.
	 */
	public String getType() {
		// Written without leading zeros: code 0x0102 gives "102".
		return Integer.toHexString(typeCode);
	}

	public String getDescription() {
		return "";
	}

	/**
	 * The command code the packet carries, -1 when it carries none.
	 */
	public int getCode() {
		return -1;
	}

	public int getTypeCode() {
		return typeCode;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public static int readShort(byte[] data, int offset) {
		// Sign-extended: bytes FF FF give -1. Mask with 0xFFFF for an unsigned value.
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	public static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

	public static void writeShort(byte[] data, int offset, short value) {
		data[offset] = (byte) (value >> 8);
		data[offset + 1] = (byte) value;
	}

	public static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}

	/**
	 * Writes the characters of a string, one byte each.
	 */
	public static void writeString(byte[] data, int offset, String text) {
		for (int i = 0; i < text.length(); i++) {
			// Each char is cut to its low 8 bits. data must hold text.length() bytes from offset.
			data[offset + i] = (byte) text.charAt(i);
		}
	}

	/**
	 * Reads a string of the given number of bytes, one character each.
	 */
	public static String readString(byte[] data, int offset, int length) {
		char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			// Masked so that bytes 0x80-0xFF become chars 128-255, not negative values.
			chars[i] = (char) (data[offset + i] & 0xFF);
		}
		return new String(chars);
	}
}
