/*
 * Drives an AirPlay-style HTTP session with a network receiver. Public commands (play, queue,
 * rate, scrub, stop, volume, photo) build an AirPlayRequest through newRequest, record it in
 * pendingRequests and hand it to a RequestTask that leads to sendRequest. sendRequest renders the
 * headers with buildRequestText and reconnects on demand through connect, which opens the control
 * socket, then sends server-info, then opens the reverse channel on the same port. It then writes
 * the request and parses the reply in readResponse. Replies update shared playback state, retry
 * once with digest authentication on 401, and post runnables to the attached activity's UI thread.
 * Position and demo timers are kept on the AirBuddyApp instance and are started and cancelled from
 * here.
 */
package com.qualanor.airbuddy.airplay;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.DemoExplanationActivity;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.RemoteControlActivity;
import com.qualanor.airbuddy.config.TimingConfig;
import com.qualanor.airbuddy.log.DebugLog;
import com.qualanor.airbuddy.util.ClientUuid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * AirPlay client: manages the control and reverse connections to a receiver,
 * media playback commands and digest authentication.
 */
public class AirPlayManager {
	private static final String tag = "AirPlayClient";
	/**
	 * Request type codes stored in AirPlayRequest.type; buildRequestText and readResponse branch
	 * on them, so each value must stay distinct.
	 */
	static final int CMD_PHOTO_SEND = 12;
	private static final int CMD_PLAY_MEDIA = 4;
	private static final int CMD_REVERSE_CHANNEL = 8;
	private static final int CMD_QUEUE_MEDIA = 13;
	private static final int CMD_SCRUB = 6;
	private static final int CMD_GET_SCRUB_POS = 11;
	private static final int CMD_SET_RATE = 5;
	private static final int CMD_STOP = 7;
	private static final int CMD_SERVER_INFO = 9;
	private static final int CMD_VOLUME_MUTE = 1;
	private static final int CMD_VOLUME_UP = 2;
	private static final int CMD_VOLUME_DOWN = 3;
	private static final String APPLE_USER_AGENT = "AirPlay/160.10";
	/**
	 * Fallback X-Apple-Session-ID, replaced in the constructor whenever ClientUuid returns a
	 * non-null id.
	 */
	private static final String DEFAULT_SESSION_ID = "1bd6ceeb-fffd-456c-a09c-996053a7a08c";
	/**
	 * Read timeout for the control socket, set in connect; a readLine in readResponse that waits
	 * longer than this throws, which sendRequest treats as a failure.
	 */
	private static final int IO_TIMEOUT_MS = 30000;
	/**
	 * Static, so it is shared by every instance; incremented each time connect opens a control
	 * socket.
	 */
	private static long connectionCounter = 0l;
	private static final int HTTP_UNAUTHORIZED = 401;
	private static final int HTTP_OK = 200;
	private static final int HTTP_SWITCHING_PROTOCOLS = 101;
	/**
	 * Values held in playState and passed to setPlayState and PlayStateRunnable.
	 */
	private static final int MEDIA_STATE_PLAYING = 2;
	private static final int MEDIA_STATE_PAUSED = 3;
	private static final int MEDIA_STATE_STOPPED = 0;
	/**
	 * Marker searched for, case-insensitively, in the Volume-Control reply header by
	 * checkPlaybackFlag.
	 */
	private static final String PLAYBACK_ACTIVE_KEYWORD = "playback;";
	private static final String PROP_DURATION = "duration";
	private static final String PROP_POSITION = "position";
	/**
	 * Suffix of every request line, so requests go out as HTTP/1.1 whatever the constant names
	 * say.
	 */
	private static final String RTSP_PROTOCOL = " HTTP/1.1\r\n";
	private static final String RTSP_DEVICE_ID = "X-Apple-Device-ID";
	private static final String RTSP_SESSION_ID = "X-Apple-Session-ID";
	private static final String RTSP_USER_AGENT = "User-Agent";
	private static final String RTSP_CONTENT_LENGTH = "Content-Length";
	private static final String RTSP_VOLUME_CONTROL = "Volume-Control";
	private static final String RTSP_QUEUE_CONTROL = "Queue-Control";
	private static final String RTSP_WWW_AUTH = "WWW-Authenticate";
	private static final String RTSP_CLIENT_NAME_HEADER = "X-Apple-Client-Name";
	private String sessionId = DEFAULT_SESSION_ID;
	/**
	 * Local MAC with an 0x prefix, set by updateDeviceId; while null, the X-Apple-Device-ID header
	 * is left out.
	 */
	private String deviceId = null;
	private String clientName = null;
	private Socket controlSocket = null;
	private Socket reverseSocket = null;
	private String host = null;
	private int port = 0;
	DeviceInfo device = null;
	/**
	 * When true, the next sendRequest reconnects before writing; set by refresh and by a target
	 * change, and cleared by connect and resetConnection.
	 */
	private boolean needsReconnect = false;
	private boolean failed = false;
	private boolean connected = false;
	private boolean busy = false;
	boolean playing = false; 
	private boolean photoShowing = false; //stays true until we stop playing photo
	private boolean playbackActive = false;
	/**
	 * Set by abort so that the exception a closed socket raises in a running sendRequest is
	 * absorbed once, returning 0 instead of -1.
	 */
	private boolean retryPending = false;
	private int playState = 0;
	/**
	 * Realm and nonce from the last WWW-Authenticate header; the next buildRequestText with a
	 * device token consumes and clears them, so each challenge signs one request.
	 */
	private Map digestParams = null;

