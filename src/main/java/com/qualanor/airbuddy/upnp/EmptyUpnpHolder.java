/*
 * A package-private class with no members.
 */
package com.qualanor.airbuddy.upnp;

class EmptyUpnpHolder  {
}
