/*
 * Serves one accepted client connection as a small HTTP server on a daemon thread of its own. run
 * reads each request head and body into Properties maps, and handleRequest dispatches on method
 * and URI to playback, photo, slideshow, volume and property handlers, which answer through the
 * sendResponse overloads. A POST /reverse turns the connection into a reverse channel, registered
 * with the server under the session id; events and slideshow asset requests are later written over
 * those registered sockets. Players are driven by local broadcasts and activity launches, and
 * playerState records which one is active. Session id, sockets and the closed flag are shared with
 * the tasks this session creates.
 */
package com.qualanor.airbuddy.airplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.DemoExplanationActivity;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.PhotoPlayerActivity;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.VideoPlayerActivity;
import com.qualanor.airbuddy.analytics.AnalyticsTracker;
import com.qualanor.airbuddy.config.TimingConfig;
import com.qualanor.airbuddy.log.DebugLog;
import com.qualanor.airbuddy.volume.VolumeController;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Implements Runnable so the constructor can start the request loop on its own thread. Each
 * instance owns exactly one accepted socket.
 */
public class AirPlaySession implements Runnable{
     /**
      * Ends status and header lines. Some plist bodies below use a bare "\n" instead, which only
      * affects body text.
      */
     private static final String CRLF = "\r\n";

     private AirPlayServer server = null;
     private String sessionName = null;
     /**
      * Loop flag for run. It is set by disconnect, by a successful upgrade, and by a failed write
      * in sendResponse.
      */
     private boolean closed = false;
     /**
      * Set after POST /reverse. run then skips its teardown, so the socket stays open as a reverse
      * channel held in the server's maps.
      */
     private boolean upgraded = false;
     /**
      * Reverse socket that postEvent writes to, looked up from the server by session id. While it
      * is null, events are dropped without error.
      */
     private Socket event_connection_socket = null;
     /**
      * Reverse socket used for slideshow asset requests. requestAsset and readAssetResponse fetch
      * it fresh from the server each time.
      */
     private Socket slideshow_connection_socket = null;
     /**
      * First x-apple-session-id value seen on this connection. It keys the server's maps, names
      * the cache directory and is copied into broadcast extras.
      */
     private String sessionId = null;
     private String clientName = null;
     
     /**
      * Formats Date headers such as "Tue, 3 Mar 2020 10:00:00 GMT". The zone set below makes the
      * literal 'GMT' suffix true.
      */
     private SimpleDateFormat dateFormat = new SimpleDateFormat("E, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
     {
          dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
     }
      
     /**
      * Duration, position and rate are reported by sendPlaybackInfo and sendParameters.
      * startPlayback resets all three to zero, and a zero duration makes /playback-info answer
      * readyToPlay false.
      */
     double duration = 0.0;
     double position = 0.0;
     double rate = 0.0;
     
     // 0 = none, 1 = media player, 2 = photo player
     public int playerState = 0;
     /**
      * Interface address the client connected to. sendServerInfo looks up its MAC address to use
      * as the device id.
      */
     private InetAddress localAddress = null;
     /**
      * Set only by disconnect. run's teardown then skips the play or quit broadcast but still
      * closes every socket.
      */
     boolean disconnecting = false; 
     /**
      * Set to true by startSlideshow.
      */
     boolean slideshowStarted = false;
     private String currentUrl = null;
     
     /**
      * Carries the MP_* and PHOTO_PLAYER_STOP broadcasts, which stay inside this app process.
      */
     LocalBroadcastManager broadcastManager;
     
     Context context = null;
     AsyncTask slideshowTask = null;
     /**
      * Digest checker consulted on most endpoints. It is only created when the constructor starts
      * the thread, so it is null for a connection refused in the foreground case.
      */
     DigestAuth authHandler = null;
     
     /**
      * Command connection for this session. After an upgrade it stays open as a reverse channel
      * registered with the server.
      */
     private Socket socket;
     
     /**
      * Read once at construction. At disconnect it chooses between resuming playback and quitting
      * the player, and on /stop it decides whether the player is closed.
      */
     boolean continuePlayback = false;
     
     /**
      * Used in log tags, and sent as the integer sessionID in reverse events.
      */
     public long connectionNumber; 
     
     /**
      * While the app is in the foreground the connection is refused: a toast is shown and the
      * socket is closed without starting a thread. Otherwise digest auth is configured from the
      * stored password preferences and run starts on a daemon thread. continuePlayback needs
      * context, which is why context is assigned before it.
      */
     public AirPlaySession(AirPlayServer airserver, Context context, Socket socket, long connectionNumber) {
          this.server = airserver;
          this.context = context;
          this.connectionNumber = connectionNumber;
          this.socket = socket;
          
          broadcastManager = LocalBroadcastManager.getInstance(context);
          
          continuePlayback = shouldContinuePlayback(); 

          // The session name is the remote address text. It only appears in log messages written
          // when a send fails.
          sessionName = this.socket.getRemoteSocketAddress().toString();
          localAddress = this.socket.getLocalAddress();

          if (AirBuddyApp.inForeground) {           
               NetworkUtils.showToast(context, context.getString(R.string.demo_mode_action_pending_toast));
               if (this.socket != null) {
                    try {
                         this.socket.close();
                    } catch (IOException e) {
                         e.printStackTrace();
                    }
               }
          } else {
               // The realm, password and required flag must all be set before the thread starts,
               // because the first request may already check authorization.
               authHandler = new DigestAuth();
               authHandler.setRealm("AirPlay");
               authHandler.setPassword(AirPlayPasswordPrefs.getPassword(context));
               authHandler.setRequired(AirPlayPasswordPrefs.isPasswordRequired(context));
               
               Thread thread = new Thread(this);
               // As a daemon thread, the session cannot keep the process alive on its own.
               thread.setDaemon(true);
               thread.start();        
          }
     }
     
     /**
      * Closing the socket makes a blocked read in run fail. The resulting error reply cannot be
      * written, so sendResponse also marks the session closed and the loop ends. Because
      * disconnecting is true, teardown skips the player broadcast.
      */
     public void disconnect() {
          disconnecting = true;
          closed = true;
          if (this.socket != null)
               try{
                    this.socket.close();
               } catch (IOException e) {
               }
     }
     
     /**
      * Handles one request per iteration until closed is set or the stream ends. After the loop, a
      * session that was not upgraded notifies the player, removes itself from the server and
      * closes its own, event and slideshow sockets.
      */
     public void run() {
          InputStream is;
          
          while (!closed) {
               try {
                    is = this.socket.getInputStream();
                    if (is == null)
                         {
                              break;
                         }
                    int ch;
                    // The head must fit in these 8192 bytes. The body may be longer and is read
                    // afterwards in 512-byte chunks.
                    int bufSize = 8192;
                    byte[] buf = new byte[bufSize];
                    int splitbyte = 0;
                    {
                         ch = is.read(buf, 0, bufSize);
                         // The first read may end part-way through the head, so readHead keeps
                         // reading until the blank line arrives.
                         ch = readHead(is, buf, ch);
                         // A count of zero or less means the peer closed before sending anything,
                         // which ends the loop and leads to teardown.
                         if (ch > 0) {
                              // read request headers
                              ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, ch);
                              BufferedReader inread = new BufferedReader(new InputStreamReader(bais));
      
                              // pre receives method and uri, parms the query and body parameters,
                              // headers the lower-cased header fields, and files the temp paths of
                              // multipart file parts.
                              Properties pre = new Properties();
                              Properties parms = new Properties();
                              Properties headers = new Properties();
                              Properties files = new Properties();
      
                              parseRequestHead(inread, pre, parms, headers);
                              String method = pre.getProperty("method");
                              String uri = pre.getProperty("uri");
      
                              // get content length
                              long content_len = Long.MAX_VALUE;
                              String content_len_str = headers.getProperty("content-length");
                              if (content_len_str != null) {
                                   try {
                                        // A malformed value leaves Long.MAX_VALUE, which is reset
                                        // to zero below, so no body is read.
                                        content_len = Integer.parseInt(content_len_str);
                                   } catch (NumberFormatException e) { }
                              }
                              
                              // splitbyte is the index of the first body byte, just past the blank
                              // line.
                              splitbyte = findHeaderEnd(buf, ch);
                              boolean found = (splitbyte != -1);

                              ByteArrayOutputStream content_bytes = new ByteArrayOutputStream();
                              
                              // Bytes that arrived with the head are already the start of the
                              // body. For example, with ch 300, splitbyte 250 and content-length
                              // 100, 50 bytes are copied here and 50 remain to be read.
                              if (found && splitbyte < ch) {
                                   content_bytes.write(buf, splitbyte, ch-splitbyte);
                              }
                              
                              if (found && splitbyte < ch) {
                                   content_len = content_len - (ch-splitbyte);
                              } else if (!found || content_len == Long.MAX_VALUE) {
                                   content_len = 0;
                              }
      
                              // read the rest of the content
                              byte[] content_buf = new byte[512];
                              // Reads until the declared length is used up or read reports end of
                              // stream.
                              while (ch >= 0 && content_len > 0) {
                                   ch = is.read(content_buf, 0, 512);
                                   content_len -= ch;
                                   if (ch > 0) {
                                        content_bytes.write(content_buf, 0, ch);
                                   }
                              }
      
                              // parse the request body for POST and for PUT /slideshows/1
                              if (method.equalsIgnoreCase("POST") || 
                                    (method.equalsIgnoreCase("PUT") && uri.equalsIgnoreCase("/slideshows/1"))) {
                                   readBody(content_bytes, headers, parms, files);
                              }
      
                              {
                                   // The raw body bytes are passed along as well, for the photo
                                   // handlers.
                                   handleRequest(method, uri, headers, parms, content_bytes);
                              }
                         } else {
                              break;
                         }
                    }
               } catch (IOException ioe) {
                    try {
                         abortWithError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
                         closed = true;
                    } catch (Throwable t) {
                    }
               } catch (InterruptedException ie) {
                    // Thrown by abortWithError, ignore and exit the thread.
                    closed = true;
               }
          }
          // An upgraded socket now belongs to the server's reverse-socket maps, so no teardown
          // happens here.
          if (!this.upgraded) {
               if (!this.disconnecting) {               
                    // When the preference is set, MP_PLAY is broadcast so playback goes on after
                    // the client leaves. Otherwise sendQuit closes whichever player playerState
                    // names.
                    if (this.continuePlayback) {
                         sendPlay();
                    } else {
                         sendQuit();
                    }
               }
               // Fetches the event socket again from the server, so a reverse socket registered by
               // another connection is also closed below.
               event_connection_socket = server.getSessionSocket(sessionId);
               server.removeSession(sessionId);
               server.removeSessionSocket(sessionId);
               // The slideshow task is cancelled before the slideshow socket is closed.
               cancelSlideshow();
               if (slideshow_connection_socket != null) {
                    try {
                         slideshow_connection_socket.close();
                    } catch (IOException ioe) {
                    }
               }
               if (event_connection_socket != null) {
                    try {
                         event_connection_socket.close();
                    } catch (IOException ioe) {
                    }
               }
               if (this.socket != null) {
                    try {
                         this.socket.close();
                    } catch (IOException ioe) {
                    }               
               }
          }
     }
     