	/**
	 * Last three reported positions, newest first, used by updatePlaybackState to detect stalls
	 * and progress; setPlayState zeroes all three.
	 */
	private float position = 0; //keep the most recent event timestamps around
	private float prevPosition = 0;
	private float prevPrevPosition = 0;
	/**
	 * Maps each in-flight request to itself; clearPendingRequests empties it and marks every entry
	 * with code -2.
	 */
	private ConcurrentHashMap pendingRequests = null;
	/**
	 * abort is the only method here that synchronizes on it.
	 */
	Object lock = null;
	AirBuddyApp app = null;
	public RemoteControlActivity activity = null;
	private Context context = null;
	LocalBroadcastManager broadcastManager;
	private final int timeoutSeconds = 30;

	//Constructor
	public AirPlayManager(AirBuddyApp app, Context context) {
		this.lock = new Object();
		this.app = app;
		this.context = context;
		this.broadcastManager = LocalBroadcastManager.getInstance(context);
		this.initPendingRequests();
		// A non-null client UUID replaces DEFAULT_SESSION_ID in every later X-Apple-Session-ID
		// header.
		String id = ClientUuid.getClientUuid(context);
		if (id != null)
			this.sessionId = id;
		// Sent as X-Apple-Client-Name only on server-info and reverse-channel requests.
		this.clientName = NetworkUtils.getDisplayName(context);
	}

	public String getSessionId() {
		return sessionId;
	}

	public void muteVolume() {
		// Command methods all follow this order: build the request, register it in
		// pendingRequests, then execute the task. This way the request is already registered when
		// execute is called.
		RequestTask task = new RequestTask(this);
		AirPlayRequest request = newRequest("POST", "/volume_mute", CMD_VOLUME_MUTE, null, null, null);
		addPendingRequest(request);
		task.execute(request);
	}

	public void volumeUp() {
		RequestTask task = new RequestTask(this);
		AirPlayRequest request = newRequest("POST", "/volume_up", CMD_VOLUME_UP, null, null, null);
		addPendingRequest(request);
		task.execute(request);
	}

	public void volumeDown() {
		RequestTask task = new RequestTask(this);
		AirPlayRequest request  = newRequest("POST", "/volume_down", CMD_VOLUME_DOWN, null, null, null);
		addPendingRequest(request);
		task.execute(request);
	}

	public void play(String uri, String startPosition) {
		// When a photo is showing, a stop request is issued before the play request.
		if(photoShowing)
			stop();
		DebugLog.logFiltered(tag, "play: URI: " + uri + "  start_position: " + startPosition);
		List params = new ArrayList();
		// These pairs become the text/parameters body in buildRequestText, one "Name: value" line
		// each, e.g. "Content-Location: <uri>" then "Start-Position: 0.0".
		params.add(new BasicNameValuePair("Content-Location", uri));
		params.add(new BasicNameValuePair("Start-Position", startPosition));
		RequestTask task = new RequestTask(this);
		AirPlayRequest request = newRequest("POST", "/play", CMD_PLAY_MEDIA, null, params, null);
		addPendingRequest(request);
		task.execute(request);
	}

	/**
	 * Same body as play but posted to /queue, without the photo check.
	 */
	public void queue(String uri, String startPosition) {
		List params = new ArrayList();
		params.add(new BasicNameValuePair("Content-Location", uri));
		params.add(new BasicNameValuePair("Start-Position", startPosition));
		DebugLog.logFiltered(tag, "queue: URI: " + uri + "  start_position: " + startPosition);
		RequestTask task = new RequestTask(this);
		AirPlayRequest request = newRequest("POST", "/queue", CMD_QUEUE_MEDIA, null, params, null);
		addPendingRequest(request);
		task.execute(request);
	}

	public void pause() {
		setRate(0);
	}

	public void resume() {
		setRate(1);
	}

	public void setRate(int rate) {
		// The rate goes into the query, e.g. setRate(0) posts /rate?value=0. readResponse has no
		// branch for CMD_SET_RATE, so playState changes only through later events or position
		// updates.
		String path = "/rate?value=" + rate;
		RequestTask task = new RequestTask(this);
		AirPlayRequest request = newRequest("POST", path, CMD_SET_RATE, null, null, null);
		addPendingRequest(request);
		task.execute(request);
	}

	public void scrub(float position)
	{
		// The float is concatenated as text, so scrub(42) posts /scrub?position=42.0.
		String path = "/scrub?position=" + position;
		RequestTask task = new RequestTask(this);
		AirPlayRequest request = newRequest("POST", path, CMD_SCRUB, null, null, null);
		addPendingRequest(request);
		task.execute(request);
	}

	public void stop() {
		RequestTask task = new RequestTask(this);
		AirPlayRequest request = newRequest("POST", "/stop", CMD_STOP, null, null, null);
		addPendingRequest(request);
		task.execute(request);
	}

