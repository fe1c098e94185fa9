/*
 * Abstract Binder whose single operation, runCommand, is what bound activities may call. Concrete
 * subclasses supply its body.
 */
package com.qualanor.airbuddy;

import android.os.Binder;

/**
 * The binder that MediaService hands to the activities binding it (SendContentActivity); a bound
 * client only waits for the connection, so runCommand is its one call.
 */
public abstract class MediaServiceStub extends Binder {
	public abstract void runCommand();
}
