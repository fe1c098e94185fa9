/*
 * Bridges jmdns events to AirPlayDiscovery. An added service triggers a resolve request, and
 * resolved or removed services are turned into DeviceInfo and reported to the owner. Services for
 * which createDevice returns null are ignored.
 */
package com.qualanor.airbuddy.airplay;

import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

class MdnsEventHandler
    implements ServiceListener {

  final AirPlayDiscovery owner;

  MdnsEventHandler(AirPlayDiscovery owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void serviceAdded(ServiceEvent event) {
    event.getDNS().requestServiceInfo(event.getType(), event.getName(), true);
  }

  @Override
  public void serviceRemoved(ServiceEvent event) {
    DeviceInfo deviceinfo = owner.createDevice(event.getInfo(), true);
    if (deviceinfo != null) {
      owner.notifyDeviceRemoved(deviceinfo);
    }
  }

  @Override
  public void serviceResolved(ServiceEvent event) {
    DeviceInfo deviceinfo = owner.createDevice(event.getInfo(), false);
    if (deviceinfo != null) {
      owner.notifyDeviceAdded(deviceinfo);
    }
  }
}
