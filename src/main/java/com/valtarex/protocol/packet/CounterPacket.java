/*
 * Holds four numeric fields in a fixed 14-byte body: a 16-bit value at offset 0 and 32-bit values
 * at offsets 2, 6 and 10. parse fills the fields after parseHeader, toBytes writes them back at
 * the same offsets, and getCode reports the minimum.
 */
package com.valtarex.protocol.packet;

public class CounterPacket extends Packet {
	protected int minimum;
	protected int maximum;
	protected int step;
	protected int current;
	
	public CounterPacket() {
		super(33536);
	}
	
	@Override
	protected void parse(byte[] header, byte[] data, int dataSize) {
		parseHeader(header);
		minimum = readShort(data, 0);
		maximum = readInt(data, 2);
		step = readInt(data, 6);
		current = readInt(data, 10);
	}
	
	
	@Override
	public byte[] toBytes() {
		// The body is getSize() minus HEADER_LENGTH bytes, and any bytes past offset 14 stay zero.
		int bytesCount = getSize() - HEADER_LENGTH;
		byte[] result = new byte[bytesCount];
		// The cast keeps only the low 16 bits, so a minimum of 70000 is written as 4464.
		writeShort(result, 0, (short)minimum);
		writeInt(result, 2, maximum);
		writeInt(result, 6, step);
		writeInt(result, 10, current);
		return result;
	}
	
	
	@Override
	public int getSize() {
		return 24;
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
		return minimum;
	}
	
	
	public int getMaximum() {
		return maximum;
	}
	
	
	public int getStep() {
		return step;
	}
	
	
	public int getCurrent() {
		return current;
	}
	
	
	private static final String TYPE_NAME;
	
	static {
		// The type name is stored XOR-obfuscated and decoded when the class loads.
		char[] chars = "".toCharArray();
		// Each character is XORed with one of five masks chosen by its position modulo 5, and the
		// result is interned as TYPE_NAME.
		for(int i = 0; i < chars.length; i++) {
			int mask;
			switch(i % 5) {
				case 0: mask = 112; break;
				case 1: mask = 11; break;
				case 2: mask = 110; break;
				case 3: mask = 11; break;
				default: mask = 88; break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		TYPE_NAME = (new String(chars)).intern();
	}
}
