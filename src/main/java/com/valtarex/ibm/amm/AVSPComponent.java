/*
 * Adapts a ClientSession to the Decoder interface of a remote KVM client. It creates or replays a
 * session, exposes the session's frame buffer as a MemoryImageSource, and forwards keyboard and
 * mouse input back to the session. The session calls back through the FrameListener methods:
 * frameCompleteAction copies the source's dirty region into m_dirtyRegion, and the host later
 * calls triggerImageProducerUpdate to push just that rectangle to image consumers. Decoder
 * listeners and property change listeners hear of size, frame, error, LED and status events. A
 * live connection is built on a ConnectionThread while IBM_handover_socketobj_to_vendor waits on
 * sessionCreationMonitor, and many methods return quietly while no session exists.
 */
package com.valtarex.ibm.amm;

import com.valtarex.viewer.display.SessionDisplay;
import com.valtarex.logging.AppLogger;
import com.valtarex.logging.Region;
import com.valtarex.logging.TextLogger;
import com.valtarex.protocol.session.ClientSession;
import com.valtarex.protocol.video.Bandwidth;
import com.valtarex.video.buffer.FrameListener;
import com.valtarex.video.buffer.FrameSource;
import com.valtarex.video.buffer.Session;
import com.valtarex.protocol.video.config.Settings;
import com.ibm.asm.remotekvm.Decoder;
import com.ibm.asm.remotekvm.DecoderListener;
import com.ibm.asm.remotekvm.VideoController;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JFrame;

public class AVSPComponent implements Decoder, FrameListener
{
  /**
   * Context label passed with every logInfo and logError call; assigned at the end of the static
   * block.
   */
  public static final String CTXT;
  public static final boolean DEBUG = false;
  
  public static final String[] SUPPORTED_ENCODINGS;
  protected AppLogger debugLog;
  /**
   * Built by its own initializer, which runs before the static block, so it does not read the
   * strings table.
   */
  public static final String DECODER_VERSION_NAME = AVSPComponent.decryptString(AVSPComponent.decryptChars(""));

  /**
   * Null until playFile or a ConnectionThread assigns it, and null again after close;
   * ConnectionThread writes it directly.
   */
  protected ClientSession m_kvmSession;
  /**
   * Raw list of DecoderListener; add, remove and every notification loop lock on the list object
   * itself.
   */
  protected ArrayList m_listenerList;
  protected PropertyChangeSupport m_propertyChangeSupport;
  protected VideoController m_videoController;
  protected MemoryImageSource m_imageProducer;
  /**
   * True sends mouse input as relative moves; only a property set to an empty value turns it off,
   * in playFile or ConnectionThread.
   */
  protected boolean m_relativeMouseMode;
  protected AVSPSessionListener m_kvmSessionListener;
  /**
   * Shared by frameCompleteAction, which fills it from the source, and triggerImageProducerUpdate,
   * which consumes it; both hold its lock.
   */
  protected Region m_dirtyRegion;
  /**
   * The handover methods wait on this monitor, and ConnectionThread notifies it once the session
   * is connected or has failed.
   */
  protected Object sessionCreationMonitor;
  /**
   * Milliseconds, so a handover call blocks for at most 30 seconds.
   */
  private static final int SESSION_CREATION_TIMEOUT = 30000;
  protected SessionDisplay sdc;
  protected JFrame targetFrame;
  public static int disabledFlag = 0;
  
  private static final String[] strings;
  

