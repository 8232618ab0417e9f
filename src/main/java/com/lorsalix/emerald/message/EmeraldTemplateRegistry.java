package com.lorsalix.emerald.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Message templates by message id and field count. Several templates may share an id when their
 * field counts differ. A template is an EmeraldMessage whose fields are named and typed, usually
 * without values (see EmeraldMessageSpecifierCollection).
 */
public class EmeraldTemplateRegistry {

    /** The registry shared by the whole program. */
    public static final EmeraldTemplateRegistry GlobalRegistry = new EmeraldTemplateRegistry();

    /** Message id (Long) to the List of its templates, in registration order. */
    private final Map templates = new HashMap();

    public EmeraldTemplateRegistry() {
    }

    /**
     * Adds a template; it replaces one with the same id and field count.
     * @throws EmeraldException for an invalid message id
     */
    public synchronized void register(EmeraldMessage template) throws EmeraldException {
        if (!EmeraldMessage.ValidMessageID(template.messageID)) {
            throw new EmeraldException("Invalid message id of template " + template);
        }
        Long key = Long.valueOf(template.messageID);
        List list = (List) templates.get(key);
        if (list == null) {
            list = new ArrayList();
            templates.put(key, list);
        }
        for (int i = 0; i < list.size(); i++) {
            if (((EmeraldMessage) list.get(i)).numFields() == template.numFields()) {
                list.set(i, template);
                return;
            }
        }
        list.add(template);
    }

    /**
     * Returns the registered template itself, not a copy: callers use deepCopy before changing it,
     * and the same object comes back on every lookup.
     * @param numFields the field count it must have, or -1 for any (the first registered for the id)
     * @return the template, or null when none fits
     */
    public synchronized EmeraldMessage findTemplate(long id, int numFields) {
        List list = (List) templates.get(Long.valueOf(id));
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                EmeraldMessage m = (EmeraldMessage) list.get(i);
                if ((numFields < 0) || (m.numFields() == numFields)) {
                    return m;
                }
            }
        }
        return null;
    }
}
