package com.borland.datastore;

import java.util.EventListener;

/**
Listener that can be woken up or asked to shut down.
*/
interface ShutdownListener extends EventListener {

	boolean findListener(ShutdownListener owner);

	void wakeUp();

	/**
	 * None of these methods takes a reason, and only findListener returns a result.
	 */
	void autoShutdown();
}
