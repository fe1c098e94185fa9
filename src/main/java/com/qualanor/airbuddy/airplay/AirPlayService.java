/*
 * Runs the receiver as an Android started service: it loads an RSA private key, starts an RTSP
 * server with an attached audio server, and advertises both over mDNS as _airplay._tcp and
 * _raop._tcp records. onCreate does its setup synchronously, then queues ServiceStartTask. The
 * connectivity check sets the checked flag in AirBuddyApp, and that flag gates restartDiscovery.
 * Progress and failures go into AirBuddyApp.lastErrorCode, which the rest of the app shares.
 * startDiscovery advertises whatever the port fields hold, so the servers have to be started first
 * for the records to carry their real ports. A Wi-Fi multicast lock is held from the start of
 * discovery until it stops or fails.
 */
package com.qualanor.airbuddy.airplay;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import javax.jmdns.JmDNS;
import javax.jmdns.JmmDNS;
import javax.jmdns.ServiceInfo;
import com.qualanor.airbuddy.AirBuddyApp;
import com.qualanor.airbuddy.NetworkUtils;
import com.qualanor.airbuddy.R;
import com.qualanor.airbuddy.audio.AirTunesServer;
import com.qualanor.airbuddy.upgrade.DemoModeManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

public class AirPlayService extends Service {
  final String serviceName = AirPlayService.class.getSimpleName();
  WifiManager.MulticastLock multicastLock;
  Handler handler;
  JmDNS mdnsServer = null;
  JmDNS secondaryMdnsServer = null;
  JmmDNS mdnsRecords = null;
  /**
   * macAddress starts from this value and keeps it until startDiscovery replaces it with the
   * address found for the local IP, so any server started before then receives this value.
   */
  final String hardwareAddress = "FF:FF:FF:FF:FF:FF";
  String macAddress = hardwareAddress;
  ServiceInfo airplayRecord = null;
  ServiceInfo raopRecord = null;
  /**
   * These are the requested ports. startRtspServer overwrites airplayPort and audioPort with the
   * ports the servers report, and the mDNS records advertise whatever these fields then hold.
   */
  int airplayPort = 7000;
  int raopPort = 7100;
  int audioPort = 0;
  AirPlayServer rtspServer = null;
  AirPlayServer rtspServerBackup = null;
  AirTunesServer audioStreamer = null;
  String filesDir = null;
  Context context = null;
  LocalBroadcastManager localBroadcastManager;
  BroadcastReceiver commandReceiver;
  int pendingStatus = 0;
  String networkName = null;
  /**
   * Stays -1 until checkNetworkState records the type of a usable active network.
   */
  int networkType = -1;
  ConnectivityReceiver connectivityReceiver = null;
  ConnectivityManager connectivityManager = null;
  static final Object lock = new Object();
  
  private final Map sessionMap = new HashMap();
  private boolean started = false;
  private ServiceConnection serviceConnection = new ServiceConnectionListener(this);

  /**
   * Static, so every instance shares it. loadPrivateKey sets it on each onCreate, and it is handed
   * to the audio server.
   */
  static PrivateKey privateKey;

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means clients cannot bind, so the service works only when started.
    return null;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    context = this;
    filesDir = getApplicationContext().getFilesDir().getAbsolutePath();
    // Resets the shared error code so an earlier failure does not block startDiscovery, which only
    // proceeds from 0 or -4.
    setStatus(0);
    handler = new Handler();
    connectivityManager = (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // The key loads synchronously, before the asynchronous setup task is queued, so it is in place
    // when the audio server is built.
    loadPrivateKey();
    initPreferences();
    startSetupTask();
    // Needs the localBroadcastManager that was obtained above.
    registerCommandReceiver();
    registerWithApp();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    onShutdown();
    // Receivers are removed first, so connectivity and command broadcasts stop arriving before the
    // asynchronous shutdown task runs.
    unregisterConnectivityReceiver();
    unregisterCommandReceiver();
    startShutdownTask();
  }
  
  void startSetupTask() {
    new ServiceStartTask(this).execute(new String[] {""});
  }
  
  void onShutdown() {
  }
  
  /**
   * 0 means no error, -2 means the RTSP server failed, -3 means the audio server failed and -4
   * means discovery failed.
   */
  void setStatus(int code) {
    AirBuddyApp.lastErrorCode = code;
  }
  
  int getStatus() {
    return AirBuddyApp.lastErrorCode;
  }
  
