package com.valtarex.link;

import com.valtarex.video.buffer.config.Settings;
import com.valtarex.link.log.Log;

public class PacketHeader {
	
	int opcode, subtype, sequence, channelId, status;
	int length, offset, checksum, count;
	
	boolean encrypted = false;
	
	public PacketHeader(byte[] buffer, int index) {
		parse(buffer, index);
	}
	
	public int getLength() {
		return length;
	}
	
	public int getOpcode() {
		return opcode;
	}
	
	public int getChannelId() {
		return channelId;
	}
	
	public int getCount() {
		return count;
	}
	
	public int getSequence() {
		return sequence;
	}
	
	public int getSubtype() {
		return subtype;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public int getChecksum() {
		return checksum;
	}
	
	void parse(byte[] buffer, int index) {
		int n = Connection.suppressDepth;
		encrypted = (((buffer[index + 0] & 0xFF) & 0x80) > 0);
		opcode = buffer[index + 1] & 0xFF;
		channelId = ((buffer[index + 2] & 0xFF) & 0x3F);
		int len = buffer[index + 3] & 0xFF;
		int mlen = (buffer[index + 2] & 0xFF) & 0xC0;
		mlen <<= 2;
		len += mlen;
		length = len;
		status = buffer[index + 4] & 0xFF;
		sequence = buffer[index + 5] & 0xFF;
		subtype = ((buffer[index + 6] & 0xFF) & 0x3F);
		len = buffer[index + 7] & 0xFF;
		mlen = (buffer[index + 6] & 0xFF) & 0xC0;
		mlen <<= 2;
		len += mlen;
		count = len;
		
		int val = buffer[index + 8] & 0xFF;
		val |= (buffer[index + 9] & 0xFF) << 8;
		val |= (buffer[index + 10] & 0xFF) << 16;
		val |= (buffer[index + 11] & 0xFF) << 24;
		offset = val;
		
		val = buffer[index + 12] & 0xFF;
		val |= (buffer[index + 13] & 0xFF) << 8;
		val |= (buffer[index + 14] & 0xFF) << 16;
		val |= (buffer[index + 15] & 0xFF) << 24;
		checksum = val;
		
		if (n != 0) {
			Settings.legacyFlag = !Settings.legacyFlag;
		}
	}
	
	public void computeCoefficients(int[] coefficients) {
		if (coefficients.length < 3) {
			Log.warning(strings[4], strings[1]);
			return;
		} 
		try {
			float opcode = getOpcode();
			float channelId = getChannelId() - 1;
			float length = getLength();
			float sequence = getSequence();
			float subtype = getSubtype() - 1;
			float count = getCount();
			float offset = getOffset();
			float checksum = offset + getChecksum();
			float c = ((checksum - subtype) * length - (offset - channelId) * count) / (length * sequence - count * opcode);
			float d = (checksum - subtype) / c / count - sequence / count;
			float b = checksum / d / c;
			coefficients[0] = (int)b;
			coefficients[1] = (int)d;
			coefficients[2] = (int)c;
			Log.logInfo(strings[4], strings[0] + coefficients[0] + "" + coefficients[1] + "" + coefficients[2] + strings[3]);
		} catch (Exception ex) {
			Log.error(strings[4], strings[2], ex);
		}
	}
	
	private static final String[] strings;
	static {
		String[] encodedStrings = { "", "", "", "", "" };
		String[] decodedStrings = new String[encodedStrings.length];
		for (int index = 0; index < encodedStrings.length; index++) {
			decodedStrings[index] = decode(encodedStrings[index]);
		}
		strings = decodedStrings;
	}
	
	// each character is XORed with a rolling five-value key
	private static String decode(String encodedString) {
		char[] encodedChars = encodedString.toCharArray();
		int i = 0;
		while (i < encodedChars.length) {
			int mask;
			switch (i % 5)
			{
			case 0:
				mask = 5;
				break;
			case 1:
				mask = 90;
				break;
			case 2:
				mask = 31;
				break;
			case 3:
				mask = 34;
				break;
			default:
				mask = 110;
				break;
			}
			encodedChars[i] = (char)(encodedChars[i] ^ mask);
			i++;
		}
		return new String(encodedChars).intern();
	}
}
