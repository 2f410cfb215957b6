/*
 * Checks how IbmConfig keeps its local and remote drives. setUp wires it to a Connection in both
 * directions and gives it one local DriveEntry; remote drives come from lists of TransferRequest
 * matched by id, and mapDevice links a local drive to a remote one. A recording listener shows
 * which events each step fires.
 */
package com.valtarex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import VirtualDrive.Device;

import com.valtarex.ibm.scsi.DriveEntry;
import com.valtarex.ibm.scsi.IbmConfig;
import com.valtarex.link.Connection;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class DeviceManagerTest {
	private IbmConfig manager;
	private DriveEntry local;

	@Before
	public void setUp() {
		manager = new IbmConfig();
		Connection host = new Connection();
		host.setHandler(manager);
		manager.setHost(host);
		local = new DriveEntry(1, 102, "A:", new Device("P", "", "A:", 512), manager);
	}

	/**
	 * Copies into a resizable ArrayList rather than passing the fixed-size view that Arrays.asList
	 * returns.
	 */
	private static ArrayList list(TransferRequest... devices) {
		return new ArrayList(Arrays.asList(devices));
	}

	// the names of the listener methods the manager calls, with the number of drives for the local ones
	private List listen() {
		final List heard = new ArrayList();
		// A dynamic proxy stands in for every DeviceListener method. It reads args[1], so each
		// method called needs at least two arguments; a FileRequest array there adds its length,
		// as in "localDeviceAdded 2".
		manager.addListener((DeviceListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {DeviceListener.class}, (proxy, method, args) -> heard.add(method.getName()
						+ (args[1] instanceof FileRequest[] ? " " + ((FileRequest[]) args[1]).length : ""))));
		return heard;
	}

	@Test
	public void aScanTellsTheNewDrivesOnce() {
		System.setProperty("virtualdrive.devices", "P1|a.img;P2|b.img");
		try {
			List heard = listen();
			manager.updateLocalDevices();
			assertEquals(2, manager.getLocalDeviceCount());
			assertEquals(Arrays.asList("localDeviceAdded 2"), heard);
		} finally {
			System.clearProperty("virtualdrive.devices");
		}
	}

	@Test
	public void updateAddsKeepsAndRemovesDrives() {
		TransferRequest cd = new TransferRequest(1, 201, 0, "cd", "");
		TransferRequest floppy = new TransferRequest(2, 202, 1, "rd", "");
		manager.updateRemoteDevices(list(cd, floppy));
		manager.mapDevice(local, floppy);

		TransferRequest added = new TransferRequest(3, 202, 0, "rd2", "");
		// Id 1 arrives as a new object built with the same arguments and id 2 is absent, so the
		// manager keeps the first cd instance and drops floppy.
		manager.updateRemoteDevices(list(new TransferRequest(1, 201, 0, "cd", ""), added));

		assertEquals(Arrays.asList(cd, added), manager.getRemoteDevices());
		assertSame(cd, manager.getRemoteDeviceById(1));
		// the removed drive's mapping ends on both sides
		assertNull(floppy.getLocalDevice());
		assertNull(local.getRemoteDevice());
	}

	@Test
	public void statusChangeBreaksTheMapping() {
		TransferRequest floppy = new TransferRequest(2, 202, 1, "rd", "");
		manager.updateRemoteDevices(list(floppy));
		manager.mapDevice(local, floppy);
		List heard = listen();

		// Same id 2, with the third argument changed from 1 to 0, which getStatus then reports.
		manager.updateRemoteDevices(list(new TransferRequest(2, 202, 0, "rd", "")));
		// the unmap that follows (Connection.sendControl) finds nothing left to unmap
		manager.unmapRemoteDevice(floppy);

		assertSame(floppy, manager.getRemoteDeviceById(2));
		assertEquals(0, floppy.getStatus());
		assertNull(floppy.getLocalDevice());
		assertNull(local.getRemoteDevice());
		// Exactly one deviceUnmapped: only the status change fired it.
		assertEquals(1, Collections.frequency(heard, "deviceUnmapped"));
	}
}
