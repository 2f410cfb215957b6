package com.valtarex.link.packet;

import com.valtarex.protocol.packet.Packet;

/**
 * Ends the mapping of the remote drive of the header's id.
 */
public class ControlPacket extends Packet {

	/**
	 * Adds no fields or body of its own to Packet.
	 */
	public ControlPacket() {
		super(0x0402);
	}
}
