/*
 * Stand-in for the Cytoscape API (service module): the base of an app's bundle activator. It looks
 * services up in and registers services with the OSGi bundle context, and unregisters the ones it
 * registered when the bundle stops.
 */
package org.cytoscape.service.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public abstract class AbstractCyActivator implements BundleActivator
{
  private final List<ServiceRegistration<?>> registrations = new ArrayList<>();

  @Override
  public void stop( BundleContext bc )
  {
    for ( ServiceRegistration<?> registration : registrations )
    {
      registration.unregister();
    }
    registrations.clear();
  }

  protected <S> S getService( BundleContext bc, Class<S> serviceClass )
  {
    final ServiceReference<S> reference = bc.getServiceReference( serviceClass );
    final S service = reference == null ? null : bc.getService( reference );
    if ( service == null )
    {
      throw new IllegalStateException( "no service " + serviceClass.getName() );
    }
    return service;
  }

  protected void registerService( BundleContext bc, Object service, Class<?> serviceClass, Properties props )
  {
    final Hashtable<String, Object> dictionary = new Hashtable<>();
    for ( String key : props.stringPropertyNames() )
    {
      dictionary.put( key, props.getProperty( key ) );
    }
    registrations.add( bc.registerService( serviceClass.getName(), service, dictionary ) );
  }
}
