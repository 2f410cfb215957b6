// Stand-in: the native SCSI pass-through library (VirtualDrive) that sends SCSI commands to the
// local CD and removable drives. Here each drive is a file: the drives are listed in the system
// property virtualdrive.devices, re-read on every GetSupportedDevices call, as entries
//   PNPID|PATH|DRIVENAME|BLOCKSIZE;PNPID|PATH|DRIVENAME|BLOCKSIZE;...
// (DRIVENAME defaults to the PnP id, BLOCKSIZE to 2048 for a .iso file and 512 otherwise; the PnP id
// may be empty). Every command is answered from the file named by the path it is given.
package VirtualDrive;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Vector;

public class PassThroughCommand {
    public static final String DEVICES_PROPERTY = "virtualdrive.devices";

    // command status: GOOD, or CHECK CONDITION (the sense data tells why)
    static final int GOOD = 0;
    static final int CHECK_CONDITION = 1;

    public static DeviceList GetSupportedDevices() {
        DeviceList list = new DeviceList();
        String[] entries = System.getProperty(DEVICES_PROPERTY, "").split(";");
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].trim().length() == 0) {
                continue;
            }
            String[] f = entries[i].split("\\|", -1);
            String pnpId = f[0].trim();
            String path = f.length > 1 ? f[1].trim() : "";
            String name = f.length > 2 && f[2].trim().length() > 0 ? f[2].trim() : pnpId;
            int blockSize = f.length > 3 && f[3].trim().length() > 0 ? Integer.parseInt(f[3].trim())
                    : (isIso(path) ? 2048 : 512);
            list.ListOfDevices.add(new Device(pnpId, path, name, blockSize));
        }
        return list;
    }

    /** 0 when the drive is known, 1 otherwise. */
    public static int SelectDevice(String pnpId, String path) {
        return findDevice(pnpId) != null ? GOOD : CHECK_CONDITION;
    }

    /** 0 when the drive is known, 1 otherwise. */
    public static int DeselectDevice(String pnpId, String name) {
        return findDevice(pnpId) != null ? GOOD : CHECK_CONDITION;
    }

    /** 1 medium present and writable, 2 medium write-protected, 0 no medium. */
    public static int DetectWriteProtect(String pnpId, String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return 0;
        }
        return file.canWrite() ? 1 : 2;
    }

    /**
     * Runs one command. sptdbuf: byte 0 direction flags | CDB length, the CDB from byte 1, and (in a
     * 21-byte buffer) the data length at 17..20, little-endian, replaced by the length transferred.
     */
    public static int SendSCSICommand(String pnpId, String path, byte[] sptdbuf, byte[] data) {
        byte[] cdb = new byte[sptdbuf[0] & 0x1F];
        System.arraycopy(sptdbuf, 1, cdb, 0, cdb.length);
        File file = new File(path);
        int status = CHECK_CONDITION;
        int transferred = 0;
        try {
            switch (cdb[0] & 0xFF) {
            case 0x00: // TEST UNIT READY
                status = file.isFile() ? GOOD : CHECK_CONDITION;
                break;
            case 0x03: // REQUEST SENSE: fixed format, NOT READY / MEDIUM NOT PRESENT without a file
                transferred = Math.min(18, data.length);
                Arrays.fill(data, 0, transferred, (byte) 0);
                byte[] sense = new byte[18];
                sense[0] = 0x70;
                sense[7] = 10;
                if (!file.isFile()) {
                    sense[2] = 0x02;
                    sense[12] = 0x3A;
                }
                System.arraycopy(sense, 0, data, 0, transferred);
                status = GOOD;
                break;
            case 0x1B: // START STOP UNIT: a file has nothing to spin or eject
                status = file.isFile() ? GOOD : CHECK_CONDITION;
                break;
            case 0x25: // READ CAPACITY: last LBA and block size, big-endian
                if (file.isFile() && data.length >= 8) {
                    int blockSize = blockSize(pnpId, path);
                    putInt(data, 0, (int) (blocks(file.length(), blockSize) - 1));
                    putInt(data, 4, blockSize);
                    transferred = 8;
                    status = GOOD;
                }
                break;
            case 0x28: { // READ(10)
                int count = ((cdb[7] & 0xFF) << 8) | (cdb[8] & 0xFF);
                int blockSize = count == 0 ? 0 : data.length / count;
                long lba = getInt(cdb, 2) & 0xFFFFFFFFL;
                if (count == 0) {
                    status = GOOD;
                } else if (blockSize > 0 && file.isFile() && lba + count <= blocks(file.length(), blockSize)) {
                    transferred = count * blockSize;
                    RandomAccessFile raf = new RandomAccessFile(file, "r");
                    try {
                        long pos = lba * blockSize;
                        int n = (int) Math.min(transferred, raf.length() - pos);
                        raf.seek(pos);
                        raf.readFully(data, 0, n);
                        Arrays.fill(data, n, transferred, (byte) 0);
                    } finally {
                        raf.close();
                    }
                    status = GOOD;
                }
                break;
            }
            case 0x2A: { // WRITE(10)
                int count = ((cdb[7] & 0xFF) << 8) | (cdb[8] & 0xFF);
                int blockSize = blockSize(pnpId, path);
                long lba = getInt(cdb, 2) & 0xFFFFFFFFL;
                if (file.isFile() && file.canWrite() && lba + count <= blocks(file.length(), blockSize)) {
                    RandomAccessFile raf = new RandomAccessFile(file, "rw");
                    try {
                        long pos = lba * blockSize;
                        transferred = (int) Math.min(Math.min(data.length, (long) count * blockSize),
                                raf.length() - pos);
                        raf.seek(pos);
                        raf.write(data, 0, transferred);
                    } finally {
                        raf.close();
                    }
                    status = GOOD;
                }
                break;
            }
            case 0x43: // READ TOC, format 0 in LBA form: one data track and the lead-out
                if (file.isFile()) {
                    byte[] toc = new byte[20];
                    toc[1] = 18;
                    toc[2] = 1;
                    toc[3] = 1;
                    toc[5] = 0x14;
                    toc[6] = 1;
                    toc[13] = 0x14;
                    toc[14] = (byte) 0xAA;
                    putInt(toc, 16, (int) blocks(file.length(), blockSize(pnpId, path)));
                    int allocation = ((cdb[7] & 0xFF) << 8) | (cdb[8] & 0xFF);
                    transferred = Math.min(toc.length, Math.min(allocation, data.length));
                    System.arraycopy(toc, 0, data, 0, transferred);
                    status = GOOD;
                }
                break;
            default:
                break;
            }
        } catch (IOException e) {
            status = CHECK_CONDITION;
            transferred = 0;
        }
        if (sptdbuf.length >= 21) {
            sptdbuf[17] = (byte) transferred;
            sptdbuf[18] = (byte) (transferred >> 8);
            sptdbuf[19] = (byte) (transferred >> 16);
            sptdbuf[20] = (byte) (transferred >> 24);
        }
        return status;
    }

    static Device findDevice(String pnpId) {
        Vector devices = GetSupportedDevices().ListOfDevices;
        for (int i = 0; i < devices.size(); i++) {
            Device device = (Device) devices.get(i);
            if (device.PnpId.equals(pnpId)) {
                return device;
            }
        }
        return null;
    }

    // ISO images count in 2048-byte blocks, other files in their drive's block size (512 when unknown)
    static int blockSize(String pnpId, String path) {
        if (isIso(path)) {
            return 2048;
        }
        Device device = findDevice(pnpId);
        return device != null && device.BlockSize > 0 ? device.BlockSize : 512;
    }

    static boolean isIso(String path) {
        return path.toLowerCase().endsWith(".iso");
    }

    static long blocks(long length, int blockSize) {
        return (length + blockSize - 1) / blockSize;
    }

    static int getInt(byte[] b, int off) {
        return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
    }

    static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
