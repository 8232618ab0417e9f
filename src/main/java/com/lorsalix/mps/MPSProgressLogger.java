/*
 * Logs progress reports sent to it by other modules and keeps every instance in a shared static
 * registry so loggers can be found by name. The constructor registers each new logger, and
 * GetByName searches that registry under the same lock. Each report measures two times: the time
 * since the previous report in the same direction (input and output have separate clocks) and the
 * time since the logger was created. Both are formatted by delta_time and written at the
 * significant level.
 */
package com.lorsalix.mps;

import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.Logger;

import java.util.Date;
import java.util.Vector;

/** Can be setup as the optional report-to module of
    other modules, to log the from progress_report_* method
    calls.  The invocation interface is (long message count),
    (int interval), (String what name), (Object what).
*/

public class MPSProgressLogger 
{
///////////////////////////////////////////
// class definitions
///////////////////////////////////////////

  public static final String version_string =
  "$Id: MPSProgressLogger.java,v 1.6 2007/02/08 22:10:48 jdoe Exp $";

///////////////////////////////////////////
// static member variables
///////////////////////////////////////////

  private static Vector ActiveLoggers =
     new Vector();

  /**
   * Each label is looked up by key, with the English text as the fallback. The padding spaces let
   * the labels be joined straight into one sentence.
   */
  protected static final String interval_text = " " + LocalizedText.Get("interval_text", "interval time") + ": ";
  protected static final String elapsed_text = " " + LocalizedText.Get("elapsed_text", "elapsed time") + ": ";
  protected static final String millisecs_text = " " + LocalizedText.Get("millisecs_text", "milliseconds");
  protected static final String progress_in_text = " " + LocalizedText.Get("progress_in_text", "input messages to") + " ";
  protected static final String progress_out_text = " " + LocalizedText.Get("progress_out_text", "output messages from") + " ";
  protected static final String saw_text = LocalizedText.Get("saw_text", "Saw") + " ";
  protected static final String seconds_text = " " + LocalizedText.Get("seconds_text", "seconds");

///////////////////////////////////////////
// instance member variables
///////////////////////////////////////////

  // init variables
    private String name;

  // process variables
    private Date timeLastIn;
    /**
     * Starts as the same Date object as timeLastIn. Both fields are only ever replaced, never
     * changed in place, so sharing the object does not link the two clocks.
     */
    private Date timeLastOut;
    private long timeStart;

///////////////////////////////////////////
// static member functions
///////////////////////////////////////////

  public static MPSProgressLogger GetByName(String name)
  {
    // Locks the same Vector that the constructor locks while adding, so a lookup never sees the
    // registry change partway through.
    synchronized(ActiveLoggers)
    {
      int num = ActiveLoggers.size();

      if (name != null)
      {
        // Searches from the most recently registered logger backwards, so if two loggers share a
        // name, the newest one is returned.
        while(num-- > 0)
        {
          MPSProgressLogger logger = (MPSProgressLogger) ActiveLoggers.get(num);
          if (name.equals(logger.name))
          {
            return logger;
          }
        }
        // A name that matches nothing gives null; only a null name can lead to a new logger being
        // created.
        return null;
      }
      else if (num <= 0)
        return new MPSProgressLogger();
      else
        return (MPSProgressLogger) ActiveLoggers.lastElement();
    }
  }

///////////////////////////////////////////
// constructor
///////////////////////////////////////////

  public MPSProgressLogger()
  {
    this(null);
  }

  public MPSProgressLogger(String name)
  {
    this.name = name;
    timeLastIn = new Date();
    timeLastOut = timeLastIn;
    timeStart = timeLastIn.getTime();
    synchronized(ActiveLoggers)
    {
      ActiveLoggers.add(this);

      // The default name uses the registry size after the add, so the first unnamed logger in an
      // empty registry becomes "ProgressLogger1".
      if (this.name == null)
        this.name = "ProgressLogger" + ActiveLoggers.size();
    }
  }

///////////////////////////////////////////
// actions
///////////////////////////////////////////
  public synchronized String getName()
  {
    return name;
  }

  public synchronized void progress_report_in(long count, int interval, String what_name, Object what)
  {
    Date timeNow = new Date();
    // Measured from the previous input report, or from construction if there has been none.
    long delta_t = timeNow.getTime() - timeLastIn.getTime();
    long elapsed_t = timeNow.getTime() - timeStart;
    timeLastIn = timeNow;
    log(saw_text + count + progress_in_text + what_name + 
         interval_string(delta_t, interval) + 
         elapsed_string(elapsed_t, interval));
  }

  public synchronized void progress_report_out(long count, int interval, String what_name, Object what)
  {
    Date timeNow = new Date();
    long delta_t = timeNow.getTime() - timeLastOut.getTime();
    long elapsed_t = timeNow.getTime() - timeStart;
    timeLastOut = timeNow;
    log(saw_text + count + progress_out_text + what_name + 
        interval_string(delta_t, interval) + 
        elapsed_string(elapsed_t, interval));
  }

  public synchronized String interval_string(long millisec, int interval)
  {
    return delta_time(millisec, interval, interval_text);
  }

  public synchronized String elapsed_string(long millisec, int interval)
  {
    return delta_time(millisec, interval, elapsed_text);
  }

  /** Converts milliseconds to seconds if past 10 sec
      to minimize grammar problems
  */
  public synchronized String delta_time(long millisec, int interval, String prefix)
  {
    // Times under ten seconds are shown as raw milliseconds, for example 9999 gives "9999
    // milliseconds".
    if (millisec < 10000)
      return prefix + millisec + millisecs_text;

    String retVal = prefix;
    // Rounds to the nearest second: 10499 gives 10 and 10500 gives 11.
    long tseconds = (millisec + 500) / 1000;
    int seconds = (int) (tseconds % 60);
    String append = seconds_text;

    // Once there are minutes, the result uses clock form with no unit. For example, 3725000 ms
    // gives 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as "1:02:05". 75000 ms gives
    // "1:15".
    if (tseconds >= 60)
    {
      int minutes = (int) ((tseconds / 60) % 60);

      if (tseconds >= 3600)
      {
        long hours = (tseconds / 3600);

        if (minutes < 10)
          retVal += hours + ":0";
        else
          retVal += hours + ":";
      }
      if (seconds < 10)
        retVal += minutes + ":0";

      else
        retVal += minutes + ":";
      append = "";
    }

    return retVal + seconds + append;
  }

  /** Just uses the significant logging level
      for the log.
  */
  public synchronized void log(String message)
  {
    // Every report goes through this one method, so overriding it changes where all progress text
    // is sent.
    Logger.LogSignificant(message);
  }

} // End class
