package com.valtarex.link;

import com.valtarex.device.TransferRequest;

import java.util.List;

/**
 * Reports the remote drives the server offers on a connection.
 */
public class ConnectionHelper {
	protected Connection connection;

	public ConnectionHelper(Connection connection) {
		this.connection = connection;
	}

	/**
	 * The server's remote drives.
	 */
	public List listDevices() {
		return connection.getManager().getRemoteDevices();
	}

	/**
	 * The number of remote removable drives (202).
	 */
	public int getRemovableCount() {
		return countType(202);
	}

	/**
	 * The number of remote CD drives (201).
	 */
	public int getCdCount() {
		return countType(201);
	}

	protected int countType(int type) {
		// The list is fetched anew on each count, so two counts may see different lists; elements
		// must be TransferRequest, and an empty list gives 0.
		List list = listDevices();
		int count = 0;
		for (int i = 0; i < list.size(); i++) {
			if (((TransferRequest)list.get(i)).getType() == type) {
				count++;
			}
		}
		return count;
	}
}
