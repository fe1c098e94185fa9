/*
 * When the timer fires and the session has not stopped, closes the peer session's socket, then
 * sends the session's stop update and shows the demo explanation; otherwise it does nothing.
 */
package com.qualanor.airbuddy.audio;

class StreamCheckTask extends  SessionTimerTask {

    final RtspSession session2;
    StreamCheckTask(RtspSession session, RtspSession peerSession) {
        super(session, peerSession);
        this.session2 = session;
    }

    @Override
    public void run() {
        if (!session2.stopped) {
            peerSession.closeSocket();
            session2.sendStopUpdate();
            session2.showDemoExplanation();
        }
    }
}
