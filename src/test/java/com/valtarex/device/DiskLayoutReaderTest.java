package com.valtarex.device;

import static org.junit.Assert.assertArrayEquals;

import VirtualDrive.Device;

import com.valtarex.ibm.scsi.DriveEntry;
import com.valtarex.ibm.scsi.IbmConfig;
import com.valtarex.link.Connection;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskLayoutReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// cylinders, heads and sectors per track of a drive over the given image, read through the SCSI stand-in
	private int[] geometry(byte[] image) throws Exception {
		return geometry(image, image.length);
	}

	private int[] geometry(byte[] image, long length) throws Exception {
		File file = tmp.newFile();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		out.write(image);
		// setLength makes the file as long as the drive; only the first bytes are written.
		out.setLength(length);
		out.close();
		IbmConfig manager = new IbmConfig();
		Connection host = new Connection();
		host.setHandler(manager);
		manager.setHost(host);
		DriveEntry drive = new DriveEntry(1, 102, "A:", new Device("T", file.getPath(), "A:", 512), manager);
		DiskLayoutReader reader = drive.getLayout();
		return new int[] {reader.getCylinders(), reader.getHeads(), reader.getSectorsPerTrack()};
	}

	@Test
	public void bootSectorGivesItsHeadsAndSectors() throws Exception {
		// 73728 bytes is 144 sectors of 512, and 144 / (2 heads * 18) gives 4 cylinders.
		byte[] image = new byte[4 * 2 * 18 * 512];
		image[0] = (byte) 0xEB;
		image[0x17] = 1; // a FAT of 256 sectors just before them
		image[0x18] = 18; // sectors per track, little-endian
		image[0x1A] = 2; // heads
		assertArrayEquals(new int[] {4, 2, 18}, geometry(image));

		// a drive of more than 2^31 sectors (a sparse file), 255 heads of 63 sectors
		byte[] large = new byte[512];
		large[0] = (byte) 0xEB;
		large[0x18] = 63;
		large[0x1A] = (byte) 255;
		// 255 * 63 = 16065 sectors per cylinder. 2^31 / 16065 floors to 133674, and ten more makes
		// 133684. Long arithmetic keeps the byte length past int.
		long sectors = (1L << 31) + 255 * 63 * 10;
		assertArrayEquals(new int[] {(int) (sectors / (255 * 63)), 255, 63}, geometry(large, sectors * 512));
	}

	@Test
	public void partitionTableGivesTheFirstPartitionsGeometry() throws Exception {
		byte[] image = new byte[512];
		image[0] = (byte) 0xFA;
		// 16 heads, 63 sectors: from C0 H1 S1 (LBA 63) to C9 H15 S63 (LBA 10079)
		byte[] entry = {(byte) 0x80, 1, 1, 0, 6, 15, 63, 9, 63, 0, 0, 0, (byte) 0x21, 0x27, 0, 0};
		// Offset 446 is the first entry of the MBR partition table; cylinders are not checked.
		System.arraycopy(entry, 0, image, 446, 16);
		int[] g = geometry(image);
		assertArrayEquals(new int[] {16, 63}, new int[] {g[1], g[2]});
	}

	@Test
	public void noBootSectorNorPartitionGivesNoGeometry() throws Exception {
		byte[] image = new byte[512];
		image[0x18] = 18;
		image[0x1A] = 2;
		// Geometry fields with a zero first byte and no partition entry give all zeros.
		assertArrayEquals(new int[] {0, 0, 0}, geometry(image));
		// neither a jump nor a zero first byte, and no partition entry
		image[0] = (byte) 0xFA;
		assertArrayEquals(new int[] {0, 0, 0}, geometry(image));
	}
}
