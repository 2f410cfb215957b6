package com.valtarex.link;

import com.valtarex.device.DeviceManager;
import com.valtarex.device.FileRequest;
import com.valtarex.device.TransferRequest;
import com.valtarex.protocol.packet.CounterPacket;
import com.valtarex.protocol.packet.DataPacket;
import com.valtarex.protocol.packet.FlagPacket;
import com.valtarex.protocol.packet.Packet;
import com.valtarex.protocol.packet.StatusPacket;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's packets from the input of a connection and hands them
 * on: the login answer, stored-image answers and space figures to the
 * connection's listeners, the remote drive list to the device manager, and
 * the server's sector read requests to the driver, whose data goes back in
 * data packets.
 *
 * Packets from the server (type code, then body; big-endian):
 * 0x8100 login status (StatusPacket), 0x8240 image answer (FlagPacket: id is
 * the image's channel, or -1 when the server refused it; level the result or
 * the pieces stored; flag byte set for a piece acknowledged), 0x8300 space
 * (CounterPacket: current free, maximum total, in KB), 0x8200 drive list
 * (count; per drive id, type, status, name, description), 0x8400 read request
 * (id the remote drive; first block, block count), 0x8500 image list (count;
 * per image id, name). Strings are a length byte followed by the characters.
 */
public class ReaderThread extends Thread {
	public static final int STATUS = 0x8100;
	public static final int DRIVE_LIST = 0x8200;
	public static final int IMAGE_ANSWER = 0x8240;
	public static final int SPACE = 0x8300;
	public static final int READ_REQUEST = 0x8400;
	public static final int IMAGE_LIST = 0x8500;

	protected Connection connection;
	protected volatile boolean running = true;

	public ReaderThread(Connection connection) {
		this.connection = connection;
		setDaemon(true);
	}

	@Override
	public void run() {
		byte[] header = new byte[Packet.HEADER_LENGTH];
		try {
			while (running) {
				connection.input.readFully(header);
				// The length field at offset 2 counts the header too: a value of HEADER_LENGTH + 8
				// leaves an 8-byte body, as a read request has.
				byte[] data = new byte[Packet.readInt(header, 2) - Packet.HEADER_LENGTH];
				connection.input.readFully(data);
				// Set only after the whole packet is in.
				connection.lastRecvTime = System.currentTimeMillis();
				handle(header, data);
			}
		} catch (SocketException ex) {
			if (running && !connection.isClosed()) {
				connection.handleSocketError(ex);
			}
		} catch (IOException ex) {
			if (running && !connection.isClosed()) {
				connection.getLogger().error(getName(), String.valueOf(ex.getMessage()), ex);
			}
		}
	}

	protected void handle(byte[] header, byte[] data) throws IOException {
		// Bytes 6 to 9 of the header; for a read request, the remote drive's id.
		int id = Packet.readInt(header, 6);
		// Masking to 0..0xFFFF lets codes from 0x8000 up match the cases whether or not readShort
		// sign-extends.
		switch (Packet.readShort(header, 0) & 0xFFFF) {
		case STATUS: {
			StatusPacket status = new StatusPacket();
			status.read(header, data);
			connection.fireEvent(status.getStatus());
			break;
		}
		case IMAGE_ANSWER: {
			FlagPacket flag = new FlagPacket();
			flag.read(header, data);
			// A signed byte: only 1 to 127 go to fireAlert; 0 and values from 0x80 up go to
			// fireStatus.
			if (data[3] > 0) {
				connection.fireAlert(flag.getId(), flag.getCode());
			} else {
				connection.fireStatus(flag.getId(), flag.getCode());
			}
			break;
		}
		case SPACE: {
			CounterPacket counter = new CounterPacket();
			counter.read(header, data);
			connection.fireProgress(counter.getCode(), counter.getCurrent(), counter.getMaximum());
			break;
		}
		case DRIVE_LIST: {
			ArrayList list = new ArrayList();
			int count = Packet.readShort(data, 0);
			// Per drive: id 2, type 2, status 1, name length 1, name, description length 1,
			// description. A drive "CD" described "ab" takes 11 bytes.
			int pos = 2;
			for (int i = 0; i < count; i++) {
				int driveId = Packet.readShort(data, pos);
				int type = Packet.readShort(data, pos + 2);
				int status = data[pos + 4];
				String name = Packet.readString(data, pos + 6, data[pos + 5] & 0xFF);
				pos += 6 + name.length();
				String description = Packet.readString(data, pos + 1, data[pos] & 0xFF);
				pos += 1 + description.length();
				list.add(new TransferRequest(driveId, type, status, name, description));
			}
			// The parsed list is handed over whole, even when empty.
			connection.getManager().updateRemoteDevices(list);
			break;
		}
		case READ_REQUEST:
			readSectors(id, Packet.readInt(data, 0), Packet.readInt(data, 4));
			break;
		case IMAGE_LIST: {
			List<Device> images = new ArrayList<Device>();
			int count = Packet.readShort(data, 0);
			int pos = 2;
			for (int i = 0; i < count; i++) {
				// Per image: id 2, name length 1, name; a 5-character name takes 8 bytes.
				String name = Packet.readString(data, pos + 3, data[pos + 2] & 0xFF);
				images.add(new Device(Packet.readShort(data, pos), name));
				pos += 3 + name.length();
			}
			// Images are stored before onConnected, which runs on every image list, not just the
			// first.
			connection.images = images;
			connection.onConnected();
			break;
		}
		default:
			// Unknown types are logged in hex and skipped; the body is already read, so the stream
			// stays aligned.
			connection.getLogger().warning(getName(), Integer.toHexString(Packet.readShort(header, 0) & 0xFFFF));
			break;
		}
	}

	/**
	 * Reads the requested blocks of the local drive mapped onto the remote
	 * drive and sends them; a failed read is answered with no data and code 1.
	 */
	protected void readSectors(int remoteId, int lba, int count) throws IOException {
		DeviceManager manager = connection.getManager();
		TransferRequest remote = manager.getRemoteDeviceById(remoteId);
		FileRequest local = (remote == null) ? null : remote.getLocalDevice();
		int read = -1;
		byte[] buf = null;
		if (local != null) {
			// e.g. 16 blocks of 2048 bytes need 32768.
			buf = new byte[count * local.getBlockSize()];
			read = manager.getDriver().readSectors(local, lba, count, buf);
		}
		// A read of 0, or -1 for an unknown or unmapped remote id, gets the failure answer.
		if (read > 0) {
			connection.sendChunks(remote, local, lba, count, buf, read, count);
			return;
		}
		DataPacket failed = new DataPacket();
		failed.setId(remoteId);
		failed.setOffset(lba);
		failed.setCode(1);
		failed.setPayload(buf, 0, 0);
		connection.dispatch(failed);
	}

	public void halt() {
		running = false;
		// running goes false first, so the error when the read ends is not reported.
		interrupt();
	}
}
