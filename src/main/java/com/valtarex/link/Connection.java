/*
 * Keeps one socket link to a remote device. Each outgoing request is built as a packet object and
 * passed to dispatch, which logs it and queues it on a WriterThread. The reader thread, and the
 * monitor thread if one is started, get this connection as their owner. The static suppressDepth
 * is shared by every instance and is read by PacketHeader.parse. While it is non-zero, each
 * listener loop notifies only the first listener and sendChunks sends a single packet. setStreams
 * must come before startThreads, and until startThreads has run, dispatch quietly drops packets.
 */
package com.valtarex.link;

import com.valtarex.device.DeviceEventListener;
import com.valtarex.device.DeviceHost;
import com.valtarex.device.DeviceManager;
import com.valtarex.device.DiskLayoutReader;
import com.valtarex.device.FileRequest;
import com.valtarex.device.TransferRequest;
import com.valtarex.link.packet.ByteCommandPacket;
import com.valtarex.link.packet.ChannelPacket;
import com.valtarex.link.packet.ControlPacket;
import com.valtarex.protocol.packet.DataPacket;
import com.valtarex.link.packet.FileHeaderPacket;
import com.valtarex.link.packet.KeepAlivePacket;
import com.valtarex.protocol.packet.KeyPacket;
import com.valtarex.protocol.packet.Packet;
import com.valtarex.link.packet.RawPacket;
import com.valtarex.link.packet.ScanRequestPacket;
import com.valtarex.link.packet.SetPortPacket;
import com.valtarex.link.packet.ShortCommandPacket;
import com.valtarex.link.packet.VideoPacket;
import com.valtarex.video.buffer.config.Settings;
import com.valtarex.logging.AppLogger;
import com.valtarex.logging.TextLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JOptionPane;

/**
*
* A connection to a remote device: packets are queued on a writer and
* incoming data is handled by a reader thread.
*/
public class Connection implements DeviceHost {
	
	protected Socket socket;
	/**
	 * Set by shutdown and read through isClosed; nothing shown here sets it back to false.
	 */
	protected boolean closed = false;
	
	protected DataInputStream input;
	protected DataOutputStream output;
	protected OutputStream rawOutput;
	
	/**
	 * Null until startThreads and again after shutdown; dispatch queues packets only while this
	 * writer is non-null.
	 */
	protected WriterThread writer;
	protected ReaderThread reader;
	protected ConnectionHelper helper = new ConnectionHelper(this);
	protected DeviceManager handler = null;
	/**
	 * Untyped list, so every fire method casts each element to DeviceEventListener and would fail
	 * on any other type.
	 */
	protected ArrayList listeners = new ArrayList();
	protected long lastSendTime = 0;
	protected long lastRecvTime = 0;
	/**
	 * Created and started by startMonitor; shutdown halts it and clears the reference.
	 */
	protected MonitorThread monitor;
    protected List<Device> images = new ArrayList<Device>();
	protected AppLogger logger = TextLogger.getInstance();
    
    // once non-zero, the listener loops stop after the first listener
    static public int suppressDepth = 0;
	
	/**
	* Set the device manager for this connection.
	*/
    public void setHandler(DeviceManager handler) {
        // sendMessage, sendDataPacket, sendControl and shutdown all call into this manager, so set
        // it first; sendMessage throws if it is null.
        this.handler = handler;
    }
    
    @Override
    public void addListener(DeviceEventListener listener) {
        listeners.add(listener);
    }
    
    @Override
    public void removeListener(DeviceEventListener listener) {
    	listeners.remove(listener);
    }
    
    public ConnectionHelper getDevices() {
        return helper;
    }

    @Override
    public List listDevices() {
        // Gives a read-only view over the live list, so callers see later changes but cannot add
        // or remove entries.
        return Collections.unmodifiableList(images);
    }

    public void fireEvent(int event) {
    	// The depth is read once before the loop, so a listener that changes suppressDepth does
    	// not change where this loop stops. With a non-zero depth only the listener at index 0 is
    	// told, and with no listeners nothing runs.
    	int n = suppressDepth;
        for (int index = 0; index < listeners.size(); index++) {
            DeviceEventListener sink = (DeviceEventListener)listeners.get(index);
            sink.onPortStatus(event);
            if (n != 0) {
                break;
            }
        }
    }
    
