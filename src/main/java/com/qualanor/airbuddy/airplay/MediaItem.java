package com.qualanor.airbuddy.airplay;

import java.io.File;
import java.util.List;

/**
 * One item sent to a device. Status starts at 0, which ItemUpdateTask treats as ready to process.
 */
public class MediaItem {
    final AirPlayManager owner;
    public final String name;
    public final String mimeType;
    public final int code;
    public final File file;
    public String title;
    public String subtitle;
    List playlist;
    List queue;
    public int status;
    public DeviceInfo session;
    public int progress;

    public MediaItem(AirPlayManager owner, String name, String mimeType, int code,
                     List playlist, List queue, File file) {
        this.owner=owner;
        this.name = name;
        this.mimeType = mimeType;
        this.code = code;
        this.playlist = playlist;
        this.queue = queue;
        this.file = file;
        this.status = 0;
        // Binds the item to the device that is current at construction, so later device changes do
        // not move it.
        this.session = owner.currentDevice;
        this.progress = 0;
    }
}
