/*
 * Builds, from the child elements of a Processing-Module or Service-Module node, a table that maps
 * each input name to one or more output names and their Format, then turns objects into a
 * Hashtable of output name to string. The recursive _format walks Maps and Collections down to
 * keyed leaf values and stores each leaf under its configured output names, or stores its plain
 * string form when no format is declared. process runs this on each object and builds a fresh
 * dictionary every time. A Service-Module instead formats the objects of its required services
 * once, during initialize, into _valDict, which getObject returns.
 */
package com.lorsalix.mps.util;

import com.horstmann.format.Format;
import com.lorsalix.mps.MPSRetObjInterface;
import com.lorsalix.mps.MPSServiceProxy;
import com.lorsalix.util.Logger;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * Formats named values into a dictionary of strings, as a Processing-Module or a
 * Service-Module.
 *
 */
public class MPSFormatService implements MPSRetObjInterface
{
  
  public static final String version_string =
    "$Id: MPSFormatService.java,v 1.8 2007/02/08 22:10:48 devuser2 Exp $";

  protected static final String _STR_MODULE_ = "MPSFormatService";

  protected static final String _STR_NAME_   = "name";

  protected static final String _STR_FORMAT_ = "format";

  protected boolean _fIsGood = false;

  /**
   * Maps an input name (the child element's tag name) to a Hashtable of output name to Format, so
   * one input can feed several outputs; a repeated tag with the same output name replaces the
   * earlier Format.
   */
  protected Hashtable _varFmt = new Hashtable();

  /**
   * Stays null unless a Service-Module with a non-empty requires attribute is initialized.
   */
  protected Hashtable _valDict = null;

	// module types: 3 = input, 4 = processing, 5 = service, 0 = unknown
	protected int _moduleType(String moduleStr)
	{
		int modType;
    if (moduleStr.equals("Input-Module")) {
    	modType = 3;
    }
    else if (moduleStr.equals("Processing-Module")) {
    	modType = 4;
    }
    else if (moduleStr.equals("Service-Module")) {
    	modType = 5;
    }
    else {
    	modType = 0;
		}
    
    return modType;
	}
  
  /** 
   * Creates an unconfigured service.
   * 
   */
  protected MPSFormatService() 
  {
  }

  /** 
   * Calls <code>initialize</code>.
   * 
   */
  public MPSFormatService(Node xmlNode)
	{
		initialize(xmlNode);
	}

