package com.lorsalix.mps.net;

import com.lorsalix.mps.MPSRetObjInterface;
import com.lorsalix.mps.MPSServiceProxy;

import java.util.Map;

/**
 * <P>
 * Flexable EmeraldMessageServiceMessageSet replacement.  The Map is obtained
 * from the service module registered under the given service name, and this
 * class will update the values in an EmeraldMessage base on the name (Map key)
 * of a EmeraldMessageField supplied by the user via setEmeraldMessage.  
 * </P>
 */
public class EmeraldMSMFromService extends EmeraldMSMFromMap
    implements EmeraldMessageServiceMessageSet {
  
  public static final String version_string = 
      "$Id: EmeraldMSMFromService.java,v 1.2 2007/09/20 21:59:10 bkent Exp $";

  public EmeraldMSMFromService(String service_name) {
    super(null);  //Map is resolved below
    // The service is looked up only once, here, so a Map registered later is not seen.
    Object service = MPSServiceProxy.GetServiceModule(service_name);
    if (service != null) {
      // A Map returned by getObject takes precedence over the service itself being a Map.
      if (service instanceof MPSRetObjInterface) {
        Object svc_obj = 
          ((MPSRetObjInterface)service).getObject();
        if (svc_obj instanceof Map) {
          this.map = (Map) svc_obj;
        }
      }
      if (this.map == null && service instanceof Map) {
        this.map = (Map) service;
      }
    }
    // Failure is only logged. The instance stays usable, and setEmeraldMessage then leaves
    // messages unchanged.
    if (this.map == null) {
      this.logError("Unable to obtain Map from service name: \"" 
          + service_name + "\" instance: " + service );
    }
  }
  
}
