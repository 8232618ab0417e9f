package com.lorsalix.mps.util;

import com.lorsalix.emerald.message.EmeraldMessage;
import com.lorsalix.emerald.message.EmeraldMessageField;
import com.lorsalix.emerald.message.EmeraldMessageFieldTypes;
import com.lorsalix.mps.MPSModule;
import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerConstants;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MPSDebugModule 
    extends MPSModule
    implements EmeraldMessageFieldTypes, LoggerConstants
{

    /*
     * Class Members
     */
    // version string
    public static final String version_string = "$Id: MPSDebugModule.java,v 1.20 2007/02/08 22:10:49 asmith Exp $";

    public static final String class_list_XMLTag = "Class_List";
    public static final String class_list_text =
        "A list of classes for which diagnostics are to be issued.  "+
        "Only messages which are instances of the specified classes "+
        "will issue diagnostic messages and passed through to children "+
        "(i.e., non-conforming messages are filtered out). "+
        "If emtpy, diagnostics are issued for all messages.  Optional.";

    public static final String diag_level_XMLTag = "Diag_Level";
    public static final int diag_level_default = 4;
    public static final String diag_level_text =
        "The diagnostic level to use for logged messages.  Optional, default: "+
	diag_level_default+
	".";

    public static final String max_depth_XMLTag = "Max_Depth";
    public static final int max_depth_default = 5;
    public static final int max_depth_min = 0;
    public static final String max_depth_text =
        "The maximum depth (of known containers) to display for logged messages.  Optional, default: "+
        max_depth_default+".";

    public static final String max_elements_XMLTag = "Max_Elements";
    public static final int max_elements_default = 50;
    public static final int max_elements_min = -1;
    public static final String max_elements_text =
        "The maximum number of elements (of known containers) to display "+
        "for logged messages.  A negative one indicates there is no limit.  "+
        "Optional, default: "+
        max_elements_default+
        ".";

    protected static final String failed_class1_text =
        LocalizedText.Get("failed_class1_text", "Message class")+" ";
    protected static final String failed_class2_text =
        " "+LocalizedText.Get("failed_class2_text", "not instance of class in list")+": ";
    protected static final String field_text =
        LocalizedText.Get("field_text", "field");
    protected static final String key_text =
        LocalizedText.Get("key_text", "key")+": ";
    protected static final String process_text =
        " "+LocalizedText.Get("process_text", "process")+" ";
    protected static final String value_text =
        LocalizedText.Get("value_text", "value")+": ";


    /*
     * Instance Members
     */
    public Class [] class_list = null;
    public int counter = 0;
    public int diag_level = diag_level_default;
    public int max_depth = max_depth_default;
    public int max_elements = max_elements_default;


    /*
     * Constructors
     */
    /**
     * Trivial NOOP Constructor.<br><br>
     */
    public MPSDebugModule()
    {
        super();
    }


    /**
     * Constructor which immediately initializes its settings from a given
     * DOM node.<br><br>
     * @param init_node a DOM Node describing the XML initialization
     * parameters.
     * @exception Exception if there is a problem setting the fields.
     */
    public MPSDebugModule(Node init_node)
        throws Exception
    {
        this();
        processInitNode(init_node);
    }


    /**
     * Constructor which immediately initializes its settings from a given
     * NodeList of initialization/processing parameters.<br><br>
     * @param init_params a NodeList describing the XML initialization
     * parameters.
     */
    public MPSDebugModule (NodeList init_params)
    {
        this();
        processInitParams(init_params);
    }


    /*
     * Methods
     */

    /**
     * Overrides the MPSNamedObject method.  This method is called for all
     * nodes which did not have a handled by the standard method.  Put code to
     * handle the local additional top level fields here.<br><br>
     * The Diag_Level is converted to an Integer prior to assignment.
     * @param node the XML Node
     * @param node_name the node name for the given node
     */
    public synchronized boolean setFromNode(
        Node node,
        String node_name)
        throws Exception
    {
        if ((node_name != null) && (node_name.equals(diag_level_XMLTag))) {
            // convert to integerValue
            diag_level = Logger.LogLevelValue(
                GetStringNodeValue(node));
            // A negative value from LogLevelValue reports this node as not set, though the
            // negative value is still stored in diag_level.
            return(diag_level >= 0);
        }

        return(super.setFromNode(node,node_name));
    }


    /** A small utility method to determine if an object should be logged based
     * on its class type and the current {@link #class_list} setting.
     * @param message the Object to check the type of
     * @return true if the object should be logged
     */
    public boolean log_class(Object message) {
        if (class_list == null) { return(true); }

        for (int i=0;i<class_list.length;i++) {
            if (class_list[i].isInstance(message)) {
                return(true);
            }
        }

        // The rejection note is written only while the logger level is informative or lower.
        if (LOG_INFORMATIVE >= Logger.LogGetLevel()) {
            Logger.LogInformative(
                failed_class1_text+
                message.getClass().getName()+
                failed_class2_text+
                ListToString(class_list));
        }

        return(false);
    }


    /**
     * Overrides the MPSModule (public) abstract method.  Issues logging of the
     * input at our diagnostic level, then propagates it on next child/task.<br><br>
     * @param message the message to possibly log
     * @return the message
     */
    public synchronized Object process(Object message) {

        // Messages failing the class list are returned as null, so they are dropped, not merely
        // left unlogged.
        if (log_class(message)) {

            if (diag_level >= Logger.LogGetLevel()) {
                // counter rises only when a message is actually logged, so the numbers count
                // logged messages, not processed ones.
                log(MPSModule_name+process_text+(++counter)+": ",
                    message,
                    0);
            }

            return(message);
        } else {
            return(null);
        }
    }


    /** Log an object based on the current {@link #diag_level} setting.
     * This uses the static {@link Logger} for logging.
     * @param prefix the log message prefix
     * @param element the Object to possibly log the contents of
     * @param depth the recursion/container depth level
     */
    public synchronized void log(String prefix, Object element, int depth) {

        // max_depth 0 turns the depth limit off. depth is tested before it is increased, and the
        // top call passes 0. So with max_depth 5, containers nested up to depth 5 are logged and
        // anything at depth 6 is skipped without a note.
        if (    (max_depth > 0) &&
                (depth > max_depth) )
        {
            return;
        }

        ++depth;

        if (element == null) {
            Logger.LogIt(diag_level,prefix+"null");
            return;
        }

        // prepare for recursive logs

        String prefix_next = prefix + "  ";
        String element_name = getClassName(element);


        // check for listing
        if (element instanceof Collection) {

            Collection c = (Collection) element;
            int count = 0;
 
            Iterator i = c.iterator();
            Logger.LogIt(diag_level,prefix+element_name+"["+c.size()+"]:");

            while (i.hasNext()) {
                log(prefix_next,i.next(),depth);

                if (max_elements >= 0) {
                    ++count;
                    // With max_elements 50, a 200-element collection shows 200 in its header but
                    // only 50 entries. A value of -1 logs them all.
                    if (count >= max_elements) { return; }
                }
            }

            return;

        } else if (element instanceof Object[]) {

            Object [] oarray = (Object []) element;
            Logger.LogIt(diag_level,prefix+element_name+":");
            for (int i=0;i<oarray.length;i++) {
                log(prefix_next,oarray[i],depth);
                if ((max_elements >= 0) && (i + 1 >= max_elements)) { return; }
            }
            return;

        } else if (element instanceof Map) {

            Map map = (Map) element;

            Iterator i = map.entrySet().iterator();
            Map.Entry e;
            Object key;
            int count = 0;

            Logger.LogIt(diag_level,prefix+element_name+"{"+map.size()+"}:");

            while (i.hasNext()) {
                e = (Map.Entry) i.next();
                key = e.getKey();
                Object value = e.getValue();

                // Key and value are logged separately but count as one element toward
                // max_elements.
                log(prefix_next+key_text,key,depth);
                log(prefix_next+value_text,value,depth);

                if (max_elements >= 0) {
                    ++count;
                    if (count >= max_elements) { return; }
                }
            }

            return;

        } else if (element instanceof EmeraldMessage) {

            EmeraldMessage em = (EmeraldMessage) element;

            Logger.LogIt(diag_level,prefix+em+":");

            int len = em.numFields();

            // Fields past max_elements are left out, while the header line still shows the whole
            // message.
            if ( (max_elements >= 0) && (len > max_elements) ) {
                len = max_elements;
            }

            for (int i=0;i<len;i++) {
                log(prefix_next+field_text+"["+i+"]: ",
                    em.fields[i],
                    depth);
            }
            return;

        } else if (element instanceof EmeraldMessageField) {

            EmeraldMessageField emf = (EmeraldMessageField) element;

            // a vector field holds sub-fields
            if (emf.fType != EMFT_VECTOR) {
                Logger.LogIt(diag_level,prefix+emf);
            } else {
                Logger.LogIt(diag_level,prefix+emf+":");

                // Errors reading the field vector are logged as warnings so logging carries on.
                // The header line has already been written.
                try {
                    int len = emf.getFieldVectorLen();

                    if ( (max_elements >= 0) && (len > max_elements) ) {
                        len = max_elements;
                    }

                    for (int i=0;i<len;i++) {
                        log(prefix_next+field_text+"["+i+"]: ",
                            emf.getMessageFieldElement(i),
                            depth);
                    }
                } catch (Throwable t) {
                    Logger.LogWarning(t);
                }
            }

            return;
        }

        // finally, standard object

        String element_string = asString(element);
        // Avoids printing the class name twice when toString() already starts with it, as the
        // default Object.toString() does.
        if (element_string.startsWith(element_name)) {
            Logger.LogIt(diag_level,prefix+element_string);
        } else {
            Logger.LogIt(diag_level,prefix+element_name+": "+element_string);
        }
    }


    /** A method to convert an object to a string that can be logged.<br><br>
     * @param element the Object to convert
     * @return the string form of the object
     */
    public synchronized String asString(Object element) {

        if (element == null) { return("null"); }

        String retVal = "";
        Class aClass = element.getClass();

        // Nested arrays recurse here with the max_elements cap at every level but with no depth
        // limit.
        if (aClass.isArray()) {
            retVal = "[";
            int length = Array.getLength(element);

            String tail = "]";
            // With max_elements 2, an int array {1,2,3} becomes "[1 2...]".
            if ( (max_elements >= 0) && (length > max_elements) ) {
                length = max_elements;
                tail = "...]";
            }

            for (int i=0;i<length;i++) {
                if (i > 0) {
                    retVal = retVal + " ";
                }
                retVal = retVal + asString(Array.get(element,i));
            }
            retVal = retVal + tail;

        } else {
            // Strings are wrapped in double quotes, so abc prints as "abc".
            boolean fIsString = aClass.equals(String.class);

            if (fIsString) {
                retVal = "\"";
            }

            retVal = retVal + element.toString();

            if (fIsString) {
                retVal = retVal + "\"";
            }
        }

        return(retVal);
    }


    /**
     * Arrays are named by component type and length, e.g. a three-element String array gives
     * java.lang.String[3]. element must be non-null, and log() checks for null before calling
     * this.
     */
    public synchronized String getClassName(Object element) {

        String retVal;
        Class aClass = element.getClass();

        if (aClass.isArray()) {
            Class compClass = aClass.getComponentType();
            retVal = compClass.getName()+"["+Array.getLength(element)+"]";
        } else {
            retVal = aClass.getName();
        }

        return(retVal);
    }

};
