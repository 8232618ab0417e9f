/*
 * Wraps a module object in the generic module proxy only when it is an input module. The public
 * constructor builds the module with _CreateModule, and the private one walks the superclass
 * chain, starting from the direct superclass, looking for MPSInputModule. isGood requires that
 * match as well as the superclass checks.
 */
package com.lorsalix.mps;

import java.lang.reflect.Constructor;

import org.w3c.dom.Node;

public class MPSInputProxy extends MPSModuleProxy
{
	public static final String version_string =
			"$Id: MPSInputProxy.java,v 1.12 2007/02/08 22:10:48 devuser Exp $";

	private boolean _fIsInputModule = false;

	private MPSInputProxy()
	{
	}

	public MPSInputProxy(Constructor moduleConstructor, Node moduleNode)
	{
		this(_CreateModule(moduleConstructor, moduleNode));
	}

	private MPSInputProxy(Object inputModule)
	{
		// _lastException starts as _ConstructorException; a reflection failure replaces it with
		// the caught exception.
		_lastException = _ConstructorException;
		if (inputModule != null)
		{
			try
			{
				Class inputClass = inputModule.getClass();
				for (Class superclass = inputClass.getSuperclass(); superclass != null; superclass = superclass.getSuperclass())
				{
					if (superclass == MPSInputModule.class)
					{
						_fIsInputModule = true;
						setModule(inputModule);
						break;
					}
				}
			}
			catch (Exception e)
			{
				_lastException = e;
			}
		}
		else
		{
			// A null module is recorded, not thrown; isGood then stays false.
			_lastException = new NullPointerException("Illegal inputModule argument");
		}
	}

	public boolean isGood()
	{
		boolean retVal = _fIsInputModule;
		if (retVal)
		{
			retVal = super.isGood();
		}
		return retVal;
	}

	public boolean isInputModule()
	{
		return _fIsInputModule;
	}
}
