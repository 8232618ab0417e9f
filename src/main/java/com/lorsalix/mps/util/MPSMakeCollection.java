package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSSignal_Finished;
import com.lorsalix.util.Logger;

import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * a cascade of either a {@link java.util.Collection}, an array or a {@link java.util.Map}
 * utility, as specified by the following XML snippet,<br>
 * &lt;<b>Processing-Module</b> class="com.lorsalix.mps.util.MPSMakeCollection"<br>
 * <tab>name       = optional name of module, used in diagnostics<br>
 * <tab>priority   = optional thread priority of this module<br>
 * <tab>..<br>
 * &lt;/<b>Processing-Module</b>&gt;<br>
 * <p>
 * To create a Collection, choosing {@link java.util.Vector} as the implementation, use the
 * <tt>&lt;collection&gt;</tt> tag, e.g.,<br>
 * &lt;<b>Processing-Module</b> class="com.lorsalix.mps.util.MPSMakeCollection"&gt;<br>
 * <tab>..<br>
 * <tab>&lt;<b>collection</b> capacity="<i>22</i>"/&gt;<br>
 * &lt;/<b>Processing-Module</b>&gt;<br>
 * <p>
 * To use an array, specify,<br>
 * &lt;<b>Processing-Module</b> class="com.lorsalix.mps.util.MPSMakeCollection"&gt;<br>
 * <tab>..<br>
 * <tab>&lt;<b>array</b> capacity="<i>22</i>"/&gt;<br>
 * &lt;/<b>Processing-Module</b>&gt;<br>
 * <p>
 * To use a hashtable, specify,<br>
 * &lt;<b>Processing-Module</b> class="com.lorsalix.mps.util.MPSMakeCollection"&gt;<br>
 * <tab>..<br>
 * <tab>&lt;<b>map</b> capacity="<i>22</i>"/&gt;<br>
 * &lt;/<b>Processing-Module</b>&gt;<br>
 * 
 * <h3>Constraints</h3>
 * <h4>Map keys and values</h4>
 * Note MPSMakeCollection creates a map where the key and value are the same.
 * <h4>Capacity</h4>
 * A positive capacity must be declared; the collection, array, or map is output once it holds
 * that many entries.  On a finished signal any partially filled collection, array, or map is
 * output.
 * <h4>Cannot combine types</h4>
 * Only one of collection, array, or map can be declared.
 * <h4>Arrays have Object array</h4>
 * MPSMakeCollection returns an Object array not an array of a specific class.
 * 
 * @see com.lorsalix.mps.MPSSignal
 *
 */
public class MPSMakeCollection
{

  public static final String	version_string =
		"$Id: MPSMakeCollection.java,v 1.7 2007/02/08 19:23:47 devuser1 Exp $";

	private static final String _STR_MODULE_ = "MPSMakeCollection";
  
  private static final String _STR_COLLECTION_ = "collection";
  private static final String _STR_ARRAY_      = "array";
  private static final String _STR_MAP_        = "map";
  
  private static final String _STR_CAPACITY_   = "capacity";
  
  private Hashtable _map         = null;
  
  private Vector _collection = null;
  
  private int    _type         = 0;
  /**
   * _type holds the last declared type. _types records every type seen, so mixing types can be
   * detected.
   */
  private BitSet _types        = new BitSet();
  
  private int     _capacity   = 0;
  private boolean _fHaveCap   = false;

  private boolean	_fIsGood = false;
  
  private static final int _TYPE_UNKNOWN_    = 0;
  private static final int _TYPE_COLLECTION_ = 1;
  private static final int _TYPE_ARRAY_      = 2;
  private static final int _TYPE_MAP_        = 3;
  

	/**
	 * Returns null for a missing, blank or non-integer capacity. Non-element nodes also give null
	 * through the swallowed exception.
	 */
	private static Integer _IntFromNodeAttrib(Node aNode, String attribName)
	{
		Integer intObj = null;
    
    try {
      Node attribNode = aNode.getAttributes().getNamedItem(attribName);
      if (attribNode != null)
      {
        String value = attribNode.getNodeValue().trim();
        if (value.length() > 0)
        {
          try {
            intObj = new Integer(value);
          }
          catch (Exception e) {
            Logger.LogError(
              _STR_MODULE_ + " \"" + aNode.getNodeName() +
              "\" has illegal value \"" + value + "\""
            );
          }
        }
        else {
          Logger.LogError(
            _STR_MODULE_ + " \"" + aNode.getNodeName() + "\" \"" + attribName + "\" is blank"
          );
        }
      }
    }
    catch (Exception e) {
    }

		return intObj;
	}
  