  public AVSPComponent()
  {
    this.debugLog = TextLogger.getInstance();
    this.m_listenerList = new ArrayList();
    this.m_propertyChangeSupport = new PropertyChangeSupport(this);
    
    this.m_relativeMouseMode = true;
    this.m_kvmSessionListener = new AVSPSessionListener(this);
    this.m_dirtyRegion = new Region();
    this.sessionCreationMonitor = new Object();
    
    // Stays 0 when the property is missing or not a number, which also keeps the log file below
    // from being created.
    int logLevel = 0;
    String logLevelProperty = strings[14].length() == 0 ? null : System.getProperty(strings[14]);
    if (logLevelProperty != null)
    {
      logLevelProperty = logLevelProperty.trim();
      try
      {
        logLevel = Integer.parseInt(logLevelProperty);
        // The parsed number indexes this array, so 1 gives SEVERE and 5 gives FINE; values below 0
        // or above 7 leave the logger level as it was.
        Level[] levels = {Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST};
        if (logLevel == 0)
        {
          this.debugLog.setLevel(Level.OFF);
        }
        else if ((0 < logLevel) && (logLevel < levels.length))
        {
          this.debugLog.setLevel(levels[logLevel]);
        }
      } catch (NumberFormatException nfe)
      {
        System.out.println(strings[13]);
      }
    }
    try
    {
      String logDirectoryName = strings[8].length() == 0 ? null : System.getProperty(strings[8]);
      if ((logDirectoryName != null) && (logLevel != 0))
      {
        File logDirectory = new File(logDirectoryName);

        // Creates a uniquely named file in that directory and redirects the logger into it; the
        // cast relies on the logger being the TextLogger from getInstance.
        File file = File.createTempFile(strings[6], strings[10], logDirectory);
        System.out.println(strings[12] + file.getAbsolutePath());
        PrintStream ps = new PrintStream(new FileOutputStream(file));
        ((TextLogger)this.debugLog).setStream(ps);
      }
    } catch (IOException e) {
      System.out.println(strings[11] + e.getMessage());
      e.printStackTrace();
    }
    
    String property = strings[9].length() == 0 ? null : System.getProperty(strings[9]);
    if (property != null)
    {
      String value = property.trim();
      // A value matching strings[7] ignoring case, or an empty value, enables logging; any other
      // value leaves it unchanged.
      if ((value.equalsIgnoreCase(strings[7])) || (value.equalsIgnoreCase(""))) {
        this.debugLog.setEnabled(true);
      }
    }
    
    property = strings[15].length() == 0 ? null : System.getProperty(strings[15]);
    if (property != null)
    {
      String value = property.trim();
      // Unlike the enable flag above, any other value actively turns console echo off.
      if ((value.equalsIgnoreCase(strings[7])) || (value.equalsIgnoreCase("")))
      {
        this.debugLog.setEchoToConsole(true);
      }
      else
      {
        this.debugLog.setEchoToConsole(false);
      }
    }
  }
  
  public AVSPComponent(PropertyChangeListener pcl)
  {
    this();
    addPropertyChangeListener(pcl);
  }
  


  public Session getKVMSession()
  {
    return this.m_kvmSession;
  }
  


  public void addPropertyChangeListener(PropertyChangeListener pcl)
  {
    this.m_propertyChangeSupport.addPropertyChangeListener(pcl);
  }
  


  public void removePropertyChangeListener(PropertyChangeListener pcl)
  {
    this.m_propertyChangeSupport.removePropertyChangeListener(pcl);
  }
  



  public void setMainFrame(JFrame targetFrame)
  {
    this.targetFrame = targetFrame;
  }
  



  /**
   * Compares by identity, so a listener that is equal but not the same object is not found.
   */
  public boolean isPropertyChangeListener(PropertyChangeListener pcl)
  {
    int i = disabledFlag;
    PropertyChangeListener[] pcls = this.m_propertyChangeSupport.getPropertyChangeListeners();
    int j = 0;
    while (j < pcls.length)
    {
      if (pcls[j] == pcl) {
        return true;
      }
      j++; if (i != 0) break;
    }
    return false;
  }
  

  public String[] getSupportedEncodings()
  {
    return SUPPORTED_ENCODINGS;
  }
  



  public void setVideoController(VideoController newVideoController)
  {
    this.m_videoController = newVideoController;
  }
  



  public boolean isVideoController(VideoController videoController)
  {
    return this.m_videoController == videoController;
  }
  

  public VideoController getVideoController()
  {
    return this.m_videoController;
  }
  



  public void addDecoderListener(DecoderListener l)
  {
    synchronized (this.m_listenerList) {
      this.m_listenerList.add(l);
    }
  }
  



  public void removeDecoderListener(DecoderListener l)
  {
    synchronized (this.m_listenerList) {
      this.m_listenerList.remove(l);
    }
  }
  



