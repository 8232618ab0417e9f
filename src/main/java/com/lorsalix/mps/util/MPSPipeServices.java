/*
 * Feeds a pipeline from an ordered set of service modules, dispatching one object per read_input
 * call. The constructor reads "services" nodes: the comma-separated "list" attribute names
 * services looked up through MPSServiceProxy, and the "counts" attribute limits how many objects
 * each may supply, with -1 meaning no limit. Every read_input pass restarts at the first service,
 * so an earlier service is drained before a later one is asked. A service that returns null is
 * closed by setting its count to 0, and the module terminates once a whole pass yields nothing.
 */
package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSInputModule;
import com.lorsalix.mps.MPSRetObjInterface;
import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.util.Logger;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MPSPipeServices extends MPSInputModule {
    public static final String version_string = "$Id: MPSPipeServices.java,v 1.5 2007/02/08 22:10:48 devuser Exp $";

    private static final String _STR_MODULE_ = "MPSPipeServices";
    private static final String _STR_SERVICES_ = "services";
    private static final String _STR_LIST_ = "list";
    private static final String _STR_COUNTS_ = "counts";

    /**
     * One entry per named service, in list order; a name that fails lookup still takes a null slot
     * so positions in the counts attribute stay aligned with names.
     */
    private Vector _serviceList = new Vector();
    /**
     * Remaining quota per slot of _serviceList: -1 is unlimited, a positive value drops by one per
     * object taken, and 0 or any other negative value means the slot is never read.
     */
    private int[] _counts;
    private boolean _fIsGood = false;

    protected MPSPipeServices() {}

    public MPSPipeServices(NodeList params) {
        int errCount = 0;

        // get the setup information
        for (int i = 0; i < params.getLength(); i++) {
            Node aNode = params.item(i);
            String name = aNode.getNodeName().toLowerCase();

            if (name.equals(_STR_SERVICES_)) {
                String svcListStr = _NodeAttribString(aNode, _STR_LIST_);
                if (svcListStr != null) {
                    // Blank pieces such as the middle of "a, ,b" are skipped after trimming and
                    // take no slot.
                    String[] services = svcListStr.split(",");
                    for (int j = 0; j < services.length; j++) {
                        String svcName = services[j].trim();
                        if (svcName.length() != 0) {
                            Object svcObject = MPSServiceProxy.GetServiceModule(svcName);
                            if (svcObject != null && svcObject instanceof MPSRetObjInterface) {
                                _serviceList.add(svcObject);
                            } else {
                                _serviceList.add(null);
                                ++errCount;
                                logError(_STR_MODULE_ + " missing or inappropriate service, \"" + svcName + "\"");
                            }
                        }
                    }
                } else {
                    ++errCount;
                }
                // made a list or not, size, minus one has initial counts
                _counts = new int[_serviceList.size()];
                for (int j = 0; j < _counts.length; j++) {
                    _counts[j] = -1;
                }

                // get and apply counts
                String cntListStr = _NodeAttribString(aNode, _STR_COUNTS_);
                if (cntListStr != null) {
                    String[] counts = cntListStr.split(",");
                    int nCounts;
                    // Extra counts are ignored, while missing ones leave trailing slots unlimited;
                    // with three services and counts "5,2" the result is {5, 2, -1}.
                    if (counts.length > _counts.length) {
                        nCounts = _counts.length;
                        logWarning(_STR_MODULE_ + " there are " + (counts.length - _counts.length) + " more service counts than services");
                    } else {
                        nCounts = counts.length;
                    }
                    for (int j = 0; j < nCounts; j++) {
                        String countStr = counts[j].trim();
                        try {
                            // A value that does not parse leaves its slot at -1 but still marks
                            // the module as not good.
                            Integer anInt = new Integer(countStr);
                            _counts[j] = anInt.intValue();
                        } catch (Exception e) {
                            ++errCount;
                            logError(_STR_MODULE_ + " bad service count, \"" + countStr + "\"");
                        }
                    }
                }
            }
            // unknown tag
            else {
                logError(_STR_MODULE_ + " unrecognized tag, \"" + name + "\"");
                ++errCount;
            }
        }

        // must have at least one service
        if (_serviceList.size() == 0) {
            logError(_STR_MODULE_ + " defined no legal services");
            ++errCount;
        }
        // Any error, including a missing list attribute, an unknown tag or a bad count, makes
        // isGood false even though the module is still built.
        _fIsGood = errCount == 0;
    }

    /**
     * Returns the trimmed attribute value, or null when it is absent or blank; a blank value is
     * logged. Exceptions from the lookup, such as a node whose getAttributes returns null, also
     * yield null.
     */
    protected static String _NodeAttribString(Node aNode, String attribName) {
        String aString = null;
        try {
            Node attribNode = aNode.getAttributes().getNamedItem(attribName);
            if (attribNode != null) {
                String value = attribNode.getNodeValue().trim();
                if (value.length() > 0) {
                    aString = value;
                } else {
                    Logger.LogError(_STR_MODULE_ + " \"" + aNode.getNodeName() + "\" \"" + attribName + "\" is blank");
                }
            }
        } catch (Exception e) {
            // pass on: string is null
        }

        return aString;
    }

    protected void read_input() throws Exception {
        Object svcObj = null;

        for (int i = 0; i < _serviceList.size(); i++) {
            // Only unlimited slots or slots with quota left are asked for an object.
            if (_counts[i] == -1 || _counts[i] > 0) {
                // find the next message
                MPSRetObjInterface service = (MPSRetObjInterface) _serviceList.get(i);
                svcObj = service.getObject();
                if (svcObj != null) {
                    // Unlimited slots stay at -1; only positive quotas count down.
                    if (_counts[i] > 0) {
                        --_counts[i];
                    }
                    // Stopping at the first object means at most one dispatch per call.
                    break;
                } else {
                    // service will not provide more; lost
                    _counts[i] = 0;
                }
            }
        }

        // Null here means every slot was exhausted or returned nothing on this pass.
        if (svcObj != null) {
            // pass it on immediate mode
            dispatch(svcObj);
        }
	else {
            // can't read anymore; nothing left to do
            terminate();
        }
    }

    public boolean isGood() {
        return _fIsGood;
    }
}
