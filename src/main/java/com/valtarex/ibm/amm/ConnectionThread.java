/*
 * Builds and connects a ClientSession for an AVSPComponent on its own thread, using the socket it
 * was given. The whole setup runs while holding the owner's sessionCreationMonitor, which the
 * owner's handover method releases by waiting, and it ends with notifyAll so that waiter wakes. It
 * fills the owner's session, display and mouse-mode fields directly, then sets credentials,
 * connects and sends a sync. On any failure it logs, reports session status 1 to the decoder
 * listeners, and still notifies the waiter.
 */
package com.valtarex.ibm.amm;

import com.valtarex.viewer.Announcer;
import com.valtarex.viewer.display.SessionDisplay;
import com.valtarex.protocol.session.ClientSession;

import java.net.Socket;

class ConnectionThread
  extends Thread
{
  final AVSPComponent owner;
  Socket m_socket;
  /**
   * Default used by the two-argument constructor; the static block has already run before any
   * instance exists.
   */
  String m_authToken = strings[0];
  
  private static final String[] strings;
  
  public ConnectionThread(AVSPComponent compObj, Socket s)
  {
    this.owner = compObj;
    this.m_socket = s;
  }
  
  public ConnectionThread(AVSPComponent compObj, Socket s, String token)
  {
    this.owner = compObj;
    this.m_socket = s;
    this.m_authToken = token;
  }
  



  @Override
  public void run()
  {
    try
    {
      synchronized (this.owner.sessionCreationMonitor)
      {
        // Assigned before connecting, so after a failed connect this session remains on the owner.
        this.owner.m_kvmSession = new ClientSession(null);
        
        new Announcer().announce(strings[5]);
        if (this.owner.debugLog != null) {
          this.owner.m_kvmSession.setLogger(this.owner.debugLog);
        }
        this.owner.m_kvmSession.getSource().addFrameListener(this.owner);
        this.owner.m_kvmSession.addSessionListener(this.owner.m_kvmSessionListener);
        this.owner.m_kvmSession.addListener(this.owner.m_kvmSessionListener);
        
        System.out.println(strings[4]);
        this.owner.sdc = new SessionDisplay(this.owner.m_kvmSession, this.owner.targetFrame);
        
        String relativeMouseModeProperty = strings[3].length() == 0 ? null : System.getProperty(strings[3]);
        if ((relativeMouseModeProperty != null) && 
          (relativeMouseModeProperty.equalsIgnoreCase("")))
        {
          this.owner.m_relativeMouseMode = false;
        }
        
        this.owner.m_kvmSession.setCredentials(this.m_authToken, strings[2]);
        this.owner.m_kvmSession.connect(this.m_socket, 1, 0, true, false);
        this.owner.m_kvmSession.sendSync();
        
        this.owner.sessionCreationMonitor.notifyAll();
      }
    }
    catch (Exception e)
    {
      if (this.owner.debugLog != null) {
        this.owner.debugLog.error(strings[1], strings[6], e);
      }
      this.owner.fireSessionStatus(1);
      // The lock is taken again because the exception left the block above and released it.
      synchronized (this.owner.sessionCreationMonitor) {
        this.owner.sessionCreationMonitor.notifyAll();
      }
    }
  }
  
  // Decodes an obfuscated string constant by XOR with a five-value rotating key.
  private static String decode(String encoded)
  {
    // Each character is XORed with a key chosen by its index modulo 5, and the result is interned.
    char[] buf = encoded.toCharArray();
    for (int i = 0; i < buf.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key = 73; break;
        case 1: key = 11; break;
        case 2: key = 41; break;
        case 3: key = 69; break;
        default: key = 80; break;
      }
      buf[i] = ((char)(buf[i] ^ key));
    }
    return new String(buf).intern();
  }
  
  static
  {
    String[] values = new String[7];
    values[0] = decode("");
    values[1] = decode("");
    values[2] = decode("");
    values[3] = decode("");
    values[4] = decode("");
    values[5] = decode("");
    values[6] = decode("");
    strings = values;
  }
}
