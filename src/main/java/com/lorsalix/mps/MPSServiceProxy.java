package com.lorsalix.mps;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;

/**  
  MPSServiceProxy is a proxy of a object to
  allow method invoation of it.
*/
public class MPSServiceProxy
       extends MPSModuleProxy
{
///////////////////////////////////////////
// class definitions
///////////////////////////////////////////

  public static final String version_string =
  "$Id: MPSServiceProxy.java,v 1.7 2007/02/08 22:10:48 jdoe Exp $";

  /**
   * Shared registry of service objects by name, common to all proxies.
   */
  static private Hashtable _ServiceModules = new Hashtable();

///////////////////////////////////////////
// constructor
///////////////////////////////////////////

  private MPSServiceProxy()
  {
    // This object cannot be used with the no-arg constructor.
  }
  
/**  
  Constructs an MPSServiceProxy from the given serviceModule,
  and registers it under moduleName if the serviceModule is
  good.
*/

    public MPSServiceProxy(Constructor moduleConstructor, Node moduleNode, String moduleName)
    {
      this(_CreateModule(moduleConstructor,moduleNode), moduleName);
    }
  

  private MPSServiceProxy(Object serviceModule, String moduleName)
  {
    super();

    _lastException = _ConstructorException;
    if (serviceModule != null)
    {
      setModule(serviceModule);
      if (isGood())
      {
	// Only good modules are registered, and a later module with the same name replaces the earlier
	// one. moduleName must be non-null, since Hashtable rejects null keys.
	_ServiceModules.put(moduleName, serviceModule);
      }
    }

    else if (_lastException == null)
      _lastException = new NullPointerException("Illegal serviceModule argument");
  }
  
///////////////////////////////////////////
// public methods
///////////////////////////////////////////

/**  
  Returns the service object given its service name.
*/
  public static Object GetServiceModule(String moduleName)
    {
      return _ServiceModules.get(moduleName);
    }

/**  
  Returns a Vector of service objects that are assignable to the
  given Class.
*/
  public static Vector GetServiceModules(Class moduleClass)
  {
    Vector retVec = new Vector();
    for(Enumeration e = _ServiceModules.elements();
        e.hasMoreElements();)
    {
      Object valObj = e.nextElement();
      Class valClass = valObj.getClass();
      // Subclasses and implementers of moduleClass match too. The order follows the Hashtable, not
      // registration.
      if (moduleClass.isAssignableFrom(valClass))
        retVec.add(valObj);
    }
    return retVec;
  }

/**  
  Returns all of the names and service objects in an iterator of
  mapped Map.entry objects.
*/
  public static Iterator GetServiceModules()
  {
    // Iterates the live registry view rather than a copy.
    return _ServiceModules.entrySet().iterator();
  }

} // End class
