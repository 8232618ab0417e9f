package com.lorsalix.mps;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.w3c.dom.Node;

/**  
  MPSProcessProxy is a invocation proxy of a Process module object to
  provide greater control over it.
*/
public class MPSProcessProxy
       extends MPSModuleProxy
{
///////////////////////////////////////////
// class definitions
///////////////////////////////////////////

  public static final String version_string =
  "$Id: MPSProcessProxy.java,v 1.18 2007/02/08 22:10:47 jdoe Exp $";

  static final private String _PROCESS_STR_ = "process";

///////////////////////////////////////////
// variable definitions
///////////////////////////////////////////

  private boolean _fHasProcMethods = false;
  private boolean _fIsActive       = false;
  private boolean _wasProcessed    = false;

  private Vector  _processMethods;
  private Object  _methodArgs[] = new Object[1];
  private Hashtable _classProcs = new Hashtable();

///////////////////////////////////////////
// constructor
///////////////////////////////////////////

  private MPSProcessProxy()
  {
    // This object cannot be used with the no-arg constructor.
  }
  
/**  
  Constructs an MPSProcessProxy from the module created with the given
  constructor and node, catalogs the module's public "process" methods,
  and calls isGood() to set us active if the processingModule is
  good.
*/

    public MPSProcessProxy(Constructor moduleConstructor, Node moduleNode)
    {
      this(_CreateModule(moduleConstructor,moduleNode));
    }
  

  private MPSProcessProxy(Object processingModule)
  {
    super();

    // Copies the creation failure, if any, before the null check below may replace it.
    _lastException = _ConstructorException;
    if (processingModule != null)
    {
      Class procClass = processingModule.getClass();
      Method[] theMethods = procClass.getMethods();
      _processMethods = new Vector();
      for (int i = 0; i < theMethods.length; i++)
      {
        Method method = theMethods[i];
        int modifiers = method.getModifiers();
        // Only public instance methods named process with one parameter and a return type of
        // exactly Object or Vector are catalogued. Others, void ones included, are ignored.
        if (!Modifier.isStatic(modifiers) &&
            Modifier.isPublic(modifiers) &&
            !Modifier.isAbstract(modifiers) &&
            method.getName().equals(_PROCESS_STR_))
        {
          Class[] paramTypes = method.getParameterTypes();
          if (paramTypes.length == 1)
          {
            Class retTypeClass = method.getReturnType();
            if (retTypeClass == Object.class)
            {
              _processMethods.add(new _ProcessMethod(method, paramTypes[0], false));
            }
            else if (retTypeClass == Vector.class)
            {
              _processMethods.add(new _ProcessMethod(method, paramTypes[0], true));
            }
          }
        }
      }
      // With no process methods the proxy is never good, so it can never become active.
      _fHasProcMethods = _processMethods.size() > 0;
      setModule(processingModule);
      // Starts active only when good.
      setActive(isGood());
    }
    else
      _lastException = new NullPointerException("Illegal processingModule argument");
  }
  
///////////////////////////////////////////
// public methods
///////////////////////////////////////////

/**  
  Sets the _fIsActive instance variable.
  @param fActive true or false to make this MPSProcessProxy active or not.
*/
  public void setActive(boolean fActive)
  {
    // Activation can never exceed isGood().
    _fIsActive = fActive && isGood();
  }
  
/**  
  Returns _fIsActive -- whether this MPSProcessProxy is active or not.
*/
  public boolean isActive()
    {
      return _fIsActive;
    }

/**  
  Returns whether this MPSProcessProxy is good, i.e., if it has process methods
  and if its object's isGood() returns true.
*/
  public boolean isGood()
  {
    return _fHasProcMethods && super.isGood();
  }
  
/**  
  Returns whether this MPSProcessProxy has process methods or not.
*/
  public boolean hasProcessMethods()
    {
      return _fHasProcMethods;
    }

/**  
  Returns whether the last process (dispatch_input_signal in an MPSInputModule case) 
  was called, and therefore the signal was processed or not.
*/
  public boolean wasProcessed()
    {
      return _wasProcessed;
    }

/**  
  Returns a Hashtable of per-Class information as follows:
  <code>Java.lang.Object</code> (the Class) mapped to an <code>Object[]</code>array consisting of 
  an <code>Integer</code> object (number of times process was called for this Class)
  and a <code>Boolean</code> object (true if there is a process method assoicated with
  the class (i.e., it won't be skipped), or false otherwise).
  @return <code>java.util.Hashtable</code> of the per-Class information. If
  it isn't good, null is returned.
*/
  public Hashtable getStatistics()
  {
    // Returns a snapshot mapping each class to {Integer call count, Boolean has method}, or null
    // when not good.
    if (isGood())
    {
      Hashtable tableOut = new Hashtable();
      Set setIn = _classProcs.entrySet();
      for(Iterator iter = setIn.iterator(); iter.hasNext();)
      {
        Map.Entry entry = (Map.Entry)iter.next();
        _ClassProc classProc = (_ClassProc)entry.getValue();
        Object[] value = new Object[] { new Integer(classProc.invokeCount),
                                        classProc.method == null ? Boolean.FALSE : Boolean.TRUE };
        tableOut.put(entry.getKey(), value);
      }
      return tableOut;
    }
    else
      return null;
  }
  
/**  
  The method that processes the given object argument (by calling its processing
  method, which was cataloged when this proxy was constructed).
  If <code>this</code> is active and the process method has not been called
  for the argument's class yet, the method associated with that
  Class is retrieved at this point
  by looking for process methods associated with the argument or its
  superclasses or interfaces.
  @param the argument to be processed.
  @return the Vector returned by the underlying procssing method, if any.
  @throws the Throwable that was thrown by the underlying processor method
  (unless it was an InvocationTargetException whose Throwable is unwrapped).
*/
  public Vector process(Object anObject)
            throws Throwable
  {
    // Reset first, so it is false after every early return or throw.
    _wasProcessed = false;
    if (!_fIsActive)
      return null;
    
    if (anObject == null)
    {
      _lastException = new NullPointerException("null process () argument");
      return null;
    }
    
    Class objClass = anObject.getClass();
    // Resolution is cached per concrete class, including a miss with a null method. Unmatched
    // classes are then counted and skipped without searching again.
    _ClassProc classProc = (_ClassProc)_classProcs.get(objClass);
    if (classProc == null)
    {
        Method method = null;
        boolean fReturnsVector = false;
        // Walks from the argument's class up its superclass chain. At each level, catalogued
        // methods are tried in catalog order against that class itself or the interfaces it
        // declares directly. The nearest level wins: process(Object) is used only if nothing below
        // Object matched.
        for (Class oClass = objClass; oClass != null; oClass = oClass.getSuperclass())
        {
          for (int i = 0; i < _processMethods.size(); i++)
          {
            _ProcessMethod procMethod = (_ProcessMethod)_processMethods.get(i);
            if (oClass != procMethod.paramClass)
            {
              Class[] interfaces = oClass.getInterfaces();
              for (int j = 0; j < interfaces.length; j++)
              {
                if (interfaces[j] == procMethod.paramClass)
                {
                  method = procMethod.procMethod;
                  fReturnsVector = procMethod.fReturnsVector;
                  break;
                }
              }
              // No match at this level for this method; try the next catalogued one.
              if (method == null)
                continue;
            }
            else
            {
              method = procMethod.procMethod;
              fReturnsVector = procMethod.fReturnsVector;
            }
            break;
          }
          if (method != null)
            break;
        }
        synchronized(_classProcs)
        {
          classProc = new _ClassProc(method, fReturnsVector);
          _classProcs.put(objClass, classProc);
        }
    }
    // Counted even when no method matched, so the statistics show skipped classes.
    classProc.invokeCount++;
    
    Vector retVal = null;
    if (classProc.method != null)
    {
      // One argument array is reused for every call.
      _methodArgs[0] = anObject;
      try {
          if (classProc.fReturnsVector)
            retVal = (Vector)classProc.method.invoke(_module, _methodArgs);
          else
          {
            // A non-null Object result is wrapped in a one-element Vector; a null result stays
            // null.
            Object retObj = classProc.method.invoke(_module, _methodArgs);
            if (retObj != null)
            {
              retVal = new Vector();
              retVal.add(retObj);
            }
          }
          _wasProcessed = true;
        } catch (InvocationTargetException ite) {
          // Unwraps so callers see the exception the process method itself threw.
          Throwable up = ite.getCause();
          if (up == null)
            up = ite;
          throw up;
        }
    }
    return retVal;
  }

///////////////////////////////////////////
// private inner classes
///////////////////////////////////////////

  private class _ProcessMethod
  {
    Method procMethod;
    /**
     * The declared parameter type, matched by identity against classes and interfaces in process.
     */
    Class paramClass;
    boolean fReturnsVector;

    _ProcessMethod(Method aMethod, Class aClass, boolean fRetVector)
    {
      this.procMethod = aMethod; 
      this.paramClass = aClass;
      this.fReturnsVector = fRetVector;
    }
  } // End class _ProcessMethod

  private class _ClassProc
  {
    int    invokeCount = 0;
    /**
     * Null when no catalogued method accepts the class.
     */
    Method method;
    boolean fReturnsVector;

    _ClassProc(Method aMethod, boolean fRetVector)
    {
      this.method = aMethod;
      this.fReturnsVector = fRetVector;
    }
  } // End class _ClassProc
} // End class