	protected void initialize(Node xmlNode)
	{
    int modType = _moduleType(xmlNode.getNodeName());

		// Input modules (3) and unknown tags (0) leave the module not good, and their children are
		// never read.
		_fIsGood = 
			(modType == 4) ||
			(modType == 5);

		if (_fIsGood)
		{
			NodeList nodeList = xmlNode.getChildNodes();
			for (int i = 0; i < nodeList.getLength(); ++i)
			{
				// Only element children declare formats; text and comment nodes between them are skipped.
				if (nodeList.item(i).getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}
				Element aNode = (Element)nodeList.item(i);
				if (!_processReservedNode(aNode))
				{
					//---------------------------------------------------------------------------
					// must be the "name" and "format" attribute
					//---------------------------------------------------------------------------
					String inStr = aNode.getNodeName();
					String fmtStr = aNode.getAttribute(_STR_FORMAT_);
					// getAttribute gives an empty string for a missing attribute, so the length
					// checks below cover both absent and blank values.
					String outStr = aNode.getAttribute(_STR_NAME_);

					if (fmtStr.length() > 0)
					{
						//-------------------------------------------------------------------------
						// use inStr as out name if empty
						//-------------------------------------------------------------------------
						if (outStr.length() == 0)
						{
							outStr = inStr;
						}

						//-------------------------------------------------------------------------
						// create format and add to map list
						//-------------------------------------------------------------------------
						try
						{
							Format fmt = new Format(fmtStr);

							Map keyMap = (Map)_varFmt.get(inStr);
							if (keyMap == null)
							{
								keyMap = new Hashtable();
								_varFmt.put(inStr, keyMap);
							}
							keyMap.put(outStr, fmt);
						}
						catch (Exception e)
						{
              Logger.LogError(
                _STR_MODULE_ + " for \"" + inStr + "\" has bad format: \"" + fmtStr + "\""
              );
              
              // Parsing goes on after a bad format, so each later bad element is logged as well.
              _fIsGood = false;
						}
					}
					else
					{
            Logger.LogError(_STR_MODULE_ + " bad or missing \"format\" attribute");

						_fIsGood = false;
					}
				}
			}

			//---------------------------------------------------------------------------
			// service modules format the values of the required services
			//---------------------------------------------------------------------------
			if (_fIsGood && (modType == 5))
			{
        String reqStr = ((Element)xmlNode).getAttribute("requires");
				// Only a good Service-Module reaches this; a Processing-Module leaves _valDict
				// null.
				if (!reqStr.equals(""))
				{
					_valDict = new Hashtable();

					// Splits on any character other than a letter, digit or underscore, so "a, b"
					// gives "a", "" and "b"; the empty piece is skipped below.
					String[] modList = reqStr.split("[^a-zA-Z0-9_]");
					for (int i = 0; i < modList.length; ++i)
					{
						String modStr = modList[i].trim();
						if (modStr.length() != 0)
						{
							Object svcObj = MPSServiceProxy.GetServiceModule(modStr);
							if (svcObj instanceof MPSRetObjInterface)
							{
								// Every service writes into the same dictionary, so a key produced
								// by a later service overwrites the same key from an earlier one.
								_format(null, ((MPSRetObjInterface)svcObj).getObject(), _valDict);
							}
							else
							{
                Logger.LogWarning(
                  _STR_MODULE_ + " inappropriate service module: \"" + modStr + "\""
                );
							}
						}
					}
				}
				else
				{
          Logger.LogError(_STR_MODULE_ + " has no \"requires\" attribute");

					_fIsGood = false;
				}
			}
		}
		else {
      Logger.LogError(
        _STR_MODULE_ + " must be either a Service-Module or a Processing-Module"
      );
		}
	}

	protected boolean _processReservedNode(Element element)
	{
		return false;
	}

	protected String _formatObject(Object anObj, Format format)
	{
		String retStr = null;

		if (anObj instanceof Number)
		{
			try
			{
				// A Number other than these six types, such as a BigDecimal, leaves retStr null,
				// and the caller then skips it.
				if (anObj instanceof Byte)
				{
					// Masks the byte to its unsigned range, so a byte of -1 is formatted as 255.
					retStr = format.format(((Byte)anObj).intValue() & 0xff);
				}
				else if (anObj instanceof Short)
				{
					retStr = format.format(((Short)anObj).intValue());
				}
				else if (anObj instanceof Integer)
				{
					retStr = format.format(((Integer)anObj).intValue());
				}
				else if (anObj instanceof Long)
				{
					retStr = format.format(((Long)anObj).longValue());
				}
				else if (anObj instanceof Float)
				{
					// Widens the Float to double, because the same double overload handles both
					// floating types.
					retStr = format.format(((Float)anObj).doubleValue());
				}
				else if (anObj instanceof Double)
				{
					retStr = format.format(((Double)anObj).doubleValue());
				}
			}
			catch (Exception e)
			{
				retStr = null;
			}
		}
		else if (anObj instanceof Character)
		{
			try
			{
				retStr = format.format(((Character)anObj).charValue());
			}
			catch (Exception e)
			{
				retStr = null;
			}
		}
		else if (anObj instanceof String)
		{
			try
			{
				retStr = format.format((String)anObj);
			}
			catch (Exception e)
			{
				retStr = null;
			}
		}
		else
		{
			try
			{
				// Any other object is formatted through its string form. An Object array therefore
				// reads as a list, for example "[1, 2]".
				retStr = format.format(_objectToString(anObj));
			}
			catch (Exception e)
			{
				retStr = null;
			}
		}
		
		return retStr;
	}
	
