/*
 * Interface of shared string constants for MPS command and message handling: signal and CIS
 * keywords, process module policy names, status keywords and switch names. It also holds a release
 * number and the platform line separator. A class that implements it can use these names
 * unqualified.
 */
package com.lorsalix.mps;

/**
  * A class that contains MPS specific constants used for command and
  * message processing.
  */
public interface MPSConstants
{
   public static final String version_string =
      "$Id: MPSConstants.java,v 1.9 2007/03/08 18:50:41 builder Exp $";

   public static final String ReleaseNumber = "0.8";

   public static final String TrueString = "true";

   /**
    * Read once, when the interface is initialised; for example "\n" on Unix-like systems and
    * "\r\n" on Windows.
    */
   public static final String NL =
      System.getProperty("line.separator");

   /**
    * The Signal keyword substitution constants
    */
   public static final String SIG_Info = "info";
   /**
    * A regular expression that matches "info" and any text starting with it, such as "info all";
    * the status template works the same way for "status".
    */
   public static final String SIG_Info_template = "^info.*";
      /**
       * Shutdown has no template form; only info and status have one.
       */
      public static final String SIG_Shutdown = "shutdown";
      public static final String SIG_Status = "status";
      public static final String SIG_Status_template = "^status.*";

      /**
     * The CIS keyword constants
    */
   public static final String CIS_begin = "begin";
      public static final String CIS_terminate = "terminate";
   public static final String CIS_suspend = "suspend";

      /**
       * The PMP (process module policy) names
       */
      public static final String PMP_terminal = "terminal";
      public static final String PMP_disabledPassThrough =
         "disabledPassThrough";
      public static final String PMP_errorPassThrough =
         "errorPassThrough";

      /**
     * The default PMP name
    */
      public static final String PMP_default = PMP_terminal;

   /**
     * The list of available PMP names
    */
   public static final String[] PMPList =
   {
      PMP_terminal,
      PMP_disabledPassThrough,
      PMP_errorPassThrough
   };
   
      /**
     * Status keywords
    */
      public static final String Status_all = "all";
      public static final String Status_mps = "mps";
   public static final String Status_input = "input";
      public static final String Status_tree = "tree";

      /**
       * Holds the same four keywords as the Status_ constants, in that order, so a new status
       * keyword has to be added in both places.
       */
      public static final String[] StatusList =
      {
         Status_all,
         Status_mps,
         Status_input,
         Status_tree
      };
   
      
    
      
   /**
    * Switch names grouped by prefix: err for error-log settings, sig for signal sources and xml
    * for XML property options.
    */
   public static final String Error_switch = "err";
   public static final String ErrorClassLevel_switch = "errClassLevel";
   public static final String ErrorDateFmt_switch = "errDateFmt";
   public static final String ErrorLevel_switch = "errLevel";
   public static final String ErrorPackageLevel_switch = "errPackageLevel";
   public static final String ErrorThread_switch = "errThread";
   public static final String ErrorTrace_switch = "errTrace";
   public static final String GUI_switch = "gui";
   public static final String GUIConfig_switch = "guiConfig";
   public static final String HealthMonitor_switch = "healthMonitor";
   public static final String ProcModPolicy_switch = "procModPolicy";
   public static final String SigSrcFile_switch = "sigFile";
   public static final String SigSrcHost_switch = "sigHost";
   public static final String SigSrcSocket_switch = "sigSocket";
   public static final String SigSrcListen_switch = "sigListen";
   public static final String ThreadLogger_switch = "threadLogger";
   public static final String XML_switch = "xml";
   public static final String XML_props_switch = "xmlProps";
   public static final String XML_props_save_switch = "xmlPropsSave";
   public static final String Help_switch = "help";
   public static final String Command_switch = "command";
}
