package com.lorsalix.mps;

import com.lorsalix.util.LocalizedText;
import com.lorsalix.util.LockManager;
import com.lorsalix.util.Logger;
import com.lorsalix.util.LoggerThread;
import com.lorsalix.util.Signaler;
import com.lorsalix.util.Utilities;
import com.lorsalix.util.XMLSupport;

import java.lang.reflect.Constructor;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 A node of the dispatch tree.  Wraps a processing module and passes
 the module's outputs along to its children.
*/
public class MPSDispatchNode extends Logger implements MPSDispatcher,
                                                       MPSDispatchSource,
                                                       MPSConstants
{
  public static final String version_string =
    "$Id: MPSDispatchNode.java,v 1.37 2007/03/14 14:48:30 jdoe Exp $";

  /**
   The default on_throwable actions:<br>
   terminate:MPSModuleTerminationException,log
  */
  public static final String DefaultOnThrowable =
    "terminate:MPSModuleTerminationException,log";

  public static final int DefaultQueueLimit = 100;

  /**
   * Queue waits wake at least every 900000 ms (15 minutes) and re-check their condition, so this
   * is a polling interval rather than a deadline.
   */
  public static final long DispatchQueueWait = 15 * 60 * 1000;

  /**
   * Default module lock wait of 300000 ms (5 minutes). A timeout drops the message and counts as
   * an exception.
   */
  public static final long DefaultLockTimeout = 5 * 60 * 1000;


  /**
   Module activity "idle".
  */
  public static final String ActivityIdle = "idle";

  /**
   Module activity "processing".
  */
  public static final String ActivityProcessing = "processing";

  /**
   Module activity "dispatching".
  */
  public static final String ActivityDispatching = "dispatching";


  /**
   Status "status".
  */
  public static final String StatusFieldStatus = "status";

  /**
   Status "dispatched".
  */
  public static final String StatusFieldDispatched = "dispatched";

  /**
   Status "received".
  */
  public static final String StatusFieldReceived = "received";

  /**
   Status "exceptions".
  */
  public static final String StatusFieldExceptions = "exceptions";


  /**
   * These fragments carry their own leading space or separator so toString and status can append
   * them directly.
   */
  protected static final String active_text =
    ' ' + LocalizedText.Get("active_text", "active");

  protected static final String add_failed_text =
    LocalizedText.Get("add_failed_text", "Add processing module failed") +
    ": ";

  protected static final String added_text =
    LocalizedText.Get("added_text", "Added processing module") + ": ";

  protected static final String bad_text =
    ' ' + LocalizedText.Get("bad_text", "bad");

  protected static final String class_text =
    ' ' + LocalizedText.Get("class_text", "class") + "=";

  protected static final String exceptions_text =
    ' ' + LocalizedText.Get("exceptions_text", "exceptions") + "=";

  protected static final String good_text =
    ' ' + LocalizedText.Get("good_text", "good");

  protected static final String kids_text =
    ' ' + LocalizedText.Get("kids_text", "children") + "=";

  protected static final String no_progress_text =
    ' ' + LocalizedText.Get("no_progress_text",
                            "Unable to locate progress logger by name") +
    ": ";

  protected static final String null_from_text =
    LocalizedText.Get("null_from_text", "Dispatched null message from") +
    ' ';

  protected static final String null_to_text =
    LocalizedText.Get("null_to_text", "Dispatched null message to") + ' ';

  protected static final String status_class_text =
    LocalizedText.Get("status_class_text", "process") + " (";

  protected static final String status_consumed_text =
    ' ' + LocalizedText.Get("status_consumed_text", "was consumed");

  protected static final String status_not_consumed_text =
    ' ' + LocalizedText.Get("status_not_consumed_text", "was not consumed");

  protected static final String status_count_text =
    ")\t" + LocalizedText.Get("status_count_text", "invoked count") + "=";

  protected static final String status_dispatched_text =
    ' ' + LocalizedText.Get("status_dispatched_text", "dispatched") + '=';

  protected static final String status_received_text =
    ' ' + LocalizedText.Get("status_received_text", "received") + '=';

  protected static final String terminated_text =
    ' ' + LocalizedText.Get("terminated_text", "terminated-by-throwable");


  /**
   This class is used, when threaded, for queue management.
  */
  private static class DispatchThread extends LoggerThread
  {
    private final MPSDispatchNode node;

    public DispatchThread(MPSDispatchNode node)
    {
      super(node.module_name);
      this.node = node;
      setPriority(node.thread_priority);
    }


    public String thread_status()
    {
      String retVal = ",activity=" + node.activity + ",received=" +
        node.received + ",dispatched=" + node.dispatched;

      if (node.exceptions != 0)
        retVal += ",exceptions=" + node.exceptions;

      return retVal + super.thread_status();
    }


    /**
     * Exits once the last parent has sent Finished, because internal_dispatch then removes that
     * parent.
     */
    public void run()
    {
      // Keep running as long as there are parents.
      while (node.numParents() > 0)
      {
        // Fetch a message if possible.
        Object to_dispatch = null;
        synchronized (node.dispatch_queue)
        {
          while (node.dispatch_queue.isEmpty())
            try { node.dispatch_queue.wait(DispatchQueueWait); }
            catch (InterruptedException ie) { /* ignore */ }

          if (node.dispatch_queue.size() > 0)
            to_dispatch = node.dispatch_queue.remove(0);

          // Feeders are woken only below queue_resume, which gives hysteresis. With the defaults,
          // a feeder blocked above 100 messages is normally released once the queue drains below
          // 50.
          if (node.dispatch_queue.size() < node.queue_resume)
          {
            // Notify the feeder that there is room again.
            node.dispatch_queue.notifyAll();
          }
        }

        // Processing happens outside the queue lock, so feeders can keep enqueuing meanwhile.
        if (to_dispatch != null)
        {
          // Process the message that we pulled from the queue.
          node.internal_dispatch(to_dispatch);
        }
      }

      // No parents left; nothing more to do.
      synchronized (node.dispatch_queue)
      {
        // This is cleared under the queue lock so that dispatch() sees null and starts a fresh
        // thread. It is cleared only if no newer thread has replaced this one.
        if (node.thread == this)
          node.thread = null;
      }
    }
  }

  private String activity;
  private Vector children = new Vector();
  private Object[] children_list = null;
  private Vector dispatch_queue = null;
  private long dispatched = 0;
  private int dispatched_log = 0;
  private int dispatched_log_num = 0;
  private long exceptions = 0;
  private long lock_timeout = DefaultLockTimeout;
  private MPSProcessProxy module = null;
  private LockManager module_lock = null;
  private String module_name;
  private MPSProcessProxy module_was;
  private Vector parents;
  private MPSProgressLogger progress;
  private int queue_limit;
  private int queue_resume;
  private long received;
  private int received_log;
  private int received_log_num;
  private DispatchThread thread;
  private int thread_priority;
  private MPSThrownActions thrown_actions;


  /**
   * The queue defaults apply until instantiate reads the "thread" attributes. queue_resume starts
   * at 50.
   */
  public MPSDispatchNode(String name)
  {
    module_name = name;
    module_was = null;
    parents = new Vector();
    queue_limit = DefaultQueueLimit;
    queue_resume = queue_limit / 2;
    received = 0;
    received_log = 0;
    received_log_num = 0;
    thread = null;
    thread_priority = Thread.NORM_PRIORITY;
    thrown_actions = null;
  }


  /**
   * The static constructor exception is reset first, so anything found there afterwards belongs to
   * this construction.
   */
  public synchronized void instantiate(Class moduleClass,
                                       Constructor moduleConstructor,
                                       Node moduleNode)
  {
    // Attempt to create an instance of the business logic.
    MPSProcessProxy._ConstructorException = null;
    module = new MPSProcessProxy(moduleConstructor, moduleNode);

    module_lock = new LockManager(module);

    lock_timeout = XMLSupport.GetLongAttribute(moduleNode, "lock_timeout",
                                               DefaultLockTimeout, 0,
                                               Long.MAX_VALUE);

    dispatched_log =
      (int)(XMLSupport.GetLongAttribute(moduleNode, "progress_report_out",
                                        0, 0, Integer.MAX_VALUE));

    received_log =
      (int)(XMLSupport.GetLongAttribute(moduleNode, "progress_report_in",
                                        0, 0, Integer.MAX_VALUE));

    if (dispatched_log > 0 || received_log > 0)
    {
      String logger_name =
        XMLSupport.GetAttribute(moduleNode, "progress_report_to");

      // If the logger name is unknown, both intervals are zeroed. That keeps progress from being
      // used while it is null in internal_dispatch and send_to_kids.
      progress = MPSProgressLogger.GetByName(logger_name);

      if (progress == null)
      {
        logError(no_progress_text + logger_name);
        dispatched_log = 0;
        received_log = 0;
      }
    }

    // Are we successful?
    if (module.isActive())
    {
      // Success!
      logInformative(added_text + module_name + class_text + moduleClass);
      module.setActive(true);

      // Provide business logic with it's name.
      Utilities.SetMemberValue(module.getModule(),
                               "MPSModule_name", module_name);

      // Are we using internal threads?
      boolean do_thread = XMLSupport.GetBoolAttribute(moduleNode, "thread",
                                                      false);

      if (do_thread)
        dispatch_queue = new Vector();

      if (dispatch_queue != null)
      {
        thread_priority =
          (int)(XMLSupport.GetLongAttribute(moduleNode, "thread_priority",
                                            Thread.NORM_PRIORITY,
                                            Thread.MIN_PRIORITY,
                                            Thread.MAX_PRIORITY));

        // The limit is at least 2. The resume level must stay below the limit, or a feeder waiting
        // on the queue would never be woken by the drain. The resume level defaults to half the
        // limit.
        queue_limit =
          (int)XMLSupport.GetLongAttribute(moduleNode, "thread_queue_limit",
                                           DefaultQueueLimit, 2,
                                           Integer.MAX_VALUE);

        queue_resume =
          (int)XMLSupport.GetLongAttribute(moduleNode, "thread_queue_resume",
                                           queue_limit / 2, 0,
                                           queue_limit - 1);
      }

      String on_throwable =
        XMLSupport.GetAttribute(moduleNode, "on_throwable");

      if (on_throwable == null)
      {
        // Nothing specified, simply use the default.
        on_throwable = DefaultOnThrowable;
      }
      else if (on_throwable.charAt(0) == '+')
      {
        // Something specified, append it to the default, so its entries replace the default's.
        on_throwable = DefaultOnThrowable + "," +
                       on_throwable.substring(1);
      }

      thrown_actions = new MPSThrownActions(on_throwable);
    }
    else
    {
      logError(add_failed_text + module_name + class_text + moduleClass);

      if (MPSProcessProxy._ConstructorException != null)
        logError(MPSProcessProxy._ConstructorException);

      // The constructor exception and the module's last exception can be the same object; it is
      // logged only once.
      Exception e = module.lastException();

      // Make sure we are not logging the same exception twice.
      if (e != null && e != MPSProcessProxy._ConstructorException)
        logError(e);
    }
  }


  public synchronized MPSProcessProxy get_module()
  {
    return module;
  }


  /**
   * After an on_throwable termination, module is null and module_was keeps the old proxy, so
   * status output can still describe it.
   */
  public synchronized MPSProcessProxy get_module_is_was()
  {
    return    (module != null) ? module  :  module_was;
  }


  /**
   Locks the module, waiting up to lock_timeout.  Returns false if there
   is no module or the lock timed out.
  */
  public boolean get_module_lock()
  {
    // This method is not synchronized on the node. It blocks up to lock_timeout, and each timeout
    // increments exceptions.
    boolean retVal = false;

    if (get_module() != null)
    {
      if (!module_lock.lock(lock_timeout))
      {
        // Lock timed out!
        ++exceptions;
        logSignificant(
          new Throwable("Lock timeout: " + lock_timeout), this,
          "Lock holder: " + module_lock.lockedBy());
      }
      else
        retVal = true;
    }

    return retVal;
  }


  /**
   * Returns false when there is no module, and also when the lock times out.
   */
  public boolean isActive()
  {
    boolean retVal = false;

    if (get_module_lock())
    {
      try
      {
        retVal = module.isActive();
      }
      finally
      {
        module_lock.unlock();
      }
    }

    return retVal;
  }


  //------------------------------------------------------------
  // Child management methods
  //------------------------------------------------------------
  public void addChild(MPSDispatchNode child)
  {
    if (child != null)
    {
      synchronized (children)
      {
        if (!children.contains(child))
        {
          children.add(child);
          children_list = null;
        }

        // The child is re-registered even if already present. addParent ignores duplicates and
        // never calls back, so no recursion occurs.
        child.addParent(this);
      }
    }
  }


  public int numChildren()
  {
    int retVal;

    synchronized (children)
    {
      retVal = children.size();
    }

    return retVal;
  }


  //------------------------------------------------------------
  // MPSDispatchSource interface methods
  //------------------------------------------------------------
  public void delDispatcher(MPSDispatcher dispatcher)
  {
    synchronized (children)
    {
      if (children.remove(dispatcher))
        children_list = null;
    }
  }

  public MPSDispatchNode getChild(int index)
  {
    MPSDispatchNode retVal;

    synchronized (children)
    {
      retVal = (MPSDispatchNode)children.get(index);
    }

    return retVal;
  }


  /**
   * The cached array is shared by all callers and rebuilt only after a change. In-flight sends
   * iterate a stable snapshot while children are added or removed.
   */
  public Object[] getChildren()
  {
    Object[] retVal;

    synchronized (children)
    {
      if (children_list == null)
        children_list = children.toArray();

      retVal = children_list;
    }

    return retVal;
  }


  public String toString()
  {
    Object for_what = this;
    boolean is_good = false;
    MPSProcessProxy mpp = get_module_is_was();

    if (mpp != null)
    {
      Object instance = mpp.getModule();

      if (instance != null)
        for_what = instance;

      is_good = mpp.isGood();
    }

    String retVal =
      for_what.getClass().getName() + "(" + module_name;

    if (is_good)
      retVal += good_text;
    else
      retVal += bad_text;

    // isActive takes the module lock, so toString can block for up to lock_timeout.
    if (isActive())
      retVal += active_text;

    if (module_was != null)
      retVal += terminated_text;

    if (exceptions > 0)
      retVal += exceptions_text + exceptions;

    int nkids = numChildren();

    if (nkids > 0)
      retVal += kids_text + nkids;

    retVal += ")";

    return retVal;
  }


  /**
   * Unknown keys return null. "member:"/"method:" keys also return null once the module has been
   * detached, since only module is consulted, not module_was.
   */
  public Object status_field(String key)
  {
    Object ret_val = null;

    if (key.equals(StatusFieldStatus))
      ret_val = status();
    else if (key.equals(StatusFieldDispatched))
      ret_val = new Long(dispatched);
    else if (key.equals(StatusFieldReceived))
      ret_val = new Long(received);
    else if (key.equals(StatusFieldExceptions))
      ret_val = new Long(exceptions);
    else if (key.startsWith(StatusFieldMember))
    {
      Object instance = get_module_instance();
      String member = key.substring(StatusFieldMember.length());

      if (instance != null)
        ret_val = Utilities.GetMemberValue(instance, member);
    }
    else if (key.startsWith(StatusFieldMethod))
    {
      Object instance = get_module_instance();
      String method = key.substring(StatusFieldMethod.length());

      if (instance != null)
        ret_val = Utilities.GetMethodValue(instance, method);
    }

    return ret_val;
  }


  public Object get_module_instance()
  {
    Object ret_val = null;

    if (module != null)
      ret_val = module.getModule();

    return ret_val;
  }


  public String status()
  {
    String retVal = toString();

    if (received > 0)
      retVal += status_received_text + received;

    if (dispatched > 0)
      retVal += status_dispatched_text + dispatched;

    return retVal;
  }


  public void log_status(int diag_level)
  {
    log_status(diag_level, "");
  }


  public synchronized void log_status(int diag_level, String prefix)
  {
    Hashtable stats = null;

    if (module != null)
      stats = module.getStatistics();
    else if (module_was != null)
      stats = module_was.getStatistics();

    if (stats == null)
      return;

    Set setIn = stats.entrySet();

    Iterator iter = setIn.iterator();

    while (iter.hasNext())
    {
      Map.Entry entry = (Map.Entry)iter.next();

      // Each statistics entry maps an argument Class to {Integer invocation count, Boolean
      // consumed}.
      Class arg_class = (Class)entry.getKey();
      Object[] value = (Object[])entry.getValue();
      int count = ((Integer)(value[0])).intValue();
      boolean wasConsumed = value[1] == Boolean.TRUE;
      String consumed =
        wasConsumed ? status_consumed_text : status_not_consumed_text;

      log(diag_level, prefix + status_class_text + arg_class.getName() +
                      status_count_text + count + consumed);
    }
  }


  /**
   Returns the name of the node.

   @return
     The name of the node.
  */
  public String getName()
  {
    return module_name;
  }


  //------------------------------------------------------------
  // Parent management methods
  //------------------------------------------------------------
  public Vector getParents()
  {
    return parents;
  }


  public int numParents()
  {
    int retVal;

    synchronized (parents)
    {
      retVal = parents.size();
    }

    return retVal;
  }


  public void addParent(MPSDispatchSource parent)
  {
    // CAUTION!  NEVER call parent.addChild() here!
    if (parent != null)
    {
      synchronized (parents)
      {
        if (!parents.contains(parent))
          parents.add(parent);
      }
    }
  }


  public void delParent(Object parent)
  {
    synchronized (parents)
    {
      parents.remove(parent);
    }
  }


  /**
   Removes this node from all of its parents.
  */
  public synchronized void removeFromParents()
  {
    // Each parent's delDispatcher removes this node from that parent's children, completing the
    // unlink from both sides.
    synchronized (parents)
    {
      // Remove this from all parents that it has.
      while (!parents.isEmpty())
      {
        MPSDispatchSource parent =
          (MPSDispatchSource)(parents.remove(0));

        parent.delDispatcher(this);
      }
    }
  }


  //------------------------------------------------------------
  // Message dispatch methods
  //------------------------------------------------------------
  public void dispatch(Object message)
  {
    // Don't allow null messages.
    if (message == null)
    {
      logError(new Exception(null_to_text + module_name));
      return;
    }

    // Are we threading?
    if (dispatch_queue == null)
    {
      // Send the message to all kids.
      internal_dispatch(message);
    }
    else
    {
      // Threaded; queue the message...
      // carefully...
      synchronized (dispatch_queue)
      {
        // Add the message to the queue.
        dispatch_queue.add(message);

        // Are we running?
        if (thread == null)
        {
          // Nope.
          // Create a thread for ourself.
          thread = new DispatchThread(this);
          // The thread is started lazily on the first queued message, or again after a previous
          // thread has exited.
          thread.start();
        }

        // Be nice to the parents by limiting our consumption.
        boolean first = true;

        // This is back-pressure: the caller blocks while more than queue_limit messages are
        // waiting. wait() releases the monitor so the dispatch thread can drain the queue.
        while (dispatch_queue.size() > queue_limit)
        {
          try
          {
            if (first)
            {
              logInformative("Queue limit reached: ", Thread.currentThread());
              first = false;
            }
            dispatch_queue.wait(DispatchQueueWait);
          }
          catch (InterruptedException ie) { /* ignore */ }
        }

        if (!first)
          logInformative("Queue restored: ", Thread.currentThread());

        // Notify the spawned thread that there is something to do.
        dispatch_queue.notifyAll();
      }
    }
  }


  protected int queued_messages()
  {
    if (dispatch_queue != null)
      synchronized (dispatch_queue)
      {
        return dispatch_queue.size();
      }

    return 0;
  }


  protected void internal_dispatch(Object message)
  {
    // We received a message.
    synchronized (this)
    {
      // Finished signals are counted as received too.
      ++received;

      if (received_log > 0 && ++received_log_num >= received_log)
      {
        progress.progress_report_in(received, received_log, module_name,
                                    this);

        received_log_num = 0;
      }
    }

    // Special Case: is this a Finished from one of our parents?
    if (message instanceof MPSSignal_Finished)
    {
      MPSSignal_Finished finito = (MPSSignal_Finished)message;
      Object who_from = finito.source;

      // Forget the parent that has finished.
      delParent(who_from);

      // Still have some parents left?
      if (numParents() > 0)
      {
        // Yes.  Wait for the remaining parents to finish.
        return;
      }

      // This is the last parent to be finished.
      // Send a new finito of our own to our children.
      message = new MPSSignal_Finished(this);
    }

    // CAUTION: while we wait for the lock, it could be suddenly taken away...
    // ...and...
    //   1.  We could suddenly be terminated due to exceptions...
    //       ...if that's the case here then we need to NOT send...
    //       ...these outputs...
    //   2.  We could suddenly be finished...
    //       ...such that the module could become null.
    Vector outputs = null;

    // Do we have a module?
    if (get_module() == null)
    {
      // Nope.  Send the message directly to our kids.
      send_to_kids(message);
      return;
    }

    // Does the module exist and is it we locked first?
    if (!get_module_lock())
      return;

    // We have it.
    try
    {
      // Active?
      if (!module.isActive())
      {
        // Nope.  Do nothing... except pass along finito.
        if (message instanceof MPSSignal_Finished)
          send_to_kids(message);

        // An inactive module still lets Finished through so children can shut down.
        return;
      }

      // Catch anything thrown while processing.
      try
      {
        activity = ActivityProcessing;
        // Send the message to the module.
        outputs = module.process(message);
      }
      catch (Throwable t)
      {
        synchronized (this)
        {
          ++exceptions;
        }

        // Log the problem.
        String action = MPSThrownActions.GetAction(thrown_actions, t);

        // Actions are compared by reference, so GetAction must return these same MTA_ constants.
        // "ignore" does nothing, "log" only logs, "exit" ends the JVM with status 1, and the other
        // actions detach the module.
        if (action != MPSThrownActions.MTA_ignore)
        {
          logError(t);

          if (action != MPSThrownActions.MTA_log)
          {
            logError(this + " on_throwable action: " + action);

            if (action == MPSThrownActions.MTA_exit)
              System.exit(1);

            synchronized (this)
            {
              // module_lock is kept, so the unlock in the outer finally still works after the
              // module is detached.
              module_was = module;
              module = null;
            }

            // "pass" leaves the node in the tree, so later messages go straight to the children.
            // Other actions also finish the children and unlink from the parents.
            if (action != MPSThrownActions.MTA_pass)
            {
              // Cause the finished signature operations to take place.
              // This is a special case where we are sending a Finished to...
              // ...all children, when it was not sent to us.
              send_to_kids(new MPSSignal_Finished(this));

              removeFromParents();

              if (action == MPSThrownActions.MTA_shutdown)
                Signaler.DispatchSignal(SIG_Shutdown, this);
            }
          }
        }
      }
      finally
      {
        activity = ActivityIdle;
      }
    }
    finally
    {
      // Release the lock.
      module_lock.unlock();
    }

    // Check if results are valid.
    if (outputs != null)
    {
      // Yes.  Pass them along.
      int num_out = outputs.size();

      // Forwarding stops as soon as the node turns inactive, for instance when a concurrent
      // Finished has been handled.
      for (int i = 0; i < num_out && isActive(); i++)
      {
        Object result = outputs.set(i, null);		// let GC work.
        send_to_kids(result);
      }
    }

    // Pass the finito along while still active.
    if ((message instanceof MPSSignal_Finished) && isActive())
      send_to_kids(message);
  }


  private void send_to_kids(Object message)
  {
    activity = ActivityDispatching;

    try
    {
      send_to_kids_internal(message);
    }
    finally
    {
      activity = ActivityIdle;
    }
  }

  private void send_to_kids_internal(Object message)
  {
    // Don't allow null messages.
    if (message == null)
    {
      logError(new Exception(null_from_text + module_name));
      return;
    }

    // Send the message to each child.
    Object[] kids = getChildren();

    if (kids.length > 0)
    {
      // Reporting?
      boolean report_out = false;

      synchronized (this)
      {
        // This counts once per message, not once per child, and only when there are children to
        // receive it.
        ++dispatched;

        if (dispatched_log > 0 && ++dispatched_log_num >= dispatched_log)
        {
          report_out = true;
          dispatched_log_num = 0;
        }
      }

      if (report_out)
      {
        progress.progress_report_out(dispatched, dispatched_log, module_name,
                                     this);
      }
    }

    for (int i = 0; i < kids.length; i++)
    {
      MPSDispatchNode child = (MPSDispatchNode)(kids[i]);

      child.dispatch(message);
    }
    // Are we being terminated?
    if ((message instanceof MPSSignal_Finished) && isActive())
    {
      // After Finished has gone out, the module is marked inactive so later messages are not
      // processed.
      if (get_module_lock())
      {
        try
        {
          // Yes.
          // Mark the node as no-longer-active.
          module.setActive(false);
        }
        finally
        {
          module_lock.unlock();
        }
      }
    }
  }
}