     /**
      * The head may come in more than one read: reads on after the first ch bytes until buf holds
      * the head's end, is full, or the stream ends. Returns the bytes held.
      */
     int readHead(InputStream is, byte[] buf, int ch) throws IOException {
          int more = ch;
          // Stops when the last read returned zero or less, when the buffer is full, or when a
          // head end is present. Example: a 1000-byte first read with no blank line leads to the
          // next read starting at index 1000. Math.max keeps ch from dropping when a read returns
          // -1.
          while (more > 0 && ch < buf.length && findHeaderEnd(buf, ch) == -1) {
               more = is.read(buf, ch, buf.length - ch);
               ch += Math.max(more, 0);
          }
          return ch;
     }

     /**
      * Returns the index just past the first "\r\n\r\n". If there is none, it returns the index
      * past the first "\n\n", and -1 if neither appears. Example: "GET / HTTP/1.1\r\n\r\n" has CR
      * at 14 and the final LF at 17, so it returns 18. A partial match moves i forward, and
      * scanning resumes after the bytes it consumed.
      */
     int findHeaderEnd(final byte[] buf, int rlen) {
          int splitbyte = 0;

          // RFC2616 compliant header end (cr/nl pair)
          for (int i = 0; i < rlen; i++) {
               if (buf[i] == '\r') {
                    i += 1;
                    if (buf[i] == '\n') {
                         i += 1;
                         if (buf[i] == '\r') {
                              i += 1;
                              if (buf[i] == '\n') {
                                   splitbyte = i+1;
                                   return splitbyte;
                              }
                         }
                    }
               }
          }
          
          // fall back to a nl/nl pair
          for (int i = 0; i < rlen; i++) {
               if (buf[i] == '\n') {
                    i += 1;
                    if (buf[i] == '\n') {
                         splitbyte = i+1;
                         return splitbyte;
                    }
               }
          }
          return -1;          
     }     
     
     /**
      * Chooses a parser from the first token of the content-type. It works on the body bytes run
      * already collected and fills parms, or files for multipart uploads. A declared
      * content-length of zero, or none at all, skips parsing entirely.
      */
     private void readBody(ByteArrayOutputStream content_bytes, Properties headers, Properties parms, Properties files) throws IOException, InterruptedException {
          // Read the request body
          byte[] content_buf = content_bytes.toByteArray();
          ByteArrayInputStream content_in = new ByteArrayInputStream(content_buf);
          BufferedReader in = new BufferedReader(new InputStreamReader(content_in));
          
          String contentType = ""; 
          String contentTypeHeader = (headers.getProperty("content-type") != null)?headers.getProperty("content-type"):""; 
          // Splitting on ';' and space turns "multipart/form-data; boundary=xyz" into the type,
          // then "boundary=xyz", which the multipart branch reads next.
          StringTokenizer st = new StringTokenizer(contentTypeHeader, "; ");
          if (st.hasMoreTokens()) {
               contentType = st.nextToken();
          }
          
          // Here content_len is the declared header value, not the count still to read. It only
          // gates whether the body is parsed.
          long content_len = 0;
          String content_len_str = headers.getProperty("content-length");
          if (content_len_str != null) {
               try {
                    content_len = Integer.parseInt(content_len_str);
               } catch (NumberFormatException e) {
               }
          }
          
          DebugLog.logFiltered("HTTPSession"+connectionNumber, "Content type  : " + contentTypeHeader);
          DebugLog.logFiltered("HTTPSession"+connectionNumber, "Content length: " + content_len);
          
          if (content_len != 0) {
               // multipart
               if (contentType.equalsIgnoreCase("multipart/form-data")) {
                    if (!st.hasMoreTokens())
                         abortWithError("400 Bad Request", "BAD REQUEST: Content type is multipart/form-data but boundary missing. Usage: GET /example/file.html");
                    String boundaryExp = st.nextToken();
                    // "boundary=xyz" must split into exactly two tokens, and the second one is the
                    // boundary string.
                    st = new StringTokenizer(boundaryExp, "=");
                    if (st.countTokens() != 2)
                         abortWithError("400 Bad Request", "BAD REQUEST: Content type is multipart/form-data but boundary syntax error. Usage: GET /example/file.html");
                    st.nextToken();
                    String boundary = st.nextToken();
                    
                    // Both the raw bytes and a line reader are passed on. Text fields are read
                    // line by line, while file parts are cut from the bytes by offset.
                    parseMultipart(boundary, content_buf, in, parms, files);
               } else if (contentType.equalsIgnoreCase("application/x-apple-binary-plist")) {
                    // The plist keys are mapped onto the same parms names a text body produces, so
                    // /play and the slideshow handlers work for either format.
                    parseBinaryPlist(content_buf, parms);
               } else if (contentType.equalsIgnoreCase("text/x-apple-plist+xml")) {
                    parseBinaryPlist(content_buf, parms);	// handle as binary plist
               } else {
                    // parse parm property list
                    char buf[] = new char[512];
                    int read = in.read(buf);

                    StringBuilder postLine_builder = new StringBuilder();
                    String postLine = "";
                    // postLine stays empty inside the loop, so only end of stream (read < 0) stops
                    // it, and the whole body is collected.
                    while (read >= 0 && !postLine.endsWith("\r\n")) {
                         postLine_builder.append(String.valueOf(buf, 0, read));
                         read = in.read(buf);
                    }
                    postLine = postLine_builder.toString().trim();
                    DebugLog.logFiltered("HTTPSession"+connectionNumber, "Param Lines" + postLine);
                    
                    // Both parsers run on the same text. Example: the body "position: 12.5" gives
                    // parseQueryString the key "position: 12.5" with value "true" (there is no
                    // '='), and gives parseHeaders the key "position" with value "12.5".
                    parseQueryString(postLine, parms);
                    
                    // parse "name: value" lines
                    parseHeaders(postLine, parms);
               }
          }          
     }     
     