  public boolean isDecoderListener(DecoderListener l)
  {
    return this.m_listenerList.contains(l);
  }
  


  public String getDecoderVersionName()
  {
    return DECODER_VERSION_NAME;
  }
  


  public int getVideoHeight()
  {
    if (this.m_kvmSession != null)
    {
      return this.m_kvmSession.getSource().getHeight();
    }
    
    return 0;
  }
  

  public int getVideoWidth()
  {
    if (this.m_kvmSession != null)
    {
      return this.m_kvmSession.getSource().getWidth();
    }
    
    return 0;
  }
  

  public ImageProducer getImageProducer()
  {
    return this.m_imageProducer;
  }
  

  public Rectangle triggerImageProducerUpdate()
  {
    // Stays null when there is no session, no producer yet, or nothing marked dirty since the last
    // call.
    Rectangle dirtyRect = null;
    FrameSource frameSource;
    if (this.m_kvmSession == null) {
      return dirtyRect;
    }
    frameSource = this.m_kvmSession.getSource();
    synchronized (this.m_dirtyRegion)
    {
      if ((!this.m_dirtyRegion.isEmpty()) && (this.m_imageProducer != null))
      {
        int x = 0;int y = 0;int w = 0;int h = 0;
        
        // Bounds become a rectangle: left 10, top 20, right 110, bottom 70 give x 10, y 20, w 100,
        // h 50.
        x = this.m_dirtyRegion.left;
        y = this.m_dirtyRegion.top;
        w = this.m_dirtyRegion.right - this.m_dirtyRegion.left;
        h = this.m_dirtyRegion.bottom - this.m_dirtyRegion.top;
        
        // The region is overwritten right after its bounds are read, so each dirty area is
        // delivered once; the frame width and height go first, then two zeros.
        this.m_dirtyRegion.set(frameSource.getWidth(), frameSource.getHeight(), 0, 0);
        
        // Works only because videoPropertyChanged made the producer animated with partial updates.
        this.m_imageProducer.newPixels(x, y, w, h);
        dirtyRect = new Rectangle(x, y, w, h);
      }
    }
    
    return dirtyRect;
  }
  

  public void videoPropertyChanged()
  {
    if (this.m_kvmSession == null)
    {
      return;
    }
    FrameSource frameSource = this.m_kvmSession.getSource();
    
    if (frameSource != null)
    {
      // Rebuilt from the current source, so it picks up a new size, color model or pixel array.
      ColorModel colorModel = frameSource.getColorModel();
      int width = frameSource.getWidth();
      int height = frameSource.getHeight();
      Object data = frameSource.getPixelData();
      
      // The producer wraps the source's pixel array with a scanline length equal to the width; any
      // array that is not byte[] is cast to int[].
      if ((data instanceof byte[]))
      {
        this.m_imageProducer = new MemoryImageSource(width, height, colorModel, (byte[])data, 0, width);
      }
      else
      {
        this.m_imageProducer = new MemoryImageSource(width, height, colorModel, (int[])data, 0, width);
      }
      
      // Animated mode lets newPixels send updates later, and partial updates let single rectangles
      // go out instead of whole frames.
      this.m_imageProducer.setAnimated(true);
      this.m_imageProducer.setFullBufferUpdates(false);
      this.m_imageProducer.requestTopDownLeftRightResend(null);
      // The old value is null, so the event fires even when listeners already hold a producer.
      this.m_propertyChangeSupport.firePropertyChange(strings[16], null, this.m_imageProducer);
    }
  }
  

  @Override
  public void videoSizeChanged(int width, int height)
  {
    int i = disabledFlag;
    // Requires a session; the producer is rebuilt before listeners hear of the new size, so they
    // can fetch it from getImageProducer.
    this.m_kvmSession.getLogger().writeLine(strings[4] + width + "" + height + "");
    

    videoPropertyChanged();
    
    synchronized (this.m_listenerList)
    {
      for (DecoderListener l : (ArrayList<DecoderListener>) this.m_listenerList)
      {
        l.videoSizeChanged(width, height);
        if (i != 0) { break;
        }
      }
    }
  }
  