    /**
     * Reports this connection as an added device to each listener, with the same
     * first-listener-only rule as fireEvent.
     */
    public void onConnected() {
    	int n = suppressDepth;
        for (int index = 0; index < listeners.size(); index++) {
            DeviceEventListener sink = (DeviceEventListener)listeners.get(index);
            sink.onDeviceAdded(this);
            if (n != 0) {
                break;
            }
        }
    }
    
    /**
     * Passes the transfer code and the free/total counts through unchanged, with the same stopping
     * rule.
     */
    public void fireProgress(int code, long free, long total) {
    	int n = suppressDepth;
        for (int index = 0; index < listeners.size(); index++) {
            DeviceEventListener sink = (DeviceEventListener)listeners.get(index);
            sink.onTransfer(this, code, free, total);
            if (n != 0) {
                break;
            }
        }
    }
    
    public void fireStatus(int id, int code) {
    	int n = suppressDepth;
        for (int index = 0; index < listeners.size(); index++) {
            ((DeviceEventListener)listeners.get(index)).onDeviceEvent(this, id, code);
            if (n != 0) {
                break;
            }
        }
    }
    
    public void fireAlert(int id, int code) {
    	int n = suppressDepth;
        for (int index = 0; index < listeners.size(); index++) {
            ((DeviceEventListener)listeners.get(index)).onDeviceStateChanged(this, id, code);
            if (n != 0) {
                break;
            }
        }
    }
	
	/**
	 * Set the connection streams.
	 *
	 * @param input An input stream.
	 * @param output An output stream.
	 */
	public void setStreams(DataInputStream input, DataOutputStream output) {
		this.input = input;
		this.output = output;
	}
	
