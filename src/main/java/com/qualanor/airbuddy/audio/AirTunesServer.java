package com.qualanor.airbuddy.audio;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.analytics.ErrorReporter;
import com.qualanor.airbuddy.log.DebugLog;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.PrivateKey;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * manages a thread which listens for connections on a TCP port, and starts a
 * new thread when a connection is accepted.
 */
public class AirTunesServer extends Thread {

    final String threadName = "AirTunesThread";
	Context context;
	int port;
    private volatile boolean stopped = false;

	private final ServerSocket serverSocket;

	/**
	 * Static, so session keys keep counting across server instances: "session-id-0",
	 * "session-id-1", and so on.
	 */
	private static long sessionCounter = 0;

	PrivateKey privateKey;
	
	RtspSession currentSession;

	/**
	 * Static and concurrent: the accept thread adds sessions while other threads iterate and
	 * remove them, without ConcurrentModificationException.
	 */
	private static ConcurrentHashMap sessions = new ConcurrentHashMap();
	
	LocalBroadcastManager broadcastManager;

    public AirTunesServer(Context context, String macAddress, int port,
                          PrivateKey privateKey) throws IOException {
        super();
        this.context = context;

        this.privateKey = privateKey;
        // With port 0 the system picks a free port, so the port field is read back from the
        // socket, not taken from the argument.
        serverSocket = new ServerSocket(port);
        this.port = serverSocket.getLocalPort();

        broadcastManager = LocalBroadcastManager.getInstance(context);

    }

	public int getPort() {
		return port;
	}

    /**
     * close server socket and all client connections
     */
    public void shutdown() {
		try {
			requestStop();
			// Closing the socket makes a blocked accept throw SocketException; the loop then sees
			// stopped and exits.
			serverSocket.close();
		}
		catch (IOException ex) {

		}
    }

	/**
	 *
	 * @param macAddressStr MAC string like AB:CD:EF:01:23:45
	 * @return Byte array MAC address like {0xAB, 0xCD, 0xEF, 0x01, 0x23, 0x45}
	 */
	private byte[] parseMacAddress(String macAddressStr) {
		// A null string gives six zero bytes; otherwise the array has one byte per colon-separated
		// part, e.g. "AB:01" gives {(byte)0xAB, 0x01}. A non-hex part throws
		// NumberFormatException.
		int i = 0;

		if (macAddressStr == null)
			return new byte[6];

		// split on colon
		String[] parts = macAddressStr.split(":");

		// init the byte array to the part count
		byte[] macAddress = new byte[parts.length];

		for (String macPart : parts) {
			// base 16 to Integer, byte range 0-255
			macAddress[i++] = Integer.valueOf(macPart, 16).byteValue();
		}
		return macAddress;
	}

	@Override
	public void run() {

		DebugLog.printError(threadName, "AirTunes service started.");

		try {
			try {
                // The one-second timeout makes accept return regularly so the loop can notice
                // requestStop. If it cannot be set, stopped is set and no connection is ever
                // accepted.
                serverSocket.setSoTimeout(1000);
            } catch (SocketException e1) {
                stopped = true;
                ErrorReporter.reportError(e1, "raop_port=" + port);
            }

			while (!stopped) {
				Socket raopSocket = null;
				try {
					raopSocket = serverSocket.accept();

					// A new connection; reap old threads, and
					// start a new thread for the new connection
					removeFinishedSessions();
					checkSessions();

                    // While the app is in the foreground, incoming connections get a toast and are
                    // closed without starting a session.
                    if (AirBuddyApp.inForeground) {

                        NetworkUtils.showToast(context, context.getString(R.string.demo_mode_action_pending_toast));

                        if (raopSocket != null) {
                            raopSocket.close();
                        }

                        continue;
                    }

					// get mac address from ip, if possible
					// i.e. AB:CD:EF:01:23:45

					String ipString = raopSocket.getLocalAddress().getHostAddress();

					String hwAddrString = NetworkUtils.getMacForIp(ipString, ":");
					byte[] macAddress = parseMacAddress(hwAddrString);

					DebugLog.printError(threadName,"Using MAC " + hwAddrString);

					// Only one kept-alive session is allowed; later connections are closed until
					// it ends.
					if (hasActiveSession()) {
						// disconnect and ignore the new session

						if (raopSocket != null) {
							raopSocket.close();
						}

                        continue;
					}

					String sessionName = "session-id-" + Long.toString(sessionCounter);

					sessionCounter++;

					currentSession = new RtspSession(context, macAddress, raopSocket, privateKey);

					currentSession.start();
					registerSession(sessionName, currentSession);

				} catch (SocketTimeoutException ex) {
					// nothing to do
                } catch (SocketException ex) {
                    // nothing to do
                }
			} // while !stopped


		} catch (IOException e) {
			// Any other I/O error stops every session and ends the thread; finally still closes
			// the server socket.
			closeSessions();
			throw new RuntimeException(e);
		} finally {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        closeSessions();

		DebugLog.printError(threadName, "AirTunes service stopped");

	}
	
	public synchronized void stopAllSessions() {
		shutdownSessions();
	}

    /**
     * request that we stop accepting connections.
     */
    public synchronized void requestStop() {
        stopped = true;
    }

	/**
	 * A kept-alive session loses only its audio; any other session has its socket closed.
	 * currentSession is cleared in both cases.
	 */
	public synchronized void stopCurrentSession() {
		
		if (currentSession != null) {

            if (currentSession.keepAlive) {

                AirBuddyApp.airPlayRunning = false;

                // stop audio only, the RTSP session stays alive
                currentSession.stopAudio();
            } else {

                currentSession.closeSocket();
            }
			
			currentSession = null;

		}
	}
	
	// shutdown sessions 
	void shutdownSessions() {

        AirBuddyApp.airPlayRunning = false;

		Iterator it = sessions.entrySet().iterator();


		while(it.hasNext()) {
			Map.Entry<String, RtspSession> pairs = (Map.Entry<String, RtspSession>) it.next();

			RtspSession session = pairs.getValue();

            if (session.keepAlive) {
                session.stopAudio();
            } else {
                session.stopSession();
            }
			it.remove();
		}
	}

	// stop and remove every session
	void closeSessions() {
		
		Iterator it = sessions.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, RtspSession> pairs = (Map.Entry<String, RtspSession>) it.next();
			RtspSession session = pairs.getValue();
			session.stopSession();
			it.remove();
		}
	}

	// iterates the session collection without acting on the sessions
	void checkSessions() {
		
		Iterator it = sessions.entrySet().iterator();

		while (it.hasNext()) {
			it.next();
		}
		
	}

	// return true if any session is being kept alive
	boolean hasActiveSession() {

		boolean ret = false;
		
		Iterator it = sessions.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, RtspSession> pairs = (Map.Entry<String, RtspSession>) it.next();
			RtspSession session = pairs.getValue();
			if (session.keepAlive) {
				ret = true;
				break;
			}
		}
		
		return ret;
		
	}

	/**
	 * Runs before the hasActiveSession check, so closed sessions do not block new connections.
	 */
	void removeFinishedSessions() {

		Iterator it = sessions.entrySet().iterator();

		while (it.hasNext()) {
			Map.Entry<String, RtspSession> pairs = (Map.Entry<String, RtspSession>) it.next();
			RtspSession session = pairs.getValue();
			if (session.isClosed()) {
				it.remove();

			}
		}

	}

	/**
	 * A null key is ignored and the session is not tracked.
	 */
	void registerSession(String key, RtspSession session) {
		
		if (key != null)
			sessions.put(key, session);
		
	}

}
