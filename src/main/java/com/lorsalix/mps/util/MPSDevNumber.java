package com.lorsalix.mps.util;

import com.lorsalix.mps.MPSInputModule;
import com.lorsalix.util.Logger;

import java.util.Random;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * a numerical value generator, as specified--in part--by the following XML snippet,<br>
 * &lt;<b>Input-Module</b> class="com.lorsalix.mps.util.MPSDevNumber"<br>
 * <tab>name           = the optional name of this module<br>
 * <tab>priority       = the optional thread priority for dispatching output<br>
 * <tab>dispatch       = the output {@link com.lorsalix.mps.MPSSignal}<br>
 * <tab>..<br>
 * <tab>&lt;<b>value</b> constant="10" count="10"/&gt;<br>
 * &lt;/<b>Input-Module</b>&gt;
 * <p>this will output "10" ten (10) times.  Leaving out the <b>count</b> attribute means
 * no uplimit so that it generates endlessly<br>
 * &lt;<b>Input-Module</b> class="com.lorsalix.mps.util.MPSDevNumber"&gt;<br>
 * <tab>..<br>
 * <tab>&lt;<b>value</b> constant="10"/&gt;<br>
 * &lt;/<b>Input-Module</b>&gt;
 * <p>The <i>constant</i> attribute specifies a {@link java.lang.Long} value.
 * <p>
 * You can also force an MPSDevNumber to generate a pseudo-random number sequence,<br>
 * &lt;<b>Input-Module</b> class="com.lorsalix.mps.util.MPSDevNumber"&gt;<br>
 * <tab>..<br>
 * <tab>&lt;<b>random</b> seed="10" count="2"/&gt;<br>
 * &lt;/<b>Input-Module</b>&gt;<br>
 * <p>
 * This will output two (2) random numbers based on the specified seed.  You may entirely
 * leave out random number's <b>seed</b> or <b>count</b> attributes,<br>
 * &lt;<b>random</b>/&gt;
 * <p>
 * Here, MPSDevNumber will emit an infinite sequence of unseeded random numbers.
 * <p>
 * Finally The following XML snippet illustrates how MPSDevNumber will run a <b>for</b>
 * loop,<br>
 * &lt;<b>Input-Module</b> class="com.lorsalix.mps.util.MPSDevNumber"&gt;<br>
 * <tab>..<br>
 * <tab>&lt;<b>loop</b> start="5"
 *                  end="10"
 *                  increment="2"/&gt;<br>
 * &lt;/<b>Input-Module</b>&gt;<br>
 * <p>
 * which in pseudo-code, is the equivalent of<br>
 * <pre>
 * for (y = 5; y <= 10; y = y + 2)
 * {
 * &nbsp;&nbsp;Output (y)
 * }
 * </pre>
 * so that this will output <tt>"5 7 9"</tt>.  You can also use negative increments.<br> 
 * 
 * @see com.lorsalix.mps.MPSSignal
 *
 */
public class MPSDevNumber extends MPSInputModule
{

  /**
   * Bits in _haveFlags are set as attributes parse. The loop needs all three of START, END and
   * DELTA.
   */
  public static final String	version_string =
    "$Id: MPSDevNumber.java,v 1.5 2007/02/08 19:23:47 devuser1 Exp $";

  private static final String _STR_MODULE_  = "MPSDevNumber";

  private static final String _STR_VALUE_   = "value";

  private static final String _STR_CONST_   = "constant";

  private static final String _STR_RANDOM_  = "random";

  private static final String _STR_SEED_    = "seed";

  private static final String _STR_COUNT_   = "count";

  private static final String _STR_FORLOOP_ = "loop";
  private static final String _STR_START_   = "start";
  private static final String _STR_END_     = "end";
  private static final String _STR_DELTA_   = "increment";

  private static final int _FHAVE_START  = 0x01;
  private static final int _FHAVE_END    = 0x02;
  private static final int _FHAVE_DELTA  = 0x04;

  private static final int _FHAVE_VALUE  = 0x08;
  private static final int _FHAVE_RANDM  = 0x10;
  private static final int _FHAVE_COUNT  = 0x20;

  private long   _start;
  private long   _end;
  private long   _delta;

  private Long   _value;
  private Random _random;

  
  /**
   * One count is shared by value and random, so a count from a later tag replaces an earlier one.
   */
  private long _count;
  
  private int    _haveFlags = 0x00;
  private boolean	_fIsGood = false;
  