  @Override
  public void newFrameAction()
  {
    int i = disabledFlag;
    synchronized (this.m_listenerList)
    {
      for (DecoderListener l : (ArrayList<DecoderListener>) this.m_listenerList)
      {
        l.newFrameAction();
        if (i != 0) { break;
        }
      }
    }
  }
  


  @Override
  public void videoRegionUpdated(int x, int y, int width, int height) {}
  

  @Override
  public void frameCompleteAction()
  {
    int i = disabledFlag;
    Region sessionDirtyRegion;
    synchronized (this.m_dirtyRegion)
    {
      // Copied under the same lock triggerImageProducerUpdate uses, so it never reads a
      // half-copied region.
      sessionDirtyRegion = this.m_kvmSession.getSource().getDirtyRegion();
      this.m_dirtyRegion.copyFrom(sessionDirtyRegion);
    }
    
    // Listeners are told after the copy, so a triggerImageProducerUpdate they make sees this
    // frame's region.
    synchronized (this.m_listenerList)
    {
      for (DecoderListener l : (ArrayList<DecoderListener>) this.m_listenerList)
      {
        l.frameCompleteAction();
        if (i != 0) break;
      }
    }
  }
  

  public void IBM_handover_socketobj_to_vendor(Socket s)
  {
    try
    {
      // The monitor is held while the thread starts, so its run blocks on the same monitor until
      // wait releases it; this call then returns on notifyAll or after the timeout, without
      // checking whether a session came up.
      synchronized (this.sessionCreationMonitor)
      {
        ConnectionThread connectionThread = new ConnectionThread(this, s);
        connectionThread.start();
        // An interrupt lands in the catch below and is only printed.
        this.sessionCreationMonitor.wait(SESSION_CREATION_TIMEOUT);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  

  public void IBM_handover_socketobj_to_vendor(Socket s, String authToken)
  {
    try
    {
      // Same handshake as the one-argument form, with the token passed on for the session's
      // credentials.
      synchronized (this.sessionCreationMonitor)
      {
        ConnectionThread connectionThread = new ConnectionThread(this, s, authToken);
        connectionThread.start();
        this.sessionCreationMonitor.wait(SESSION_CREATION_TIMEOUT);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
  

  public void playFile(File transactionFile)
    throws IOException
  {
    // Replays a recorded session with no socket; listeners are attached before the file is loaded
    // so no event from loading is missed.
    this.m_kvmSession = new ClientSession(null);
    
    this.m_kvmSession.getSource().addFrameListener(this);
    this.m_kvmSession.addSessionListener(this.m_kvmSessionListener);
    this.m_kvmSession.addListener(this.m_kvmSessionListener);
    
    // An empty name in the table yields null here, the same as an unset property.
    String relativeMouseModeProperty = strings[3].length() == 0 ? null : System.getProperty(strings[3]);
    if ((relativeMouseModeProperty != null) && 
      (relativeMouseModeProperty.equalsIgnoreCase("")))
    {
      this.m_relativeMouseMode = false;
    }
    
    this.m_kvmSession.loadFile(transactionFile);
    
    // The transport is started first, then told to play.
    startDecoder();
    this.m_kvmSession.getTransport().play();
  }
  


  public void close()
  {
    if (this.m_kvmSession == null)
    {
      return;
    }
    
    try
    {
      this.m_kvmSession.disconnect();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    
    // Cleared even when disconnect throws, so later calls behave as with no session.
    this.m_kvmSession = null;
  }
  


  public void ibmc_setVideoBandWidth(float bandwidthPercent)
    throws IOException
  {
    int i = disabledFlag;
    if (this.m_kvmSession == null)
    {
      // Unlike the input methods, this one fails loudly without a session.
      throw new IOException(strings[1]);
    }
    // Paired tables: the first four steps keep FULL compression while the color rate rises, and
    // the last four use HALF.
    Integer[] compressionLevels = { Bandwidth.FULL, Bandwidth.FULL, Bandwidth.FULL, Bandwidth.FULL, Bandwidth.HALF, Bandwidth.HALF, Bandwidth.HALF, Bandwidth.HALF };
    Integer[] colorModes = { Bandwidth.RATE_1, Bandwidth.RATE_2, Bandwidth.RATE_3, Bandwidth.RATE_4, Bandwidth.RATE_4, Bandwidth.RATE_5, Bandwidth.RATE_6, Bandwidth.RATE_7 };
    
    // Each 12.5 percent is one step: 37.5 gives 3 (FULL, RATE_4), 50 gives 4 (HALF, RATE_4), and
    // 100 gives 8, clamped to 7; values of -12.5 or lower give a negative index and throw
    // ArrayIndexOutOfBoundsException.
    int range = (int)(bandwidthPercent / 12.5D);
    
    if (range >= compressionLevels.length)
    {
      range = compressionLevels.length - 1;
    }
    // Command code 3 carries the compression level and color mode chosen for that step.
    this.m_kvmSession.sendCommand(3, compressionLevels[range], colorModes[range]);
    if (i != 0) Settings.toggled = (!Settings.toggled);
  }
  





  public void sendButtonPress(int x, int y, int buttonMask, boolean extendedButton1, boolean extendedButton2, boolean extendedButton3)
    throws IOException
  {
    if (this.m_kvmSession == null)
    {
      return;
    }
    
    // The mode is fixed when the session is created, so press, release and move all use the same
    // coordinate style.
    if (this.m_relativeMouseMode)
    {
      this.m_kvmSession.getFrameInfo().pressButtonRelative(x, y, buttonMask, extendedButton1, extendedButton2, extendedButton3, 1);

    }
    else
    {

      this.m_kvmSession.getFrameInfo().pressButton(x, y, buttonMask, extendedButton1, extendedButton2, extendedButton3, 1);
    }
  }
  





  public void sendButtonRelease(int x, int y, int buttonMask, boolean extendedButton1, boolean extendedButton2, boolean extendedButton3)
    throws IOException
  {
    if (this.m_kvmSession == null)
    {
      return;
    }
    
    if (this.m_relativeMouseMode)
    {
      this.m_kvmSession.getFrameInfo().releaseButtonRelative(x, y, buttonMask, extendedButton1, extendedButton2, extendedButton3, 1);

    }
    else
    {

      this.m_kvmSession.getFrameInfo().releaseButton(x, y, buttonMask, extendedButton1, extendedButton2, extendedButton3, 1);
    }
  }
  




  public void sendKeyPress(int keyCode)
    throws IOException
  {
    if (this.m_kvmSession != null) {
      this.m_kvmSession.getScreenInfo().pressKey(keyCode);
    }
  }
  




  public void sendKeyRelease(int keyCode)
    throws IOException
  {
    if (this.m_kvmSession != null) {
      this.m_kvmSession.getScreenInfo().releaseKey(keyCode);
    }
  }
  




  public void sendMouseLocation(int x, int y)
    throws IOException
  {
    if (this.m_kvmSession == null)
    {
      return;
    }
    
    if (this.m_relativeMouseMode)
    {
      // In relative mode x and y are passed as a movement; otherwise they are passed as a
      // position.
      this.m_kvmSession.getFrameInfo().moveRelative(x, y);
    }
    else
    {
      this.m_kvmSession.getFrameInfo().moveTo(x, y);
    }
  }
  


  public short getLEDStatus()
  {
    // Requires a session; with none it throws NullPointerException.
    return this.m_kvmSession.getState();
  }
  


  public void stopDecoder()
  {
    if (this.m_kvmSession != null) {
      this.m_kvmSession.getTransport().stop();
    }
  }
  


  public void startDecoder()
  {
    if (this.m_kvmSession != null) {
      this.m_kvmSession.getTransport().start();
    }
  }
  

  public void update(int key, byte[] value)
  {
    // Key-value updates are not accepted by this decoder.
    throw new UnsupportedOperationException(strings[5]);
  }
  


  void fireNotifyError(int errorID, String errorMsg, Object errorData)
  {
    int i = disabledFlag;
    synchronized (this.m_listenerList) {
      int j = 0;
      // Each fire method walks the list by index under its lock, so adds and removes from other
      // threads wait until the loop ends.
      while (j < this.m_listenerList.size())
      {
        ((DecoderListener)this.m_listenerList.get(j)).notifyError(errorID, errorMsg, errorData);
        j++; if (i != 0) break;
      }
    }
  }
  void fireLEDStatus() {
    int i = disabledFlag;
    synchronized (this.m_listenerList) {
      int j = 0;
      while (j < this.m_listenerList.size())
      {
        ((DecoderListener)this.m_listenerList.get(j)).ledStatusChanged(getLEDStatus());
        j++; if (i != 0) break;
      }
    }
  }
  void fireSessionStatus(int newStatus) {
    int i = disabledFlag;
    synchronized (this.m_listenerList) {
      int j = 0;
      while (j < this.m_listenerList.size())
      {
        ((DecoderListener)this.m_listenerList.get(j)).sessionStatus(newStatus);
        j++; if (i != 0) break;
      }
    }
  }
  void fireKeyBoardLEDStatus(byte ledStatus) {
    int i = disabledFlag;
    // Printed to standard output as well as passed to listeners.
    System.out.println(strings[0] + ledStatus);
    synchronized (this.m_listenerList) {
      int j = 0;
      while (j < this.m_listenerList.size())
      {
        ((DecoderListener)this.m_listenerList.get(j)).ledStatusChanged(ledStatus);
        j++; if (i != 0) break;
      }
    }
  }
  




  public void logInfo(String message)
  {
    // Falls back to standard output when no logger is set.
    if (this.debugLog != null) {
      this.debugLog.logInfo(CTXT, message);
    } else
      System.out.println(strings[2] + message);
  }
  




  public void logError(String message, Throwable error)
  {
    if (this.debugLog != null) {
      this.debugLog.error(CTXT, message, error);
    } else {
      System.out.println(strings[2] + message);
      error.printStackTrace();
    }
  }
  
  public void propertyChanged(String key, Object oldValue, Object newValue)
  {
  }
  

  // First decoding step for an obfuscated string constant: single-character values get an extra XOR.
  private static char[] decryptChars(String encrypted)
  {
    // Only a one-character input is changed here; empty and longer input pass through untouched.
    char[] buf = encrypted.toCharArray();int l = buf.length;
    if (l < 2) {
      if (l == 0)
        return buf;
      buf[0] = ((char)(buf[0] ^ 0x19));
    }
    return buf;
  }
  
  // Second decoding step: XOR each character with a five-value rotating key and intern the result.
  private static String decryptString(char[] buf)
  {
    // Each character is XORed with a key chosen by its index modulo 5; interning lets equal
    // results share one instance.
    for (int i = 0; i < buf.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0: key = 38; break;
        case 1: key = 55; break;
        case 2: key = 30; break;
        case 3: key = 16; break;
        default: key = 25; break;
      }
      buf[i] = ((char)(buf[i] ^ key));
    }
    String res = new String(buf).intern();
    return res;
  }
  
  static
  {
    // Entries are read by fixed index across the class; the constructor and playFile treat an
    // empty entry as an unset property name.
    String[] values = new String[17];
    values[0] = decryptString(decryptChars(""));
    values[1] = decryptString(decryptChars(""));
    values[2] = decryptString(decryptChars(""));
    values[3] = decryptString(decryptChars(""));
    values[4] = decryptString(decryptChars(""));
    values[5] = decryptString(decryptChars(""));
    values[6] = decryptString(decryptChars(""));
    values[7] = decryptString(decryptChars(""));
    values[8] = decryptString(decryptChars(""));
    values[9] = decryptString(decryptChars(""));
    values[10] = decryptString(decryptChars(""));
    values[11] = decryptString(decryptChars(""));
    values[12] = decryptString(decryptChars(""));
    values[13] = decryptString(decryptChars(""));
    values[14] = decryptString(decryptChars(""));
    values[15] = decryptString(decryptChars(""));
    values[16] = decryptString(decryptChars(""));
    strings = values;
    // A single-entry array, returned as is by getSupportedEncodings.
    SUPPORTED_ENCODINGS = new String[] { decryptString(decryptChars("")) };
    
    CTXT = decryptString(decryptChars(""));
  }
}
