package com.lorsalix.mps;

import com.lorsalix.util.XMLSupport;

import java.util.Map;

import org.w3c.dom.Node;

/**
 * Test processing module: answers each key with its value in the table of the service named by
 * the service attribute, read through MPSServiceProxy.GetServiceModule(name).getObject().
 */
public class TableReaderModule {
    private final String service;

    public TableReaderModule(Node node) {
        service = XMLSupport.GetAttribute(node, "service");
    }

    public Object process(String key) {
        Map table = (Map) ((MPSRetObjInterface) MPSServiceProxy.GetServiceModule(service)).getObject();
        return table.get(key);
    }
}
