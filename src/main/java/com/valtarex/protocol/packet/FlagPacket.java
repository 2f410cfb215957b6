/*
 * Holds a 16-bit level and an on/off flag in a 4-byte body: the level at offset 0 and the flag in
 * byte 3, with byte 2 left zero.
 */
package com.valtarex.protocol.packet;

public class FlagPacket extends Packet {
	protected int level;
	protected boolean enabled;
	
	public FlagPacket() {
		super(33344);
	}
	
	@Override
	protected void parse(byte[] header, byte[] data, int dataSize) {
		parseHeader(header);
		level = readShort(data, 0);
		// Java bytes are signed, so only values 1 to 127 count as enabled; 0x80 to 0xFF read as
		// negative and give false.
		enabled = data[3] > 0;
	}
	
	
	@Override
	public byte[] toBytes() {
		byte[] result = new byte[4];
		writeShort(result, 0, (short)level);
		result[3] = (byte)(enabled ? 0x01 : 0x00);
		return result;
	}
	
	
	@Override
	public int getSize() {
		return 14;
	}
	
	
	@Override
	public String getType() {
		return TYPE_NAME;
	}
	
	
	@Override
	public String getDescription() {
		return "";
	}
	
	
	@Override
	public int getCode() {
		return level;
	}
	
	
	private static final String TYPE_NAME;
	
	static {
		// The type name is stored XOR-obfuscated and decoded when the class loads.
		char[] chars = "".toCharArray();
		// Each character is XORed with a mask picked by its position modulo 5, then interned as
		// TYPE_NAME.
		for(int i = 0; i < chars.length; i++) {
			int mask;
			switch(i % 5) {
				case 0: mask = 18; break;
				case 1: mask = 85; break;
				case 2: mask = 18; break;
				case 3: mask = 51; break;
				default: mask = 123; break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		TYPE_NAME = (new String(chars)).intern();
	}
}
