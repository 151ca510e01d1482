/*
 * Stand-in for the camera vendor SDK: CommandBody, here only the picture size of a stream.
 */
package com.utils;

import android.graphics.Rect;

public final class CommandBody {

    private CommandBody() {
    }

    /**
     * Picture size (right = width, bottom = height) of stream 1 (main; recordings) or 2 (sub) of
     * the camera that streamed last; 1280x720 / 640x360 before any stream.
     */
    public static Rect GET_PIC_RECT(int stream) {
        CameraRegistry.Camera c = CameraSessions.lastStreamed;
        int[] size;
        if (c != null) {
            size = c.streamSize[stream == 2 ? 1 : 0];
        } else {
            size = stream == 2 ? new int[] {640, 360} : new int[] {1280, 720};
        }
        return new Rect(0, 0, size[0], size[1]);
    }
}
