package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * Keeps the link busy; the server answers with its list of stored images.
 */
public class KeepAlivePacket extends Packet {

	public KeepAlivePacket() {
		// Adds no fields or body of its own to Packet.
		super(0x0502);
	}
}
