/*
 * Builds a fixed 143-byte body from a user name, a 32-byte key, an 8-byte iv and three small
 * settings. The setters only store values; toBytes checks the user length and key size, then lays
 * everything out at fixed offsets. setCredentials must be called before toBytes because key starts
 * null.
 */
package com.valtarex.protocol.packet;

import java.util.Arrays;

public class KeyPacket extends Packet {
	protected String user;
	protected byte[] key;
	protected String hexKey;
	protected byte[] iv;
	protected int mode;
	protected int level;
	protected boolean enabled;
	
	public KeyPacket() {
		super(256);
		this.user = "";
		this.iv = new byte[8];
	}
	
	public void setCredentials(String user, byte[] password) {
		this.user = user;
		// The key is always 32 bytes: a shorter password is zero-padded, and one longer than 32
		// bytes makes the copy throw.
		this.key = new byte[32];
		System.arraycopy(password, 0, key, 0, password.length);
	}
	
	
	public void setLevel(int level) {
		this.level = level;
	}
	
	
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	
	public void setHexKey(String hexKey) {
		this.hexKey = hexKey;
		// Setting a hex key resets mode to 0, so setMode must come after it to take effect.
		this.mode = 0;
		if(this.hexKey.length() > 0) {
			// Hyphens are removed first, so "1A-2b" becomes "1A2b".
			while(this.hexKey.indexOf('-') >= 0) {
				int i = this.hexKey.indexOf('-');
				this.hexKey = this.hexKey.substring(0,i) + this.hexKey.substring(i+1);
			}
			
			byte[] hexBytes = this.hexKey.getBytes();
			// Each pair of hex digits in either case becomes one iv byte, so "1A2b" yields 0x1A
			// and 0x2B. A trailing odd digit is ignored, iv bytes past the parsed ones keep their
			// old values, and more than 16 digits run past the 8-byte iv and throw.
			for(int i=0; i<hexBytes.length/2; i++) {
				byte b;
				if(hexBytes[(i*2)] >= 0x30 && hexBytes[(i*2)] <= 0x39)
					b = (byte)(hexBytes[(i*2)+0] - 0x30);
				else if(hexBytes[(i*2)] >= 0x41 && hexBytes[(i*2)] <= 0x46)
					b = (byte)(hexBytes[(i*2)+0] - 0x41 + 10);
				else if(hexBytes[(i*2)] >= 0x61 && hexBytes[(i*2)] <= 0x66)
					b = (byte)(hexBytes[(i*2)+0] - 0x61 + 10);
				else
					throw new RuntimeException(LABELS[0]);
				// The high nibble is shifted up before the low one is ORed in.
				b = (byte)(b << 4);
				
				if(hexBytes[(i*2)+1] >= 0x30 && hexBytes[(i*2)+1] <= 0x39)
					b |= (byte)(hexBytes[(i*2)+1] - 0x30);
				else if(hexBytes[(i*2)+1] >= 0x41 && hexBytes[(i*2)+1] <= 0x46)
					b |= (byte)(hexBytes[(i*2)+1] - 0x41 + 10);
				else if(hexBytes[(i*2)+1] >= 0x61 && hexBytes[(i*2)+1] <= 0x66)
					b |= (byte)(hexBytes[(i*2)+1] - 0x61 + 10);
				else
					throw new RuntimeException(LABELS[0]);
				
				this.iv[i] = b;
			}
		}
	}
	
	
	@Override
	public int getSize() {
		return HEADER_LENGTH + 143;
	}


	// Nothing to do; the packet has a fixed size.
	public void reserve(int dataSize) {		
	}
	
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	@Override
	public byte[] toBytes() {
		byte[] result = new byte[getSize() - HEADER_LENGTH];
		Arrays.fill(result, (byte)0x00);
		
		// The name must stay below 96 characters; it is written from offset 3 and the key starts
		// at 99.
		if(user.length() >= 96)
			throw new RuntimeException(LABELS[1]);
		// Only the low 8 bits of the length are stored, which the check above keeps exact.
		result[2] = (byte)(user.length() & 0xFF);
		writeString(result, 3, user);
		
		if(key.length != 32)
			throw new RuntimeException(LABELS[2]);
		System.arraycopy(key, 0, result, 99, key.length);
		
		// After the key come the iv at 131 to 138, then mode, level, a zero byte and the enabled
		// flag at 139 to 142; bytes 0 and 1 stay zero.
		System.arraycopy(iv, 0, result, 131, 8);
		result[139] = (byte)mode;
		result[140] = (byte)level;
		result[141] = (byte)0x00;
		result[142] = (byte)(enabled ? 0x01 : 0x00);
		
		return result;
	}
	
	
	@Override
	public String getType() {
		return LABELS[3];
	}
	

	@Override
	public String getDescription() {
		return "";
	}
	

	@Override
	public int getCode() {
		return -1;
	}
	
	private static final String[] LABELS;
	
	static {
		// Labels are stored XOR-obfuscated and decoded when the class loads.
		LABELS = new String[4];
		for(int i = 0; i < LABELS.length; i++)
			LABELS[i] = decode("");
	}
	
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		// Each character is XORed with one of five masks chosen by position modulo 5 and the
		// result is interned; LABELS supplies the exception messages and the type name.
		for(int i = 0; i < chars.length; i++) {
			int mask;
			switch(i % 5) {
				case 0: mask = 91; break;
				case 1: mask = 110; break;
				case 2: mask = 115; break;
				case 3: mask = 122; break;
				default: mask = 12; break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return (new String(chars)).intern();
	}
	
}
