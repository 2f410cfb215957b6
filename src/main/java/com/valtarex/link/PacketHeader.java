/*
 * Reads one 16-byte entry in the classic PC partition-table layout from a buffer at a given
 * offset. It extracts the bootable flag, start and end cylinder/head/sector, type, and
 * little-endian start LBA and sector count. computeGeometry then uses those values to estimate the
 * disk's cylinders, heads and sectors per track. Each parse while Connection.suppressDepth is
 * non-zero flips Settings.legacyFlag.
 */
package com.valtarex.link;

import com.valtarex.video.buffer.config.Settings;
import com.valtarex.link.log.Log;

public class PacketHeader {
	
	int startHead, endSector, endHead, startSector, partitionType;
	int startCylinder, startLba, sectorCount, endCylinder;
	
	boolean bootable = false;
	
	/**
	 * buffer must hold at least index + 16 bytes, or parsing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public PacketHeader(byte[] buffer, int index) {
		parse(buffer, index);
	}
	
	public int getStartCylinder() {
		return startCylinder;
	}
	
	public int getStartHead() {
		return startHead;
	}
	
	public int getStartSector() {
		return startSector;
	}
	
	public int getEndCylinder() {
		return endCylinder;
	}
	
	public int getEndHead() {
		return endHead;
	}
	
	public int getEndSector() {
		return endSector;
	}
	
	public int getStartLba() {
		return startLba;
	}
	
	public int getSectorCount() {
		return sectorCount;
	}
	
	void parse(byte[] buffer, int index) {
		int n = Connection.suppressDepth;
		// Only the high bit of the first byte marks the entry bootable.
		bootable = (((buffer[index + 0] & 0xFF) & 0x80) > 0);
		startHead = buffer[index + 1] & 0xFF;
		startSector = ((buffer[index + 2] & 0xFF) & 0x3F);
		int len = buffer[index + 3] & 0xFF;
		// The top two bits of the sector byte become bits 8 and 9 of the cylinder. For example, a
		// sector byte of 0xC1 with cylinder byte 0x05 gives sector 1 and cylinder 768 + 5 = 773.
		int mlen = (buffer[index + 2] & 0xFF) & 0xC0;
		mlen <<= 2;
		len += mlen;
		startCylinder = len;
		partitionType = buffer[index + 4] & 0xFF;
		endHead = buffer[index + 5] & 0xFF;
		endSector = ((buffer[index + 6] & 0xFF) & 0x3F);
		len = buffer[index + 7] & 0xFF;
		mlen = (buffer[index + 6] & 0xFF) & 0xC0;
		mlen <<= 2;
		len += mlen;
		endCylinder = len;
		
		// Bytes 8 to 11 form a little-endian 32-bit value; anything above Integer.MAX_VALUE comes
		// out negative.
		int val = buffer[index + 8] & 0xFF;
		val |= (buffer[index + 9] & 0xFF) << 8;
		val |= (buffer[index + 10] & 0xFF) << 16;
		val |= (buffer[index + 11] & 0xFF) << 24;
		startLba = val;
		
		val = buffer[index + 12] & 0xFF;
		val |= (buffer[index + 13] & 0xFF) << 8;
		val |= (buffer[index + 14] & 0xFF) << 16;
		val |= (buffer[index + 15] & 0xFF) << 24;
		sectorCount = val;
		
		if (n != 0) {
			Settings.legacyFlag = !Settings.legacyFlag;
		}
	}
	
	/**
	 * Solves LBA − (sector − 1) = sectorsPerTrack × (cylinder × heads + head) for the start and
	 * end points, first for sectors per track and then for heads. Cylinders are the end LBA
	 * divided by both. Results go into geometry[0..2] as cylinders, heads and sectors, truncated
	 * toward zero. An array shorter than 3 is left untouched with a warning. Float division by
	 * zero does not throw, so a zero denominator yields infinity or NaN rather than reaching the
	 * catch.
	 */
	public void computeGeometry(int[] geometry) {
		if (geometry.length < 3) {
			Log.warning(strings[4], strings[1]);
			return;
		} 
		try {
			float startHead = getStartHead();
			float startSector = getStartSector() - 1;
			float startCylinder = getStartCylinder();
			float endHead = getEndHead();
			float endSector = getEndSector() - 1;
			float endCylinder = getEndCylinder();
			float startLba = getStartLba();
			float endLba = startLba + getSectorCount();
			float sectorsPerTrack = ((endLba - endSector) * startCylinder - (startLba - startSector) * endCylinder) / (startCylinder * endHead - endCylinder * startHead);
			float heads = (endLba - endSector) / sectorsPerTrack / endCylinder - endHead / endCylinder;
			float cylinders = endLba / heads / sectorsPerTrack;
			geometry[0] = (int)cylinders;
			geometry[1] = (int)heads;
			geometry[2] = (int)sectorsPerTrack;
			Log.logInfo(strings[4], strings[0] + geometry[0] + "" + geometry[1] + "" + geometry[2] + strings[3]);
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