	protected void _format(String keyStr, Object value, Hashtable valDict)
	{
		// The keys of nested maps are dropped and their entries are flattened into the same
		// dictionary. An entry whose key is not a String and whose value is not a Map is ignored.
		if (value instanceof Map)
		{
			Map map = (Map)value;
			Set setIn = map.entrySet();
			
			Iterator iter = setIn.iterator();
			while (iter.hasNext())
			{
				Map.Entry entry = (Map.Entry)iter.next();
				
      	Object keyObj = entry.getKey();
      	Object valObj = entry.getValue();

      	if (valObj instanceof Map)
      	{
      		_format(null, valObj, valDict);
      	}
      	else if (keyObj instanceof String)
      	{
      		_format((String)keyObj, valObj, valDict);
      	}
			}
		}
		else if (value instanceof Collection)
		{
			Collection collection = (Collection)value;
			
			Iterator iterator = collection.iterator();
			while (iterator.hasNext())
			{
				// Elements are formatted with no key, so only nested Maps inside them can add
				// entries.
				_format(null, iterator.next(), valDict);
			}
			
			// Then the whole collection is formatted as one array under the collection's own key.
			// With keyStr "v" and the list [1, 2], this reaches the array branch below.
			_format(keyStr, collection.toArray(), valDict);
		}
		// A null value has no string form and is skipped, as a Hashtable holds no null.
		else if ((keyStr != null) && (value != null))
		{
			Map formatList = (Map)_varFmt.get(keyStr);
			if (formatList != null)
			{
				Set set = formatList.entrySet();
				Iterator iterator = set.iterator();
				while (iterator.hasNext())
				{
					Map.Entry entry = (Map.Entry)iterator.next();
					Format format = (Format)entry.getValue();
					
					// Each element is formatted with the same Format and the results are joined
					// with spaces, so 1 and 2 give "[1 2]". If any element fails to format, this
					// output name gets no entry at all.
					if (value.getClass().isArray())
					{
						String valStr = "[";
						
						boolean fIsGood = true;
						
						for (int i = 0; i < Array.getLength(value); ++i)
						{
							String string = _formatObject(Array.get(value, i), format);
							if (string == null)
							{
								fIsGood = false;
								break;
							}

							if (i > 0)
							{
								valStr += " ";
							}
							
							valStr += string;
						}
						
						if (fIsGood)
						{
							//-------------------------------------------------------------------------
							// terminate array
							//-------------------------------------------------------------------------
							valStr += "]";
							
							valDict.put(entry.getKey(), valStr);
						}					
					}
					else
					{
						String valStr = _formatObject(value, format);
						if (valStr != null)
						{
							valDict.put(entry.getKey(), valStr);
						}
					}
				}
			}
			else
			{
				// With no declared format, the value is stored under its own key as its plain
				// string form.
				valDict.put(keyStr, _objectToString(value));
			}
		}
	}
	
	protected String _objectToString(Object anObj)
	{
		// An object array, such as a collection's toArray, gives its elements as the collection would.
		if (anObj instanceof Object[])
		{
			return Arrays.asList((Object[])anObj).toString();
		}
		return anObj.toString();
	}
	
  public Object process(Object anObj)
	{
		Hashtable valDict = new Hashtable();

		_format(null, anObj, valDict);
		// An empty result becomes null, so an object that yields no entries produces no output.
		if (valDict.size() == 0)
		{
			valDict = null;
		}
		
		return valDict;
	}
  
  /** 
   * Returns true if the service was configured properly.
   * 
   */
	public boolean isGood()
	{
		return _fIsGood;
	}
  
  public Object getObject()
	{
		return _valDict;
	}
}
