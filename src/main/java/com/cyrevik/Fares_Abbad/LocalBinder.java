/*
 * Clients reach the service through serviceReference.get(), which gives null once the service is
 * collected; the binder never keeps it alive.
 */
package com.cyrevik.Fares_Abbad;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a service hands to its local clients: it holds a weak reference to the service. */
public class LocalBinder extends Binder
{
	public final WeakReference<Service> serviceReference;

	public LocalBinder(Service service)
	{
		serviceReference = new WeakReference<Service>(service);
	}
}
