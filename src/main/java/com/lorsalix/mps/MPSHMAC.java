/*
 * Collects an HMAC key file name and key size from XML attribute maps, then asks the HMACCrypto
 * base to create the key from them. The attribute names to read are fixed by the public
 * constructor. updateAttributes may be called with several elements' attributes, keeping the first
 * value of each and counting conflicts and bad values in the inherited errCount. createSecretKey
 * is called afterwards with the accumulated values.
 */
package com.lorsalix.mps;

import com.lorsalix.util.HMACCrypto;
import com.lorsalix.util.Logger;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class MPSHMAC extends HMACCrypto {
    public static final String version_string =
	"$Id: MPSHMAC.java,v 1.5 2007/02/08 22:10:48 jdoe Exp $";

    protected String fileAttribStr = null;
    protected String sizeAttribStr = null;
    protected String file = null;
    /**
     * 0 means no size has been stored yet.
     */
    protected int size = 0;

    protected MPSHMAC() {           //not allowed
    } 

    public MPSHMAC(String fileAttribStr, String sizeAttribStr) {
        this.fileAttribStr = fileAttribStr;
        this.sizeAttribStr = sizeAttribStr;
    }   

    public int updateAttributes(NamedNodeMap nnlist) {
        Node fNode = nnlist.getNamedItem(fileAttribStr);
        if (fNode != null) {
            String fileStr = fNode.getNodeValue().trim();
            if (fileStr.equals("")) {
                Logger.LogError("MPSHMAC " + fileAttribStr
                                + " attribute is blank");
                errCount++;
            } else if (file == null) {
                file = fileStr;
            } else if (! file.equals(fileStr)) {
                Logger.LogError("MPSHMAC " + fileAttribStr
                        	+ " is already defined as \"" + file
    				+ "\" but \"" + fileStr
    				+ " was specified");  
                errCount++;
            }
        }

        Node sNode = nnlist.getNamedItem(sizeAttribStr);
        if (sNode != null) {
            String sizeStr = sNode.getNodeValue().trim();
            if (sizeStr.equals(""))  { 
                Logger.LogError("MPSHMAC " + sizeAttribStr
                        	+ " attribute is blank");
                errCount++;
            } else {
                try {
                    // This local size shadows the field; this.size below is the stored value.
                    int size = Integer.parseInt(sizeStr);
                    // Only 128, 256 and 1024 pass; e.g. "512" is logged as invalid here, while
                    // "abc" falls to the NumberFormatException branch.
                    switch (size) {
                        case 128:
                        case 256:
                        case 1024:
                            // A stored size is never replaced; any later valid size is logged and
                            // counted.
                            if (this.size == 0) {
                                this.size = size;
                            } else {
                                Logger.LogError("MPSHMAC " + sizeAttribStr 
                        				+ " is already defined as "
                    					+ this.size + " but "
    						        + size + " was specified");  
                                errCount++;
                            }
        				break;
                        default:
                            Logger.LogError("MPSHMAC " + sizeAttribStr
                                            + " attribute is invalid: " + size);
                            errCount++;
                    }
                } catch (NumberFormatException e) {
                    Logger.LogError("MPSHMAC " + sizeAttribStr
                                    +" attribute is invalid: \"" + sizeStr + "\"");
                    errCount++;
                }
            }
        }
	
        // Returns the running total across all calls, not just this call's errors.
        return errCount;
    }

    protected int createSecretKey(boolean fCreate) {
        // With fCreate false no key is made and the current error count is returned.
        return (fCreate ? createSecretKey(file, size) : errCount);
    }
}
