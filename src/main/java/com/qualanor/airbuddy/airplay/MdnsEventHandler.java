package com.qualanor.airbuddy.airplay;

import com.qualanor.lib.net.mdns.MdnsEvent;
import com.qualanor.lib.net.mdns.MdnsListener;

class MdnsEventHandler
    implements MdnsListener {

  final AirPlayDiscovery owner;

  MdnsEventHandler(AirPlayDiscovery owner1) {
    super();
    owner = owner1;
  }

  @Override
  public void onRecordRegistered(MdnsEvent event) {
    // Every registered record is followed by a service-info request for the same type and name.
    event.getServer().requestServiceInfo(event.getType(), event.getName(), true);
  }

  @Override
  public void onConnectionOpened(MdnsEvent event) {
    // createDevice may return null, and such events are dropped without any notification.
    DeviceInfo deviceinfo = owner.createDevice(event.getInfo(), true);
    if (deviceinfo != null) {
      owner.notifyDeviceRemoved(deviceinfo);
    }
  }

  @Override
  public void onConnectionClosed(MdnsEvent event) {
    DeviceInfo deviceinfo = owner.createDevice(event.getInfo(), false);
    if (deviceinfo != null) {
      owner.notifyDeviceAdded(deviceinfo);
    }
  }
}
