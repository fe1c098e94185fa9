/*
 * Carries one call to an AirPlay device together with its outcome. The caller fixes method, path,
 * type, headers, params and file, while code, progress and retryCount are filled in as the request
 * is processed.
 */
package com.qualanor.airbuddy.airplay;

import java.io.File;
import java.util.List;

/**
 * One request sent to a device. Code starts at 0, which RequestTask treats as ready to send.
 */
public class AirPlayRequest {
    final AirPlayManager owner;
    public final String method;
    public final String path;
    public final int type;
    public final File file;
    /**
     * The constructor does not set title or subtitle, so both stay null until assigned.
     */
    public String title;
    public String subtitle;
    List headers;
    List params;
    /**
     * 0 means not yet sent or sent without error; RequestTask stores sendRequest's result here, or
     * -1 when it threw.
     */
    public int code;
    public DeviceInfo device;
    public int progress;
    public String requestText;
    public String body;
    public int retryCount = 0;

    public AirPlayRequest(AirPlayManager owner, String method, String path, int type,
                     List headers, List params, File file) {
        this.owner=owner;
        this.method = method;
        this.path = path;
        this.type = type;
        this.headers = headers;
        this.params = params;
        this.file = file;
        this.code = 0;
        // Binds the request to the device that is current at construction, so later device changes do
        // not move it.
        this.device = owner.device;
        this.progress = 0;
    }
}
