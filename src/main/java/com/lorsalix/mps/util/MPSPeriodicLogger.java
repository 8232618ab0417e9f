package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSModule;
import com.lorsalix.mps.MPSRetObjInterface;
import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.mps.MPSSignal;
import com.lorsalix.util.PeriodicLogger;
import com.lorsalix.util.Utilities;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * a logger that appends within specific time intervals, as specified by something like
 * below,<br>
 * &lt;<b>Service-Module</b> class="com.lorsalix.mps.util.MPSPeriodicLogger" name="some_service_name"<br>
 * <tab>&lt;filename&gt;somefile.log&lt;/filename&gt;<br>
 * &lt;/<b>Service-Module</b>&gt;
 * 
 * @see com.lorsalix.mps.MPSModule
 *
 */
public class MPSPeriodicLogger extends MPSModule implements MPSRetObjInterface
{

  public static final String	version_string =
    "$Id: MPSPeriodicLogger.java,v 1.7 2007/02/08 22:10:48 devuser2 Exp $";

  /**
   * Attribute on the module's spec element naming the service that supplies the PeriodicLogger.
   */
  private static final String _STR_LOGGER = "logger";

  public static final String filename_XMLTag   = "filename";
  public static final String filename_text     = "Specifies the output log file.  Required.";

  public static final String appendWithin_XMLTag   = "appendWithin";
  public static final long   appendWithin_min      = 0;
  public static final String appendWithin_text     =
    "Specifies the interval (period) between signals, "
    + " in milliseconds.  Optional.  Minimum value is "
    + appendWithin_min
    + ".";

  public static final String dateFormatStr_XMLTag  = "dateFormat";
  public static final String dateFormatStr_text    =
    "Specifies the optional date format.";

  private String _moduleName;

  /**
   * Helper designed to simplify any child handler options searching.
   */
  public class LoggerSpecs
  {
    /** the logger used */
    public PeriodicLogger logger      = null;

    /** the option specifications obtained from child handlers */
    public String[]       actionSpecs = null;

    /** 
     * Default constructor.
     */
    private LoggerSpecs()
    {
    }

    /** 
     * Returns a filled <code>LoggerSpecs</code> using the payload <b>Node</b> child handler
     * specifications.
     */
    LoggerSpecs(MPSSignal signal, String moduleName)
    {
      //---------------------------------------------------------------------------
      // use payload to determine child options;
      //---------------------------------------------------------------------------
      if (
        (signal.payload != null) &&
        (signal.payload instanceof Node)
      )
      {
        // The payload must be an Element, since it is cast below.
        Node payload = (Node)signal.payload;

        //-------------------------------------------------------------------------
        // should have "<moduleName _STR_LOGGER ...'>" attribute
        //-------------------------------------------------------------------------
        NodeList specs = ((Element)payload).getElementsByTagName(moduleName);
        // Only the first element named after the module is used.
        if (specs != null && specs.getLength() > 0)
        {
          Element mySpec = (Element)specs.item(0);

          String loggerStr = mySpec.getAttribute(_STR_LOGGER).trim();
          if (loggerStr.length() > 0)
          {
            //-----------------------------------------------------------------------
            // let's see if we can find a handler
            //-----------------------------------------------------------------------
            Object service = MPSServiceProxy.GetServiceModule(loggerStr);
            // The service counts only if its getObject result is a PeriodicLogger. Otherwise
            // logger stays null and the static factory returns null.
            if (service != null && service instanceof MPSRetObjInterface)
            {
              MPSRetObjInterface retObjInt = (MPSRetObjInterface)service;

              Object retObj = retObjInt.getObject();
              if (retObj != null && retObj instanceof PeriodicLogger)
              {
                logger = (PeriodicLogger)retObj;
              }
            }
          }

          //-----------------------------------------------------------------------
          // get any action specs
          //-----------------------------------------------------------------------
          actionSpecs = MPSSignalHandler.ActionSpecs(signal, moduleName).actionSpecs;
        }
      }
    }

    /**
     * Same as <code>hasAction(actionStr, true)</code>.
     *
     * @see com.lorsalix.util.Utilities#FindInList
     */
    public boolean hasAction(String actionStr)
    {
      return hasAction(actionStr, true);
    }