	/**
	 * Runs synchronously through sendRequest, not through a RequestTask or pendingRequests. The
	 * Upgrade headers ask the receiver to switch the reverse socket to an event channel; a 101
	 * reply makes readResponse start a ReverseReaderTask on it. An exception leaves the result at
	 * 0.
	 */
	public int openReverseChannel() {
		int code = 0;
		try {
			List headers = new ArrayList();
			headers.add(new BasicNameValuePair("Upgrade", "PTTH/1.0"));
			headers.add(new BasicNameValuePair("Connection", "Upgrade"));
			headers.add(new BasicNameValuePair("X-Apple-Purpose", "event"));
			AirPlayRequest request = newRequest("POST", "/reverse", CMD_REVERSE_CHANNEL, headers, null, null);
			code = sendRequest(request);
		} catch (Exception e) {
		}
		return code;
	}

	/**
	 * Also synchronous; on a 200 reply readResponse passes the plist body to parseBodyPlist. The
	 * result is sendRequest's code, or 0 if that throws.
	 */
	public int getServerInfo() {
		int code = 0;
		try {
			AirPlayRequest request = newRequest("GET", "/server-info", CMD_SERVER_INFO, null, null, null);
			code = sendRequest(request); 
		} catch (Exception e) {
		}
		return code;
	}

	public void getScrubPosition()
	{
		RequestTask task = new RequestTask(this);
		// The reply body is parsed as "name: value" text by updatePlaybackInfo.
		AirPlayRequest request  = newRequest("GET", "/scrub", CMD_GET_SCRUB_POS, null, null, null);
		addPendingRequest(request);
		task.execute(request);
	}

	public void sendPhoto(File file, String fileName)
	{
		// The check counts this attempt; when it trips, the demo screen is shown and no request is
		// made.
		if (this.checkDemoLimit()) {
			return;
		}
		// A playing video is stopped before the photo goes out.
		if (this.playing)
			stop();
		DebugLog.logFiltered(tag, "photo: file: " + fileName);
		RequestTask task = new RequestTask(this);
		AirPlayRequest request = newRequest("PUT", "/photo", CMD_PHOTO_SEND, null, null, file);
		addPendingRequest(request);
		task.execute(request);
	}

	/**
	 * Forces the next sendRequest to reconnect, then runs a StateRefreshTask.
	 */
	public void refresh() {
		this.needsReconnect = true;
		new StateRefreshTask(this).execute();
	}

	/**
	 * Only a change of host (ignoring case) or port against an already stored target resets and
	 * flags a reconnect. The first target is just stored. A null host changes nothing.
	 */
	private void updateConnection(String host, int port) {
		if (host != null) {
			if (this.host != null) {
				if (!host.equalsIgnoreCase(this.host) || port != this.port) {
					resetConnection();
					needsReconnect = true;
				}
			}
			// Assigned after resetConnection, which nulls host and port, so the new target
			// survives the reset.
			this.host = host;
			this.port = port;
		}
	}

	/**
	 * Clears the target and the reconnect flag, then runs a StateRefreshTask.
	 */
	private void resetConnection() {
		needsReconnect = false;
		this.host = null;
		this.port = 0;
		new StateRefreshTask(this).execute();
	}