     /**
      * First records the session id, reverse socket and client name from the headers, then
      * dispatches on method and URI. Most endpoints answer 401 with a challenge when
      * authentication is needed and the Authorization header fails verification. /queue,
      * /authorize, /fp-setup, GET /server-info and /stream.xml answer without a check. Methods
      * other than POST, GET and PUT, and PUT URIs not listed, produce no response.
      */
     private void handleRequest(String method, String uri, Properties headers, Properties parms, ByteArrayOutputStream content_bytes) {
          {
               // get session-id for reverse connection (for event notifications and slideshow)
               String session_id = headers.getProperty("x-apple-session-id");  
               if (session_id != null) {
                    // The lookup is tried on each request until the reverse connection has
                    // registered its socket with the server.
                    if (event_connection_socket == null) {
                         event_connection_socket = server.getSessionSocket(session_id);
                         if (event_connection_socket != null) {
                              
                         }
                    }
                    // The first session id wins, and later different values are ignored.
                    if (sessionId == null) {
                         sessionId = session_id;
                         // Only command connections are registered as sessions. The /reverse
                         // connection is registered as a socket instead, further down.
                         if (!method.equalsIgnoreCase("POST") || !uri.equalsIgnoreCase("/reverse")) {
                              server.putSession(sessionId, this);
                         }
                    }
               }
               String client_name = headers.getProperty("x-apple-client-name");
               if (clientName == null && client_name != null) {
                    clientName = client_name;
               }
               
               // authentication
               String authHeader = headers.getProperty("authorization");

               // get the request method
               if (method.equalsIgnoreCase("POST")) {
                    // Answers 101 and stops reading on this thread. upgraded keeps run from
                    // closing the socket, so it stays usable as a reverse channel.
                    if (uri.equalsIgnoreCase("/reverse")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              Properties upgrade_headers = new Properties();
                              upgrade_headers.put("Upgrade", "PTTH/1.0");
                              upgrade_headers.put("Connection", "Upgrade");
                              
                              String purpose = headers.getProperty("x-apple-purpose");
                              if (purpose != null) {
                                   // An "event" socket is stored through putSessionSocket and
                                   // later found by getSessionSocket for postEvent. A "slideshow"
                                   // socket is stored through putConnectionSocket and is what
                                   // requestAsset uses.
                                   if (purpose.equalsIgnoreCase("event")) {
                                        server.putSessionSocket(sessionId, this.socket);
                                   } else if (purpose.equalsIgnoreCase("slideshow")) {
                                        server.putConnectionSocket(sessionId, this.socket);
                                   }
                              }
                              sendResponse("101 Switching Protocols", "text/plain", upgrade_headers, (InputStream) null);
                              upgraded = true;
                              closed = true;
                         }                              
                    } else if (uri.equalsIgnoreCase("/play")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              String content_location = parms.getProperty("content-location");
                              String start_pos_str = parms.getProperty("start-position");
                              String playback_rate_str = parms.getProperty("initial-playback-rate");
                              DebugLog.logFiltered("HTTPSession"+connectionNumber, "PLAY: Content Location: " + content_location);
                              DebugLog.logFiltered("HTTPSession"+connectionNumber, "PLAY: Start Position: " + start_pos_str);                    
                              DebugLog.logFiltered("HTTPSession"+connectionNumber, "PLAY: Initial Playback Rate: " + playback_rate_str);                    
                              float start_position = 0f;
                              if (start_pos_str != null) {
                                   try {
                                        start_position = Float.parseFloat(start_pos_str);
                                   } catch(Exception e) {
                                        // parsing error
                                   }
                              }
                              double playback_rate = 1.0;
                              if (playback_rate_str != null) {
                                   try {
                                        playback_rate = Double.parseDouble(playback_rate_str);
                                   } catch(Exception e) {
                                        // parsing error
                                   }
                              }
                              if (content_location != null) {
                                   startPlayback(content_location, start_position, playback_rate, null);
                              }             
                              // The 200 is sent even when no content-location was given, in which
                              // case no player starts.
                              sendOkWithVolume();
                         }
                    } else if (uri.equalsIgnoreCase("/queue")) {
                        sendOk();
                    } else if (uri.equalsIgnoreCase("/scrub")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              String pos = parms.getProperty("position");
                              try {
                                   float seek_pos = Float.parseFloat(pos);
                                   sendSeek(seek_pos);
                              } catch(Exception e) {
                                   // parsing error
                              }
                              sendOk();
                         }
                    } else if (uri.equalsIgnoreCase("/rate")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              float value = 0f;
                              String val = parms.getProperty("value").trim();
                              try {
                                   value = Float.parseFloat(val);
                              } catch(Exception e) {
                                   e.printStackTrace();
                                   try {
                                        value = Integer.parseInt(val);
                                   } catch(Exception e1) { 
                                        e1.printStackTrace();
                                   }
                              }
                              if (value == 0.000000) {
                                   sendPause();
                              } else if (value == 1.000000) {
                                   sendPlay();
                              }
                              sendOk();
                         }
                    } else if (uri.equalsIgnoreCase("/stop")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              sendOk();
                              if (!continuePlayback) {
                                   quitActivity();
                              }
                         }
                    } else if (uri.equalsIgnoreCase("/authorize")) {
                         sendOk();
                    } else if (uri.equalsIgnoreCase("/getProperty")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              // access log or error log?
                              String playbackAccessLog = parms.getProperty("playbackAccessLog");
                              String playbackErrorLog = parms.getProperty("playbackErrorLog");
                              if (playbackAccessLog != null) {
                                   sendPlaybackAccessLog(0);
                              } else if (playbackErrorLog != null) {
                                   sendPlaybackErrorLog(0);
                              } else {                  
                                   sendOk();
                              }
                         }
                    } else if (uri.equalsIgnoreCase("/fp-setup")) {
                         // Always 404 with an empty body, without an auth check.
                         sendResponse("404 Not Found", null, null, "");                         
                    } else if (uri.equalsIgnoreCase("/volume_up")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              // The three volume endpoints call the server's shared
                              // VolumeController and reply 200 with no body.
                              server.volumeController.volumeUp();
                              sendOk();
                         }
                    } else if (uri.equalsIgnoreCase("/volume_down")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              server.volumeController.volumeDown();
                              sendOk();
                         }
                    } else if (uri.equalsIgnoreCase("/volume_mute")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              server.volumeController.mute();
                              sendOk();
                         }
                    } else  {
                         sendOk();
                    }
               } else if (method.equalsIgnoreCase("GET")) {
                    if (uri.equalsIgnoreCase("/server-info")) {
                         handleServerInfo();
                    } else if (uri.equalsIgnoreCase("/scrub")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              sendParameters();
                         }
                    } else if (uri.equalsIgnoreCase("/playback-info")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              sendPlaybackInfo();
                         }
                    } else if (uri.equalsIgnoreCase("/stream.xml")) {
                         sendDisplayInfo();
                    } else if (uri.equalsIgnoreCase("/slideshow-features")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              sendOk();
                         }
                    } else if (uri.equalsIgnoreCase("/slideshows/1")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              updateSlideshow(uri, parms);
                         }

                    } else {
                         sendOk();
                    }
               } else if (method.equalsIgnoreCase("PUT")) {
                    // The x-apple-assetaction header picks the case. With none, the body bytes are
                    // shown directly. "cacheonly" writes them into the session cache under the
                    // asset key. "displaycached" shows a cached file, answering 412 when the path
                    // is outside the cache, the file is missing or demo mode blocks it. Other
                    // action values get 200 and do nothing.
                    if (uri.equalsIgnoreCase("/photo")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              String asset_action = headers.getProperty("x-apple-assetaction");
                              String asset_key = headers.getProperty("x-apple-assetkey");
                              session_id = headers.getProperty("x-apple-session-id");
                              
                              if (asset_action == null) {
                                   // just display
                                   showPhotoStream(session_id, content_bytes);
                              } else if (asset_action.equalsIgnoreCase("cacheonly")) {
                                   // cache image
                                   makeCacheDir();
                                   cacheImage(asset_key, content_bytes);
                              } else if (asset_action.equalsIgnoreCase("displaycached")) {
                                   String filename = getImagePath(asset_key);
                                   // isCacheFile resolves the path first. A key like "../x" lands
                                   // outside the session cache and gives -1 without a file being
                                   // opened.
                                   int result = isCacheFile(filename) ? showPhotoFile(session_id, filename) : -1;
                                   if (result != 0) {
                                        sendPreconditionFailed();
                                        // Returning here keeps the 200 below from being sent as a
                                        // second response.
                                        return;
                                   }
                              }
                              sendOk();
                         }
                    } else if (uri.equalsIgnoreCase("/slideshows/1")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              updateSlideshow(uri, parms);
                         }
                    } else if (uri.equalsIgnoreCase("/setProperty")) {
                         if (authHandler.needsAuthentication() && !authHandler.verify(authHeader, method, uri)) {
                              sendUnauthorized();
                         } else {
                              // Always answers errorCode 0, whatever property was sent.
                              sendErrorCode(0);
                         }
                    }
               }
          }
     }

     /**
      * The empty-plist reply goes out first, before any player action. A missing slideduration
      * leaves dur at -1 and forces state to "playing", so the slideshow starts with -1. Example:
      * state "stopped" with slideduration "3" calls quitActivity, while state "stopped" with no
      * duration starts the slideshow.
      */
     void updateSlideshow(String uri, Properties parms) {
          sendEmptyPlist();
          int dur = -1;
          String state = parms.getProperty("state");
          String dur_str = parms.getProperty("slideduration");
          if (dur_str != null) {
               dur = Integer.parseInt(dur_str);                                      
          }
          if (dur == -1) {
               state = "playing";
          }
          if (state != null) {
               if (state.equalsIgnoreCase("playing")) {
                    startSlideshow(dur);
               } else if (state.equalsIgnoreCase("stopped")) {
                    quitActivity();
               }
          }
     }
     
     public void parseBinaryPlist(byte[] binaryPlist, Properties props) {
          try {
               com.dd.plist.NSDictionary rootDict = (com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(binaryPlist);
               if (rootDict != null) {
                    String url = null;
                    String start = null;
                    String rateStr = null;
                    com.dd.plist.NSObject content_location = rootDict.objectForKey("Content-Location");
                    if (content_location != null) {
                         url = content_location.toString();
                    }
                    if (url == null) {
                         com.dd.plist.NSObject host = rootDict.objectForKey("host");
                         com.dd.plist.NSObject path = rootDict.objectForKey("path");
                         String hostStr = null;
                         String pathStr = null;
                         
                         if (host != null) {
                              hostStr = host.toString();
                         }
                         if (path != null) {
                              pathStr = path.toString();
                         }
                         // Both host and path are needed. Either one alone adds no URL.
                         if (pathStr != null && hostStr != null) {
                              url = "http://"+hostStr+pathStr;
                         }
                    }
                    com.dd.plist.NSObject start_position = rootDict.objectForKey("Start-Position");
                    if (start_position != null) {
                         start = start_position.toString(); 
                    }
                    com.dd.plist.NSObject rate = rootDict.objectForKey("rate");
                    if (rate != null) {
                         rateStr = rate.toString();
                    }
                    if (url != null) {
                         props.put("content-location", url);
                    }
                    if (start != null) {
                         props.put("start-position", start);
                    }
                    if (rateStr != null) {
                         props.put("initial-playback-rate", rateStr);
                    }
                    
                    com.dd.plist.NSObject state = rootDict.objectForKey("state");
                    String stateString = null;
                    if (state != null) {
                         stateString = state.toString();
                    }
                    if (stateString != null) {
                         props.put("state", stateString);
                    }
                    com.dd.plist.NSDictionary settings = (com.dd.plist.NSDictionary) rootDict.objectForKey("settings");
                    if (settings != null) {
                         com.dd.plist.NSNumber slide_duration = (com.dd.plist.NSNumber) settings.objectForKey("slideDuration");
                         if (slide_duration != null) {
                              // Stored as an integer string so updateSlideshow can read it with
                              // Integer.parseInt.
                              props.put("slideduration", Integer.toString(slide_duration.intValue()));
                         }
                    }
               }
          } catch (Exception e) { e.printStackTrace(); }
     }

     /**
      * Returns null when the plist has no "data" entry or fails to parse. The id and key are only
      * filled from a nested "info" dictionary when that dictionary and its entries are present.
      */
     public AssetInfo parseAssetInfo(byte[] binaryPlist) {
          AssetInfo assetInfo = null;
          try {
               com.dd.plist.NSDictionary rootDict = (com.dd.plist.NSDictionary) com.dd.plist.PropertyListParser.parse(binaryPlist);
               if (rootDict != null) {
                    com.dd.plist.NSObject dataNSObject = rootDict.objectForKey("data");
                    if (dataNSObject != null) {
                         com.dd.plist.NSData data = (com.dd.plist.NSData) dataNSObject;
                         assetInfo = new AssetInfo(this);
                         assetInfo.data = data.bytes();
                    
                         com.dd.plist.NSDictionary info = (com.dd.plist.NSDictionary) rootDict.objectForKey("info");
                         if (info != null) {
                              com.dd.plist.NSNumber id = (com.dd.plist.NSNumber) info.objectForKey("id");
                              if (id != null) {
                                   assetInfo.id = id.intValue();
                              }
                              com.dd.plist.NSObject key = info.objectForKey("key");
                              if (key != null) {
                                   assetInfo.key = key.toString();
                              }
                         }
                    }
               }
          } catch (Exception e) { e.printStackTrace(); }
          return assetInfo;
     }

     // Parses the request line and the request headers.
     private void parseRequestHead(BufferedReader in, Properties pre, Properties parms, Properties headers) throws InterruptedException {
          try {
               // Read the request line
               String inLine = in.readLine();
               // An empty head returns with pre left empty.
               if (inLine == null) return;

               DebugLog.logFiltered("HTTPSession"+connectionNumber, inLine);
               
               StringTokenizer st = new StringTokenizer(inLine);
               if (!st.hasMoreTokens())
                    abortWithError("400 Bad Request", "BAD REQUEST: Syntax error. Usage: GET /example/file.html");

               String method = st.nextToken();
               pre.put("method", method);

               if (!st.hasMoreTokens())
                    abortWithError("400 Bad Request", "BAD REQUEST: Missing URI. Usage: GET /example/file.html");

               String uri = st.nextToken();

               // Decode parameters from the URI
               int qmi = uri.indexOf('?');
               if (qmi >= 0) {
                    parseQueryString(uri.substring(qmi + 1), parms);
                    uri = decodePercent(uri.substring(0, qmi));
               } else {
                    uri = decodePercent(uri);
               }

               // If there's another token, it's protocol version,
               if (st.hasMoreTokens()) {
                    String line = in.readLine();
                    while (line != null && line.trim().length() > 0) {
                         DebugLog.logFiltered("HTTPSession"+connectionNumber, "Header: " + line);                              
                         int p = line.indexOf(':');
                         if (p >= 0)
                              headers.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                         line = in.readLine();
                    }
               }

               // The uri is stored last, so after an IOException pre has no uri.
               pre.put("uri", uri);
               
          } catch (IOException ioe) {
               abortWithError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
          }
     }

     /**
      * Reads part headers and text values line by line from the reader, and takes file parts from
      * the raw bytes using the boundary offsets from indexesOf. boundarycount counts the
      * boundaries consumed: bpositions[boundarycount - 2] is the boundary opening the current
      * part, and bpositions[boundarycount - 1] is the next one.
      */
     private void parseMultipart(String boundary, byte[] buf, BufferedReader in, Properties parms, Properties files) throws InterruptedException {
          try {
               // fetch all the indices of boundaries
               int[] bpositions = indexesOf(buf, boundary.getBytes());
               int boundarycount = 1;
               String line = in.readLine();
               DebugLog.logFiltered("HTTPSession"+connectionNumber, "POST line"+line);
               while (line != null) {
                    if (line.indexOf(boundary) == -1) {
                         abortWithError("400 Bad Request", "BAD REQUEST: Content type is multipart/form-data but next chunk does not start with boundary. Usage: GET /example/file.html");
                    }
                    boundarycount++;
                    Properties item = new Properties();
                    line = in.readLine();
                    DebugLog.logFiltered("HTTPSession"+connectionNumber, "POST line"+line);
                    while (line != null && line.trim().length() > 0) {
                         int p = line.indexOf(':');
                         if (p != -1) {
                              item.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                         }
                         line = in.readLine();
                         DebugLog.logFiltered("HTTPSession"+connectionNumber, "POST line"+line);
                    }
                    // With line null, continue re-tests the outer condition and ends the loop.
                    if (line == null) continue; // finish
                    String content_disposition = item.getProperty("content-disposition");
                    if (content_disposition == null) {
                         abortWithError("400 Bad Request", "BAD REQUEST: Content type is multipart/form-data but no content-disposition info found. Usage: GET /example/file.html");
                    }
                    StringTokenizer st = new StringTokenizer(content_disposition, "; ");
                    Properties disposition = new Properties();
                    while (st.hasMoreTokens()) {
                         String token = st.nextToken();
                         int p = token.indexOf('=');
                         if (p != -1)
                              disposition.put(token.substring(0, p).trim().toLowerCase(), token.substring(p + 1).trim());
                    }
                    String pname = disposition.getProperty("name");
                    // Strips the surrounding quotes: name="field" becomes field.
                    pname = pname.substring(1, pname.length() - 1);

                    String value = "";
                    if (item.getProperty("content-type") == null) {
                         // A text value is the part's lines joined with no separators, up to the
                         // line holding the boundary. On that line m -= 2 drops the "--" before
                         // the boundary. Example: "--xyz" gives m 2, then 0, so nothing is
                         // appended.
                         while (line != null && line.indexOf(boundary) == -1) {
                              line = in.readLine();
                              DebugLog.logFiltered("HTTPSession"+connectionNumber, "POST line"+line);
                              if (line != null) {
                                   int m = line.indexOf(boundary);
                                   if (m == -1) {
                                        value += line;
                                        continue;
                                   } else {
                                        m -= 2;
                                        value += line.substring(0, m);
                                   }
                              }                    
                         }
                    } else {
                         if (boundarycount > bpositions.length)
                              abortWithError("500 Internal Server Error", "Error processing request");
                         // The body starts just after the blank line that ends the part headers,
                         // counted from the part's opening boundary.
                         int offset = findBodyStart(buf, bpositions[boundarycount - 2]);

                         // computing value
                         value = saveTempFile(buf, offset, bpositions[boundarycount - 1] - offset - 4);
                         // files maps the field name to the temp file path, and parms maps it to
                         // the uploaded filename with its quotes removed.
                         files.put(pname, value);
                         value = disposition.getProperty("filename");
                         value = value.substring(1, value.length() - 1);
                         do {
                              line = in.readLine();
                              DebugLog.logFiltered("HTTPSession"+connectionNumber, "POST line"+line);
                         } while (line != null && line.indexOf(boundary) == -1);
                    }
                    parms.put(pname, value);
               }
          } catch (IOException ioe) {
               abortWithError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
          }
     }

     /**
      * Collects the start index of each non-overlapping match. On a mismatch i steps back by the
      * matched count, and the loop increment then resumes one past the previous start. Example:
      * data "aab" with pattern "ab" fails at index 1, rescans from 1, and records 1.
      */
     public int[] indexesOf(byte[] data, byte[] pattern) {
          int patternIndex = 0;
          Vector matches = new Vector();
          int start = -1; // starting position of boundary
          for (int i = 0; i < data.length; i++) {
               if (data[i] == pattern[patternIndex]) {
                    if (patternIndex == 0) {
                         start = i;
                    }
                    patternIndex++;
                    if (patternIndex == pattern.length) {
                         matches.addElement(new Integer(start));
                         patternIndex = 0;
                         start = -1;
                    }
               } else {
                    i -= patternIndex;
                    patternIndex = 0;
                    start = -1;
               }
          }
          int[] result = new int[matches.size()];
          for (int i = 0; i < result.length; i++) {
               result[i] = ((Integer) matches.elementAt(i)).intValue();
          }

          return result;
     }

     /**
      * Returns "" when length is zero or less, or when creating or writing the file fails.
      * Otherwise it returns the absolute path of a new file in java.io.tmpdir.
      */
     private String saveTempFile(byte[] data, int offset, int length) {
          String path = "";
          if (length > 0) {
               String tmp_path = System.getProperty("java.io.tmpdir");
               try {
                    File temp = File.createTempFile("NanoHTTPD", "", new File(tmp_path));
                    OutputStream fstream = new FileOutputStream(temp);
                    fstream.write(data, offset, length);
                    fstream.close();
                    path = temp.getAbsolutePath();
               } catch (Exception e) {
                    // Catch exception if any
                    System.err.println("Error: " + e.getMessage());
               }
          }
          return path;
     }

     /**
      * Returns the index after the final LF of the first "\r\n\r\n" at or after startByte, which
      * is the first body byte of the part.
      */
     private int findBodyStart(byte[] buf, int startByte) {
          int i = startByte;

          // skip to the end of the part headers (cr/nl pair)
          for (; i < buf.length; i++) {
               if (buf[i] == '\r') {
                    i += 1;
                    if (buf[i] == '\n') {
                         i += 1;
                         if (buf[i] == '\r') {
                              i += 1;
                              if (buf[i] == '\n') {
                                   break;
                              }
                         }
                    }
               }
          }
          return i + 1;
     }

     /**
      * Decodes the percent encoding scheme. <br/>
      * For example: "an+example%20string" -> "an example string"
      */
     private String decodePercent(String str) throws InterruptedException {
          String decoded = null;
          try {
               StringBuffer sb = new StringBuffer();
               for (int i = 0; i < str.length(); i++) {
                    char c = str.charAt(i);
                    switch (c) {
                         case '+':
                              sb.append(' ');
                              break;
                         case '%':
                              // The two characters after '%' are read as one hex byte, and i += 2
                              // skips them. Example: "%2F" becomes '/'. A short or non-hex
                              // sequence throws and is reported as 400.
                              sb.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
                              i += 2;
                              break;
                         default:
                              sb.append(c);
                              break;
                    }
               }
               decoded = sb.toString();
          } catch (Exception e) {
               abortWithError("400 Bad Request", "BAD REQUEST: Bad percent-encoding.");
          }
          return decoded;
     }

     /**
      * Parses a query string. <br/>
      * Result is stored in a Properties object for later retrieval. Used for the query part of the URI
      * and for form encoded request bodies.
      */
     private void parseQueryString(String query, Properties parms) throws InterruptedException {
          if (query != null) {
               StringTokenizer st = new StringTokenizer(query, "&");
               while (st.hasMoreTokens()) {
                    String e = st.nextToken();
                    int sep = e.indexOf('=');
                    if (sep >= 0)
                         parms.put(decodePercent(e.substring(0, sep)).trim(), decodePercent(e.substring(sep + 1)));
                    else
                         parms.put(decodePercent(e.trim()), "true");
               }
          }
     }

     /**
      * Parses "name: value" lines of a request body. <br/>
      * Result is stored in a Properties object for later retrieval, with lower case names.
      */
     private void parseHeaders(String query, Properties props) throws IOException {
          if (query != null) {
               BufferedReader new_in = new BufferedReader(new StringReader(query));
               String new_line = new_in.readLine();
               while (new_line != null && new_line.trim().length() > 0) {
                    int p = new_line.indexOf(':');
                    if (p >= 0)
                         props.put(new_line.substring(0, p).trim().toLowerCase(), new_line.substring(p + 1).trim());
                    new_line = new_in.readLine();
               }
          }
     }
     
     /**
      * Any running task is cancelled first, so a session has at most one slideshow task.
      * THREAD_POOL_EXECUTOR runs it in parallel with other AsyncTasks instead of queueing it on
      * the serial default executor. The duration may be -1.
      */
     private void startSlideshow(int duration) {
          cancelSlideshow();
          slideshowTask = new KeepAliveTask(this, duration).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] {null, null, null});
          slideshowStarted = true;
     }

     /**
      * Clearing the field makes repeated calls harmless.
      */
     public void cancelSlideshow() {
          if (slideshowTask != null) {
               slideshowTask.cancel(true);
          }
          slideshowTask = null;
     }
     
     /**
      * Returns an error message as a HTTP response, and throws InterruptedException to stop further request processing.
      */
     private void abortWithError(String status, String message) throws InterruptedException {
          sendResponse(status, "text/plain", null, new ByteArrayInputStream(message.getBytes()));
          // The throw unwinds through the parsers to run, which ends the session.
          throw new InterruptedException();
     }

          
     // GET /playback-info while nothing is loaded
     private void sendPlaybackInfoEmpty() {
     String response = "" +
     "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+CRLF+
     "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">"+CRLF+
     "<plist version=\"1.0\">"+CRLF+
     "<dict>"+CRLF+
     "<key>readyToPlay</key>"+CRLF+
     "<false/>"+CRLF+
     "</dict>"+CRLF+
     "</plist>"+CRLF;

          sendResponse("200 OK", "text/x-apple-plist+xml", null, response);
     }

     // GET /playback-info
     private void sendPlaybackInfo() {
               // Duration zero or less means nothing is loaded, and the short readyToPlay false
               // plist is sent. Otherwise the loaded and seekable ranges both cover 0 to the full
               // duration, and the buffer flags are fixed. Example: duration 120.5, position 30
               // and rate 1 are written as "120.5", "30.0" and "1.0".
               double loadedDuration = duration;
               double seekableDuration = duration;
               if (duration <= 0.00000) {
                    sendPlaybackInfoEmpty();
               } else {
               String info = ""+
               "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+                    
               "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"> \n"+
               "<plist version=\"1.0\"> \n"+
               "<dict>\n"+ 
               "  <key>duration</key> <real>" + duration + "</real> \n"+
               "  <key>loadedTimeRanges</key> \n"+
               "  <array> \n"+
               "  <dict> \n"+
               "    <key>duration</key> <real>" + loadedDuration + "</real> \n"+
               "    <key>start</key> <real>"+0.0+"</real> \n"+
               "   </dict> \n"+
               "  </array> \n"+
               "  <key>playbackBufferEmpty</key> <true/> \n"+
               "  <key>playbackBufferFull</key> <false/> \n"+
               "  <key>playbackLikelyToKeepUp</key> <true/> \n"+
               "  <key>position</key> <real>"+position+"</real> \n"+
               "  <key>rate</key> <real>"+rate+"</real> \n"+
               "  <key>readyToPlay</key> <true/> \n"+
               "  <key>seekableTimeRanges</key> \n"+
               "  <array> \n"+
               "   <dict> \n"+
               "    <key>duration</key> \n"+
               "    <real>" + seekableDuration + "</real> \n"+
               "    <key>start</key> \n"+
               "    <real>" + 0.0 + "</real> \n"+
               "   </dict> \n"+
               "  </array> \n"+
               " </dict> \n"+
               "</plist> \n";
                  Properties headers = new Properties();
                  addVolumeHeader(headers);
               sendResponse("200 OK", "text/x-apple-plist+xml", headers, info);
               }
     }
     
     /**
      * Adds "Volume-Control: playback;" only while VolumeController reports volume control enabled
      * for this context.
      */
     void addVolumeHeader(Properties headers) {
           if (VolumeController.isVolumeControlEnabled(context)) {
                     headers.put("Volume-Control", "playback;");
           }
     }
     
     // GET /scrub
     private void sendParameters() {
          // Two text lines, for example "duration: 120.5" and "position: 30.0".
          String response = "duration: "+duration+"\n"+
                                        "position: "+position+"\n";
     
          DebugLog.printError("HTTPSession"+connectionNumber, "dur="+duration+" cur="+position);
          
          Properties headers = new Properties();
          addVolumeHeader(headers);
          sendResponse("200 OK", "text/parameters", headers, response);
     }

     // GET /stream.xml
     private void sendDisplayInfo() {
          // Fixed width, height and version values, sent without an auth check.
          String response = "" +
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+CRLF+
          "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">"+CRLF+
          "<plist version=\"1.0\">"+CRLF+
          "<dict>"+CRLF+
          "<key>width</key>"+CRLF+
          "<integer>1280</integer>"+CRLF+
          "<key>height</key>"+CRLF+
          "<integer>720</integer>"+CRLF+
          "<key>version</key>"+CRLF+
          "<string>110.92</string>"+CRLF+
          "</dict>"+CRLF+
          "</plist>"+CRLF;

          sendResponse("200 OK", "text/x-apple-plist+xml", null, response);
     }

     /**
      * Used by updateSlideshow as its immediate reply.
      */
     private void sendEmptyPlist() {
          String response = ""+
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+CRLF+
          "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" "+CRLF+
          "\"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"> "+CRLF+
          "<plist version=\"1.0\"> "+CRLF+
          "<dict/> "+CRLF+
          "</plist>"+CRLF;

          sendResponse("200 OK", "text/x-apple-plist+xml", null, response);
     }
     
     public void postVideoEvent(String state) {
          postMediaEvent(state, "video");
     }
     
     /**
      * Hands the state and category to a SendRequestTask that is given this session, run on the
      * default AsyncTask executor. The caller does not wait.
      */
     public void postMediaEvent(String state, String category) {
          new SendRequestTask(this, category).execute(new String[] {state, null, null});       
     }     

     /**
      * Unlike postVideoEvent, this writes on the calling thread. startPlayback uses it to post
      * "loading".
      */
     void sendVideoEvent(String state) {
          sendEvent(state, "video");
     }

     final void sendEvent(String state, String category) {
          sendReverseEvent(state, category, 0);
     }

     /**
      * lastAssetID is added only for the slideshow category. sessionID carries connectionNumber,
      * not the x-apple session id, which postEvent sends as a header. postEvent drops the event
      * when no event socket is known.
      */
     private void sendReverseEvent(String state, String category, int asset_id) {
          // send reverse event
          DebugLog.logFiltered("HTTPSession"+connectionNumber, "Sending Reverse Event: "+"state: "+state+" cat: "+category+" asset_id: "+asset_id);
          String response = ""+
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
          "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"> \n"+
          "<plist version=\"1.0\"> \n"+
          "<dict>\n"+
          "<key>category</key> \n"+
          "<string>" + category + "</string> \n";
          if (category.equalsIgnoreCase("slideshow")) {
               response = response + 
                    "<key>lastAssetID</key> \n"+
                    "<integer>" + asset_id + "</integer> \n";
          }
          response = response +
          "<key>sessionID</key> \n"+
          "<integer>"+connectionNumber+"</integer> \n"+
          "<key>state</key> \n"+
          "<string>"+state+"</string>\n"+
          "</dict>\n"+
          "</plist>\n";

          postEvent("text/x-apple-plist+xml", null, response);
          DebugLog.printDebugSafe("HTTPSession"+connectionNumber, "Sent Reverse Event: sate: "+state+" Session ID: "+connectionNumber);
     }

     
     // POST /getProperty?playbackErrorLog
     private void sendPlaybackErrorLog(int errorCode) {
          // Replies with the plist type and an empty body. The String overload adds
          // Content-Length: 0.
          sendResponse("200 OK", "text/x-apple-plist+xml", null, "");
     }
     
     // POST /getProperty?playbackAccessLog
     private void sendPlaybackAccessLog(int errorCode) {
          sendResponse("200 OK", "text/x-apple-plist+xml", null, "");
     }

     // PUT /setProperty
     private void sendErrorCode(int errorCode) {
          // Reports the given code in the errorCode key of a plist.
          String response = ""+
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
          "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"> \n"+
          "<plist version=\"1.0\"> \n"+
          "<dict> \n"+
          "<key>errorCode</key> \n"+
          "<integer>" + errorCode + "</integer> \n"+
          "</dict>\n"+
          "</plist>\n";          
          sendResponse("200 OK", "text/x-apple-plist+xml", null, response);
     }
     
     // Airplay protocol GET /server-info
     private void sendServerInfo() {
          // The device id is the MAC address of the interface the client reached, with ':'
          // separators. features, rmodel and the optional srcvers come from the AirPlayConfig
          // singleton.
          String deviceId = NetworkUtils.getMacForIp(localAddress.getHostAddress(), ":");
          long features = AirPlayConfig.getInstance().features;
          String rmodel = AirPlayConfig.getInstance().model;
          String response = ""+
          "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n"+
          "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"> \n"+
          "<plist version=\"1.0\"> \n"+
          "<dict> \n"+
          "<key>deviceid</key> \n"+
          "<string>" + deviceId + "</string> \n"+
          "<key>features</key> \n"+
          "<integer>" + features + "</integer> \n"+
          "<key>model</key> \n"+
          "<string>AppleTV3,1</string> \n"+
          "<key>rmodel</key> \n"+
          "<string>" + rmodel + "</string> \n" +
          "<key>protovers</key> \n"+
          "<string>1.0</string> \n";
          // srcvers is only included when a source version is configured.
          if (AirPlayConfig.getInstance().sourceVersion != null) {
               response = response +
               "<key>srcvers</key> \n"+
               "<string>" + AirPlayConfig.getInstance().sourceVersion + "</string> \n";
          }
          response = response+
          "</dict>\n"+
          "</plist>\n";
               
          sendResponse("200 OK", "text/x-apple-plist+xml", null, response);
     }

     // Airplay protocol GET /server-info
     private void handleServerInfo() {
          sendServerInfo();
     }
     
     /**
      * An explicit Content-Length of 0 tells the client there is no body. This overload also adds
      * a Date header.
      */
     private void sendOk() {
          Properties headers = new Properties();
          headers.put("Content-Length", "0");
          sendResponse("200 OK", null, headers, (InputStream)null);          
     }
     
     /**
      * Uses the addDate=false overload, so no Date header is sent, and adds the volume header when
      * it is enabled.
      */
     private void sendOkWithVolume() {
          Properties headers = new Properties();
          headers.put("Content-Length", "0");
          addVolumeHeader(headers);
          sendResponse("200 OK", null, headers, null, false);
     }
     
     private void sendPreconditionFailed() {
          Properties headers = new Properties(); 
          headers.put("Content-Length", "0");
          sendResponse("412 Precondition Failed", null, headers, (InputStream)null);
     }
     
     
     /**
      * The challenge comes from authHandler. Like sendOkWithVolume, it sends no Date header.
      */
     private void sendUnauthorized() {
          Properties headers = new Properties();
          headers.put("WWW-Authenticate", authHandler.createChallenge());
          headers.put("Content-Length", "0");
          addVolumeHeader(headers);
          sendResponse("401 Unauthorized", null, headers, null, false);
     }
     
     /**
      * Sends the HTTP response to the client, including all headers.
      */
     private void sendResponse(String status, String mime, Properties headers, InputStream data) {
          try {
               if (status == null)
                    throw new Error("sendResponse(): Status can't be null.");

               OutputStream out = this.socket.getOutputStream();
               PrintWriter pw = new PrintWriter(out);
               // The status line keeps a trailing space after the status text.
               pw.print("HTTP/1.1 " + status + " " + CRLF);

               if (mime != null) {
                    pw.print("Content-Type: " + mime + CRLF);
               }

               // A Date header is added unless the caller supplied one.
               if (headers == null || headers.getProperty("Date") == null) {
                    pw.print("Date: " + dateFormat.format(new Date()) + CRLF);
               }

               if (headers != null) {
                    Enumeration e = headers.keys();
                    while (e.hasMoreElements()) {
                         String key = (String) e.nextElement();
                         String value = headers.getProperty(key);
                         pw.print(key + ": " + value + CRLF);
                    }
               }

               pw.print(CRLF);
               pw.flush();

               if (data != null) {
                    // The amount to send is taken from available(), and each read is capped at
                    // 2048 bytes. A read of zero or less stops early.
                    int pending = data.available();
                    byte[] buff = new byte[2048];
                    while (pending > 0) {
                         int read = data.read(buff, 0, ((pending > 2048) ? 2048 : pending));
                         if (read <= 0) {
                              break;
                         }
                         out.write(buff, 0, read);
                         pending -= read;
                    }
               }
               out.flush();
               if (data != null) {
                    data.close();
               }
          } catch (IOException ioe) {
               // Couldn't write? No can do.
               try {
                    DebugLog.printDebugSafe("HTTPSession"+connectionNumber, "!!!!Closing Socket, SessionName "+sessionName);
                    this.socket.close();
                    closed = true;
               } catch (Throwable t) {
               }
          }
     }

     // Sends the HTTP response; the Date header is only added when the flag is set.
     private void sendResponse(String status, String mime, Properties headers, InputStream data, boolean addDate) {
          try {
               if (status == null)
                    throw new Error("sendResponse(): Status can't be null.");

               OutputStream out = this.socket.getOutputStream();
               PrintWriter pw = new PrintWriter(out);
               pw.print("HTTP/1.1 " + status + " " + CRLF);

               if (mime != null) {
                    pw.print("Content-Type: " + mime + CRLF);
               }

               if (addDate && (headers == null || headers.getProperty("Date") == null)) {
                    pw.print("Date: " + dateFormat.format(new Date()) + CRLF);
               }

               if (headers != null) {
                    Enumeration e = headers.keys();
                    while (e.hasMoreElements()) {
                         String key = (String) e.nextElement();
                         String value = headers.getProperty(key);
                         pw.print(key + ": " + value + CRLF);
                    }
               }

               pw.print(CRLF);
               pw.flush();

               if (data != null) {
                    int pending = data.available();
                    byte[] buff = new byte[2048];
                    while (pending > 0) {
                         int read = data.read(buff, 0, ((pending > 2048) ? 2048 : pending));
                         if (read <= 0) {
                              break;
                         }
                         out.write(buff, 0, read);
                         pending -= read;
                    }
               }
               out.flush();
               if (data != null) {
                    data.close();
               }
          } catch (IOException ioe) {
               // Couldn't write? No can do.
               try {
                    DebugLog.printDebugSafe("HTTPSession"+connectionNumber, "sendResponse() failed to send!!, closing socket, SessionName "+sessionName);
                    // As in the other overloads, a failed write ends the session by closing the
                    // socket.
                    this.socket.close();
                    closed = true;
               } catch (Throwable t) {
               }
          }
     }
     
     
     
     /**
      * Sends the HTTP response to the client, including all headers.
      */
     private void sendResponse(String status, String mime, Properties headers, String data) {
          try {
               if (status == null)
                    throw new Error("sendResponse(): Status can't be null.");

               OutputStream out = this.socket.getOutputStream();
               PrintWriter pw = new PrintWriter(out);
               pw.print("HTTP/1.1 " + status + " " + CRLF);

               if (mime != null) {
                    pw.print("Content-Type: " + mime + CRLF);
               }

               if (headers == null || headers.getProperty("Date") == null) {
                    pw.print("Date: " + dateFormat.format(new Date()) + CRLF);
               }

               if (headers != null) {
                    Enumeration e = headers.keys();
                    while (e.hasMoreElements()) {
                         String key = (String) e.nextElement();
                         String value = headers.getProperty(key);
                         pw.print(key + ": " + value + CRLF);
                    }
               }
               if (data != null && (headers == null || headers.getProperty("Content-Length") == null)) {
                    pw.print("Content-Length: " + data.length() + CRLF);
               }
               pw.print(CRLF);
               
               if (data != null) {
                    pw.print(data);
               }

               pw.flush();
               out.flush();
          } catch (IOException ioe) {
               // Couldn't write? No can do.
               try {
                    DebugLog.printDebugSafe("HTTPSession"+connectionNumber, "!!!!Closing Socket!!, SessionName "+sessionName);
                    this.socket.close();
                    closed = true;
               } catch (Throwable t) {
               }
          }
     }    
     
     // request an asset from the photo stream
     void requestAsset(Properties headers, InputStream data) {
          if (sessionId != null) {
               slideshow_connection_socket = server.getConnectionSocket(sessionId);
               if (slideshow_connection_socket != null) {
                    try {
                         OutputStream out = this.slideshow_connection_socket.getOutputStream();
                         PrintWriter pw = new PrintWriter(out);
                         String method = "GET";
                         String uri = "/slideshows/1/assets/1";
                         pw.print(method + " " + uri + " HTTP/1.1" + " " + CRLF);

                         pw.print("Accept: application/x-apple-binary-plist" + CRLF);
                         pw.print("Content-Length: 0" + CRLF);

                         if (headers != null) {
                              Enumeration e = headers.keys();
                              while (e.hasMoreElements()) {
                                   String key = (String) e.nextElement();
                                   String value = headers.getProperty(key);
                                   pw.print(key + ": " + value + CRLF);
                              }
                         }
                         pw.print("X-Apple-Session-ID: " + sessionId + " " + CRLF);

                         pw.print(CRLF);
                         pw.flush();

                         if (data != null) {
                              int pending = data.available();
                              byte[] buff = new byte[2048];
                              while (pending > 0) {
                                   int read = data.read(buff, 0, ((pending > 2048) ? 2048 : pending));
                                   if (read <= 0) {
                                        break;
                                   }
                                   out.write(buff, 0, read);
                                   pending -= read;
                              }
                         }
                         out.flush();
                         if (data != null) {
                              data.close();
                         }
                    } catch (IOException ioe) {
                         try {
                              DebugLog.printDebugSafe("HTTPSession"+connectionNumber, "!!!!Closing event_connection_socket Socket");
                              event_connection_socket.close();
                         } catch (Throwable t) {
                         }
                    }
                    // The reply is read right after the request on the same socket and thread,
                    // which keeps each request paired with its response.
                    readAssetResponse();
               }
          }
     }
     
     /**
      * Parses the response with the request parsing code. A body is only handled when a positive
      * content-length was declared. When the asset plist carries image data, the photo is shown,
      * and if showPhoto returns 0 a slideshow "playing" event is posted with the asset id. The
      * error path writes through abortWithError, which uses this session's own socket.
      */
     void readAssetResponse() {
          if (sessionId != null) {
               slideshow_connection_socket = server.getConnectionSocket(sessionId);
               if (slideshow_connection_socket != null) {
                    InputStream is;
                    try {
                         is = slideshow_connection_socket.getInputStream();
                         if (is != null) {
                              int ch;
                              int bufSize = 8192;
                              byte[] buf = new byte[bufSize];
                              int splitbyte = 0;
                              ch = is.read(buf, 0, bufSize);
                              ch = readHead(is, buf, ch);
                              if (ch > 0) {
                                   // read response headers
                                   ByteArrayInputStream bais = new ByteArrayInputStream(buf, 0, ch);
                                   BufferedReader inread = new BufferedReader(new InputStreamReader(bais));
      
                                   Properties pre = new Properties();
                                   Properties parms = new Properties();
                                   Properties headers = new Properties();
                                   Properties files = new Properties();
      
                                   parseRequestHead(inread, pre, parms, headers);
                                   String method = pre.getProperty("method");
                                   String uri = pre.getProperty("uri");
      
                                   // get content length
                                   long content_len = Long.MAX_VALUE;
                                   // Keeps the declared length, because content_len is counted
                                   // down while reading.
                                   long body_len = 0;
                                   String content_len_str = headers.getProperty("content-length");
                                   if (content_len_str != null) {
                                        try {
                                             content_len = Integer.parseInt(content_len_str);
                                             body_len = content_len;
                                        } catch (NumberFormatException e) { }
                                   }
                                   
                                   splitbyte = findHeaderEnd(buf, ch);
                                   boolean found = (splitbyte != -1);
      
                                   ByteArrayOutputStream content_bytes = new ByteArrayOutputStream();
                                   
                                   if (found && splitbyte < ch) {
                                        content_bytes.write(buf, splitbyte, ch-splitbyte);
                                   }
                                   
                                   if (found && splitbyte < ch) {
                                        content_len = content_len - (ch-splitbyte);
                                   } else if (!found || content_len == Long.MAX_VALUE) {
                                        content_len = 0;
                                   }
      
                                   // read the rest of the content
                                   if (content_len > 0) {
                                        byte[] content_buf = new byte[512];
                                        while (ch >= 0 && content_len > 0) {
                                             ch = is.read(content_buf, 0, 512);
                                             content_len -= ch;
                                             if (ch > 0) {
                                                  content_bytes.write(content_buf, 0, ch);
                                             }
                                        }
                                   }
                                   if (body_len > 0) {
                                        AssetInfo assetInfo = parseAssetInfo(content_bytes.toByteArray());
                                        if (assetInfo != null && assetInfo.data != null) {
                                             if (showPhoto(sessionId, assetInfo.data) == 0) {
                                                  sendReverseEvent("playing", "slideshow", assetInfo.id);
                                             }
                                        }
                                   }
                              }
                         }
                    } catch (IOException ioe) {
                         try {
                              abortWithError("500 Internal Server Error", "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
                              closed = true;
                         } catch (Throwable t) {
                         }
                    } catch (InterruptedException ie) {
                         // Thrown by abortWithError, ignore and exit the thread.
                         closed = true;
                    }
               }
          }
     }

     /**
      * Writes a POST /event request with the session id header to the event reverse socket and
      * does not read any reply. It does nothing when the socket is unknown. On a write failure the
      * socket is closed, but the field keeps its value.
      */
     private void postEvent(String mime, Properties headers, String data) {
          try {
               if (event_connection_socket != null) {
                    OutputStream out = event_connection_socket.getOutputStream();
                    PrintWriter pw = new PrintWriter(out);
                    pw.print("POST /event HTTP/1.1 " + CRLF);

                    if (mime != null) {
                         pw.print("Content-Type: " + mime + CRLF);
                    }

                    if (headers == null || headers.getProperty("Date") == null) {
                         pw.print("Date: " + dateFormat.format(new Date()) + CRLF);
                    }

                    if (headers != null) {
                         Enumeration e = headers.keys();
                         while (e.hasMoreElements()) {
                              String key = (String) e.nextElement();
                              String value = headers.getProperty(key);
                              pw.print(key + ": " + value + CRLF);
                         }
                    }
                    if (data != null && (headers == null || headers.getProperty("Content-Length") == null)) {
                         pw.print("Content-Length: " + data.length() + CRLF);
                    }
                    pw.print("X-Apple-Session-ID: " + sessionId + " " + CRLF);

                    pw.print(CRLF);
                    
                    if (data != null) {
                         pw.print(data);
                    }

                    pw.flush();
                    out.flush();
               }
          } catch (IOException ioe) {
               // Couldn't write? No can do.
               try {
                    DebugLog.printDebugSafe("HTTPSession"+connectionNumber, "!!!!Closing event_connection_socket Socket");
                    event_connection_socket.close();
               } catch (Throwable t) {
               }
          }
     }

     /**
      * Zeroing the statistics makes /playback-info report not ready until they are updated. The
      * "loading" event is written before the player activity is launched.
      */
     void startPlayback(String url, float position, double playback_rate, String ua) {
          AirBuddyApp.mediaServerRunning = true; 
          this.duration = 0; 
          this.position = 0; 
          this.rate = 0;
          this.currentUrl = url;
          sendVideoEvent("loading");
          launchVideoPlayer(url, position, playback_rate, ua);
     }

     /**
      * sendPlay, sendPause and sendSeek broadcast MP_PLAY, MP_PAUSE and MP_SEEK, tagged with the
      * session id and client name when they are known.
      */
     void sendPlay() {
          Intent i = new Intent("MP_PLAY");
          addSessionExtras(i);
          broadcastManager.sendBroadcast(i);
     }
     
     void sendPause() {
          Intent i = new Intent("MP_PAUSE");
          addSessionExtras(i);
          broadcastManager.sendBroadcast(i);
     }

     /**
      * Shared with sendStop: both clear mediaServerRunning, reset playerState and notify the
      * server's audio player. This one broadcasts MP_STOP and is reached from quitActivity.
      */
     void stopPlayer() {
          AirBuddyApp.mediaServerRunning = false; 
          playerState = 0;
          server.notifyAudioPlayer();

          Intent i = new Intent("MP_STOP");
          addSessionExtras(i);
          broadcastManager.sendBroadcast(i);
     }

     void sendSeek(float pos) {
          Intent i = new Intent("MP_SEEK");
          // The seek position is sent as a double, in seconds, as the extra name says.
          i.putExtra("seconds_to_seek", (double)pos);
          addSessionExtras(i);
          broadcastManager.sendBroadcast(i);
     }
     
     /**
      * Broadcasts MP_QUIT instead of MP_STOP. It is reached from sendQuit when the connection
      * ends.
      */
     void sendStop() { 
          AirBuddyApp.mediaServerRunning = false; 
          playerState = 0;
          server.notifyAudioPlayer();

          Intent i = new Intent("MP_QUIT");
          addSessionExtras(i);
          broadcastManager.sendBroadcast(i);
     }
     
     /**
      * Acts only on playerState 1 or 2, so it does nothing when no player is active. Slideshow
      * cancellation is left to run.
      */
     void sendQuit() {
          if (playerState == 1) {
               sendStop();
          } else if (playerState == 2) {
               closePhotoPlayer();
          }
     }
     
     /**
      * Used by /stop and by a stopped slideshow. Unlike sendQuit, it also cancels the slideshow
      * task.
      */
     void quitActivity() {
          if (playerState == 1) {
               stopPlayer();
          } else if (playerState == 2) {
               stopPhotoPlayer();
          }
          cancelSlideshow();
     }
     void addSessionExtras(Intent i) {
          if (sessionId != null) {
               i.putExtra("x_apple_session_id", sessionId);
          }
          if (clientName != null) {
               i.putExtra("x_apple_client_name", clientName);
          }
     }
     
     /**
      * A null or unparsable URL is reported to analytics as play_error and no activity starts.
      * Otherwise playerState becomes 1, and the intent carries the URL as data, the start time as
      * a double, the playback rate and, when present, the user agent under "user_message".
      */
     void launchVideoPlayer(String url, float position, double playback_rate, String user_agent) {
          if (url == null) {
               AnalyticsTracker.trackHttpServer("play_error", "null playback url");
               return;
          }
          Uri uri;
          try {
               uri = Uri.parse(url);
          } catch (Exception e) {
               AnalyticsTracker.trackHttpServer("play_error", "Exception: null playback url");
               return;
          }
          if (AirBuddyApp.upnpRunning) {
          }
          playerState = 1;
          Intent myIntent = new Intent(context, VideoPlayerActivity.class);
          myIntent.setData(uri);
          myIntent.putExtra("start_time_mark", (double)position);
          myIntent.putExtra("initial_playback_rate", playback_rate);
          if (user_agent != null) {
               myIntent.putExtra("user_message", user_agent);
          }
          addSessionExtras(myIntent);
          // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called with a context
          // that is not an activity.
          myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          myIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
          context.startActivity(myIntent);
          DebugLog.printDebugSafe("HTTPSession", "Starting MediaPlayerActivity");
     }
     
     int showPhotoStream(String request_id, ByteArrayOutputStream stream) {
          return showPhoto(request_id, stream.toByteArray());
     }
     
     /**
      * Returns 0 when the photo player is launched. In demo mode it returns -2 while in the
      * foreground (after a toast), and -1 once the attempt count passes
      * TimingConfig.getMaxAttempts(): with a limit of 3, photos 1 to 3 show and the 4th closes the
      * player, cancels the slideshow and shows the demo explanation. The image bytes go to the
      * player through the application's photoBytes field, not the intent.
      */
     int showPhoto(String request_id, byte[] bytes) {
          int result = 0;
          if (AirBuddyApp.isDemoMode()) {
               if (AirBuddyApp.inForeground) {           
                    NetworkUtils.showToast(this.context, this.context
                              .getString(R.string.demo_mode_action_pending_toast));
                    result = -2;   
                    return result;
               } else {
                    AirBuddyApp.sessionCount++;
                    if (AirBuddyApp.sessionCount > TimingConfig.getMaxAttempts()) {
                         AirBuddyApp.markForeground();
                         closePhotoPlayer();
                         cancelSlideshow();
                         showDemoExplanation();
                         result = -1;
                         return result;
                    }
               }
          }
          if (!AirBuddyApp.networkReady && AirBuddyApp.mediaServerRunning) {
          }
          AirBuddyApp.upnpRunning = true; 
          playerState = 2;
          Intent myIntent = new Intent(context, PhotoPlayerActivity.class);
          ((AirBuddyApp)this.context.getApplicationContext()).photoBytes = bytes;
          addSessionExtras(myIntent);
          myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          myIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
          context.startActivity(myIntent);
          DebugLog.printDebugSafe("HTTPSession", "Starting PhotoPlayerActivity");
          return result;
     }

     /**
      * Uses the same demo gate as showPhoto. It returns -2 in the foreground, -1 when the file
      * does not exist, and 0 otherwise. The player receives the file path as the "file_name"
      * extra.
      */
     int showPhotoFile(String request_id, String filename) {
          int result = 0;
          if (AirBuddyApp.isDemoMode()) {
               if (AirBuddyApp.inForeground) {           
                    NetworkUtils.showToast(context, context.getString(R.string.demo_mode_action_pending_toast));
                    result = -2;   
                    return result;
               } else {
                    AirBuddyApp.sessionCount++;
                    if (AirBuddyApp.sessionCount > TimingConfig.getMaxAttempts()) {
                         AirBuddyApp.markForeground();
                         closePhotoPlayer();
                         showDemoExplanation();
                         return result;
                    }
               }
          }
          File file = new File(filename);
          if (file.exists()) {
               if (!AirBuddyApp.networkReady && AirBuddyApp.mediaServerRunning) {
               }
               AirBuddyApp.upnpRunning = true; 
               playerState = 2;
               
               Intent myIntent = new Intent(context, PhotoPlayerActivity.class);
               myIntent.putExtra("file_name", filename);
               addSessionExtras(myIntent);
               myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               myIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);

               DebugLog.printDebugSafe("HTTPSession", "Starting PhotoPlayerActivity");
               context.startActivity(myIntent);               
          } else {
            result = -1;
          }
          return result;
     }
     
     void showDemoExplanation() {
          Intent myIntent = new Intent(context, DemoExplanationActivity.class);
          myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          myIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
          context.startActivity(myIntent);
     }
     
     /**
      * Clears the upnpRunning flag set by showPhoto and resets playerState before broadcasting the
      * stop.
      */
     void stopPhotoPlayer() {
          AirBuddyApp.upnpRunning = false; 
          playerState = 0;
          Intent i = new Intent("PHOTO_PLAYER_STOP");
          addSessionExtras(i);
          broadcastManager.sendBroadcast(i);
     }
          
     void closePhotoPlayer() {
          stopPhotoPlayer();
     }
     
     /**
      * Creates the directory only when the session cache path resolves inside the server's files
      * directory. Example: with filesDir /data/files, session "abc" gives /data/files/abc and is
      * created, while "../x" resolves to /data/x and is refused.
      */
     void makeCacheDir() {
          if (!isCacheDirInBase()) {
               return;
          }
          File dir = new File(this.getCacheDir());
          dir.mkdirs();
     }
     
     void deleteCache() {
          if (!isCacheDirInBase()) {
               return;
          }
          // Guarded the same way as makeCacheDir, so nothing outside the files directory is
          // deleted.
          deleteRecursively(new File(getCacheDir()));
     }
     
     private boolean isCacheDirInBase() {
          return isWithin(String.valueOf(this.server.filesDir), getCacheDir());
     }
     
     /**
      * The cache directory itself must lie inside filesDir, and the path must lie inside the cache
      * directory.
      */
     private boolean isCacheFile(String path) {
          return isCacheDirInBase() && isWithin(getCacheDir(), path);
     }
     
     /**
      * Canonical paths resolve ".." and symbolic links before the comparison. Adding a separator
      * to the base means "/data/files2" is not inside "/data/files", and the base does not count
      * as inside itself. A resolution failure returns false.
      */
     private boolean isWithin(String base, String path) {
          try {
               String basePath = new File(base).getCanonicalPath();
               String target = new File(path).getCanonicalPath();
               String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
               return target.startsWith(prefix);
          } catch (IOException e) {
               return false;
          }
     }
     
     String getCacheDir() {
          return this.server.filesDir+"/"+this.sessionId;
     }
     
     /**
      * Example: key "k1" in session "abc" gives filesDir + "/abc/k1.jpg".
      */
     String getImagePath(String fileName) {
          return getCacheDir()+"/"+fileName+".jpg";
     }
     
     /**
      * Refuses paths outside the session cache. Trimming to 10 happens before writing, so with 10
      * files already there none are deleted and the new one makes 11. A FileNotFoundException,
      * such as when the directory does not exist, is ignored.
      */
     private void cacheImage(String fileName, ByteArrayOutputStream stream) {
          String imagePath = this.getImagePath(fileName);
          if (!isCacheFile(imagePath)) {
               return;
          }
          trimCache(this.getCacheDir(), 10);
          FileOutputStream fstream = null;
          try {
               DebugLog.printDebugSafe("HTTPSession"+connectionNumber, "Writing image to file "+imagePath);
               fstream = new FileOutputStream(imagePath);
               stream.writeTo(fstream);
               fstream.close();
          } catch (FileNotFoundException exc) {
          } catch (IOException e) {
               e.printStackTrace();
          }
     }
     
     /**
      * Deletes children before their directory, so each directory is empty when delete is called
      * on it.
      */
     void deleteRecursively(File f) {
          if (f.isDirectory()) {
               for (File child : f.listFiles()) {
                    deleteRecursively(child);
               }
          }
          f.delete();
     }
     
     /**
      * Sorts with FileAgeComparator and deletes the first files.length - count entries in that
      * order. Example: 13 files with count 10 delete indices 0 to 2. An empty or unreadable
      * directory is left alone.
      */
     public void trimCache(String dir, int count) {
          File dirf = new File(dir);
          File[] files = dirf.listFiles();
          if (files == null || files.length == 0) return;
          if (files.length > count) {
               Arrays.sort(files, new FileAgeComparator(this));
               for (int i=0; i<files.length-count; i++) {
                    DebugLog.printDebugSafe("HTTPSession"+connectionNumber, "Cache Full: Deleting "+files[i].getName());

                    files[i].delete();
               }
          }
     }
     
     /**
      * Defaults to false when the preference has never been set.
      */
     private boolean shouldContinuePlayback() {
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);        
           return prefs.getBoolean("continue_playback_on_client_disconnect", false);
     }
     
}
