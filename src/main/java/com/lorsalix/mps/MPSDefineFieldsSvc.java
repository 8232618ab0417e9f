/*
 * Turns a list of XML parameter nodes into a Hashtable of named values that other modules read
 * through getObject. For each node, the node name becomes the key and the "type" attribute picks a
 * _Decoder. The "value" attribute is parsed into a boxed scalar or, when the type has brackets,
 * into an array built from comma-separated parts. Hash types fold values from this table and from
 * other service modules' dictionaries, found through MPSServiceProxy, into one integer. Nodes are
 * handled in list order, so a hash field sees only fields from earlier nodes. isGood reports
 * whether no error was counted.
 */
package com.lorsalix.mps;

import com.lorsalix.util.IntHash;
import com.lorsalix.util.Logger;
import com.lorsalix.util.OrderedMap;

import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The MPSDefineFieldsSvc builds a dictionary of typed fields
 * from the parameter nodes given in the configuration XML code.
 */
public class
MPSDefineFieldsSvc
   implements MPSRetObjInterface
{
   public static final String version_string =
      "$Id: MPSDefineFieldsSvc.java,v 1.11 2007/03/27 00:16:28 devuser Exp $";

   /**
    * Prefix for the log messages.
    */
   private static final String _STR_MODULE_ = "MPSDefineFieldsSvc";


   /*
    * Strings for Decoding and Encoding
    */
   protected static final String _STR_TYPE_ = "type";
   protected static final String _STR_T_INT_ = "integer";
   protected static final String _STR_T_BYTE_ = "byte";
   protected static final String _STR_T_SHORT_ = "short";
   protected static final String _STR_T_LONG_ = "long";
   protected static final String _STR_T_STR_ = "string";
   /**
    * The whole string, literal pipe included, is one type name; it does not mean integer or hash.
    */
   protected static final String _STR_T_INT_H_ = "integer|hash";
   protected static final String _STR_T_OBJ_H_ = "hash";
   /**
    * A "+dict" token both registers a module's dictionary and copies its entries into this table,
    * while "dict" only registers it.
    */
   protected static final String _STR_PDICT_H_ = "+dict";
   protected static final String _STR_DICT_H_ = "dict";
   /**
    * Separates a prefix from a name within one token, as in "dict:mod" or "mod:key".
    */
   protected static final String _STR_SEP_H_ = ":";
   protected static final String _STR_SVC_H_ = "svc";
   protected static final String _STR_T_OBJ_UIH_ = "uihash";
   protected static final String _STR_VALUE_ = "value";
   protected static final String _STR_COMMA_ = ",";
   /**
    * Hash values are split on single spaces; a run of spaces gives empty tokens, which are
    * skipped.
    */
   protected static final String _STR_SPACE_H_ = " ";

   /*
    * Hash table that holds the defined fields
    * Key = field name
    * Value = Object
    */
   protected Hashtable _hTable = new Hashtable();

   /**
    * Stays false until the public constructor finishes with no errors; the protected constructor
    * never sets it.
    */
   protected boolean _fIsGood = false;

   /*
    * Types for Decoder
    */
   protected static final int _TYPE_UNKNOWN_ = 0;
   protected static final int _TYPE_INT_ = 1;
   protected static final int _TYPE_BYTE_ = 2;
   protected static final int _TYPE_SHORT_ = 3;
   protected static final int _TYPE_LONG_ = 4;
   protected static final int _TYPE_STRING_ = 5;
   protected static final int _TYPE_INT_H_ = 6;
   protected static final int _TYPE_OBJ_H_ = 7;
   protected static final int _TYPE_OBJ_UIH_ = 8;
   /**
    * Highest index that _typeStringToIndex returns; the constructor's switch has a case for every
    * index up to it.
    */
   protected static final int _TYPE_LAST_ = _TYPE_OBJ_UIH_;

   /**
    * Strategy for one type: decode parses one trimmed string, newArray allocates an array of that
    * type, and setElement stores a decoded value into it, so all three must agree on the element
    * class.
    */
   protected abstract
   class
   _Decoder
   {
      abstract Object decode(String aString) throws Exception;
      abstract Object newArray(int arrayLen);
      abstract void setElement(Object arrayObj, int i, Object element);
   }

   protected
   class
   _IntDecoder
      extends _Decoder
   {
      Object decode(String aString) throws Exception
      {
         // Throws NumberFormatException for text such as "12x" or for a value outside the int
         // range; callers turn that into a logged error.
         return new Integer(aString);
      }

      Object newArray(int arrayLen)
      {
         return new int[arrayLen];
      }

      void setElement(Object arrayObj, int i, Object element)
      {
         int[] intArray = (int[])arrayObj;
         Integer intObj = (Integer)element;

         intArray[i] = intObj.intValue();
      }
   }

   protected
   class
   _ByteDecoder
      extends _Decoder
   {
      Object decode(String aString)
      {
         // Accepts only -128 to 127, so "200" fails to decode.
         return new Byte(aString);
      }

      Object newArray(int arrayLen)
      {
         return new byte[arrayLen];
      }

      void setElement(Object arrayObj, int i, Object element)
      {
         byte[] byteArray = (byte[])arrayObj;
         Byte byteObj = (Byte)element;

         byteArray[i] = byteObj.byteValue();
      }
   }

   protected
   class
   _ShortDecoder
      extends _Decoder
   {
      Object decode(String aString)
      {
         // Accepts only -32768 to 32767.
         return new Short(aString);
      }

      Object newArray(int arrayLen)
      {
         return new short[arrayLen];
      }

      void setElement(Object arrayObj, int i, Object element)
      {
         short[] shortArray = (short[])arrayObj;
         Short shortObj = (Short)element;

         shortArray[i] = shortObj.shortValue();
      }
   }

   protected
   class
   _LongDecoder
      extends _Decoder
   {
      Object decode(String aString)
      {
         return new Long(aString);
      }

      Object newArray(int arrayLen)
      {
         return new long[arrayLen];
      }

      void setElement(Object arrayObj, int i, Object element)
      {
         long[] longArray = (long[])arrayObj;
         Long longObj = (Long)element;

         longArray[i] = longObj.longValue();
      }
   }

   protected
   class
   _StringDecoder
      extends _Decoder
   {
      Object decode(String aString)
      {
         return aString;
      }

      Object newArray(int arrayLen)
      {
         return new String[arrayLen];
      }

      void setElement(Object arrayObj, int i, Object element)
      {
         String[] stringArray = (String[])arrayObj;
         String stringObj = (String)element;

         stringArray[i] = stringObj;
      }
   }

protected
   class
   _IntHashDecoder
      extends _IntDecoder
   {
      /**
       * Uses a plain integer as is and falls back to a string hash otherwise: "42" gives 42, while
       * "abc" gives IntHash.HashCode(0,"abc"). Because it extends _IntDecoder, arrays of this type
       * are int arrays.
       */
      Object decode(String aString)
      {
         Object retObj = null;
         try
         {
            retObj = new Integer(aString);
         }
         catch(Exception e)
         {
            // not an int type so calculate the hash value
            retObj =
               new Integer(IntHash.HashCode(0,aString));
         }
         return retObj;
      }
   }

protected
   class
   _ObjHashDecoder
      extends _IntDecoder
   {
      /**
       * Named dictionaries this decoder can read, starting with the local table under the empty
       * name. Entries added by dict tokens stay for every later value decoded by the same
       * instance.
       */
      private Map _dictList = new OrderedMap();

      _ObjHashDecoder()
      {
         super();
         // _hTable is declared and set before the decoder fields, so it is already non-null when
         // this runs during field initialisation.
         _dictList.put("",_hTable); // first member is always the local dictionary
     }

      /**
       * Folds each value token into a running IntHash that starts at 0. "dict:m" and "+dict:m"
       * register module m's map, "svc:m" hashes the module object, "d:k" hashes key k of
       * registered dictionary d, and a bare name is searched in every registered dictionary.
       * Example: "dict:net port" registers net's map, then hashes the first non-null "port",
       * trying net's map before the local table.
       */
      Object decode(String aString) throws Exception
      {
         int oldHash = 0;

         String[] tokens = aString.trim().split(_STR_SPACE_H_);
         for(int i=0; i<tokens.length; i++)
         {
            String token = tokens[i].trim();
            if(token.length() != 0)
            {
               boolean fCopyDict = false;
               boolean fIsDict = false;
               boolean fIsSvc = false;
               Map useMap = null;
               String element;
               // Parts after the second are ignored. "dict:" splits to just "dict", because
               // trailing empty strings are dropped, so it is read as a bare field named dict.
               // ":k" names the local table, whose key is the empty string.
               String[] elements = token.split(_STR_SEP_H_);
               if(elements.length > 1)
               {
                  // we have the form "dict:<modName>" or "<dictName>:<key>"
                  // with optional "+" prefix
                  String prefixStr = elements[0];
                  element = elements[1];
                  if(prefixStr.equals(_STR_DICT_H_))
                  {
                     fIsDict = true;
                  }
                  else if(prefixStr.equals(_STR_PDICT_H_))
                  {
                     // strip off prefix and copy all entries from the dict
                     fIsDict = true;
                     fCopyDict = true;
                     prefixStr = prefixStr.substring(1);
                  }
                  else if(prefixStr.equals(_STR_SVC_H_))
                  {
                     fIsSvc = true;
                  }
                  else
                  {
                     // Any other prefix must be a name registered by an earlier dict token, or the
                     // empty name for the local table.
                     useMap = (Map)_dictList.get(prefixStr);
                     if(useMap == null)
                           throw new Exception("Dictionary \"" + prefixStr
                                               + "\" is not in list");
                  }
               }
               else
               {
                  element = elements[0];
               }

               if(fIsDict)
               {
                  Object svcDict =
                     MPSServiceProxy.GetServiceModule(element);
                  if(svcDict == null)
                        throw new Exception("Module \"" + element
                                            + "\" not found");

                  // A module that is found but does not implement MPSRetObjInterface is passed
                  // over without an error and registers nothing.
                  if(svcDict instanceof MPSRetObjInterface)
                  {
                     MPSRetObjInterface getObj = (MPSRetObjInterface)svcDict;
                     Object valObj = getObj.getObject();

                     if(!(valObj instanceof Map))
                           throw new Exception("Module \""
                                               + element
                                               + "\" does not return a dictionary");
                     Map mapVal = (Map)valObj;
                     // Copied entries replace any local fields with the same names.
                     if(fCopyDict)
                           _hTable.putAll(mapVal);

                     // put a pointer to the dictionary
                     _dictList.put(element, mapVal);
                  }
               }
               else if(fIsSvc)
               {
                  // process a service
                  Object svcObj =
                     MPSServiceProxy.GetServiceModule(element);
                  if(svcObj == null)
                        throw new Exception("Module \"" + element
                                            + "\" not found");

                  // Hashes the module object itself, not a value it returns.
                  oldHash = IntHash.HashCode(oldHash,svcObj);
               }
               else
               {
                  // process a field from a dictionary
                  Object valObj = null;

                  // Walks the list in reverse, so later-registered dictionaries are tried first
                  // and the local table, registered first, is tried last.
                  if(useMap == null)
                  {
                     // no dictionary given - search list
                     // in last to first order for an entry with a match
                     // that is NOT null
                     Map[] mapList =
                        (Map[])_dictList.values().toArray(new Map[0]);
                     int mapLen = mapList.length;
                     for(int j=mapLen-1; j>=0; j--)
                     {
                        valObj = mapList[j].get(element);
                        if(valObj != null)
                              break;
                     }
                  }
                  else
                  {
                     valObj = useMap.get(element);
                  }
                  if(valObj == null)
                        throw new Exception("\"" + element
                                            + "\" not found");
                  oldHash = IntHash.HashCode(oldHash,valObj);
               }
            }
         }

         // Tokens that only register dictionaries leave the hash unchanged, so "dict:net" alone
         // decodes to 0.
         return new Integer(oldHash);
      }
   }

protected
   class
   _ObjUIHashDecoder
      extends _ObjHashDecoder
   {
      /**
       * Same token rules as the hash type, but the signed int result is widened to its unsigned
       * value: -1 becomes 4294967295 and 5 stays 5.
       */
      Object decode(String aString) throws Exception
      {
         Object ret_val = super.decode(aString);
         if(ret_val instanceof Number)
         {
            // signed to unsigned conversion
            long value = ((Number)ret_val).longValue() & 0xffffffffL;
            ret_val = new Long(value);
         }
         return ret_val;
      }

      // Its values are Longs, so its arrays are those of the long type.
      Object newArray(int arrayLen)
      {
         return longDecoder.newArray(arrayLen);
      }

      void setElement(Object arrayObj, int i, Object element)
      {
         longDecoder.setElement(arrayObj, i, element);
      }
   }

   protected _Decoder intDecoder = new _IntDecoder();
   protected _Decoder byteDecoder = new _ByteDecoder();
   protected _Decoder shortDecoder = new _ShortDecoder();
   protected _Decoder longDecoder = new _LongDecoder();
   protected _Decoder stringDecoder = new _StringDecoder();
   protected _Decoder intHDecoder = new _IntHashDecoder();
   /**
    * The two hash decoders are separate instances with separate dictionary lists, so a dictionary
    * registered while decoding hash fields is not seen by uihash fields, and the reverse.
    */
   protected _Decoder objHDecoder = new _ObjHashDecoder();
   protected _Decoder objUIHDecoder = new _ObjUIHashDecoder();

   /**
    * Returns the trimmed attribute text, or null when the attribute is missing or blank.
    */
   protected static
   String _NodeAttrib(Node aNode, String attribName)
   {
      return (String)_ObjFromNodeAttrib(aNode,attribName,null);
   }

   /**
    * Decoding errors are logged and give null; a blank value is logged and gives null; a missing
    * attribute gives null silently. Any other exception is swallowed and also gives null, for
    * example the one from a node whose getAttributes returns null, such as a DOM text node.
    */
   protected static
   Object _ObjFromNodeAttrib(Node aNode, String attribName, _Decoder decoder)
   {
      Object anObject = null;

      try
      {
         // assume that attribName is not null
         Node attribNode = aNode.getAttributes().getNamedItem(attribName);
         if(attribNode != null)
         {
            String value = attribNode.getNodeValue().trim();
            if(value.length() > 0)
            {
               if(decoder != null)
               {
                  try
                  {
                     anObject = decoder.decode(value);
                  }
                  catch(Exception e)
                  {
                     Logger.LogError(_STR_MODULE_ + " \"" + aNode.getNodeName()
                                     + "\" has illegal \"" + attribName
                                     + "\" value \"" + value + "\"");
                     Logger.LogError("  Reason: " + e.getMessage());
                  }
               }
               else
               {
                  anObject = value;
               }
            }
            else
            {
               Logger.LogError(_STR_MODULE_ + " \"" + aNode.getNodeName()
                               + "\" \"" + attribName + "\" is blank");
            }
         }
      }
      catch(Exception e)
      {
         // do nothing
      }
      return anObject;
   }

   protected
   String _baseTypeString(String typeStr)
   {
      // Removes every bracket and trims: "long[]" gives "long", and "integer [ ]" gives "integer".
      return typeStr.replaceAll("\\[","").replaceAll("\\]","").trim();
   }

   /**
    * Matches are exact and case-sensitive, so "Integer" or a null string gives _TYPE_UNKNOWN_.
    */
   protected
   int _typeStringToIndex(String typeStr)
   {
      int retVal = _TYPE_UNKNOWN_;

      if(typeStr != null)
      {
         if(typeStr.equals(_STR_T_INT_))
         {
            retVal = _TYPE_INT_;
         }
         else if(typeStr.equals(_STR_T_BYTE_))
         {
            retVal = _TYPE_BYTE_;
         }
         else if(typeStr.equals(_STR_T_SHORT_))
         {
            retVal = _TYPE_SHORT_;
         }
         else if(typeStr.equals(_STR_T_LONG_))
         {
            retVal = _TYPE_LONG_;
         }
         else if(typeStr.equals(_STR_T_STR_))
         {
            retVal = _TYPE_STRING_;
         }
         else if(typeStr.equals(_STR_T_INT_H_))
         {
            retVal = _TYPE_INT_H_;
         }
         else if(typeStr.equals(_STR_T_OBJ_H_))
         {
            retVal = _TYPE_OBJ_H_;
         }
         else if(typeStr.equals(_STR_T_OBJ_UIH_))
         {
            retVal = _TYPE_OBJ_UIH_;
         }
      }
      return retVal;
   }

   /**
    * Usable only by subclasses and same-package code; it leaves the table empty and isGood false.
    */
   protected
   MPSDefineFieldsSvc()
   {
   }

   public
   MPSDefineFieldsSvc(NodeList params)
   {
      /*
       * Each parameter node gives a "type" attribute (with "[]" for an
       * array) and a "value" attribute. The field name is the node name.
       *
       * Note that array values MUST be comma separated
       */

      int i, j, typeIndex;
      String name, typeStr, baseTypeStr, valStr;
      Vector objVec;
      int errCount = 0;

      for(i=0; i<params.getLength(); i++)
      {
         Node aNode = params.item(i);
         name = aNode.getNodeName();

         // get the "type" attribute value
         typeStr = _NodeAttrib(aNode,_STR_TYPE_);

         if(typeStr != null)
         {
            boolean fIsArray;
            Object valObj = null;
            baseTypeStr = _baseTypeString(typeStr);
            typeIndex = _typeStringToIndex(baseTypeStr);
            // Any bracket in the type marks an array, since only then does stripping change the
            // string.
            fIsArray = !typeStr.equals(baseTypeStr);

            _Decoder decoder = null;

            switch(typeIndex)
            {
            case _TYPE_UNKNOWN_ :
               Logger.LogError(_STR_MODULE_ + " \"" + name
                               + "\" \"" + _STR_TYPE_ + "\" \""
                               + typeStr + "\" is illegal");
               // Unknown types are logged, counted and skipped here.
               errCount++;
               continue;
            case _TYPE_INT_ :
               decoder = intDecoder;
               break;
            case _TYPE_BYTE_ :
               decoder = byteDecoder;
               break;
            case _TYPE_SHORT_ :
               decoder = shortDecoder;
               break;
            case _TYPE_LONG_ :
               decoder = longDecoder;
               break;
            case _TYPE_STRING_ :
               decoder = stringDecoder;
               break;
            case _TYPE_INT_H_ :
               decoder = intHDecoder;
               break;
            case _TYPE_OBJ_H_ :
               decoder = objHDecoder;
               break;
            case _TYPE_OBJ_UIH_ :
               decoder = objUIHDecoder;
               break;
            // Reached only when a subclass's _typeStringToIndex returns an index above
            // _TYPE_LAST_. The value then comes from _objectFromExtendedType, and no decoder is
            // used.
            default :
               valObj = _objectFromExtendedType(aNode,typeIndex,fIsArray,_NodeAttrib(aNode,_STR_VALUE_));
            }

            if(decoder != null)
            {
               if(fIsArray)
               {
                  valStr = _NodeAttrib(aNode,_STR_VALUE_);
                  objVec = new Vector();
                  // A missing or blank value counts as an error, as for a scalar.
                  if(valStr == null)
                  {
                     errCount++;
                     continue;
                  }

                  // get the all of the element values
                  String[] vals = valStr.split(_STR_COMMA_);
                  for(j=0; j<vals.length; j++)
                  {
                     String val = vals[j].trim();
                     if(val.length() == 0)
                           continue; // ignore empty values
                     try
                     {
                        Object element = decoder.decode(val);
                        objVec.add(element);
                     }
                     catch(Exception e)
                     {
                        // The logged index counts from zero over all split parts, empty ones
                        // included.
                        Logger.LogError(_STR_MODULE_ + " \"" + name + "\" \""
                                        + _STR_TYPE_ + "\" \"" + typeStr
                                        + "\" failed to decode element " + j
                                        + " with value \"" + vals[j].trim()
                                        + "\"");
                        errCount++;
                     }
                  }
                  int numElements = objVec.size();
                  // The array is sized after the loop to the elements that decoded, so it has no
                  // gaps.
                  valObj = decoder.newArray(numElements);
                  for(j=0; j<numElements; j++)
                  {
                     decoder.setElement(valObj,j,objVec.get(j));
                  }
               }
               else
               {
                  try
                  {
                     // Decode failures are logged inside _ObjFromNodeAttrib and come back as null,
                     // which the null check below counts.
                     valObj = _ObjFromNodeAttrib(aNode,_STR_VALUE_,decoder);
                  }
                  catch(Exception e)
                  {
                     Logger.LogError(_STR_MODULE_ + " \"" + name + "\" \""
                                     + _STR_TYPE_ + "\" \"" + typeStr
                                     + "\" failed to decode value \""
                                     + _NodeAttrib(aNode,_STR_VALUE_) + "\"");
                     errCount++;
                  }
               }
            }

            if(valObj != null)
            {
               Object oldValObj = _hTable.get(name);
               // A later node with the same name replaces the earlier value after this warning.
               if(oldValObj != null)
                     Logger.LogWarning(_STR_MODULE_ + " \"" + name
                                       + "\" already defined as \""
                                       + oldValObj.toString()
                                       + "\" but being re-defined as \""
                                       + valObj.toString() + "\"");
               _hTable.put(name,valObj);
            }
            else
            {	
               // Counts a missing, blank or undecodable scalar, and a null from
               // _objectFromExtendedType.
               errCount++;
            }
         }
         else
         {
            // A node with no type attribute, including one with no attributes at all, is counted
            // and skipped.
            errCount++;
         }
      }      

      // Errors do not stop loading: fields that decoded stay in the table whatever isGood reports.
      _fIsGood = (errCount == 0);
   }

   /*
    * Derived classes should override this to handle additional
    * types outside of the base types given above
    */
   protected
   Object _objectFromExtendedType(Node aNode,
                                  int typeIndex,
                                  boolean fIsArray,
                                  String value)
   {
      // Returning null makes the constructor count the node as an error.
      return null;
   }

   public
   boolean isGood()
   {
      return _fIsGood;
   }

   public
   Object getObject()
   {
      // Returns the live table, not a copy. A dict or +dict token in another instance's hash value
      // reads it this way when the module found is of this class.
      return _hTable;
   }
}