  void startRtspServer() {
    try {
      rtspServer = new AirPlayServer(context, macAddress, airplayPort, filesDir);
      // Reads back the port the server actually uses, which the AirPlay record will advertise.
      airplayPort = rtspServer.getPort();
    } catch (IOException ioe) {
      // Audio setup is skipped, and status -2 later keeps startDiscovery from running.
      setStatus(-2);
      return;
    }
    
    try {
      audioStreamer = new AirTunesServer(context, macAddress, audioPort, privateKey);
      audioPort = audioStreamer.getPort();
      audioStreamer.start();
      rtspServer.setAudioPlayer(audioStreamer);
    } catch (java.io.IOException ioe) {
      // The already started RTSP server is stopped so it does not run without audio, and status -3
      // also keeps discovery off.
      rtspServer.stop();
      setStatus(-3);
    }
  }
  
  void stopRtspServer() {
    if (rtspServer != null) {
      rtspServer.stop();
    }
    
    if (audioStreamer != null) {
      audioStreamer.shutdown();
    }
  }
  
  final HashMap buildAirPlayTxtRecord() {
    HashMap record = new HashMap();
    record.put("deviceid", macAddress);
    // Flags and features are written as uppercase hex with a 0x prefix, so a value of 10 becomes
    // 0xA.
    record.put("flags", String.format("0x%X", AirPlayConfig.getInstance().statusFlags));
    record.put("features", String.format("0x%X", AirPlayConfig.getInstance().features));
    record.put("model", "AppleTV3,1");
    record.put("rmodel", AirPlayConfig.getInstance().model);
    // The pw key is present only while a password is required.
    if (AirPlayPasswordPrefs.isPasswordRequired(context)) {
      record.put("pw", "1");
    }
    record.put("srcvers", AirPlayConfig.getInstance().sourceVersion);
    return record;
  }
  
  /**
   * Builds the TXT properties for the _raop._tcp record. It draws on the same model, feature,
   * flag, version and password state as the AirPlay record, but writes the password flag as
   * "true".
   */
  HashMap buildRaopTxtRecord() {
    HashMap record = new HashMap();
    record.put("am", AirPlayConfig.getInstance().model);
    record.put("ch", "2");
    record.put("cn", "0,1");
    record.put("da", "true");
    record.put("ek", "1");
    record.put("et", "0,1");
    record.put("ft", String.format("0x%X", AirPlayConfig.getInstance().features));
    record.put("md", "0,1,2");
    if (AirPlayPasswordPrefs.isPasswordRequired(context)) {
      record.put("pw", "true");
    }
    record.put("sf", String.format("0x%X", AirPlayConfig.getInstance().statusFlags));
    record.put("sm", "false");
    record.put("sr", "44100");
    record.put("ss", "16");
    record.put("sv", "false");
    record.put("tp", "UDP");
    record.put("txtvers", "1");
    record.put("vn", "65557");
    record.put("vs", AirPlayConfig.getInstance().sourceVersion);
    return record;
  }
  
  /**
   * Example: "Living Room.local", "112233445566" and 7000 trims to "Living Room", becomes
   * "Living-Room", then "Living-Room-112233445566" and finally
   * "Living-Room-112233445566.local:7000". The name is trimmed only when ".local" appears after
   * the first character.
   */
  String buildServiceName(String deviceName, String mac, int port) {
    String serviceName = deviceName;
    int pos = serviceName.indexOf(".local");
    if (pos > 0) {
      serviceName = serviceName.substring(0, pos);
    }
    
    serviceName = serviceName.replace('.', '-').replace(' ', '-').replace(':', '-');
    serviceName = serviceName + "-" + mac;
    
    serviceName = serviceName + ".local:" + port;
    return serviceName;
  }
  
