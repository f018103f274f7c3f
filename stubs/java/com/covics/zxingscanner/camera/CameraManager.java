/* Stand-in for the scanner library's camera manager: the frame size the scanner frames. */
package com.covics.zxingscanner.camera;

public class CameraManager {
    public static int MAX_FRAME_WIDTH = 480;
    public static int MAX_FRAME_HEIGHT = 480;
}
