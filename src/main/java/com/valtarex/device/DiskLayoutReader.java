package com.valtarex.device;

import com.valtarex.link.PacketHeader;
import com.valtarex.link.log.Log;

import java.io.IOException;
import java.util.ArrayList;

public class DiskLayoutReader {
	protected FileRequest device;
	protected byte[] sector;
	protected ArrayList partitions = new ArrayList();
	protected String layoutType;
	protected int[] geometry;

	public DiskLayoutReader(FileRequest device) {
		this.device = device;
	}

	protected void detectLayout() throws IOException {
		partitions.clear();
		// Read the first sector. This will be used for disk layout
		// detection and geometry calculation.
		sector = new byte[512];
		if (device.getHost().getManager().getDriver().readSectors(device, 0, 1, sector) != sector.length) {
			throw new IOException(classStrings[0x0001]);
		}

		// If the first byte in the sector is a JMP opcode, then it's
		// probably just a disk partition, and we're done.
		//
		// NOTE: This leaves out non-bootable partitions, for which
		// we'll be fooled into looking for a partition table below.
		if ((sector[0] & 0xff) == 0xeb) {
			Log.logInfo(classStrings[0x0000],classStrings[0x0005]);
			layoutType = classStrings[0x0002];
			return;
		}

		// A zero first byte marks a layout of its own.
		if(sector[0] == 0){
			layoutType = classStrings[0x0008];
			Log.logInfo(classStrings[0x0000], classStrings[0x0006]);
			return;
		}
		// We assume now that this is a whole disk rather than a partition,
		// and we look for a valid partition table.

		Log.logInfo(classStrings[0x0000],classStrings[0x0004]);
		// We'll just assume this is a partition table from now on
		layoutType = classStrings[0x0009];

		// Read in each partition entry
		final int[] PARTITION_OFFSETS = {446, 462, 478, 494};
		for (int i = 0; i < PARTITION_OFFSETS.length; i++) {
			int offset = PARTITION_OFFSETS[i];
			PacketHeader partition = new PacketHeader(sector, offset);
			if (partition.getStartLba() > 0) {
				partitions.add(partition);
			}
		}
		Log.logInfo(classStrings[0x0000], (classStrings[0x0003] + partitions.size() + classStrings[0x0007]));
	}

	protected void computeGeometry(long totalSectorCount) {
		geometry = new int[3];
		if ((sector[0] & 0xff) == 0xeb) {
			// Read sectors per track and heads per cylinder from the boot sector.
			int heads = ((sector[0x0001b] & 0xff) << 8) | (sector[0x0001a] & 0xff);
			int sectors = ((sector[0x00019] & 0xff) << 8) | (sector[0x00018] & 0xff);

			// Compute cylinders from heads and sectors per track
			if (heads == 0 || sectors == 0) {
				geometry[0] = 0;
			} else {
				geometry[0] = (int) (totalSectorCount / (heads * sectors));
			}

			geometry[1] = heads;
			geometry[2] = sectors;
		} else if (sector[0] != 0 && !partitions.isEmpty()) {
			// FIXME (?): We only use the geometry from
			// the first partition.
			PacketHeader partition = (PacketHeader)partitions.get(0);
			partition.computeGeometry(geometry);
		} else {
			geometry[0] = 0;
			geometry[1] = 0;
			geometry[2] = 0;
		}
	}

	public void load() throws IOException {
		detectLayout();
		computeGeometry(device.getSectorCount());
	}

	public int getCylinders() throws IOException {
		try {
			if (geometry == null) {
				load();
			}
			return geometry[0];
		} catch (IOException e) {
			// return default values for non boot storage
			return 0;
		}
	}

	public int getHeads() throws IOException {
		try {
			if (geometry == null) {
				load();
			}
			return geometry[1];
		} catch (IOException e) {
			// return default values for non boot storage
			return 0;
		}
	}

	public int getSectorsPerTrack() throws IOException {
		try {
			if (geometry == null) {
				load();
			}
			return geometry[2];
		} catch (IOException e) {
			// return default values for non boot storage
			return 0;
		}
	}

	private static final String[] classStrings;
	static {
		String[] s = new String[10];
		/* 0 */ s[0] = "";
		/* 1 */ s[1] = "";
		/* 2 */ s[2] = "";
		/* 3 */ s[3] = "";
		/* 4 */ s[4] = "";
		/* 5 */ s[5] = "";
		/* 6 */ s[6] = "";
		/* 7 */ s[7] = "";
		/* 8 */ s[8] = "";
		/* 9 */ s[9] = "";
		for (int i = 0; i < s.length; i++) {
			char[] cs = s[i].toCharArray();
			for (int j = 0; j < cs.length; j++) {
				int mask;
				switch (j % 5) {
					case 0:
						mask = 125;
						break;
					case 1:
						mask = 118;
						break;
					case 2:
						mask = 92;
						break;
					case 3:
						mask = 10;
						break;
					default:
						mask = 64;
						break;
				}
				cs[j] = (char)(cs[j] ^ mask);
			}
			s[i] = new String(cs).intern();
		}
		classStrings = s;
	}

}