  void startDiscovery() {
    String hostAddress = null;
    String deviceName = null;
    int status = getStatus();
    // Discovery runs only from a clean state or to retry after a discovery failure, so a server
    // start failure (-2 or -3) keeps it off.
    if ((status != 0) && (status != -4)) {
      return;
    }
    setStatus(0);
    // The lock is taken before any mDNS work, and each failure path below releases it again so
    // acquire and release stay paired.
    acquireMulticastLock();
    hostAddress = NetworkUtils.getLocalIpAddress();
    deviceName = NetworkUtils.getDisplayName(this);
    macAddress = NetworkUtils.getMacForIp(hostAddress, ":");
    InetAddress address = null;
    try {
      address = InetAddress.getByName(hostAddress);
    } catch (UnknownHostException uhe) {
      uhe.printStackTrace();
      setStatus(-4);
      releaseMulticastLock();
      return;
    }
    
    HashMap airplayRec = buildAirPlayTxtRecord();
    try {
      // NoSuchMethodError is caught so that a jmdns library lacking this factory method fails
      // discovery with status -4 instead of ending the service.
      airplayRecord = ServiceInfo.create("_airplay._tcp.local", deviceName, airplayPort, 1025, 0, airplayRec);
    }
    catch (NoSuchMethodError nsme) {
      setStatus(-4);
      releaseMulticastLock();
      return;
    }
    
    HashMap raopRec = buildRaopTxtRecord();
    // The RAOP instance name joins the MAC string (fetched with an empty separator), an @ and the
    // device name, as in 112233445566@Living Room.
    String serviceName = NetworkUtils.getMacForIp(hostAddress, "");
    try {
      raopRecord = ServiceInfo.create("_raop._tcp.local", serviceName + "@" + deviceName, audioPort, 1026, 0, raopRec);
    }
    catch (NoSuchMethodError nsme) {
      setStatus(-4);
      releaseMulticastLock();
      return;
    }
    
    int pos = 0;
    try {
      // The responder's host name comes from the saved device name, not from the display name used
      // for the AirPlay instance.
      serviceName = buildServiceName(NetworkUtils.getSavedDeviceName(context), 
        NetworkUtils.getMacForIp(hostAddress, ""), airplayPort);
      mdnsServer = JmDNS.create(address, serviceName);
      if (pos != 0) {
        secondaryMdnsServer = JmDNS.create(null, serviceName);
      }
    } catch (UnknownHostException e) {
      e.printStackTrace();
      setStatus(-4);
      releaseMulticastLock();
      return;
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(-4);
      releaseMulticastLock();
      return;
    }
    catch (NoSuchMethodError nsme) {
      setStatus(-4);
      releaseMulticastLock();
      return;
    }
    
    try {
      // Both records go on the same responder, and a null record or responder is skipped.
      if (airplayRecord != null && mdnsServer != null) {
        mdnsServer.registerService(airplayRecord);
      }
      if (raopRecord != null && mdnsServer != null) {
        mdnsServer.registerService(raopRecord);
      }
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(-4);
      releaseMulticastLock();
    }
  }
  
  void stopDiscovery() {
    // Records are unregistered before the responder closes, and each field is nulled so that a
    // repeated call does nothing.
    if (mdnsServer != null) {
      if (airplayRecord != null) {
        mdnsServer.unregisterService(airplayRecord);
        airplayRecord = null;
      }
      if (raopRecord != null) {
        mdnsServer.unregisterService(raopRecord);
        raopRecord = null;
      }
      try {
        mdnsServer.close();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // Nulled even when close throws, so this responder is never closed twice.
        mdnsServer = null;
      }
    }
    if (secondaryMdnsServer != null) {
      try {
        secondaryMdnsServer.close();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        secondaryMdnsServer = null;
      }
    }
    releaseMulticastLock();
  }
  
  private void acquireMulticastLock() {
    WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    // A lock is created only when none is held, so each acquire is matched by one release in
    // releaseMulticastLock. With reference counting on, an extra release would throw.
    if ((wm != null) && (multicastLock == null)) {
      multicastLock = wm.createMulticastLock("AirPlayServer");
      if (multicastLock != null) {
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();
      }
    }
  }
  
  private void releaseMulticastLock() {
    if (multicastLock != null) {
      multicastLock.release();
      multicastLock = null;
    }
  }
  
