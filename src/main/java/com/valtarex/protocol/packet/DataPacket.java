/*
 * Carries a 16-bit code, two 32-bit integers and a variable-length payload. The code sits at
 * offset 0, offset at 2, length at 6 and the payload from PAYLOAD_OFFSET on. getSize is
 * HEADER_SIZE plus the payload length, and toBytes sizes its buffer from that. parse or setPayload
 * must run before toBytes or getSize, since payload starts null.
 */
package com.valtarex.protocol.packet;

public class DataPacket extends Packet {
	protected short code;
	protected int offset;
	protected int length;
	protected byte[] payload;
	
	public DataPacket() {
		super(768);
	}
	
	@Override
	protected void parse(byte[] header, byte[] data, int dataSize) {
		parseHeader(header);
		code = (short)readShort(data, 0);
		offset = readInt(data, 2);
		length = readInt(data, 6);
		// The payload is bounded both by the declared size and by the bytes actually present; with
		// dataSize minus HEADER_LENGTH of 25 and a 30-byte data array, min(15, 20) gives 15 bytes.
		int payloadSize = Math.min(dataSize - HEADER_LENGTH - PAYLOAD_OFFSET, data.length - PAYLOAD_OFFSET);
		// A negative size from a short packet becomes an empty payload instead of a failed
		// allocation.
		payload = new byte[Math.max(0, payloadSize)];
		System.arraycopy(data, PAYLOAD_OFFSET, payload, 0, payload.length);
	}
	
	
	@Override
	public byte[] getBytes() {
		return super.getBytes();
	}
	
	
	@Override
	public byte[] toBytes() {
		int bytesCount = getSize() - HEADER_LENGTH;
		byte[] result = new byte[bytesCount];
		writeShort(result, 0, code);
		writeInt(result, 2, offset);
		writeInt(result, 6, length);
		System.arraycopy(payload, 0, result, PAYLOAD_OFFSET, payload.length);
		return result;
	}
	
	
	@Override
	public int getSize() {
		return HEADER_SIZE + payload.length;
	}
	
	
	@Override
	public String getType() {
		return TYPE_NAME;
	}
	
	
	@Override
	public int getCode() {
		return code;
	}
	
	
	@Override
	public String getDescription() {
		return "";
	}
	
	public void setCode(int code) {
		// Only the low 16 bits are kept, so 70000 is stored as 4464.
		this.code = (short)code;
	}
	
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	
	public void setLength(int length) {
		this.length = length;
	}
	
	
	public void setPayload(byte[] payload, int offset, int length) {
		this.payload = new byte[length];
		// With a length of 0 the source array is not touched, so it may be null.
		if(length > 0)
			System.arraycopy(payload, offset, this.payload, 0, length);
	}
	
	private static final String TYPE_NAME;
	
	private static final int HEADER_SIZE = 20;
	private static final int PAYLOAD_OFFSET = 10;
	
	static {
		// The type name is stored XOR-obfuscated and decoded when the class loads.
		char[] chars = "".toCharArray();
		for(int i = 0; i < chars.length; i++) {
			int mask;
			switch(i % 5) {
				case 0: mask = 81; break;
				case 1: mask = 102; break;
				case 2: mask = 6; break;
				case 3: mask = 25; break;
				default: mask = 116; break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		TYPE_NAME = (new String(chars)).intern();
	}
}