	/**
	 * Returns 0 when host or port is missing, when every step succeeds, or when the lookup or
	 * socket creation throws; in that last case controlSocket stays null, which sendRequest
	 * checks. Otherwise it returns the nonzero code from getServerInfo or connectReverse.
	 */
	int connect(String host, int port) {
		int code = 0;
		if (host == null || port == 0) {
			return code;
		}
		// Any previous control socket is closed first, so only one is open at a time.
		this.closeControlSocket();
		try {
			InetAddress addr = InetAddress.getByName(host);
			this.controlSocket = new Socket(addr, port);
			this.controlSocket.setKeepAlive(true);
			this.controlSocket.setSoTimeout(IO_TIMEOUT_MS);
			// connected and needsReconnect must be set before getServerInfo. Otherwise its nested
			// sendRequest would call connect again and replace this socket.
			this.connected = true;
			this.needsReconnect = false;
			this.failed = false;
			this.retryPending = false;
			this.busy = false;
			this.playbackActive = false;
			this.playing = false;
			this.photoShowing = false;
			this.playState = MEDIA_STATE_STOPPED;
			// A new connection drops any pending digest challenge along with all per-session
			// playback flags.
			this.digestParams = null;
			this.connectionCounter += 1;
			// The device id comes from the local address this socket is bound to.
			this.updateDeviceId(this.controlSocket);
			code = this.getServerInfo();
			// The reverse channel is opened only if the server-info request succeeded.
			if (code == 0)
			{
				//port is the same for both control and reverse socket
				code = this.connectReverse(host, port);
			}
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return code;
	}

	void closeControlSocket()
	{
		// Cleared even when no socket exists, so sendRequest reconnects next time.
		this.connected = false;
		if (this.controlSocket != null) {
			try {
				this.controlSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.controlSocket = null;
		}
	}

	int connectReverse(String host, int port) {
		int code = 0;
		if (host == null || port == 0) {
			return code;
		}
		closeReverseSocket();
		try {
			InetAddress addr = InetAddress.getByName(host);
			//we use the same port for the reverse socket
			this.reverseSocket = new Socket(addr, port);
			this.reverseSocket.setKeepAlive(true);
			code = this.openReverseChannel();
		}
		catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return code;
	}

	void closeReverseSocket() {
		if (this.reverseSocket != null) {
			try {
				this.reverseSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			this.reverseSocket = null;
		}
	}

	/**
	 * Both timer stops do nothing harmful when the timer is already null, so this is called freely
	 * on stop, photo success and disconnect.
	 */
	void endPlayback() {
		/*set playing false and
		stop the position and demo timers*/
		this.playing = false;
		this.stopPositionTimer();
		this.stopDemoTimer();
	}

	void clearPhotoState() {
		/*clear photo state*/
		this.photoShowing = false;
	}

	void pauseVideoState() {
	}

	void resumeVideoState() {
	}

	public AirPlayRequest newRequest(String method, String path, int type, List headers, List nameValuePairs, File file)
	{
		//this is a factory method that returns a new request object 
		return new AirPlayRequest(this, method, path, type, headers, nameValuePairs, file);
	}

	/**
	 * Renders the request line and headers into request.requestText, ending with a blank line, and
	 * the text body into request.body. sendRequest writes the headers first, then either the file
	 * bytes or the body.
	 */
	public void buildRequestText(AirPlayRequest request) {
		String body = "";
		String requestText = "";
		String contentType = "";
		String method = request.method;
		String path = request.path;
		int type = request.type;
		List headers = request.headers;
		List nameValuePairs = request.params;
		File file = request.file;
		String token = request.device.token;
		// POST parameters become body lines with Content-Type text/parameters. GET parameters are
		// form-encoded into the query, e.g. the pair (a, "b c") turns /x into /x?a=b+c.
		if (method == "POST") {
			if (nameValuePairs != null) {
				for (int i = 0; i < nameValuePairs.size(); i++) {
					body = body + ((NameValuePair)nameValuePairs.get(i)).getName() + ": " + ((NameValuePair)nameValuePairs.get(i)).getValue() + "\r\n";
				}
				contentType = "text/parameters";
			}
		} else if (method == "GET") {
			if (nameValuePairs != null) {
				path = path + "?" + URLEncodedUtils.format(nameValuePairs, "utf-8");
			}
		}
		requestText = requestText + method + " " + path + RTSP_PROTOCOL;
		if (!contentType.isEmpty()) {
			requestText = requestText + "Content-Type: " + contentType + "\r\n";
		}
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				requestText = requestText + ((NameValuePair)headers.get(i)).getName() + ": " + ((NameValuePair)headers.get(i)).getValue() + "\r\n";
			}
		}
		// Signs the final path with username Airplay and the device token as password. Clearing
		// digestParams limits each challenge to one request.
		if (this.digestParams != null && token != null)
		{
			requestText = requestText + "Authorization: " + this.buildDigestAuth(this.digestParams, "Airplay", token, method, path) + "\r\n";
			this.digestParams = null;
		}
		// Content-Length is the body's character count, or the file's byte length for a photo
		// upload.
		if (file == null) {
			requestText = requestText + RTSP_CONTENT_LENGTH + ": " + body.length() + "\r\n";
		} else {
			requestText = requestText + RTSP_CONTENT_LENGTH + ": " + Long.toString(file.length()) + "\r\n";
		}
		if (this.deviceId != null){
			requestText = requestText + RTSP_DEVICE_ID + ": " + this.deviceId + "\r\n";
		}
		requestText = requestText + RTSP_SESSION_ID + ": " + this.sessionId + "\r\n";
		// Server-info requests carry X-Apple-VV; server-info and reverse requests also carry the
		// client name.
		if(type == CMD_SERVER_INFO) {
			requestText = requestText + "X-Apple-VV: 16777984\r\n";
		}
		if ((type == CMD_REVERSE_CHANNEL || type == CMD_SERVER_INFO) && this.clientName != null) {
			requestText = requestText + RTSP_CLIENT_NAME_HEADER + ": " + this.clientName + "\r\n";
		}
		requestText = requestText + RTSP_USER_AGENT + ": " + APPLE_USER_AGENT + "\r\n"; 
		requestText = requestText + "\r\n";
		request.requestText = requestText;
		request.body = body;
	}

	/**
	 * Returns 0 on success or on an absorbed abort, and -1 on a connection or I/O failure. HTTP
	 * status codes are not returned; readResponse acts on them instead.
	 */
	public int sendRequest(AirPlayRequest request) {
		int code = 0;
		if (request == null) {
			return code;
		}
		// Built before connecting, so a stored digest challenge is consumed even if the connect
		// that follows fails.
		buildRequestText(request); 
		if (request.requestText == null) {
			return code;
		}
		// Reconnects when flagged, when there is no socket, or when a close cleared connected; a
		// nonzero connect result aborts with -1.
		if ((this.needsReconnect || this.controlSocket == null || !this.connected) && (connect(this.host, this.port) != 0)) {
			code = -1;
			return code;
		}
		if (this.controlSocket == null) {
			code = -1;
			return code;
		}
		try {
			OutputStream out;
			if (request.type == CMD_REVERSE_CHANNEL) {
				// The reverse-channel request and its reply use reverseSocket; every other request
				// uses the control socket.
				out = this.reverseSocket.getOutputStream();
			} else {
				out = this.controlSocket.getOutputStream();
			}	
			BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(out, "UTF8"));
			wr.write(request.requestText);
			// The headers are flushed before the file is written, because writeFile writes raw
			// bytes to the underlying stream, bypassing the writer.
			wr.flush();
			if (request.file != null) {
				this.writeFile(request.file, out);
			} else {
				if ((request.body != null) && !(request.body.isEmpty())) {
					wr.write(request.body);
				}
			}
			wr.flush();
			this.readResponse(request);
		} catch (Exception e) {
			e.printStackTrace();
			// After an abort the resulting exception is absorbed once and code stays 0.
			if (this.retryPending) {
				this.retryPending = false;
			} else {
				code = -1;
			}
			// Any failure tears down both sockets, so the next request reconnects.
			this.resetState();
			this.disconnectAll();
		}
		return code;
	}

