/*
 * Tests AMMVMComponent's drive mapping with no server connection. setUp runs in a fixed order: it
 * writes a small image file, sets the virtualdrive.devices property, creates and starts the
 * component, then injects three remote drives into its device manager. The tests then check
 * mapDrive's refusal codes, findRemoteDeviceForType's choices, and that unmapping by id frees an
 * image mapping. tearDown clears the property so it does not carry into other tests.
 */
package com.valtarex.ibm.amm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valtarex.device.TransferRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// mapDrive's rules, with no server: the connection has no writer, the remote drives are injected
public class AMMVMComponentTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AMMVMComponent component;
	private TransferRequest cd, rd1, rd2;
	private String image;

	@Before
	public void setUp() throws Exception {
		// The image is 18 sectors of 512 zero bytes (9216 bytes), so the first and third
		// configured entries point at a file that exists.
		File file = tmp.newFile("floppy.img");
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[18 * 512]);
		out.close();
		image = file.getPath();
		// a floppy drive, a drive without medium, and the drive image mappings copy (empty PnP id)
		System.setProperty("virtualdrive.devices", "FLOP|" + image + "|A:|512;GONE|" + image
				+ ".none|B:|512;|" + image + "|IMG|512");
		// The property is set before the component is created. The second entry names image +
		// ".none", a file that is never written, which is what the medium-missing case below
		// relies on.
		component = new AMMVMComponent();
		component.getAVMPComponent().start();
		// In these tests, types 2 and 4 choose among the two entries made with 202, and type 3
		// chooses the single entry made with 201.
		cd = new TransferRequest(1, 201, 0, "cd", "");
		rd1 = new TransferRequest(2, 202, 0, "rd1", "");
		rd2 = new TransferRequest(3, 202, 0, "rd2", "");
		ArrayList list = new ArrayList();
		list.add(cd);
		list.add(rd1);
		list.add(rd2);
		component.getDeviceManager().updateRemoteDevices(list);
	}

	@After
	public void tearDown() {
		System.clearProperty("virtualdrive.devices");
	}

	@Test
	public void mapDriveRefusesBeforeMapping() {
		assertEquals(-1, component.mapDrive(1, "FLOP", false, 1)); // no second CD drive
		// An unknown local drive name gives -2.
		assertEquals(-2, component.mapDrive(2, "NOPE", false, -1));
		assertEquals(-3, component.mapDrive(2, "GONE", false, -1)); // medium missing
		// None of the refused calls leaves a mapping behind.
		assertNull(rd1.getLocalDevice());
	}

	@Test
	public void mapDriveRefusesMappedDrives() {
		// Index -1 takes the first free removable remote drive, rd1, and a positive local drive id
		// comes back.
		int id = component.mapDrive(2, "FLOP", false, -1);
		assertTrue(id > 0);
		assertEquals(id, rd1.getLocalDevice().getId());
		assertEquals(-1, component.mapDrive(2, "FLOP", false, 0)); // remote drive already mapped
		assertEquals(-4, component.mapDrive(2, "FLOP", false, 1)); // local drive already mapped
		// The refusals do not fall back to the next free drive.
		assertNull(rd2.getLocalDevice());
	}

	@Test
	public void findRemoteDeviceForType() {
		// Maps local device 0 onto rd1 directly through the device manager, so rd1 counts as
		// taken.
		component.getDeviceManager().mapDevice(component.getDeviceManager().getLocalDevice(0), rd1);
		assertSame(rd2, component.findRemoteDeviceForType(4, -1)); // first free removable
		assertSame(rd1, component.findRemoteDeviceForType(2, 0)); // by index, mapped or not
		assertSame(cd, component.findRemoteDeviceForType(3, 0));
		// Type 1 with index 1 matches no injected drive, so null comes back.
		assertNull(component.findRemoteDeviceForType(1, 1));
	}

	@Test
	public void imageMappingUnmapsByItsId() {
		// With the flag true the name is taken as an image path. rd1 is the first free removable
		// drive, and its local device is a DriveEntry that holds that path.
		int id = component.mapDrive(4, image, true, -1);
		assertEquals(image, ((com.valtarex.ibm.scsi.DriveEntry) rd1.getLocalDevice()).getPath());
		// Unmapping by the id that mapDrive returned releases rd1.
		component.unmapDrive(id);
		assertNull(rd1.getLocalDevice());
	}
}
