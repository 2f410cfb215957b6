// Stand-in for the host viewer (the program that loads the decoder plug-ins): does the host's
// part only. Shows a decoder's picture in a window, forwards the window's keys and mouse, prints
// the decoder's events.
package console;

import com.ibm.asm.remotekvm.Decoder;
import com.ibm.asm.remotekvm.DecoderListener;
import com.ibm.asm.remotekvm.VideoController;
import com.valtarex.ibm.amm.AVSPComponent;
import com.valtarex.video.decompressor.ValtarexDVCDecoder;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Usage:
 *   ConsoleExample HOST PORT [--token T] [--bandwidth PERCENT]   live session
 *   ConsoleExample --play FILE                                   a recorded session
 *   ConsoleExample --updates FILE                                frame updates ([length int][update] ...)
 */
public class ConsoleExample extends JComponent implements DecoderListener, VideoController {

    final Decoder decoder;
    final JFrame frame = new JFrame("console");
    Image image;

    ConsoleExample(Decoder decoder) {
        this.decoder = decoder;
    }

    public static void main(String[] args) throws Exception {
        if (args[0].equals("--updates")) {
            ValtarexDVCDecoder dvc = new ValtarexDVCDecoder();
            ConsoleExample view = new ConsoleExample(dvc).show(dvc);
            dvc.setVideoController(view);
            dvc.startDecoder();
            DataInputStream in = new DataInputStream(new FileInputStream(args[1]));
            try {
                while (true) {
                    byte[] update = new byte[in.readInt()];
                    in.readFully(update);
                    dvc.update(update.length, update);
                }
            } catch (EOFException end) {
                in.close();
            }
            return;
        }
        AVSPComponent avsp = new AVSPComponent();
        ConsoleExample view = new ConsoleExample(avsp).show(avsp);
        avsp.setVideoController(view);
        if (args[0].equals("--play")) {
            avsp.playFile(new File(args[1]));
            return;
        }
        String token = null;
        float bandwidth = -1;
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--token")) {
                token = args[++i];
            } else if (args[i].equals("--bandwidth")) {
                bandwidth = Float.parseFloat(args[++i]);
            }
        }
        Socket socket = new Socket(args[0], Integer.parseInt(args[1]));
        if (token != null) {
            avsp.IBM_handover_socketobj_to_vendor(socket, token);
        } else {
            avsp.IBM_handover_socketobj_to_vendor(socket);
        }
        avsp.startDecoder();
        if (bandwidth >= 0) {
            avsp.ibmc_setVideoBandWidth(bandwidth);
        }
    }

    ConsoleExample show(Decoder d) {
        d.addDecoderListener(this);
        setFocusable(true);
        addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                forward(e, true);
            }

            public void keyReleased(KeyEvent e) {
                forward(e, false);
            }
        });
        MouseAdapter mouse = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                button(e, true);
            }

            public void mouseReleased(MouseEvent e) {
                button(e, false);
            }

            public void mouseMoved(MouseEvent e) {
                try {
                    decoder.sendMouseLocation(e.getX(), e.getY());
                } catch (Exception ex) {
                    System.out.println("mouse: " + ex);
                }
            }

            public void mouseDragged(MouseEvent e) {
                mouseMoved(e);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(this);
        frame.setSize(640, 480);
        frame.setVisible(true);
        return this;
    }

    void forward(KeyEvent e, boolean press) {
        try {
            if (press) {
                decoder.sendKeyPress(e.getKeyCode());
            } else {
                decoder.sendKeyRelease(e.getKeyCode());
            }
        } catch (Exception ex) {
            System.out.println("key: " + ex);
        }
    }

    void button(MouseEvent e, boolean press) {
        int mask = e.getButton() == MouseEvent.BUTTON1 ? 1 : e.getButton() == MouseEvent.BUTTON2 ? 2 : 4;
        try {
            if (press) {
                decoder.sendButtonPress(e.getX(), e.getY(), mask, false, false, false);
            } else {
                decoder.sendButtonRelease(e.getX(), e.getY(), mask, false, false, false);
            }
        } catch (Exception ex) {
            System.out.println("button: " + ex);
        }
    }

    protected void paintComponent(Graphics g) {
        if (image != null) {
            // the picture is at the top left of the producer's buffer
            int w = decoder.getVideoWidth();
            int h = decoder.getVideoHeight();
            g.drawImage(image, 0, 0, w, h, 0, 0, w, h, this);
        }
    }

    public void videoSizeChanged(final int width, final int height) {
        System.out.println("video size " + width + "x" + height);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                image = decoder.getImageProducer() == null ? null : createImage(decoder.getImageProducer());
                frame.setSize(width + 20, height + 50);
            }
        });
    }

    public void newFrameAction() {
        System.out.println("new frame");
    }

    public void frameCompleteAction() {
        System.out.println("frame complete");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if (image == null && decoder.getImageProducer() != null) {
                    image = createImage(decoder.getImageProducer());
                }
                Rectangle changed = decoder.triggerImageProducerUpdate();
                if (changed != null) {
                    repaint(changed);
                }
            }
        });
    }

    public void notifyError(int errorId, String message, Object data) {
        System.out.println("error " + errorId + " " + message);
    }

    public void ledStatusChanged(short ledStatus) {
        System.out.println("led " + ledStatus);
    }

    public void sessionStatus(int status) {
        System.out.println("session status " + status);
    }

    public void decodeError(int errorId, String message) {
        System.out.println("decode error " + errorId + " " + message);
    }

    public void decodeError(int errorId, String message, Throwable cause) {
        System.out.println("decode error " + errorId + " " + message + " " + cause);
    }
}
