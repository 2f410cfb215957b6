/*
 * Turns connection callbacks into MediaSession listener notifications: a port status becomes a
 * login response, a device addition becomes an image list update, a transfer report becomes an
 * image space update, and a device event code becomes an image create response. A status of 0 also
 * starts a remote device scan and a keep-alive. Device state changes are ignored.
 */
package com.valtarex.media.session;

import com.valtarex.device.DeviceEventListener;
import com.valtarex.link.Connection;

import java.io.IOException;

/**
 * Sends events generated from the session to the listeners of a
 * MediaSession.
 */
public class SessionEventBridge
    implements DeviceEventListener
{

    protected MediaSession session;

    /**
     * Creates the bridge for the session events.
     * 
     * @param s the session to notify when a session event occurs.
     */
    public SessionEventBridge(MediaSession s)
    {
        session = s;
    }

    @Override
    public void onPortStatus(int status)
    {
        // Any status not listed below keeps this default of 1.
        int state = 1;
        // Status 0 gives 0; 1, 2, 3, 5 and 9 give 1; 4, 6, 7, 8, 11, 12, 14 and 17 give 2. For
        // example, status 7 reports 2.
        switch (status)
        {
        case 0:
        {
            state = 0; 
            if (MediaSession.skipFlag == 0)
                break;
        }

        case 1:
        case 2:
        {
            state = 1;
            if (MediaSession.skipFlag == 0)
                break;
        }

        case 3:
        case 5:
        case 9:
        {
            state = 1;
            if (MediaSession.skipFlag == 0)
                break;
        }

        case 4:
        case 6:
        case 7:
        case 8:
        case 11:
        case 12:
        case 14:
        case 17:
        {
            state = 2;
            break;
        }
        default:
        }
        session.notifyLoginResponse(state);
        // Only status 0 starts the scan and keep-alive, and only after listeners have heard the
        // response.
        if(status == 0) {
        	
    	   try {
    		   // getSession is null after close, so a status 0 that arrives then throws
    		   // NullPointerException here.
    		   session.getSession().scanRemoteDevices();
    		   session.refresh();
    		   
   			} catch (IOException e) {
   				// A failed scan reaches listeners as error 100 with the exception as data, and the
   				// keep-alive is skipped.
   				session.notifyError(100, strings, e);
   			}
        }
    }

    @Override
    public void onDeviceAdded(Connection connection)
    {
        session.notifyImageListUpdated();
    }

    @Override
    public void onDeviceStateChanged(Connection connection, int id, int code)
    {
    }

    @Override
    public void onTransfer(Connection connection, int code, long free, long total)
    {
        // The transfer code is passed on as the image index.
        session.notifyImageSpaceUpdated(code, free, total);
    }

    @Override
    public void onDeviceEvent(Connection connection, int id, int code)
    {
        // Code 0 maps to 0x8C, 1 to 0x8D, 2 to 0x8E and 3 to 0x90; any other code keeps the 0x8D
        // default.
        int rtnCode = 0x8D;
        switch(code)
        {
        case 0:
            rtnCode = 0x8C;
            break;

        case 1:
            rtnCode = 0x8D;
            break;

        case 3:
            rtnCode = 0x90;
            break;

        case 2:
            rtnCode = 0x8E;
            break;
        default: 
        	break;
        }
        if (MediaSession.skipFlag != 0)
            rtnCode = 0x8D;
        session.notifyImageCreateResponse(id, rtnCode);
    }

    /**
     * A single message text, built the same way as MediaSession's table but with its own five
     * keys.
     */
    private static final String strings;
    static
    {
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
            case 0:
                key = 56;
                break;
            case 1:
                key = 57;
                break;
            case 2:
                key = 92;
                break;
            case 3:
                key = 9;
                break;
            default:
                key = 46;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        strings = new String(chars).intern();
    }
}
