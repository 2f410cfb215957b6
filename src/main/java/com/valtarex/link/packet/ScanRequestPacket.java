package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * Asks the server for its list of remote drives.
 */
public class ScanRequestPacket extends Packet {

	public ScanRequestPacket() {
		// Adds no fields or body of its own to Packet.
		super(0x0200);
	}
}
