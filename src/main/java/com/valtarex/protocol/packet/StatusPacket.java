/*
 * Reads a status value, a sub-code and a length-prefixed text, and maps the status to a
 * description. parse reads them from offsets 2, 3 and 4 with the text after the length, while
 * toBytes writes a 93-byte body with status, sub-code, length and text starting at offset 0.
 */
package com.valtarex.protocol.packet;

public class StatusPacket extends Packet {
	protected int status;
	protected byte subCode;
	protected String text;
	
	public StatusPacket() {
		super(33024);
	}
	
	@Override
	protected void parse(byte[] header, byte[] data, int dataSize) {
		parseHeader(header);
		// data[2] is a signed byte, so status values 0x80 and up become negative and
		// getDescription falls to its default.
		status = data[2];
		subCode = data[3];
		// The text length is unsigned but capped by the bytes present; a length byte of 200 in a
		// 50-byte array gives min(200, 45) = 45.
		int textLength = Math.min(data[4] & 0xFF, data.length - 5);
		text = readString(data, 5, Math.max(0, textLength));
	}
	
	
	@Override
	public int getSize() {
		return 111;
	}
	
	
	@Override
	public byte[] toBytes() {
		byte[] result = new byte[91 + 2];
		result[0] = (byte)(status & 0xFF);
		result[1] = subCode;
		// Only the low 8 bits of the text length are written, so a 300-character text records 44.
		result[2] = (byte)(text.length() & 0xFF);
		writeString(result, 3, text);
		return result;
	}
	
	
	@Override
	public String getType() {
		return LABELS[0];
	}
	
	
	@Override
	public int getCode() {
		return -1;
	}
	
	
	public int getStatus() {
		return status;
	}
	
	
	@Override
	public String getDescription() {
		// Status codes without a case, such as 0x0A, 0x0D, 0x0F and 0x10, return LABELS[11].
		switch(status) {
			case 0x000: return LABELS[15];
			case 0x001: return LABELS[2];
			case 0x002: return LABELS[6];
			case 0x003: return LABELS[10];
			case 0x004: return LABELS[5];
			case 0x005: return LABELS[3];
			case 0x006: return LABELS[7];
			case 0x007: return LABELS[14];
			case 0x008: return LABELS[9];
			case 0x009: return LABELS[4];
			case 0x00B: return LABELS[1];
			case 0x00C: return LABELS[8];
			case 0x00E: return LABELS[13];
			case 0x011: return LABELS[12];
			default: return LABELS[11];
		}
	}
	
	private static final String[] LABELS;
	
	static {
		// Labels are stored XOR-obfuscated and decoded when the class loads.
		LABELS = new String[16];
		for(int i = 0; i < LABELS.length; i++)
			LABELS[i] = decode("");
	}
	
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		// Each character is XORed with one of five masks chosen by position modulo 5 and interned;
		// LABELS holds the type name and the status descriptions.
		for(int i = 0; i < chars.length; i++) {
			int mask;
			switch(i % 5) {
				case 0: mask = 87; break;
				case 1: mask = 97; break;
				case 2: mask = 107; break;
				case 3: mask = 118; break;
				default: mask = 66; break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return (new String(chars)).intern();
	}
	
}