    /** 
     * Returns true if this <code>actionStr</code> is found, using <code>fIgnoreCase</code> as
     * the search criteria.
     * 
     * @param actionStr
     *   the property string
     * @param fIgnoreCase
     *   if true then search is case-insensitive; otherwise it is case-sensitive
     *   
     * @see com.lorsalix.util.Utilities#FindInList
     */
    public boolean hasAction(String actionStr, boolean fIgnoreCase)
    {
      // A result of -1 means the action was not found.
      return Utilities.FindInList(actionSpecs, actionStr, fIgnoreCase) != -1;
    }
  }

  private boolean _fIsGood = true;

  /**
   * filename, appendWithin and dateFormatStr are checked only after processInitNode runs.
   */
  public String filename;

  public long appendWithin;

  public String dateFormatStr;

  private PeriodicLogger _logger;

  /**
   * Used only to create <code>LoggerSpecs</code> helpers.
   *
   */
  private MPSPeriodicLogger()
  {
  }

  /**
   * <b>IMPORTANT</b>: Requires a non-null <code>aNode</code>.
   * <p>
   * Constructor for logger instances.
   *
   * @param aNode
   *   A Node with the following fields;
   *   <ul>
   *     <li> <tt>&lt;filename&gt;mylogfile.log&lt;/filename&gt;</tt> required file name
   *     </li>
   *     <li> <tt>&lt;appendWithin&gt;400&lt;/appendWithin&gt;</tt> optional time interval/period
   *       in milliseconds
   *     </li>
   *     <li> <tt>&lt;dateFormat&gt;yyyy.MM.dd G 'at' HH:mm:ss vvv&lt;/dateFormat&gt;</tt>
   *       optional date format
   *     </li>
   *   </ul>
   */
  public MPSPeriodicLogger(Node aNode)
  {
    // This is read before processInitNode so error messages can name the module. aNode must be an
    // Element.
    _moduleName = ((Element)aNode).getAttribute("name");

    //---------------------------------------------------------------------------
    // get module initialization
    //---------------------------------------------------------------------------
    super.processInitNode(aNode);

    //---------------------------------------------------------------------------
    // make sure we have a filename
    //---------------------------------------------------------------------------
    if (filename == null)
    {
      _fIsGood = false;
      logError(_moduleName + ": missing \"" + filename_XMLTag + "\"");
    }

    //---------------------------------------------------------------------------
    // use the date format if declared, otherwise none
    //---------------------------------------------------------------------------
    DateFormat dateFormat;
    if (dateFormatStr != null)
    {
      // SimpleDateFormat throws IllegalArgumentException for an invalid pattern, and nothing here
      // catches it.
      dateFormat = new SimpleDateFormat(dateFormatStr);
    }
    else
    {
      dateFormat = null;
    }

    //---------------------------------------------------------------------------
    // now initialize logger
    //---------------------------------------------------------------------------
    _logger = new PeriodicLogger(filename, appendWithin, dateFormat);
    // The logger is built even when filename is missing. isGood reflects both checks.
    if (!_logger.isGood())
    {
      _fIsGood = false;
      logError(
        _moduleName + ": could not create logger for file \"" + filename + "\""
      );
    }
  }

  /** 
   * Returns a fully initialized <code>LoggerSpecs</code> helper needed by all child handlers
   * supporting the {@link PeriodicLogger} XML service tag.
   * <p>
   * Returns null if no such logger is found.
   */
  public static LoggerSpecs LoggerSpecs(MPSSignal signal, String moduleName)
  {
    // LoggerSpecs is a non-static inner class, so a throwaway MPSPeriodicLogger from the private
    // constructor serves as its enclosing instance. The method and the class share a name; new
    // here refers to the class.
    LoggerSpecs retObj = new MPSPeriodicLogger().new LoggerSpecs(signal, moduleName);
    // Every successful lookup calls reset_file on the shared logger, so each call repeats that
    // reset.
    if (retObj.logger == null)
    {
      retObj = null;
    }
    else
    {
      //---------------------------------------------------------------------------
      // reset the logger's file
      //---------------------------------------------------------------------------
      retObj.logger.reset_file();
    }

    return retObj;
  }

  /**
   * Returns true if the constructor succeeded.
   *
   * @see #MPSPeriodicLogger
   */
  public boolean isGood()
  {
    // Both the base module state and this constructor's checks must hold.
    return super.isGood() && _fIsGood;
  }

  public Object getObject()
  {
    // LoggerSpecs finds this logger through getObject, so this must stay the PeriodicLogger
    // itself.
    return _logger;
  }
}