  void registerCommandReceiver() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("STATUS_UPDATE_PLAYBACK_INFO");
    filter.addAction("STATUS_UPDATE_MP_READY");
    filter.addAction("STATUS_UPDATE_MP_DESTROYED");
    filter.addAction("STATUS_UPDATE_DURATION");
    filter.addAction("STATUS_UPDATE_CURRENT_POSITION");
    filter.addAction("STATUS_UPDATE_RATE");
    filter.addAction("STATUS_UPDATE_MP_STATE_PLAYING");
    filter.addAction("STATUS_UPDATE_MP_STATE_PAUSED");
    filter.addAction("STATUS_UPDATE_MP_STATE_STOPPED");
    filter.addAction("STATUS_UPDATE_PP_STATE_STOPPED");
    filter.addAction("CMD_MUSIC_PLAYER_QUIT_SESSION");
    filter.addAction("CMD_MDNS_UPDATE");
    filter.addAction("DEMO_MODE_TIMER_EXPIRED");
    // The guard keeps repeated calls from registering a second receiver.
    if (commandReceiver == null) {
      commandReceiver = new CommandReceiver(this);
      localBroadcastManager.registerReceiver(commandReceiver, filter);
    }
  }
  
  void unregisterCommandReceiver() {
    if (commandReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver);
      commandReceiver = null;
    }
  }
  
  /**
   * Reads in 10000-byte chunks until read returns -1 or 0 and returns all the bytes read. The
   * stream is left open for the caller to close.
   */
  static byte[] readAll(InputStream in) throws IOException {
    byte[] buffer = new byte[10000];
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int read;
    while ((read = in.read(buffer, 0, buffer.length)) > 0) {
      out.write(buffer, 0, read);
    }
    return out.toByteArray();
  }
  
  void loadPrivateKey() {
    try {
      InputStream in = getResources().openRawResource(R.raw.key);
      KeyFactory keyFactory = KeyFactory.getInstance("RSA");
      PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(readAll(in));
      in.close();
      privateKey = keyFactory.generatePrivate(keySpec);
    } catch (Exception e) {
      // Any failure, such as a missing resource or a bad encoding, is rethrown unchecked, so
      // onCreate fails instead of running without a key.
      throw new IllegalStateException(e);
    }
  }

  void updateNetworkInfo(NetworkInfo info) {
    AirBuddyApp.getInstance().networkTypeName = info.getTypeName();
    // Only Wi-Fi carries an SSID. Other networks, and a null SSID, store an empty string, so
    // readers never see null.
    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
      AirBuddyApp.getInstance().wifiSsid = getWifiSsid();
    } else {
      AirBuddyApp.getInstance().wifiSsid = "";
    }
    if (AirBuddyApp.getInstance().wifiSsid == null) {
      AirBuddyApp.getInstance().wifiSsid = "";
    }
  }

  void checkNetworkState() {
    boolean isValidState = false;
    NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
    if (activeInfo != null) {
      updateNetworkInfo(activeInfo);
      if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
        // Wi-Fi counts as usable only when it is connected with a non-zero IP, while Ethernet only
        // has to be connected.
        if ((activeInfo.isConnected()) && (getWifiIpAddress() != 0)) {
          getWifiSsid();
          isValidState = true;
        }
      } else if ((activeInfo.getType() == ConnectivityManager.TYPE_ETHERNET) && (activeInfo.isConnected())) {
        isValidState = true;
      }
    }
    if (isValidState) {
      if (activeInfo != null) {
        networkType = activeInfo.getType();
        // The checked flag is set first because restartDiscovery does nothing while it is false.
        AirBuddyApp.setChecked(true);
        restartDiscovery();
      }
    } else {
      AirBuddyApp.setChecked(false);
      // With no usable network, ServiceStarter is posted on the handler from onCreate to retry
      // after one second.
      handler.postDelayed(new ServiceStarter(this), 1000L);
    }
  }
  
  private String getWifiSsid() {
    WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    return wifiInfo.getSSID();
  }
  
  private int getWifiIpAddress() {
    WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    return wifiInfo.getIpAddress();
  }
  
  void registerConnectivityReceiver() {
    if (connectivityReceiver == null) {
      connectivityReceiver = new ConnectivityReceiver(this);
      IntentFilter cf = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
      // The null guard keeps CONNECTIVITY_ACTION from being registered twice.
      registerReceiver(connectivityReceiver, cf);
    }
  }
  
  void unregisterConnectivityReceiver() {
    if (connectivityReceiver != null) {
      unregisterReceiver(connectivityReceiver);
      connectivityReceiver = null;
    }
  }
  
  void restartDiscovery() {
    if (AirBuddyApp.isChecked()) {
      // Discovery restarts only after a network check has succeeded.
      new DiscoveryRestartTask(this).execute(new String[] {""});
    }
  }
  
  void startShutdownTask() {
    new ServiceShutdownTask(this).execute(new String[0]);
  }
  
  void initPreferences() {
    DemoModeManager.checkDemoMode(this);
  }
  
  void registerWithApp() {
    AirBuddyApp app = (AirBuddyApp)getApplicationContext();
    app.initUpnp(this);
    app.getUpnp(this);
  }
}
