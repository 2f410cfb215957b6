// Stand-in for the host program that loads the virtual-media plug-in: connects to the server,
// hands the socket over to AMMVMComponent, prints every VirtualMediaListener event and turns
// typed commands into the component's calls.
package vmedia;

import Valtarex.VirtualMediaListener;

import com.valtarex.ibm.amm.AMMVMComponent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;

/**
 * Usage: VMediaExample HOST PORT [USER]   (local drives: -Dvirtualdrive.devices=..., see VirtualDrive)
 * <p>
 * Commands, one per line: counts CD REM | map TYPE PATH [INDEX] | unmap ID | list | space |
 * upload NAME FILE | floppy NAME DRIVE | delete I | quit
 */
public class VMediaExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: VMediaExample HOST PORT [USER]");
            System.exit(2);
        }
        final AMMVMComponent vm = new AMMVMComponent();
        vm.addListener(new VirtualMediaListener() {
            public void mappingChanged(int deviceId, boolean mapped) {
                System.out.println("mappingChanged " + deviceId + " " + mapped);
            }

            public void RDnotifyError(int errorCode, String message, Object data) {
                System.out.println("RDnotifyError " + errorCode + " " + message + " " + data);
            }

            public void loginResponse(int responseCode) {
                System.out.println("loginResponse " + responseCode);
            }

            public void imageListResponse(int[] ids, String[] names) {
                System.out.println("imageListResponse " + Arrays.toString(ids) + " " + Arrays.toString(names));
            }

            public void imageSpaceResponse(int free, int total) {
                System.out.println("imageSpaceResponse free " + free + " total " + total);
            }

            public void uploadProgress(int done, int total) {
                System.out.println("uploadProgress " + done + "/" + total);
            }

            public void uploadComplete(int imageId) {
                System.out.println("uploadComplete " + imageId);
            }

            public void deleteComplete(int imageId) {
                System.out.println("deleteComplete " + imageId);
            }
        });
        vm.startConnection(new Socket(args[0], Integer.parseInt(args[1])), args.length > 2 ? args[2] : "", false,
                false);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("counts")) {
                    vm.setDeviceCounts(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    System.out.println("cd " + vm.getCDDeviceCount() + ", removable " + vm.getRemovableDeviceCount()
                            + ", mapped " + vm.Are_there_MappedRDrives());
                } else if (w[0].equals("map")) {
                    int index = w.length > 3 ? Integer.parseInt(w[3]) : -1;
                    System.out.println("mapDrive " + vm.mapDrive(Integer.parseInt(w[1]), w[2], false, index));
                } else if (w[0].equals("unmap")) {
                    vm.unmapDrive(Integer.parseInt(w[1]));
                } else if (w[0].equals("list")) {
                    vm.requestImageList();
                } else if (w[0].equals("space")) {
                    vm.requestRDOCSpace();
                } else if (w[0].equals("upload")) {
                    System.out.println("uploadImage " + vm.uploadImage(w[1], w[2]));
                } else if (w[0].equals("floppy")) {
                    System.out.println("uploadFloppy " + vm.uploadFloppy(w[1], w[2]));
                } else if (w[0].equals("delete")) {
                    vm.delete(Integer.parseInt(w[1]));
                } else if (w[0].equals("quit")) {
                    break;
                } else if (w[0].length() > 0) {
                    System.out.println("commands: counts CD REM | map TYPE PATH [INDEX] | unmap ID | list | space"
                            + " | upload NAME FILE | floppy NAME DRIVE | delete I | quit");
                }
            } catch (RuntimeException e) {
                System.out.println(e);
            }
        }
        vm.close();
        System.exit(0);
    }
}
