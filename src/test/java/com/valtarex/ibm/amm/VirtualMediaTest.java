/*
 * Runs AMMVMComponent's virtual-media jobs end to end over loopback against VMediaServer. The jobs
 * are login, device counts, mapping images and local drives, unmapping, closing, uploading files
 * and floppies, and listing, sizing and deleting stored images. Recorder turns listener callbacks
 * into text lines in events. add, has and waitUntil all synchronize on the test object, so waiters
 * are woken as lines arrive. The server writes its log to serverLog, which tests search for
 * protocol lines, and keeps uploaded images in the store folder.
 */
package com.valtarex.ibm.amm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Valtarex.VirtualMediaListener;

import com.valtarex.device.TransferRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vmedia.VMediaServer;

// each job through AMMVMComponent against the virtual-media stand-in and the SCSI stand-in, on loopback
public class VirtualMediaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File iso, floppy, store;
	private VMediaServer server;
	private ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
	private AMMVMComponent vm;
	private final List<String> events = new ArrayList<String>();
	/**
	 * Free and total space from the last imageSpaceResponse, in that order.
	 */
	private final int[] space = new int[2];

	@Before
	public void setUp() throws Exception {
		// 20 sectors of 2048 bytes, 40960 bytes in all; the seeded random gives the same bytes on
		// every run.
		iso = write("cd.iso", random(2048 * 20));
		// 72 sectors of 512 bytes, 36864 bytes, which is the total that uploadFloppy is expected
		// to report. With 9 sectors per track and 2 heads, 72 / (9 * 2) = 4 cylinders, which gives
		// the "geometry 4/2/9" line in the server log.
		byte[] boot = random(512 * 72);
		boot[0] = (byte) 0xeb;
		boot[0x18] = 9; // sectors per track, little-endian
		boot[0x19] = 0;
		boot[0x1a] = 2; // heads
		boot[0x1b] = 0;
		floppy = write("floppy.img", boot);
		store = tmp.newFolder("store");
		// mapDrive addresses the first entry as FLOP1 and uploadFloppy addresses it as FLOPPY;
		// both are backed by the floppy image.
		System.setProperty("virtualdrive.devices", "FLOP1|" + floppy + "|FLOPPY|512;|" + floppy + "|IMG|512");
		// The log stream flushes on every line, so log() sees server lines as soon as they are
		// printed.
		server = new VMediaServer(0, store, 1, 1, new PrintStream(serverLog, true));
		server.start();
		vm = new AMMVMComponent();
		vm.addListener(new Recorder());
	}

	@After
	public void tearDown() throws IOException {
		// Also runs after a test has closed vm itself, so close is called twice in that case.
		vm.close();
		server.close();
		System.clearProperty("virtualdrive.devices");
	}

	@Test
	public void connectAndLogin() throws Exception {
		login();
		// The store starts empty, so the first image list has no entries.
		waitUntil("imageListResponse [] []");
		assertEquals(1, vm.getCDDeviceCount());
		assertEquals(1, vm.getRemovableDeviceCount());
	}

	@Test
	public void failedConnectionIsASocketError() throws Exception {
		final ServerSocket closing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					closing.accept().close();
				} catch (IOException e) {
				}
			}
		}.start();
		// The peer closes at once. The assertion follows without waiting, so the socket error must
		// reach the listener before startConnection returns.
		vm.startConnection(new Socket(closing.getInetAddress(), closing.getLocalPort()), "u", false, false);
		closing.close();
		assertTrue(has("RDnotifyError " + AMMVMComponent.ERROR_SOCKET));
	}

	@Test
	public void deviceCounts() throws Exception {
		login();
		vm.setDeviceCounts(2, 3);
		assertEquals(2, vm.getCDDeviceCount());
		assertEquals(3, vm.getRemovableDeviceCount());
		// Nothing has been mapped yet.
		assertEquals(0, vm.Are_there_MappedRDrives());
		vm.setRefreshDeviceListEnabled(true); // asks the server again and waits for its list
		assertEquals(3, vm.getRemovableDeviceCount());
		assertTrue(log().contains("0200 drive list request"));
	}

	@Test
	public void mapImagesAndServerReadsThem() throws Exception {
		login();
		// Flag true maps the ISO as an image. The server's checksum of what it read through the
		// remote drive must equal CRC32 of the whole file.
		int cd = vm.mapDrive(3, iso.getPath(), true, -1);
		waitUntil("mappingChanged " + cd + " true");
		assertEquals(crc(iso), server.awaitChecksum(remoteOf(cd).getId(), 5000));
		int removable = vm.mapDrive(4, floppy.getPath(), false, -1);
		waitUntil("mappingChanged " + removable + " true");
		assertEquals(crc(floppy), server.awaitChecksum(remoteOf(removable).getId(), 5000));
		assertTrue(log().contains("geometry 4/2/9"));
	}

	@Test
	public void unmap() throws Exception {
		login();
		int image = vm.mapDrive(3, iso.getPath(), false, -1);
		int drive = vm.mapDrive(2, "FLOP1", false, -1);
		waitUntil("mappingChanged " + drive + " true");
		// One overload unmaps by remote drive and the other by local id; both must report
		// mappingChanged false.
		vm.unmapDrive(remoteOf(image));
		vm.unmapDrive(drive);
		waitUntil("mappingChanged " + image + " false");
		waitUntil("mappingChanged " + drive + " false");
		// Polls for up to 50 x 100 ms = 5 s.
		for (int i = 0; i < 50 && vm.Are_there_MappedRDrives() > 0; i++) {
			Thread.sleep(100); // until the server's drive list shows them free
		}
		assertEquals(0, vm.Are_there_MappedRDrives());
	}

	@Test
	public void closeEndsSessionAndResetsManager() throws Exception {
		login();
		vm.close();
		// Same 5 s poll, this time on the server log.
		for (int i = 0; i < 50 && !log().contains("connection closed"); i++) {
			Thread.sleep(100);
		}
		assertTrue(log().contains("connection closed"));
		assertTrue(vm.getDeviceManager().getRemoteDevices().isEmpty());
	}

	@Test
	public void uploadFile() throws Exception {
		login();
		File file = write("hello.bin", random(150000));
		// 150000 bytes. A progress report at 65536 bytes is expected, then completion as image 0,
		// listed under the given name.
		assertEquals(0, vm.uploadImage("hello", file.getPath()));
		waitUntil("uploadComplete 0");
		assertTrue(has("uploadProgress 65536/150000"));
		waitUntil("imageListResponse [0] [hello]");
		assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(store, "hello").toPath()));
	}

	@Test
	public void refusedUploadIsAnErrorOnly() throws Exception {
		login();
		// A name starting with a dot is refused by the server. uploadImage still returns 0, and
		// the refusal arrives only as error 100, with no progress, no completion and nothing
		// stored.
		assertEquals(0, vm.uploadImage(".hidden", write("notes.txt", random(100000)).getPath()));
		waitUntil("RDnotifyError 100");
		assertFalse(events.toString(), has("uploadProgress") || has("uploadComplete"));
		assertEquals(0, store.list().length);
	}

	@Test
	public void uploadImageErrors() throws Exception {
		login();
		// A directory gives 101 and a missing file gives 102, both returned directly with nothing
		// sent.
		assertEquals(101, vm.uploadImage("dir", tmp.getRoot().getPath()));
		assertEquals(102, vm.uploadImage("none", new File(tmp.getRoot(), "none").getPath()));
		assertEquals(0, store.list().length);
	}

	@Test
	public void uploadFloppy() throws Exception {
		login();
		// Uploads the local drive FLOPPY, all 36864 bytes, and the stored copy must match the
		// image byte for byte.
		assertEquals(0, vm.uploadFloppy("fl", "FLOPPY"));
		waitUntil("uploadComplete 0");
		assertTrue(has("uploadProgress 36864/36864"));
		assertArrayEquals(Files.readAllBytes(floppy.toPath()), Files.readAllBytes(new File(store, "fl").toPath()));
	}

	@Test
	public void listSpaceAndDelete() throws Exception {
		// Written before login, so the server's first list already holds both.
		write(store, "a", 1000L, 10);
		write(store, "b", 2000L, 10);
		login();
		vm.requestImageList();
		waitUntil("imageListResponse [0, 1] [a, b]");
		vm.requestRDOCSpace();
		waitUntil("imageSpaceResponse");
		// Total is in KB, capped at Integer.MAX_VALUE. Free may drift by up to 10240 KB while the
		// test runs.
		assertEquals(Math.min(Integer.MAX_VALUE, store.getTotalSpace() / 1024), space[1]);
		assertEquals(store.getUsableSpace() / 1024, space[0], 10240); // KB, others may write meanwhile
		// After image 0 ("a") is deleted, the list numbers "b" as 0.
		vm.delete(0);
		waitUntil("deleteComplete 0");
		waitUntil("imageListResponse [0] [b]");
		assertFalse(new File(store, "a").exists());
	}

	/**
	 * Waits for a successful login, then up to 5 s until the device manager holds at least two
	 * remote drives, which the mapping tests need.
	 */
	private void login() throws Exception {
		vm.startConnection(new Socket(InetAddress.getLoopbackAddress(), server.getPort()), "u", false, false);
		waitUntil("loginResponse 0");
		for (int i = 0; i < 50 && vm.getDeviceManager().getRemoteDevices().size() < 2; i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Finds the remote drive whose local device has the given id; throws if there is none, so a
	 * test fails at once rather than using null.
	 */
	private TransferRequest remoteOf(int localId) {
		List list = vm.getDeviceManager().getRemoteDevices();
		for (int i = 0; i < list.size(); i++) {
			TransferRequest r = (TransferRequest) list.get(i);
			if (r.getLocalDevice() != null && r.getLocalDevice().getId() == localId) {
				return r;
			}
		}
		throw new AssertionError("not mapped: " + localId);
	}

	private String log() {
		return serverLog.toString();
	}

	/**
	 * Synchronized with add and waitUntil, because Recorder's callbacks add to events while the
	 * test reads it.
	 */
	private synchronized boolean has(String prefix) {
		for (String e : events) {
			if (e.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * wait(100) releases the monitor so add can run. notifyAll wakes the loop early, and the 100
	 * ms cap makes it recheck the 5 s deadline. The final assertion prints every line seen.
	 */
	private synchronized void waitUntil(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!has(prefix) && System.currentTimeMillis() < end) {
			wait(100);
		}
		assertTrue(prefix + " in " + events, has(prefix));
	}

	private synchronized void add(String event) {
		events.add(event);
		notifyAll();
	}

	private File write(String name, byte[] data) throws IOException {
		File f = new File(tmp.getRoot(), name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
		return f;
	}

	/**
	 * modified is in milliseconds since the epoch.
	 */
	private static void write(File dir, String name, long modified, int size) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), new byte[size]);
		f.setLastModified(modified);
	}

	/**
	 * Seeding with the size makes the contents repeatable; files of different sizes get different
	 * bytes.
	 */
	private static byte[] random(int size) {
		byte[] b = new byte[size];
		new Random(size).nextBytes(b);
		return b;
	}

	private static long crc(File f) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(f.toPath()));
		return crc.getValue();
	}

	/**
	 * An inner class, so every callback goes through the enclosing test's synchronized add.
	 */
	private class Recorder implements VirtualMediaListener {
		public void mappingChanged(int id, boolean mapped) {
			add("mappingChanged " + id + " " + mapped);
		}

		public void RDnotifyError(int code, String message, Object data) {
			add("RDnotifyError " + code);
		}

		public void loginResponse(int code) {
			add("loginResponse " + code);
		}

		public void imageListResponse(int[] ids, String[] names) {
			add("imageListResponse " + Arrays.toString(ids) + " " + Arrays.toString(names));
		}

		public void imageSpaceResponse(int free, int total) {
			// The fields are set before add publishes the line, so once waitUntil sees
			// imageSpaceResponse the values are in place.
			space[0] = free;
			space[1] = total;
			add("imageSpaceResponse " + free + " " + total);
		}

		public void uploadProgress(int done, int total) {
			add("uploadProgress " + done + "/" + total);
		}

		public void uploadComplete(int id) {
			add("uploadComplete " + id);
		}

		public void deleteComplete(int id) {
			add("deleteComplete " + id);
		}
	}
}
