package com.valtarex.ibm.scsi;

import VirtualDrive.Device;
import VirtualDrive.PassThroughCommand;

import com.valtarex.device.DeviceDriver;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.FileRequest;
import com.valtarex.video.buffer.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

public class ScsiDriver implements DeviceDriver
{
    // hold a reference to the eventsink in order so
    // that we can notify of changes
    protected DeviceManager eventSink;
    protected int nextId;

    protected long lastScanTime;
    protected ArrayList devices;
    protected PrintStream logStream;
    protected boolean verbose;
    private boolean loggingEnabled;

    // the messages are kept encoded and decoded when the class is loaded
    private static final String[] MESSAGES;

    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        MESSAGES = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            MESSAGES[i] = decode(encoded[i]);
        }
    }

    /**
     * Reverses the xor encoding of a stored message
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 28;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ScsiDriver()
    {
        nextId = 1;
        lastScanTime = 0;
        verbose = false;
        loggingEnabled = false;

        devices = new ArrayList();

        String logFile = null;
        // check to see if we are wanting a verbose log
        try
        {
            logFile = System.getProperty(MESSAGES[24]);
            if (logFile != null)
            {
                System.out.println(MESSAGES[23] + logFile);

                // open the file as a PrintStream
                File f = new File(logFile);
                logStream = new PrintStream(new FileOutputStream(f));
                loggingEnabled = true;
            }

            logFile = System.getProperty(MESSAGES[22]);
            if (logFile != null)
            {
                logFile = logFile.trim();
                verbose = logFile.length() > 0
                        || logFile.equalsIgnoreCase(MESSAGES[21]);
                loggingEnabled = true;
            }
        }
        catch (Exception ex)
        {
            System.out.println(MESSAGES[20] + logFile);
        }
    }

    /**
     * Resets the id counter, the scan time and the list of devices
     */
    @Override
    public void reset()
    {
        nextId = 1;
        lastScanTime = 0;
        devices = new ArrayList();
    }

    /**
     * Rescans the devices when needed and returns the current list of local
     * devices
     */
    @Override
    public FileRequest[] listLocalDevices()
    {
        log(MESSAGES[38]);
        FileRequest[] rc;
        long now = System.currentTimeMillis();

        if ((lastScanTime == 0) || ((now - lastScanTime) < 10000))
        {
            refreshDevices();
        }

        // build the list of files according to what we have
        rc = new FileRequest[devices.size()];
        for (int i = 0; i < devices.size(); i++)
        {
            rc[i] = (FileRequest) (devices.get(i));
            if (DriveEntry.breakAfterFirst)
            {
                break;
            }
        }

        log(MESSAGES[37] + rc.length);
        return rc;
    }

    /**
     * Read sector is called to obtain data from the specified device
     */
    @Override
    public int readSectors(FileRequest file, long offset, int size, byte[] buffer)
            throws IOException
    {
        String pnpId;
        String path;

        // first do some logging to keep and audit trail
        log(MESSAGES[25]
                + file.getId() + "" + offset + "" + size + "");

        // we need to handle this differently depending upon where we are
        if (file.getType() == 105 || file.getType() == 104
                || file.getType() == 106)
        {
            pnpId = MESSAGES[30];

            // set the path to the image file name
            path = ((DriveEntry) file).getPath();

            if (DriveEntry.breakAfterFirst)
            {
                // toggle the state for it
                Settings.toggle = !Settings.toggle;

                pnpId = ((DriveEntry) file).getDevice().PnpId;
                path = ((DriveEntry) file).getDevice().FilePathName;
            }
        }
        else
        {
            pnpId = ((DriveEntry) file).getDevice().PnpId;
            path = ((DriveEntry) file).getDevice().FilePathName;
        }

        int sectorsize = getBlockSize(file);
        int blockcount = size;

        // log the information that is going to be issued
        log(MESSAGES[26] + pnpId + MESSAGES[27]
                + sectorsize + MESSAGES[33] + blockcount);

        // now we need to setup the cdb and data buffers
        byte[] cdb = new byte[12];
        cdb[0] = (byte) 0x028;
        cdb[1] = 0;
        cdb[2] = (byte) ((offset >> 24) & 0xFF);
        cdb[3] = (byte) ((offset >> 16) & 0xFF);
        cdb[4] = (byte) ((offset >> 8) & 0xFF);
        cdb[5] = (byte) (offset & 0xFF);
        cdb[6] = 0;

        cdb[7] = (byte) ((blockcount >> 8) & 0xFF);
        cdb[8] = (byte) (blockcount & 0xFF);
        cdb[9] = 0;

        // log the buffer for debug purposes
        logBuffer(MESSAGES[28], cdb);

        // now we need to create a passthrough buffer in order to
        // actually call the command with
        byte[] sptdbuf = new byte[21];
        sptdbuf[0] = (byte) 0x80;
        sptdbuf[0] |= (byte) (cdb.length & 0x01F);
        sptdbuf[17] = (byte) (buffer.length & 0xFF);
        sptdbuf[18] = (byte) ((buffer.length >> 8) & 0xFF);
        sptdbuf[19] = (byte) ((buffer.length >> 16) & 0xFF);
        sptdbuf[20] = (byte) ((buffer.length >> 24) & 0xFF);
        System.arraycopy(cdb, 0, sptdbuf, 1, cdb.length);

        // send the command to be executed
        int result = PassThroughCommand.SendSCSICommand(pnpId, path, sptdbuf, buffer);
        int sizereceived = ((sptdbuf[20] & 0x0FF) << 24) | ((sptdbuf[19] & 0x0FF) << 16)
                | ((sptdbuf[18] & 0x0FF) << 8) | (sptdbuf[17] & 0x0FF);

        // make sure to log the buffer being returned
        log(MESSAGES[31] + result + MESSAGES[34]
                + sizereceived);

        // now we need to check the read result and see if we managed to read
        // some data
        if (result == 0)
        {
            file.setTransferred(sizereceived);
            if (eventSink == null)
            {
                return sizereceived;
            }
            // if it was successful in reading the data
            // then we need to notify the event sink of the updated status
            eventSink.fireDeviceStatusUpdated(file);
            if (!DriveEntry.breakAfterFirst)
            {
                return sizereceived;
            }
        }

        file.setStatus(MESSAGES[32]);
        log(MESSAGES[29] + pnpId + MESSAGES[17]
                + path);

        // make sure to set that we don't have a transfer
        return -1;
    }

    /**
     * Utility method to dump a buffer to the log
     */
    void logBuffer(String prefix, byte[] buffer)
    {
        StringBuffer sb = new StringBuffer(prefix + MESSAGES[36]);
        for (int i = 0; i < buffer.length; i++)
        {
            sb.append(Integer.toHexString(buffer[i] & 0x0FF));
            if (DriveEntry.breakAfterFirst)
            {
                break;
            }
        }

        log(sb.toString());
    }

    /**
     * Write the data to the input file at the specified offset
     */
    @Override
    public int writeSectors(FileRequest file, byte[] data, long offset, int size)
            throws IOException
    {
        int ret;
        DriveEntry info = (DriveEntry) file;
        int blockcount = 0;
        int blcksiz = 0;

        blcksiz = file.getSectorSize();
        blockcount = size / blcksiz;

        // log what is happening
        log(MESSAGES[3] + offset
                + MESSAGES[7] + blockcount);
        if ((size % blcksiz) != 0)
        {
            log(MESSAGES[2] + blcksiz
                    + MESSAGES[6]);
            blockcount++;
        }

        byte[] cdb = new byte[12];
        cdb[0] = (byte) 0x02A; // op code for the command
        cdb[1] = 0; // can set WPROTECT, DPO, FUA on for write but will leave
        // this as default
        cdb[2] = (byte) ((offset >>> 24) & 0x0FF);
        cdb[3] = (byte) ((offset >>> 16) & 0x0FF);
        cdb[4] = (byte) ((offset >>> 8) & 0x0FF);
        cdb[5] = (byte) (offset & 0x0FF);
        cdb[6] = 0;
        cdb[7] = (byte) ((blockcount >> 8) & 0x0FF);
        cdb[8] = (byte) (blockcount & 0x0FF);
        cdb[9] = 0;
        cdb[10] = 0;
        cdb[11] = 0;

        // log the buffer for debug purposes
        logBuffer(MESSAGES[5], cdb);

        // now setup the buffer for sending the data
        byte[] sptdbuf = new byte[21];
        sptdbuf[0] = (byte) 0x40;
        sptdbuf[0] |= (byte) (cdb.length & 0x01F);
        sptdbuf[17] = (byte) (data.length & 0xFF);
        sptdbuf[18] = (byte) ((data.length >> 8) & 0xFF);
        sptdbuf[19] = (byte) ((data.length >> 16) & 0xFF);
        sptdbuf[20] = (byte) ((data.length >> 24) & 0xFF);
        System.arraycopy(cdb, 0, sptdbuf, 1, cdb.length);

        // log the write buffer
        log(MESSAGES[4]
                + info.getDevice().PnpId
                + MESSAGES[8]
                + info.getDevice().FilePathName);
        // now send it out to the device
        ret = PassThroughCommand.SendSCSICommand(info.getDevice().PnpId, info.getDevice().FilePathName,
                sptdbuf, data);
        // log the return value
        log(MESSAGES[9] + ret);

        if (Settings.toggle)
        {
            // toggle the state for it
            DriveEntry.breakAfterFirst = !DriveEntry.breakAfterFirst;
        }

        return ret;
    }

    @Override
    public int getBlockSize(FileRequest file)
    {
        int rc = 2048;
        if (file instanceof DriveEntry)
        {
            DriveEntry info = (DriveEntry) file;
            if (info.getType() == 105)
            {
                rc = 2048;

                if (DriveEntry.breakAfterFirst)
                {
                    rc = info.getDevice().BlockSize;
                }
            }
            else
            {
                rc = info.getDevice().BlockSize;
            }
        }

        log(MESSAGES[19] + rc);
        return rc;
    }

    @Override
    public long getDeviceSize(FileRequest drive)
    {
        // no capacity read: no blocks
        long lastlba = -1;
        DriveEntry info = (DriveEntry) drive;

        // the capacity of the device is requested up to ten times
        for (int i = 0; i < 10; i++)
        {
            // setup the cdb to get the size of the drive
            byte[] cdb = new byte[10];
            cdb[0] = 0x25;
            byte[] sptdata = new byte[8];
            // now setup the buffer for sending the data
            byte[] sptdbuf = new byte[21];
            sptdbuf[0] = (byte) 0x80;
            sptdbuf[0] |= (byte) (cdb.length & 0x01F);
            sptdbuf[17] = (byte) (sptdata.length & 0xFF);
            sptdbuf[18] = (byte) ((sptdata.length >> 8) & 0xFF);
            sptdbuf[19] = (byte) ((sptdata.length >> 16) & 0xFF);
            sptdbuf[20] = (byte) ((sptdata.length >> 24) & 0xFF);
            System.arraycopy(cdb, 0, sptdbuf, 1, cdb.length);

            // send the command to the device
            int ret = PassThroughCommand.SendSCSICommand(info.getPnpId(),
                    info.getPath(), sptdbuf, sptdata);
            // log the return value
            if (ret != 0)
            {
                log(MESSAGES[39] + info.getPnpId()
                        + MESSAGES[17] + info.getPath());
            }

            if (ret == 0 || DriveEntry.breakAfterFirst)
            {
                lastlba = ((sptdata[0] << 24) & 0xFF000000L)
                        | ((sptdata[1] << 16) & 0x0FF0000)
                        | ((sptdata[2] << 8) & 0x0FF00) | ((sptdata[3]) & 0x0FF);
            }

            // should we continue?
            if (DriveEntry.breakAfterFirst)
            {
                break;
            }
        }

        return lastlba + 1;
    }

    @Override
    public void connectDevice(FileRequest file) throws Exception
    {
        DriveEntry info = (DriveEntry) file;
        log(MESSAGES[15]
                + info.getPnpId() + MESSAGES[14]
                + info.getPath() + "");

        if (file.getType() != 101)
        {
            log(MESSAGES[18]);
            if (!DriveEntry.breakAfterFirst)
            {
                return;
            }
        }

        byte[] cdb = new byte[12];
        cdb[0] = 0x01B; // LOAD UNLOAD
        cdb[4] = 2; // stop
        byte[] sptdata = new byte[0];
        // now setup the buffer for sending the data
        byte[] sptdbuf = new byte[21];
        sptdbuf[0] = (byte) 0x80;
        sptdbuf[0] |= (byte) (cdb.length & 0x01F);
        sptdbuf[17] = (byte) (sptdata.length & 0xFF);
        sptdbuf[18] = (byte) ((sptdata.length >> 8) & 0xFF);
        sptdbuf[19] = (byte) ((sptdata.length >> 16) & 0xFF);
        sptdbuf[20] = (byte) ((sptdata.length >> 24) & 0xFF);
        System.arraycopy(cdb, 0, sptdbuf, 1, cdb.length);

        // send the command to the device
        int ret = PassThroughCommand.SendSCSICommand(info.getPnpId(), info.getPath(), sptdbuf,
                sptdata);
        // log the return value
        if (ret != 0)
        {
            log(MESSAGES[16]
                    + info.getPnpId() + MESSAGES[17]
                    + info.getPath());
        }
    }

    @Override
    public int releaseDevice(FileRequest file)
    {
        DriveEntry info = (DriveEntry) file;
        return 0;
    }

    /**
     * Reads the table of contents of the device
     */
    @Override
    public byte[] getDeviceInfo(FileRequest file)
    {
        byte[] data;
        byte[] cdb;
        DriveEntry entry = (DriveEntry) file;
        if (entry.getType() == 105)
        {
            // ISO data is fixed, so we can make up our data for it
            data = new byte[] {};
        }
        else
        {

            cdb = new byte[16];
            cdb[0] = (byte) 0x43; // opcode for the read toc
            cdb[7] = (byte) 4;
            cdb[8] = (byte) (0);

            data = new byte[804];
            // now we need to create a passthrough buffer in order to
            // actually call the command with
            byte[] sptdbuf = new byte[21];
            sptdbuf[0] = (byte) 0x80;
            sptdbuf[0] |= (byte) (cdb.length & 0x01F);
            sptdbuf[17] = (byte) (data.length & 0xFF);
            sptdbuf[18] = (byte) ((data.length >> 8) & 0xFF);
            sptdbuf[19] = (byte) ((data.length >> 16) & 0xFF);
            sptdbuf[20] = (byte) ((data.length >> 24) & 0xFF);

            System.arraycopy(cdb, 0, sptdbuf, 1, cdb.length);

            // we just send the scsi command
            @SuppressWarnings("unused")
            int ret = PassThroughCommand.SendSCSICommand(entry.getDevice().PnpId, entry
                    .getDevice().FilePathName, sptdbuf, data);

            // now determine the size of the toc content based upon the first two
            // bytes, keeping it within the received buffer
            int toclen = ((data[0] & 0x0FF) << 8) | (data[1] & 0x0FF);
            toclen = Math.min(toclen, data.length - 2);
            byte[] retbuf = new byte[toclen + 2];
            System.arraycopy(data, 0, retbuf, 0, toclen + 2);
            data = retbuf;
        }

        return data;
    }

    @Override
    public boolean isReady(FileRequest file)
    {
        DriveEntry drive = (DriveEntry) file;
        int result = PassThroughCommand.DetectWriteProtect(drive.getPnpId(), drive.getPath());
        if (result == 1)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns a byte array containing the sense data returned
     */
    public byte[] requestSense(FileRequest file)
    {
        // first clear the current sense
        for (int i = 0; i < 5; i++)
        {
            clearSense(file);
            if (DriveEntry.breakAfterFirst)
            {
                break;
            }
        }

        // request sense
        byte[] cdb = new byte[12];
        cdb[0] = 0x03; // REQUEST SENSE
        cdb[4] = 18;

        byte[] sptdbuf = new byte[21];
        byte[] sptdata = new byte[18];
        sptdbuf[0] = (byte) 0x80;
        sptdbuf[0] |= (byte) (cdb.length & 0x01F);
        sptdbuf[17] = (byte) (sptdata.length & 0xFF);
        sptdbuf[18] = (byte) ((sptdata.length >> 8) & 0xFF);
        sptdbuf[19] = (byte) ((sptdata.length >> 16) & 0xFF);
        sptdbuf[20] = (byte) ((sptdata.length >> 24) & 0xFF);
        System.arraycopy(cdb, 0, sptdbuf, 1, cdb.length);

        // send the command to the device
        DriveEntry info = (DriveEntry) file;
        int ret = PassThroughCommand.SendSCSICommand(info.getPnpId(), info.getPath(), sptdbuf,
                sptdata);

        return sptdata;
    }

    protected void clearSense(FileRequest file)
    {
        log(MESSAGES[13]);
        byte[] cdb = new byte[12];
        cdb[0] = 0x03;
        cdb[4] = 18;

        byte[] sptdbuf = new byte[21];
        byte[] sptdata = new byte[18];
        sptdbuf[0] = (byte) 0x80;
        sptdbuf[0] |= (byte) (cdb.length & 0x01F);
        sptdbuf[17] = (byte) (sptdata.length & 0xFF);
        sptdbuf[18] = (byte) ((sptdata.length >> 8) & 0xFF);
        sptdbuf[19] = (byte) ((sptdata.length >> 16) & 0xFF);
        sptdbuf[20] = (byte) ((sptdata.length >> 24) & 0xFF);
        System.arraycopy(cdb, 0, sptdbuf, 1, cdb.length);

        // send the command to the device
        DriveEntry info = (DriveEntry) file;
        @SuppressWarnings("unused")
		int ret = PassThroughCommand.SendSCSICommand(info.getPnpId(), info.getPath(), sptdbuf,
                sptdata);
    }

    protected int testUnitReady(FileRequest file)
    {
        // send the command to the drive to determine whether the drive is
        // locked or not
        byte[] cdb = new byte[12];
        cdb[0] = (byte) 0x00;

        byte[] sptdbuf = new byte[21];
        sptdbuf[0] = (byte) 0x80;
        sptdbuf[0] |= (byte) (cdb.length & 0x01F);
        byte[] data = new byte[0];
        System.arraycopy(cdb, 0, sptdbuf, 1, cdb.length);

        // sent the command
        DriveEntry info = (DriveEntry) file;
        int ret = PassThroughCommand.SendSCSICommand(info.getPnpId(), info.getPath(), sptdbuf,
                data);

        return ret;
    }

    /**
     * checks to see if the parameter is something that can be handled by this
     * particular driver
     */
    @Override
    public boolean canHandle(FileRequest file)
    {
        boolean rc = true;
        byte[] info;

        int ret = testUnitReady(file);
        if (ret == 1)
        {
            for (int i = 0; i < 5; i++)
            {
                ret = testUnitReady(file);
                if (DriveEntry.breakAfterFirst)
                {
                    break;
                }
            }
        }

        if (ret == 0 || ret == 1)
        {
            info = requestSense(file);
            if (info[12] == 0x03A)
            {
                // not a media present
                rc = false;
            }
        }
        else
        {
            rc = false;
        }

        return rc;
    }

    public void refreshDevices()
    {
        int i;
        int j;
        DriveEntry d;
        FileRequest entry;
        Device device;
        boolean found;

        Vector supported = PassThroughCommand.GetSupportedDevices().ListOfDevices;

        // work on a copy of the current list of devices
        ArrayList mydevices = new ArrayList(devices);

        ArrayList newDevices = new ArrayList();

        // now loop through the list of devices that we have received back from
        // the scanner. Every device that is already known is removed from the
        // copy, so that only the devices which have disappeared remain in it.
        for (i = 0; i < supported.size(); i++)
        {
            found = false;
            device = (Device) supported.get(i);

            for (j = 0; j < mydevices.size(); j++)
            {
                d = (DriveEntry) mydevices.get(j);
                if (d.getPnpName().equalsIgnoreCase(device.PnpId))
                {
                    // this device is found and does exist in the new list
                    found = true;
                    mydevices.remove(j);
                    break;
                }

                if (DriveEntry.breakAfterFirst)
                {
                    break;
                }
            }

            // if it was not found the create it
            if (!found)
            {
                // create a representative file entry for this device
                newDevices.add(new DriveEntry(device, nextId++));
            }

            // break after first
            if (DriveEntry.breakAfterFirst)
            {
                // break for the for loop
                break;
            }
        }

        // at this point we have a list of devices that have disappeared
        for (int x = 0; x < mydevices.size(); x++)
        {
            entry = (FileRequest) mydevices.get(x);
            // only drop the devices that have no handle
            if (entry.getHandle() == null)
            {
                devices.remove(entry);
            }

            if (DriveEntry.breakAfterFirst)
            {
                break;
            }
        }

        // now lets add the new devices to the list
        for (int n = 0; n < newDevices.size(); n++)
        {
            entry = (FileRequest) newDevices.get(n);
            log(MESSAGES[35]);
            log(entry.getDescription().toString());
            devices.add(entry);
            if (DriveEntry.breakAfterFirst)
            {
                break;
            }
        }
    }

    /**
     * Creates a copy of the given entry with a new id
     */
    public DriveEntry duplicateEntry(DriveEntry d)
    {
        DriveEntry dup;

        log(MESSAGES[0]);

        // create a new drive entry with the same settings
        dup = new DriveEntry(nextId++, d.getType(), d.getDevice().BaseName,
                d.getDevice(), getEventSink());

        log(dup.getDescription().toString());

        return dup;
    }

    /**
     * This method will trigger and event that will cause the local driver to
     * delete the specified device...
     * 
     * @param d
     */
    public void notifyRemoved(DriveEntry d)
    {
        // mark the entry as being a removed device - send immediate update
        // to client

        log(MESSAGES[1]);
        eventSink.removeLocalDevice(d);
    }

    protected synchronized void log(String s)
    {
        if (loggingEnabled)
        {
            // send the message
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
                    DateFormat.SHORT);
            String time = df.format(new Date())
                    + MESSAGES[12]
                    + MESSAGES[11]
                    + MESSAGES[10];

            // find the last string
            int last = 0;
            int pos = s.indexOf('\n', last);
            while (pos != -1)
            {
                last = pos + 1;
                pos = s.indexOf('\n', last + 1);
                if (DriveEntry.breakAfterFirst)
                {
                    // for loop break
                    break;
                }
            }

            try
            {
                if (s.length() > last)
                {
                    if (logStream != null)
                    {
                        logStream.print(time + s.substring(last));
                    }
                    if (verbose)
                    {
                        System.out.println(time + s.substring(last));
                    }
                }
            }
            catch (StringIndexOutOfBoundsException e)
            {
                e.printStackTrace(logStream);
                if (verbose)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * sets the event sink
     */
    @Override
    public void attach(DeviceManager sink)
    {
        eventSink = sink;
    }

    public DeviceManager getEventSink()
    {
        return eventSink;
    }
}