	/**
	 * Clears flags only; sockets and timers are handled by disconnectAll, which callers run right
	 * after.
	 */
	void resetState() {
		this.connected = false;
		this.playing = false;
		this.photoShowing = false;
	}

	public void onVideoStarted(String event, String reason) {
		// Only event strings ending in "video" change state here.
		if ((event != null) && (event.endsWith("video"))) {
			this.resumeVideoState();
			this.setPlayState(MEDIA_STATE_PLAYING);
		}
	}

	public void onVideoPaused(String event, String reason) {
		if ((event != null) && (event.endsWith("video"))) {
			this.pauseVideoState();
			this.setPlayState(MEDIA_STATE_PAUSED);
		}
	}

	public void onVideoStopped(String event, String reason) {
		if (event != null) {
			// A stopped video ends playback and reports stopped; a stopped photo only clears the
			// photo flag.
			if (event.endsWith("video")) {
				this.endPlayback();
				this.setPlayState(MEDIA_STATE_STOPPED);
			} else if (event.endsWith("photo")) {
				this.clearPhotoState();
			} 
		}
	}

	/**
	 * Allocates one buffer the size of the whole file and copies with repeated reads until end of
	 * stream. Open, allocation and read failures are printed and the method returns without
	 * writing further.
	 */
	void writeFile(File f, OutputStream out) {
		FileInputStream in = null;
		int totalRead = 0;
		try {
			in = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		}
		byte[] b = null;
		try {
			b = new byte[(int) f.length()];
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return;
		}
		try {
			while (true) {
				int read = in.read(b);
				if (read == -1) {
					break;
				}
				totalRead += read;
				out.write(b, 0, read);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void clearPendingRequests() {
		//go through each and set code to -2
		Iterator it = this.pendingRequests.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry ent = (Map.Entry)it.next();
			AirPlayRequest request = (AirPlayRequest)ent.getKey();
			// -2 is the code onRequestFinished treats as cancelled, so these requests finish
			// without failure handling or UI updates.
			request.code = -2;
			it.remove();
		}
	}

	void onRequestFinished(AirPlayRequest request) {
		// Any other nonzero code marks the session failed, disconnects and reports through
		// PlaybackRunnable. Success posts ClearStateRunnable instead.
		if (request.code != 0) {
			if (request.code != -2) {
				this.failed = true;
				resetState();
				disconnectAll();
				if (activity != null) {
					activity.runOnUiThread(new PlaybackRunnable(this, request));
				}
			}
		} else if (activity != null) {
			activity.runOnUiThread(new ClearStateRunnable(this));
		}
	}

	/**
	 * Returns -1 for a null or empty line, which readResponse takes as the end of the headers, and
	 * 0 otherwise. The first line is the status line: "HTTP/1.1 401 Unauthorized" splits into
	 * three pieces and sets statusCode to 401.
	 */
	int parseResponseLine(String line, RtspMessage message) {
		int code = -1;
		String[] pieces = null;
		if ((line == null)||(line.length() == 0)) {
			return code;
		}
		if (message.lineCount == 0) { //we should be in the status line
			pieces = line.split(" ");
			if (pieces.length > 2) {
				try {
					message.statusCode = Integer.parseInt(pieces[1].trim());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else { //we should be in some other header line
			// Header lines are split on every colon, and only those giving exactly two pieces are
			// used; names are matched by substring, ignoring case.
			pieces = line.split(":");
			
			if (pieces.length == 2) {
				if (pieces[0].toLowerCase(Locale.ENGLISH).contains("content-length")) {
					try {
						message.contentLength = Integer.parseInt(pieces[1].trim());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (pieces[0].toLowerCase(Locale.ENGLISH).contains(RTSP_VOLUME_CONTROL.toLowerCase())) {
					message.volumeControl = pieces[1].trim();
				}
				if (pieces[0].toLowerCase(Locale.ENGLISH).contains(RTSP_QUEUE_CONTROL.toLowerCase())) {
					message.queueControl = pieces[1].trim();
				}
				if (pieces[0].toLowerCase(Locale.ENGLISH).contains(RTSP_WWW_AUTH.toLowerCase())) {
					// The parsed challenge is kept in digestParams for the resend made in
					// readResponse.
					this.digestParams = this.parseDigestHeader(pieces[1].trim());
				}
			}
		}
		message.lineCount++;
		code = 0;
		return code;
	}

	/**
	 * Only ever sets playbackActive; a stop reply or setPlayState(MEDIA_STATE_STOPPED) clears it.
	 */
	void checkPlaybackFlag(String flag) {
		if (flag != null && flag.toLowerCase(Locale.ENGLISH).contains(PLAYBACK_ACTIVE_KEYWORD)) {
			this.playbackActive = true;
		}
	}

	/**
	 * Reads header lines up to the blank line, then contentLength characters of body, and acts on
	 * the status. 101 starts the reverse reader, 401 retries once with digest auth, and 200
	 * updates state per request type; other codes change nothing.
	 */
	void readResponse(AirPlayRequest request) throws IOException {
		StringBuilder sb = new StringBuilder();
		RtspMessage message = new RtspMessage();
		BufferedReader in = null;
		String line = null;
		if (request.type == CMD_REVERSE_CHANNEL) {
			in = new BufferedReader(new InputStreamReader(this.reverseSocket.getInputStream()));
		} else {
			in = new BufferedReader(new InputStreamReader(this.controlSocket.getInputStream()));
		}
		while ((line = in.readLine()) != null) {
			if (parseResponseLine(line, message) != 0) {
				break;
			}
			sb.append(line + "\n"); 
		}
		// Holds the raw header block, one line per entry.
		message.method = sb.toString();
		if(message.contentLength > 0) {
			message.setBody(readBody(in, message.contentLength));
		}
		if (message.statusCode == HTTP_SWITCHING_PROTOCOLS) {
			if (request.type == CMD_REVERSE_CHANNEL) {
				new ReverseReaderTask(this, this.reverseSocket, null);
			} 
		} else if (message.statusCode == HTTP_UNAUTHORIZED) {
			// A 401 on the retry means the token was rejected, so it is dropped and the invalid
			// password toast shows. With no token at all, the toast shows at once.
			if (request.retryCount != 0) request.device.token = null; //bad password
			if (request.device.token == null) {
				if (this.context != null) {
					NetworkUtils.showToast(this.context, 
							this.context.getString(R.string.invalid_airplay_password)
							+ " " + request.device.name);
				}
			} else if (request.retryCount == 0){
				// retryCount allows a single resend. It goes through sendRequest, which signs it
				// with the digestParams parsed from this reply; its result is not used.
				request.retryCount++;
				if (this.digestParams != null) {
					sendRequest(request);
				}
			}
		} 
		else if (message.statusCode == HTTP_OK) {
			if (request.type == CMD_PLAY_MEDIA) { //we sent a play command
				// A successful play zeroes the position history and restarts both timers, so
				// progress and the demo limit count from this play.
				position = 0;
				prevPosition = 0;
				prevPrevPosition = 0;
				this.playing = true;
				this.stopPositionTimer();
				this.startPositionTimer();
				this.stopDemoTimer(); //stop any running timer
				this.startDemoTimer();
				this.clearPhotoState();
				this.checkPlaybackFlag(message.volumeControl);
			}
			if (request.type == CMD_PHOTO_SEND) {
				this.photoShowing = true;
				this.endPlayback(); //stop any running video
				this.sendPhotoBroadcast(true);
			}
			if (request.type == CMD_STOP) { //we sent a stop command
				this.playbackActive = false;  // user explicitly stopped
				if (this.playing) {
					this.endPlayback();
				}
				if (this.photoShowing) {
					this.clearPhotoState();
				}
			}
			if (request.type == CMD_GET_SCRUB_POS) { //we got a scrub position
				updatePlaybackInfo(message);
				this.checkPlaybackFlag(message.volumeControl);
			}

			if (request.type == CMD_SERVER_INFO) { //we got protocol version info
				this.parseBodyPlist(message);
			}
		}
	}

	/**
	 * Loops because read may return fewer characters than asked. For a length of 10000, the first
	 * read asks for 8192 and the second for the remaining 1808. Stops early at end of stream.
	 */
	private String readBody(BufferedReader in, int length) throws IOException {
		StringBuilder body = new StringBuilder();
		char[] chunk = new char[8192];
		while (body.length() < length) {
			int read = in.read(chunk, 0, Math.min(chunk.length, length - body.length()));
			if (read == -1) {
				break;
			}
			body.append(chunk, 0, read);
		}
		return body.toString();
	}

	void parseBodyPlist(RtspMessage message) {
		byte[] body = message.body.getBytes(); //plist response is 'body'
		this.parsePlist(body, null);
	}

	/**
	 * Reads the ab.features key from a dictionary plist. Its text is copied into props under
	 * abfeatures when props is given, and is stored in device.timestamp when it parses as an int.
	 * A malformed or non-dictionary plist ends in the printed exception.
	 */
	public void parsePlist(byte[] body, Properties props) {
		com.dd.plist.NSDictionary plistDict = null;
		try {
			plistDict = (com.dd.plist.NSDictionary)com.dd.plist.PropertyListParser.parse(body);
			if (plistDict != null) {
				String timestampStr = null;
				com.dd.plist.NSObject k = plistDict.objectForKey("ab.features");
				if (k != null) {
					timestampStr = k.toString();
				}
				if ((timestampStr != null) && (props != null)) {
					props.put("abfeatures", timestampStr);
				}
				if (this.device != null && timestampStr != null) {
					try {
						int timestamp = Integer.parseInt(timestampStr);
						if (this.device.timestamp != timestamp) {
							this.device.timestamp = timestamp;
						}
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		catch (Exception e) {
				e.printStackTrace();
		}
	}

	/**
	 * Expects a body such as "duration: 120.5" and "position: 30.2" on separate lines. It notifies
	 * only when both values parse and are above zero, so a position of 0 at the very start is not
	 * reported.
	 */
	void updatePlaybackInfo(RtspMessage m) {
		float duration = 0;
		float position = 0;
		String durStr = null, posStr = null;
		Properties props = null;
		if(m.contentLength > 0) {
			props = new Properties();
			try {
				parseTextProperties(m.body, props);
				durStr = props.getProperty(PROP_DURATION); //in seconds
				posStr = props.getProperty(PROP_POSITION); //in seconds
				if (durStr != null) {
					try {
						duration = Float.parseFloat(durStr);
					} 
					catch (NumberFormatException e) {
						duration = 0;
					}
				}
				if (posStr != null) {
					try {
						position =  Float.parseFloat(posStr);
					} 
					catch (NumberFormatException e) {
						position = 0;
					}
				}
				if (duration > 0 && position > 0) {
					this.notifyPlaybackProgress(duration, position);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
	}

	/**
	 * Shifts the newest position into a three-sample history and changes playState from patterns
	 * in it. No pattern can fire until three nonzero samples have arrived since the last state
	 * change.
	 */
	void updatePlaybackState(float duration, float position) {
		//shift up the values of 'position'
		prevPrevPosition = prevPosition;
		prevPosition = this.position;
		this.position = position;
		// While playing, three equal samples such as 12, 12, 12 mean paused with a duration of 60,
		// or stopped when they equal 60. While paused or stopped, strictly rising samples such as
		// 10, 12, 14 mean playing.
		if (playState == MEDIA_STATE_PLAYING) {
			if (this.position > 0 && prevPosition > 0 && prevPrevPosition > 0) {
				if (this.position == prevPosition && prevPosition == prevPrevPosition) {
					//we have three identical consecutive position events while in play state
					if (this.position == duration)
						this.setPlayState(MEDIA_STATE_STOPPED);
					else
						this.setPlayState(MEDIA_STATE_PAUSED);
				}
			}
		}
		else {
			if (this.position > 0 && prevPosition > 0 && prevPrevPosition > 0) {
				 if (this.position > prevPosition && prevPosition > prevPrevPosition) {
					 //we have three rising position events while paused or stopped
					this.setPlayState(MEDIA_STATE_PLAYING);
				}
			}
		}
	}

	void notifyPlaybackProgress(float duration, float position) {
		// State is updated before the UI runnable is posted, so the activity sees progress after
		// any state change it caused.
		this.updatePlaybackState(duration, position);
		if (this.activity != null) {
			this.activity.runOnUiThread(new ProgressRunnable(this, duration, position));
		}
	}

	public void setPlayState(int state) {
		// Each change zeroes the history, so three fresh samples are needed before
		// updatePlaybackState can change the state again.
		this.position = 0;
		this.prevPosition = 0;
		this.prevPrevPosition = 0;//reset
		playState = state;
		if (playState == MEDIA_STATE_STOPPED) {
			this.playbackActive = false;
		}
		if (this.activity != null) {
			this.activity.runOnUiThread(new PlayStateRunnable(this, state));
		}
	}

	/**
	 * Stops at the first blank line. Names are trimmed and lowercased, and values are split at the
	 * first colon only, so "position: 1:2" gives "1:2".
	 */
	private void parseTextProperties(String input, Properties props) throws IOException {
		if (input != null) {
			StringReader stringReader = new StringReader(input);
			BufferedReader bufferedReader = new BufferedReader(stringReader);
			int colonIndex = 0;
			String line = bufferedReader.readLine();
			while(line != null && line.trim().length() > 0){
				colonIndex = line.indexOf(':');
				if(colonIndex >= 0){
					String name = line.substring(0, colonIndex).trim().toLowerCase();
					String value = line.substring(colonIndex + 1).trim();
					props.put(name, value);
				}
				line = bufferedReader.readLine();
			}
		}
	}

	void abort() {
		synchronized (lock) {
			// Lets a sendRequest that fails on the sockets closed below return 0 instead of
			// reporting a failure.
			this.retryPending = true;
			disconnectAll();
		}
	}

	/**
	 * Ends playback, clears the photo, closes both sockets and reports stopped; exceptions are
	 * swallowed so every caller can finish its own cleanup.
	 */
	void disconnectAll() {
		try {
			this.endPlayback();
			this.clearPhotoState();
			this.closeControlSocket();
			this.closeReverseSocket();
			this.setPlayState(MEDIA_STATE_STOPPED); 
		}
		catch (Exception e) {
		}
	}

	/**
	 * A null device clears the target through resetConnection; otherwise its host and port go
	 * through updateConnection.
	 */
	public void setDevice(DeviceInfo d) {
		this.device = d;
		if (this.device != null) {
			this.updateConnection(this.device.host, this.device.port);
		} else {
			this.resetConnection();
		}
	}

	public DeviceInfo getDevice() {
		return this.device;
	}

	public boolean isPlaybackActive() {
		return this.playbackActive;
	}

	public int getPlayState() {
		return this.playState;
	}

	public boolean isConnected() {
		return this.connected;
	}

	/**
	 * Each call counts one photo attempt in demo mode. With a maximum of 3, calls one to three
	 * pass, and the fourth shows the demo screen, resets the count to 0 and blocks that send.
	 */
	boolean checkDemoLimit() {
		if (AirBuddyApp.isDemoMode()) {
			AirBuddyApp.demoPhotoCount++;
			if (AirBuddyApp.demoPhotoCount > TimingConfig.getMaxAttempts()) {
				// show the demo explanation screen
				showDemoActivity();
				AirBuddyApp.demoPhotoCount = 0;
				return true;
			}
		}
		return false;
	}

	private void startDemoTimer() {
		// One-shot task run after getPollInterval seconds; a timer already present is left
		// running, so only one is pending at a time.
		if (AirBuddyApp.isDemoMode() && this.app.demoTimer == null) {
			this.app.demoTimer = new Timer();
			this.app.demoTimer.schedule(new DemoTimerTask(this, this),
				TimingConfig.getPollInterval() * 1000);
		}
	}

	private void stopDemoTimer() {
		if (this.app.demoTimer != null) {
			this.app.demoTimer.cancel();
		}
		// Nulled after cancel because a cancelled Timer cannot schedule again; start methods then
		// create a new one.
		this.app.demoTimer = null;
	}

	void showDemoActivity() {
		Intent t = new Intent(AirBuddyApp.getAppContext(),
			DemoExplanationActivity.class);
		t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AirBuddyApp.getAppContext().startActivity(t);
	}

	/**
	 * readResponse calls stopPositionTimer first, so each play gets a fresh Timer with one
	 * PositionTimerTask.
	 */
	private void startPositionTimer() {
		if (this.app.positionTimer == null) {
			this.app.positionTimer = new Timer();
		}
		this.schedulePositionTimer();
	}

	final void stopPositionTimer() {
		if (this.app.positionTimer != null) {
			this.app.positionTimer.cancel();
		}
		this.app.positionTimer = null;
	}

	//timer runs every two seconds
	private void schedulePositionTimer() {
		this.app.positionTimer.schedule(new PositionTimerTask(this, this), 2000, 2000);
	}

	/**
	 * Looks up the MAC of the local interface address this socket uses and sends it as
	 * X-Apple-Device-ID with an 0x prefix; no MAC clears the id.
	 */
	void updateDeviceId(Socket s) {
		String macAddress = null;
		String ipa = s.getLocalAddress().getHostAddress();
		macAddress = NetworkUtils.getMacForIpFormatted(ipa, "", true);
		if(macAddress != null) {
			this.deviceId = "0x" + macAddress;
		} else {
			this.deviceId = null;
		}
	}

	private void initPendingRequests() {
		this.pendingRequests = new ConcurrentHashMap();
	}

	private void addPendingRequest(AirPlayRequest request) {
		// The request is its own key, so adding the same object twice keeps a single entry.
		this.pendingRequests.put(request, request);
	}

	final void removePendingRequest(AirPlayRequest request) {
		this.pendingRequests.remove(request);
	}

	/**
	 * Drops the scheme and splits the rest on a closing quote plus comma and space. For example,
	 * Digest realm="AirPlay", nonce="abc" becomes the parts realm="AirPlay and nonce="abc". Each
	 * part is cut at =" and a trailing quote is removed, giving realm=AirPlay and nonce=abc.
	 */
	protected Map parseDigestHeader(String s) {
		Map params = new HashMap();
		if ((s != null) && !(s.isEmpty())) {
			int spaceIndex = s.indexOf(' ');  //index of first space
			String scheme = s.substring(0, spaceIndex);
			String rest = s.substring(spaceIndex + 1).replaceAll("\r\n", " ");
			String[] tokens = rest.split("\", ");
			int equalsIndex = 0;
			for (int i = 0; i < tokens.length; i++) {
				equalsIndex = tokens[i].indexOf("=\"");
				String name = tokens[i].substring(0, equalsIndex);
				String value = tokens[i].substring(equalsIndex + 2);
				if (value.charAt(value.length() - 1) == '"') {
					value = value.substring(0, value.length() - 1);
				}
				params.put(name, value);
			}
		}
		return params;
	}

	/**
	 * Builds a digest response without qop: MD5 of user:realm:password, MD5 of method:uri, then
	 * MD5 of ha1:nonce:ha2. Only realm and nonce are read from params.
	 */
	protected String buildDigestAuth(Map params, String uname, String pwd, String method, String uri) {
		String realm = (String)params.get("realm");
		String nonce = (String)params.get("nonce");
    String dig1 = uname + ":" + realm + ":" + pwd;
    String dig2 = method + ":" + uri;
		String ha1 = this.md5Hex(dig1);
		String ha2 = this.md5Hex(dig2);
    String dig3 = ha1 + ":" + nonce + ":" + ha2;
		String ha3 = this.md5Hex(dig3);
    String header = "Digest username=\"" + uname + "\", " + "realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + ha3 + "\"";
		return header;
	}

	/**
	 * Writes each digest byte as two lowercase hex characters, giving 32 characters for MD5. For
	 * byte 0xAB (-85), the sign-extended int shifted right by 4 and masked gives 0xA, and the low
	 * mask gives 0xB, so the output is "ab". Returns null if MD5 is unavailable.
	 */
	protected String md5Hex(String text) {
		byte[] bytes = null;
		int i = 0;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = text.getBytes();
		}
		char hex[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
		char res[] = new char[32];

		try {
			MessageDigest message = MessageDigest.getInstance("MD5");
			message.update(bytes);
			byte[] digestBytes = message.digest();
			for (byte n : digestBytes) {
				int old = n;
				n = (byte)((n >>> 4) & 0xF);
				res[i++] = hex[n];
				n = (byte)(old & 0xF);
				res[i++] = hex[n];
			}
			return new String(res);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Called here only with true, after a 200 reply to a photo upload; listeners receive
	 * PHOTO_SEND_OK through the local broadcast manager.
	 */
	void sendPhotoBroadcast(boolean status) {
		String intentAction;
		if (!status) {
			intentAction = "PHOTO_SEND_FAILED";
		} else {
			intentAction = "PHOTO_SEND_OK";
		}
		Intent i = new Intent(intentAction);
		this.broadcastManager.sendBroadcast(i);
	}

}