  /** 
   * Creates an unconfigured module.
   * 
   */
  protected MPSMakeCollection()
  {
  }

  /** 
   * Reads the collection type and capacity from the <code>params</code> nodes.  Logs an error
   * if no type or more than one type is declared.
   * 
   */
  public MPSMakeCollection(NodeList params)
  {
    for (int i = 0; i < params.getLength(); ++i)
    {
      Node aNode = params.item(i);

      //---------------------------------------------------------------------------
      // see what it is...
      //---------------------------------------------------------------------------
      String name = aNode.getNodeName().toLowerCase();
      if (name.equals(_STR_COLLECTION_)) {
        _setType(_TYPE_COLLECTION_);
      }
      else if (name.equals(_STR_ARRAY_)) {
        _setType(_TYPE_ARRAY_);
      }
      else if (name.equals(_STR_MAP_)) {
        _setType(_TYPE_MAP_);
      }
      else {
        Logger.LogError(_STR_MODULE_ + " unrecognized tag, \"" + name + "\"");
      }
      
      // Capacity is read only while exactly one type has been seen. A zero or negative capacity is
      // stored but leaves _fHaveCap false.
      if (_types.cardinality() == 1) {
        Integer intObj = _IntFromNodeAttrib(aNode, _STR_CAPACITY_);
        if (intObj != null) {
          _capacity = intObj.intValue();
          if (_capacity > 0) {
            _fHaveCap = true;
          }
        }
      }
    }
    
    if (_type == _TYPE_UNKNOWN_) {
      Logger.LogError(
        _STR_MODULE_ + " requires either " +
        "\"" + _STR_COLLECTION_ + "\"" +
        ", " +
        "\"" + _STR_ARRAY_      + "\"" +
        ", or " +
        "\"" + _STR_MAP_        + "\""
      );
    }
    else if (_types.cardinality() > 1) {
      Logger.LogError(
        _STR_MODULE_ + " requires only one of " +
        "\"" + _STR_COLLECTION_ + "\"" +
        ", " +
        "\"" + _STR_ARRAY_      + "\"" +
        ", or " +
        "\"" + _STR_MAP_        + "\""
      );
    }
    else {  
      // Good only with exactly one type and a positive capacity.
      _fIsGood = _fHaveCap;
    }
  }

  public Object process(Object anObject)
  {
    Object retVal = null;
    
    // With no valid type nothing is collected and null is always returned.
    switch (_type) {
      case _TYPE_ARRAY_:
      case _TYPE_COLLECTION_:
        if (_collection == null) {
          _collection = new Vector();
        }
        
        // Returns null until the container is full.
        _collection.add(anObject);
        
        // Size grows by one per call, so equality is enough. With capacity 3 the third input
        // emits; the container is then dropped, so the next input starts a fresh one.
        if (_collection.size() == _capacity) {
          if (_type == _TYPE_COLLECTION_) {
            retVal = _collection;
          }
          else {
            // toArray gives a new Object[], not a typed array.
            retVal = _collection.toArray();
          }
          
          _collection = null;
        }
        break;

      case _TYPE_MAP_:
        if (_map == null) {
          _map = new Hashtable();
        }
        
        // Key and value are the same object. A repeated input does not grow the map, so output
        // waits for capacity distinct inputs. Hashtable rejects null, so a null input throws
        // NullPointerException.
        _map.put(anObject, anObject);
        
        if (_map.size() == _capacity) {
          retVal = _map;
          _map = null;
        }
        
        break;
    }
    
  	return retVal;
  }
  
  private void _setType(int theType)
  {
    _type = theType;
    _types.set(theType);
  }
  
  public Object process(MPSSignal_Finished signal)
  {
    Object retVal = null;
    
    switch (_type) {
      case _TYPE_ARRAY_:
      case _TYPE_COLLECTION_:
        // Emits whatever is pending, full or not, and does not clear it. Gives null if nothing was
        // added since the last emission.
        if (_collection != null) {
          if (_type == _TYPE_COLLECTION_) {
            retVal = _collection;
          }
          else {
            retVal = _collection.toArray();
          }
        }
        break;

      case _TYPE_MAP_:
        if (_map != null) {
          retVal = _map;
        }
        break;
    }
    
  	return retVal;
  }

  /** 
   * Returns true if exactly one type with a positive capacity was declared.
   * 
   */
  public boolean isGood()
  {
    return _fIsGood;
  }

}