  /**
   * Creates an unconfigured module.
   */
  protected MPSDevNumber()
  {
  }

  /** 
   * Parses the named attribute of <code>aNode</code> as a long value.
   * 
   * @param aNode
   *   the {@link org.w3c.dom.Node} containing the attribute
   * @param attribName
   *   the attribute name
   *   
   * @return the long associated with <code>attribName</code>, otherwise returns null if no such
   *   attribute exists or it cannot be parsed.  Logs any attribute parsing formatting errors.
   */
	private static Long _LongFromNodeAttrib(Node aNode, String attribName)
	{
		Long longObj = null;
    
    try {
      // getAttributes returns null for nodes that are not elements. The outer catch swallows the
      // resulting exception, so such nodes yield null without logging.
      Node attribNode = aNode.getAttributes().getNamedItem(attribName);
      if (attribNode != null)
      {
        String value = attribNode.getNodeValue().trim();
        if (value.length() > 0)
        {
          try {
            // Only an optional sign and decimal digits parse. A value such as "1.5" is logged and
            // yields null.
            longObj = new Long(value);
          }
          catch (Exception e) {
            Logger.LogError(
              _STR_MODULE_ + " \"" + aNode.getNodeName()
                           + "\" has illegal value \"" + value + "\""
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

		return longObj;
	}

  /**
   * Attempts to construct MPSDevNumber.  This constructor searches the <code>params</code>
   * nodes for a set of XML tags necessary for generating the output data.
   * 
   * <h3>MPSDevNumber reserved XML tags</h3>
   * Appropriate <code>params</code> tags may include;
   * <pre>
   * 	&lt;module .. priority = "20" .. .&gt;
   * 	  &lt;value constant="1" count="2"/&gt;
   * 	&lt;/module&gt;</pre>
   * You may specify both a constant value, which must be an appropriate long, and a repeat
   * count, which must be an appropriate long.  If no constant is specified then the module
   * terminates.
   * <p>
	 *
   * Furthermore, you may specify,
   * <pre>
   * 	&lt;module .. priority = "20" .. .&gt;
   *    &lt;random seed="10" count="2"/&gt;
   * 	&lt;/module&gt;</pre>
   * to invoke the Java random number generator instead.  The <code>seed</code> is necessary for
   * reproducing the same random number sequence, whereas the <code>count</code> must be an
   * appropriate long.
   * <p>
   * Finally the following XML snippet illustrates how MPSDevNumber will run a <b>for</b>
   * loop,<br>
   * &lt;<b>Input-Module</b> class="com.lorsalix.mps.util.MPSDevNumber"&gt;<br>
   * <tab>..<br>
   * <tab>&lt;<b>loop</b> start="5"
   *                  end="10"
   *                  increment="2"/&gt;<br>
   * &lt;/<b>Input-Module</b>&gt;<br>
   * <p>
   * which in pseudo-code, is the equivalent of<br>
   * <pre>
   * for (y = 5; y <= 10; y = y + 2)
   * {
   * &nbsp;&nbsp;Output (y)
   * }
   * </pre>
   * so that this will output <tt>"5 7 9"</tt>.  You can also use negative increments.<br> 
	 * 
   * @param params
   *   the properly filled {@link org.w3c.dom.NodeList} containing the appropriate XML tags
   *
   * @see com.lorsalix.mps.MPSInputModule
   */
  public MPSDevNumber(NodeList params)
  {
    // Tags are processed in order and their flags build up, so several may be set at once.
    // read_input picks value first, then random, then loop.
    for (int i = 0; i < params.getLength(); ++i)
    {
      Node aNode = params.item(i);
			
      //-----------------------------------------------------------------------
      // see what it is...
      //-----------------------------------------------------------------------
      String name = aNode.getNodeName().toLowerCase();
      if (name.equals(_STR_VALUE_)) {
        _value = _LongFromNodeAttrib(aNode, _STR_CONST_);
        if (_value != null) {
          _haveFlags |= _FHAVE_VALUE;
          _fIsGood = true;
        }

        // The count is read even when constant is missing or bad. Without a constant the value tag
        // does not make the module good.
        Long longObj = _LongFromNodeAttrib(aNode, _STR_COUNT_);
        if (longObj != null) {
          _count = longObj.longValue();
          _haveFlags |= _FHAVE_COUNT;
        }
      }
      else if (name.equals(_STR_RANDOM_)) {
        Long longObj = _LongFromNodeAttrib(aNode, _STR_SEED_);

        // Without seed, Random picks its own seed, so each run differs. With seed="10" every run
        // gives the same sequence.
        _random = new Random();
        _haveFlags |= _FHAVE_RANDM;
        _fIsGood    = true;

        if (longObj != null) {
          _random.setSeed(longObj.longValue());
        }

        longObj = _LongFromNodeAttrib(aNode, _STR_COUNT_);
        if (longObj != null) {
          _count = longObj.longValue();
          _haveFlags |= _FHAVE_COUNT;
        }
      }
      else if (name.equals(_STR_FORLOOP_)) {
        Long longObj = _LongFromNodeAttrib(aNode, _STR_START_);
        if (longObj != null) {
          _start = longObj.longValue();
          _haveFlags |= _FHAVE_START;
        }

        longObj = _LongFromNodeAttrib(aNode, _STR_END_);
        if (longObj != null) {
          _end = longObj.longValue();
          _haveFlags |= _FHAVE_END;
        }

        longObj = _LongFromNodeAttrib(aNode, _STR_DELTA_);
        if (longObj != null) {
          _delta = longObj.longValue();
          _haveFlags |= _FHAVE_DELTA;
        }

        // A complete triplet makes the module good; an incomplete one is logged but leaves the
        // result of any earlier value or random tag. Flags set by earlier tags still count.
        _fIsGood |= _haveFlag(_FHAVE_START | _FHAVE_END | _FHAVE_DELTA);
        if (!_haveFlag(_FHAVE_START | _FHAVE_END | _FHAVE_DELTA)) {
          logError(_STR_MODULE_ + " \"" + _STR_FORLOOP_
            + "\" doesn't have a valid {start,end,increment} triplet"
          );
        }
      }
      else {
        logError(_STR_MODULE_ + " unrecognized tag, \"" + name + "\"");
      }
    }
  }

	private boolean _haveFlag(int flagMask)
  {
    // True only if every bit in flagMask is set, so the triplet check fails if any one of the
    // three is missing.
    return (_haveFlags & flagMask) == flagMask;
  }
  
  /** 
   * Dispatches the next generated value, or terminates once the values are exhausted.
   * 
   */
  protected void read_input() throws Exception
  {
    // Each call dispatches at most one value.
    if (_haveFlag(_FHAVE_VALUE)) {
      boolean fDoDispatch = true;

      if (_haveFlag(_FHAVE_COUNT)) {
        // This is a post-decrement. With count="10" the check sees 10 down to 1 and dispatches ten
        // times, then the eleventh call sees 0 and terminates. A count of zero or less terminates
        // on the first call with no output.
        if (_count-- <= 0) {
          fDoDispatch = false;
          terminate();
        }
      }
      else {
        fDoDispatch = true;
      }
    
      if (fDoDispatch) {
        dispatch(_value);
      }
    }
    else if (_haveFlag(_FHAVE_RANDM)) {
      boolean fDoDispatch = true;
      
      // Same count rule as the constant case.
      if (_haveFlag(_FHAVE_COUNT)) {
        if (_count-- <= 0) {
          fDoDispatch = false;
          terminate();
        }
      }
      
      if (fDoDispatch) {
        dispatch(new Long(_random.nextLong()));
      }
    }
    else if (_haveFlag(_FHAVE_START)) {
      boolean fShouldTerminate;
      // Stop once _start has passed _end in the direction of the increment; _end itself is still
      // emitted. With start 5, end 10, increment 2 this emits 5, 7, 9 and stops at 11. With start
      // 10, end 4, increment -3 it emits 10, 7, 4 and stops at 1.
      if (_delta > 0) {
        fShouldTerminate = (_start > _end);
      }
      else if (_delta < 0) {
        fShouldTerminate = (_start < _end);
      }
      else {
        // A zero increment would never pass the end, so it terminates at once with no output.
        fShouldTerminate = true;
      }
      
      if (fShouldTerminate) {
        terminate();
      }
      else {
        dispatch(new Long(_start));
        _start += _delta;
      }
    }
    else {
      // Reached when no tag parsed successfully.
      super.terminate();
    }
	}

  /**
   * Returns <code>true</code> if a valid value, random or loop specification was found.
   * Otherwise returns <code>false</code>.
   * 
   */
	public boolean isGood()
	{
		return _fIsGood;
	}
}
