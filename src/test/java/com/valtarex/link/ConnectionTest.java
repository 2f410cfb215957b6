/*
 * Checks that Connection.sendChunks sends data ending partway through a sector exactly once.
 * dispatch is overridden to collect packets instead of writing them.
 */
package com.valtarex.link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import VirtualDrive.Device;

import com.valtarex.device.TransferRequest;
import com.valtarex.ibm.scsi.DriveEntry;
import com.valtarex.ibm.scsi.IbmConfig;
import com.valtarex.protocol.packet.Packet;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ConnectionTest {
	@Test
	public void sectorDataEndingInPartOfASectorIsSentOnce() {
		final List<Packet> sent = new ArrayList<Packet>();
		Connection connection = new Connection() {
			@Override
			public void dispatch(Packet packet) {
				// Fails after ten packets, so a send loop that repeats ends the test instead of
				// running on.
				assertTrue("the data is sent again and again", sent.size() < 10);
				sent.add(packet);
			}
		};
		IbmConfig manager = new IbmConfig();
		DriveEntry local = new DriveEntry(1, 102, "A:", new Device("P", "", "A:", 512), manager);
		TransferRequest remote = new TransferRequest(2, 202, 1, "rd", "");

		// 700 bytes of the two sectors asked for, then 300 bytes with no sector count given
		connection.sendChunks(remote, local, 7, 2, new byte[1024], 700, 2);
		connection.sendChunks(remote, local, 9, 0, new byte[512], 300, 0);
		// One packet per call. The int at offset 6 gives 2 sectors for the first call and 1 for
		// the second, where 300 bytes with no count given count as one sector. Each size is 20
		// plus the data length, e.g. 20 + 700 = 720.
		assertEquals(2, sent.size());
		assertEquals(2, Packet.readInt(sent.get(0).toBytes(), 6));
		assertEquals(20 + 700, sent.get(0).getSize());
		assertEquals(1, Packet.readInt(sent.get(1).toBytes(), 6));
		assertEquals(20 + 300, sent.get(1).getSize());
	}
}
