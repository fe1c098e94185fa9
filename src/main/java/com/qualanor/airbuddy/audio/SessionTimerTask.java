/*
 * TimerTask base that holds a session and its peer session for subclasses; its own run does
 * nothing, so subclasses override it.
 */
package com.qualanor.airbuddy.audio;

import java.util.TimerTask;

public class SessionTimerTask extends TimerTask {

    final RtspSession session;
    RtspSession peerSession;

    public SessionTimerTask(RtspSession session, RtspSession peerSession) {
        this.session = session;
        this.peerSession = peerSession;
    }

    @Override
    public void run() {

    }
}