	/**
	 * Shows a blocking error dialog that includes the exception message, then closes only the
	 * socket. A failed close is logged, not rethrown, and the threads and closed flag are left as
	 * they are.
	 */
	public void handleSocketError(SocketException ex) {
		JOptionPane.showMessageDialog(null, strings[8] + ex.getMessage() + strings[6], strings[5], JOptionPane.ERROR_MESSAGE);
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			getLogger().error(strings[3], strings[7], e);
		}
	}
	
	/**
	 * The WriterThread constructor starts its own loop, so only the reader needs starting here.
	 * Any failure has its stack trace printed and is rethrown as an IOException carrying just the
	 * message.
	 */
	public void startThreads() throws IOException {
		try {
			writer = new WriterThread(output, this);
			reader = new ReaderThread(this);
			reader.start();
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
	
	/**
	 * Stops monitor, writer and reader before closing the streams and socket, and nulls each
	 * reference so later dispatch calls queue nothing. Stream close errors are ignored. The final
	 * manager call needs setHandler to have been called.
	 */
	public void shutdown() {
		closed = true;
		if (monitor != null) {
			monitor.halt();
			monitor = null;
		}
		if (writer != null) {
			writer.stop();
			writer = null;
		}
		if (reader != null) {
			reader.halt();
			reader = null;
		}
		try {
			if (input != null) {
				input.close();
			}
		} catch (IOException ex) {}
		try {
			if (output != null) {
				output.close();
			}
		} catch (IOException ex) {}
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		getManager().releaseLocalDevices();
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	@Override
	public DeviceManager getManager() {
		return handler;
	}
	
	/**
	 * Key bytes are random, then user, then usernameString, each string encoded in the platform
	 * default charset, with null strings adding nothing. For example, 16 random bytes plus "ab"
	 * plus "xyz" give 21 bytes, with "ab" at offset 16 and "xyz" at 18. random must not be null.
	 */
	public void sendMessage(String user, String usernameString, String hexKey, int mode, int level, int cipher, boolean enabled, byte[] random) {
		
		int n = suppressDepth;
		
		if (handler == null) {
			throw new RuntimeException(strings[4]);
		}
		
		byte[] userBytes = (user == null ? new byte[0] : user.getBytes());
		byte[] usernameBytes = (usernameString == null ? new byte[0] : usernameString.getBytes());
		
		byte[] keyBytes = new byte[random.length + userBytes.length + usernameBytes.length];
		
		System.arraycopy(random, 0, keyBytes, 0, random.length);
		System.arraycopy(userBytes, 0, keyBytes, random.length, userBytes.length);
		System.arraycopy(usernameBytes, 0, keyBytes, random.length + userBytes.length, usernameBytes.length);
		
		KeyPacket keyPacket = new KeyPacket();
		keyPacket.setCredentials(user, keyBytes);
		keyPacket.setLevel(level);
		keyPacket.setMode(mode);
		keyPacket.setHexKey(hexKey);
		keyPacket.reserve(cipher);
		keyPacket.setEnabled(enabled);
		dispatch(keyPacket);
		
        // Sets suppressDepth to one more than its value at entry. From then on every instance's
        // listener loops and chunk sends stop after their first step.
        if (Settings.legacyFlag) {
        	n++;
        	suppressDepth = n;
        }

	}

	@Override
	public void scanRemoteDevices() throws IOException {
		ScanRequestPacket packet = new ScanRequestPacket();
		dispatch(packet);
		
	}

	@Override
	public void selectPort(int cdCount, int removableCount) {
		// The log line is built only when logging is enabled, which avoids the string
		// concatenation otherwise.
		if (getLogger().isEnabled()) {
			getLogger().logInfo(strings[3], strings[10] + cdCount + strings[9] + removableCount);
		} 		
		SetPortPacket packet = new SetPortPacket();
		packet.setPortSelection(cdCount, removableCount);
		dispatch(packet);
		
	}
	
	/**
	 * The request must have no reader, or this throws. Types 101 and 105 normally send a
	 * VideoPacket holding the request's data. Every other type sends a ChannelPacket with geometry
	 * from the request's layout, which must then be non-null. In both cases capacity is cast to
	 * int, and the read-only byte is 1 only when the request is not direct and readOnly is true.
	 */
	public void sendDataPacket(FileRequest request, TransferRequest transfer, boolean readOnly) throws IOException {
		
		Packet p;
		
		if (getLogger().isEnabled()) {
			getLogger().logInfo(strings[3], strings[13]);
		}
		DiskLayoutReader layout = null;
		if (request.getReader() != null) {
			throw new RuntimeException(strings[12]);
		}
		
		build: {
			if (request.getType() == 101 || request.getType() == 105) {
				VideoPacket video = new VideoPacket();
				p = video;
				byte[] body = request.getData();
				video.setPayload(body, 0, body.length);
				video.setId(transfer.getId());
				video.setBlockSize(request.getBlockSize());
				video.setCapacity((int)request.getCapacity());
				video.setReadOnly((byte)((request.isDirect() || readOnly == false) ? 0 : 1));
				video.setCode(255);
				// while suppressDepth is set, the channel packet below replaces this one
				if (suppressDepth == 0) {
					break build;
				}
			}
			// Reached for types other than 101 and 105, and also for those types while
			// suppressDepth is non-zero.
			layout = request.getLayout();
			ChannelPacket data = new ChannelPacket();
			p = data;
			data.setId(transfer.getId());
			data.setBlockSize(request.getBlockSize());
			data.setCapacity((int)request.getCapacity());
			data.setReadOnly((byte)((request.isDirect() || readOnly == false) ? 0 : 1));
			data.setCode(255);
			data.setCylinders(layout.getCylinders());
			data.setHeads(layout.getHeads());
			data.setSectorsPerTrack(layout.getSectorsPerTrack());
		} 
		// The device is mapped before the packet is queued, so the mapping already exists when the
		// writer sends it.
		handler.mapDevice(request, transfer);
		dispatch(p);
		
		if (getLogger().isEnabled()) {
			getLogger().logInfo(strings[3], strings[11]);
		} 
	}


	public void sendControl(TransferRequest transfer) {
		ControlPacket packet = new ControlPacket();
		packet.setId(transfer.getId());
		dispatch(packet);
		// The unmap runs right after queuing, without waiting for the control packet to be
		// written.
		handler.unmapRemoteDevice(transfer);
		
	}

	/**
	 * Sends size bytes as DataPackets of at most count sectors each. count is the total sector
	 * count unless sectors is positive and smaller. Example: blockSize 512, size 1300, sectors 2
	 * gives total 3 and count 2. The first packet carries 2 sectors (1024 bytes), and the second
	 * carries 1 sector holding the remaining 276 bytes. A block size of zero throws
	 * ArithmeticException.
	 */
	public void sendChunks(TransferRequest transfer, FileRequest request, int offset, int sectors, byte[] data, int size, int chunk) {
		
		int n = suppressDepth;
		
		int blockSize = request.getBlockSize();
		// a part of a sector left at the end goes as one more sector
		int total = (size + blockSize - 1) / blockSize;
		int blockSize0 = request.getBlockSize();
		int count = (total < sectors || sectors <= 0) ? total : sectors;
		int length = size;
		int pos = 0;
		while (length > 0) {
			DataPacket dataHeader = new DataPacket();
			dataHeader.setId(transfer.getId());
			dataHeader.setOffset(offset);
			// A short tail is rounded up to whole sectors, but the payload is capped at the bytes
			// actually left by the Math.min below.
			int sectorCount = (length < count * blockSize0) ? ((length + blockSize0 - 1) / blockSize0) : count;
			dataHeader.setLength(sectorCount);
			dataHeader.setPayload(data, pos, Math.min(length, sectorCount * blockSize0));
			dispatch(dataHeader);
			length -= sectorCount * blockSize0;
			pos += sectorCount * blockSize0;
			if (n != 0) {
				break;
			}
		} 
	}
	
	public void sendKeepAlive() {
		KeepAlivePacket packet = new KeepAlivePacket();
		dispatch(packet);
	}

	public void sendFileHeader(String path, long length, int channel, int type, boolean readOnly, boolean overwrite) {
		// Rounds length up to whole 512-byte blocks, so 1025 bytes gives 3 blocks and 0 bytes
		// gives 0.
		int blockCount = (int)(length / 512L + ((length % 512L > 0L) ? 1 : 0));
		FileHeaderPacket packet = new FileHeaderPacket();
		packet.setType(type);
		packet.setVersion(16);
		packet.setChannel(channel);
		packet.setReadOnly(readOnly);
		packet.setOverwrite(overwrite);
		packet.setBlockCount(blockCount);
		packet.setName(path);
		dispatch(packet);
	}
	
	public void sendRawData(int channel, int flags, byte[] payload, int offset, int length) {
		RawPacket packet = new RawPacket();
		packet.setChannel(channel);
		packet.setFlags(flags);
		packet.setPayload(payload, offset, length);
		dispatch(packet);
	}
	
	public void sendByteCommand(int value) {
		ByteCommandPacket packet = new ByteCommandPacket();
		packet.setValue(value);
		dispatch(packet);
	}
	
	public void sendShortCommand(int value) {
		ShortCommandPacket packet = new ShortCommandPacket();
		// Only the low 16 bits of value survive the cast to short.
		packet.setValue((short)value);
		dispatch(packet);
	}
	
	/**
	 * When logging is on, a packet whose code is -1 normally logs only its type. Other packets log
	 * type, description and code. While suppressDepth is non-zero, a -1 packet logs both lines.
	 */
	public void dispatch(Packet packet) {
		trace: {
			if (logger.isEnabled()) {
				if (packet.getCode() == -1) {
					logger.verbose(strings[3], strings[0] + packet.getType());
					if (suppressDepth == 0) {
						break trace;
					}
				} 
				logger.verbose(strings[3], strings[0] + packet.getType() + strings[1] + packet.getDescription() + strings[2] + packet.getCode());
			}
		}
		if (writer != null) {
			writer.enqueue(packet);
		}
	}
	
	@Override
	public AppLogger getLogger() {
		return logger;
	}
	
	public void setLogger(AppLogger logger) {
		this.logger = logger;
	}
	
	public void startMonitor() {
		monitor = new MonitorThread(this);
		monitor.start();
	}
	
	/**
	 * Built once at class load by running each entry through decode; methods above pick entries by
	 * index for log and dialog text.
	 */
	private static final String[] strings;
	static {
		String[] encodedStrings = { "", "", "", "", "", "", "", "", "", "", "", "", "", "" };
		String[] decodedStrings = new String[encodedStrings.length];
		for (int index = 0; index < encodedStrings.length; index++) {
			decodedStrings[index] = decode(encodedStrings[index]);
		}
		strings = decodedStrings;
	}
	
	// each character is XORed with a rolling five-value key
	private static String decode(String encodedString) {
		char[] encodedChars = encodedString.toCharArray();
		int i = 0;
		while (i < encodedChars.length) {
			int mask;
			// The key position restarts every five characters, so character 5 uses the same mask
			// as character 0.
			switch (i % 5)
			{
			case 0:
				mask = 28;
				break;
			case 1:
				mask = 91;
				break;
			case 2:
				mask = 125;
				break;
			case 3:
				mask = 21;
				break;
			default:
				mask = 65;
				break;
			}
			encodedChars[i] = (char)(encodedChars[i] ^ mask);
			i++;
		}
		// Interning makes equal decoded texts share a single String instance.
		return new String(encodedChars).intern();
	}
}
