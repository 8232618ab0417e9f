package com.lorsalix.mps;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.w3c.dom.Node;

/**  
  MPSModuleProxy is a proxy of a module object to
  provide greater control over it.
*/
public class MPSModuleProxy
{
///////////////////////////////////////////
// class definitions
///////////////////////////////////////////

  public static final String version_string =
  "$Id: MPSModuleProxy.java,v 1.7 2007/02/08 22:10:48 jdoe Exp $";

  /**
   * Only the class loader is kept; the instance exists just to reach it.
   */
  protected static final ClassLoader _ClassLoader = new MPSModuleProxy().getClass().getClassLoader();
  static final private String _ISGOOD_STR_ = "isGood";

///////////////////////////////////////////
// static variables
///////////////////////////////////////////

  public static Exception _ConstructorException = null;

///////////////////////////////////////////
// member variables
///////////////////////////////////////////

  private Class  _modClass   = null;
  private Method _modMethod  = null;

  protected Object _module;

  protected Constructor _constructor = null;
  protected Class       _constArgClass = null;
  protected Exception		_lastException = null;

///////////////////////////////////////////
// constructor
///////////////////////////////////////////

  protected MPSModuleProxy()
  {
    // This object cannot be used with the no-arg constructor.
  }

  /** Constructs a Object from the given constructor and argument.
      If the constructor is expecting a Node argument, moduleNode is
      passed in.  Otherwise the child nodes
      of moduleNode are passed to the constructor via NodeList.
      Returns null on error.
  */
  protected static Object _CreateModule(Constructor moduleConstructor,
                                   Node moduleNode)
  {
    Object module = null;
    try {

      // Only the first parameter type is examined, and exactly one argument is passed, so the
      // constructor must take a single parameter. A no-arg constructor fails on paramArgs[0] and
      // ends in the catch.
      Class[] paramArgs = moduleConstructor.getParameterTypes();

      Object initArg;
      // Exact match with Node. A constructor declared with a Node subtype receives a NodeList
      // instead and fails in newInstance.
      if (paramArgs[0].equals(Node.class))
        initArg = moduleNode;
      else
        initArg = moduleNode.getChildNodes();
      
      module = moduleConstructor.newInstance(new Object[] {initArg});

    } catch (Exception ex) {
      // Static, so it is shared by all proxies and holds the most recent failure from any of them;
      // null is returned.
      _ConstructorException = ex;
    }

    return module;
  }
/**  
  Sets the modules object, allowing subclasses to
  set the module's object. Also, if the object is
  non-null, the method that returns whether the object
  is good ("isGood()") is searched for, and retained.
  @param aModule the object.
  @see #isGood  
*/
  protected void setModule(Object aModule)
  {
    _module = aModule;
    _modClass = null;
    if (aModule != null)
      _setIsGoodMethod(aModule.getClass());
  }

  /**
   * Keeps the first public, non-static, non-abstract isGood() with no parameters that returns
   * primitive boolean. If none matches, _modClass stays null and every object counts as good.
   */
  private void _setIsGoodMethod(Class modClass)
  {
    if (modClass != null)
    {
      Method[] theMethods = modClass.getMethods();
      for (int i = 0; i < theMethods.length; i++)
      {
	Method method = theMethods[i];
	int modifiers = method.getModifiers();
	if (!Modifier.isStatic(modifiers) &&
	    Modifier.isPublic(modifiers) &&
	    !Modifier.isAbstract(modifiers) &&
	    method.getName().equals(_ISGOOD_STR_))
	{
	  Class[] paramTypes = method.getParameterTypes();
	  if (paramTypes.length == 0)
	  {
	    Class retTypeClass = method.getReturnType();
	    if (retTypeClass == Boolean.TYPE)
	    {
	      _modClass  = modClass;
	      _modMethod = method;
	      break;
	    }
	  }
	}
      }
    }
  }
  
  /**  
  Determines if the module's object is in a good state by checking 
  if it has an isGood() method (which takes no arguments) which 
  returns true or false.
  If it does have an isGood() method returning false then 
  isGood() returns false; otherwise true (i.e., if the object does not 
  have an isGood() method, or if it returns true). Without an object it
  returns false.
  */
  public boolean isGood()
  {
    return _isGood(_module);
  }
  
  private boolean _isGood(Object module)
  {
    // No object (its constructor failed) is not good; an object without isGood() is.
    if (_modClass == null)
      return (module != null);

    if (module != null)
    {
      // Exact class match: only an object of the scanned class is asked, and any other object
      // gives false.
      if (module.getClass() == _modClass)
      {
	try 
	{
	  // An exception thrown by isGood() counts as not good.
	  return (Boolean) _modMethod.invoke(module, null);
	} 
	catch (Exception e) 
	{
	  return false;
	}
      }
      else
	return false;
    }
    else
      return false;
  }
  
  /**  
    Returns the exception from the most recent failed constructor instance
  */
  public Exception lastException()
  {
    return _lastException;
  }

///////////////////////////////////////////
// simple access methods
///////////////////////////////////////////
/**  
  Returns the object of this module, or null if no object.
*/
  public Object getModule()
    {
      return _module;
    }

/**  
  Returns the constructor for this module.
*/
  public Constructor getConstructor()
    {
      return _constructor;
    }

/**  
  Returns the class of the argument to the constructor for this module.
*/
  public Class getConstructorArgClass()
    {
      return _constArgClass;
    }

} // End class
