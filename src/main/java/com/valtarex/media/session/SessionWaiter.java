/*
 * Listens on a connection on behalf of a DownloadThread and turns each callback into an event
 * number added to that thread: 100 for a device event, 101 for a state change, 102 for a transfer,
 * 103 for a device added and 104 for a port status. After each addition it wakes every thread
 * waiting on the owner's lock if the thread's last event equals the one it expects. Each callback
 * logs through the connection's logger, except onPortStatus, which receives no connection and uses
 * the session's logger.
 */
package com.valtarex.media.session;

import com.valtarex.common.util.config.Settings;
import com.valtarex.logging.AppLogger;
import com.valtarex.device.DeviceEventListener;
import com.valtarex.link.Connection;

/**
 * Relays events from the session to a DownloadThread waiting on them.
 */
class SessionWaiter
    implements DeviceEventListener
{

    /**
     * Every callback uses this thread's lock, event state and session.
     */
    final DownloadThread owner;

    SessionWaiter(DownloadThread thread)
    {
        owner = thread;
    }

    @Override
    public void onDeviceEvent(Connection connection, int id, int code)
    {
        AppLogger log = connection.getLogger();
        log.logInfo(strings[1],
            strings[5] + code + strings[6] + id);
        // eventType is written before the lock is taken, so it is already set when a waiter is
        // woken by the notifyAll below.
        owner.eventType = id;
        // Adding the event and checking it under the same lock lets a waiter that checks the state
        // under that lock never miss the wake-up.
        synchronized(owner.lock)
        {
            DownloadThread.addEvent(owner, 100);
            if(DownloadThread.getLastEvent(owner) == DownloadThread.getExpectedEvent(owner))
                owner.lock.notifyAll();
        }
        if(Settings.enabled) {
        	++MediaSession.skipFlag;
        }
    }

    @Override
    public void onDeviceAdded(Connection connection)
    {
        AppLogger log = connection.getLogger();
        log.logInfo(strings[1],
            strings[0]);
        synchronized(owner.lock)
        {
            // An added device always records 103; nothing about the device reaches the owner.
            DownloadThread.addEvent(owner, 103);
            if(DownloadThread.getLastEvent(owner) == DownloadThread.getExpectedEvent(owner))
                owner.lock.notifyAll();
        }
    }

    @Override
    public void onDeviceStateChanged(Connection connection, int id, int code)
    {
        AppLogger log = connection.getLogger();
        log.debug(strings[1],
            strings[2] + code);
        synchronized(owner.lock)
        {
            // 101 is recorded whatever the id and code are; those values only reach the log.
            DownloadThread.addEvent(owner, 101);
            if(DownloadThread.getLastEvent(owner) == DownloadThread.getExpectedEvent(owner))
                owner.lock.notifyAll();
        }
    }

    @Override
    public void onTransfer(Connection connection, int code, long free, long total)
    {
        AppLogger log = connection.getLogger();
        log.logInfo(strings[1],
            strings[3] + free + strings[4] + total);
        synchronized(owner.lock)
        {
            // free and total are only logged; the thread sees just the event number 102.
            DownloadThread.addEvent(owner, 102);
            if(DownloadThread.getLastEvent(owner) == DownloadThread.getExpectedEvent(owner))
                owner.lock.notifyAll();
        }
    }

    @Override
    public void onPortStatus(int status)
    {
        AppLogger log = owner.session.getLogger();
        log.logInfo(strings[1],
            strings[7] + status);
        synchronized(owner.lock)
        {
            // 104 is recorded for every status value; the status itself is only logged.
            DownloadThread.addEvent(owner, 104);
            if(DownloadThread.getLastEvent(owner) == DownloadThread.getExpectedEvent(owner))
                owner.lock.notifyAll();
        }
    }

    /**
     * Message texts for the log calls above, built the same way as in MediaSession but with a
     * different set of five keys.
     */
    private static final String[] strings;
    static
    {
        String[] encoded = {"", "", "", "", "", "", "", ""};
        String[] decoded = new String[8];
        for (int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int key;
                switch (i % 5)
                {
                case 0:
                    key = 40;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 24;
                    break;
                case 3:
                    key = 62;
                    break;
                default:
                    key = 43;
                    break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }
}
