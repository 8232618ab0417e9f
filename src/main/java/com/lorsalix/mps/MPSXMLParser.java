/*
 * Reads an MPS job XML file, expands its preprocessing directives in place and builds the module
 * table that Get_Modules returns. Parse merges an optional properties file with -D arguments into
 * symbols, loads the DOM, then _ProcessNode walks it depth first. if/elseif/else/endif nodes drive
 * one condition stack, and declare, undeclare and evaluate edit the shared symbol table. for and
 * foreach copy their bodies once per pass, and $name references in text and attributes are
 * replaced. Each module element is checked, its class loaded by reflection and registered, then
 * Flow inputs and requires attributes link modules; all of this state lives in static fields
 * shared by every Parse call.
 */
package com.lorsalix.mps;

import com.horstmann.format.Format;
import com.lorsalix.util.Logger;
import com.lorsalix.util.OrderedMap;
import com.lorsalix.util.expression.AbstractExpr;
import com.lorsalix.util.expression.AssignExpr;
import com.lorsalix.util.expression.ExprConstants;
import com.lorsalix.util.expression.SymbolExpr;
import com.lorsalix.util.expression.SymbolExprFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Manages the parsing of the MPS file.
//
////////////////////////////////////////////////////////////////////////////////////////////////////
public class MPSXMLParser implements ExprConstants {
    public static final String version_string =
            "$Id: MPSXMLParser.java,v 1.55 2007/02/08 22:10:47 devuser Exp $";

    private static final String _MPS_JOB_ = "MPS-Job";

    private static final String _MODULES_ = "Modules";

    public final static String _INPUT_MODULE_ = "Input-Module";

    public final static String _PROCESSING_MODULE_ = "Processing-Module";

    public final static String _SERVICE_MODULE_ = "Service-Module";

    public final static String _NAME_ATTRIB_ = "name";

    public final static String _CLASS_ATTRIB_ = "class";

    public final static String _ENABLE_ATTRIB_ = "enable";

    public final static String _TRUE_STR_ = "true";

    public final static String _FALSE_STR_ = "false";
    
    public final static String _REQUIRES_ = "requires";

    /**
     * Regex for any one character that is not a letter, digit or underscore. The list values split
     * with it treat commas, spaces and any other punctuation alike as separators, and a leading
     * separator yields an empty first item that the callers skip.
     */
    private final static String _NON_SYM_SEP_STR_ = "[^a-zA-Z0-9_]";
    
    public final static String _REQUIRES_SEP_STR_ = _NON_SYM_SEP_STR_;

    private static final String _FLOW_ = "Flow";

    private static final String _INPUTS_ = "inputs";

    private static final String _INPUTS_SEP_STR_ = _NON_SYM_SEP_STR_;

    private static final String _DECLARE_STR_ = "declare";

    private static final String _CONDITIONAL_STR_ = "conditional";

    private static final String _PUSH_STR_ = "push";

    private static final String _DECLARE_SEP_STR_ = _NON_SYM_SEP_STR_;

    /**
     * A key ending in this suffix gives the type name for the symbol named by the rest of the key,
     * read when that symbol is created; for example x_TYPE_ sets the type of x.
     */
    private static final String _TYPE_SUFFIX_STR_ = "_TYPE_";

    /**
     * Keys ending in this suffix hold a format for the symbol named by the rest of the key; for
     * date symbols the value is also the list of patterns tried when parsing.
     */
    private static final String _FORMAT_SUFFIX_STR_ = "_FORMAT_";

    private static final String _D_FMT_SEP_STR_ = _NON_SYM_SEP_STR_;

    private static final String _UNDECLARE_STR_ = "undeclare";

    private static final String _LIST_STR_ = "list";

    private static final String _LIST_SEP_STR_ = _NON_SYM_SEP_STR_;

    private static final String _EVALUATE_STR_ = "evaluate";

    private static final String _FOREACH_STR_ = "foreach";

    private static final String _VARIABLE_STR_ = "variable";

    private static final String _SEPARATOR_STR_ = "separator";

    private static final String _PROVISIONS_STR_ = "provisions";

    private static final String _LITERAL_STR_ = "literal";

    private static final String _NOTRIM_STR_ = "notrim";

    private static final String _VARSUBS_STR_ = "varsubs";

    private static final String _PROVIS_SEP_STR_ = _NON_SYM_SEP_STR_;

    private static final String _FOR_STR_ = "for";

    private static final String _START_STR_ = "start";

    private static final String _WHILE_STR_ = "while";

    private static final String _UPDATE_STR_ = "update";

    private final static String _STR_IF_= "if";

    private final static String _STR_EXPRESSION_ = "expression";

    private final static String _STR_ELSEIF_ = "elseif";

    private final static String _STR_ELSE_ = "else";

    private final static String _STR_ENDIF_ = "endif";

    /**
     * States of a condition stack cell: the bottom cell starts in _COND_IS_INIT_, and only cells
     * in _COND_SAW_IF_ or _COND_SAW_ELSEIF_ accept a following elseif or else.
     */
    private final static int _COND_IS_INIT_ = 0;

    private final static int _COND_SAW_IF_ = 1;

    private final static int _COND_SAW_ELSEIF_ = 2;

    private final static int _COND_SAW_ELSE_ = 3;

    private final static String _MPS_XML_PROPS_STR_ = "MPSXML.properties";

    /**
     * Marks a symbol reference in text and attribute values, as in $name or $name[default].
     */
    private final static String _SYMBOL_PREFIX_STR_ = "$";
    
    private final static String _QUOTE_STR_ = "\"";
    
    private final static String _PERIOD_STR_ = ".";

    /**
     * Joins a module or class name to a symbol name, so inside module m1 the key m1:name is looked
     * up before plain name.
     */
    private final static String _MODULE_SUFFIX_STR_ = ":";

    private final static char _LEFT_BRACKET_CHAR_ = '[';

    private final static char _RIGHT_BRACKET_CHAR_ = ']';

    /**
     * Precompiled form of the separator regex, used by _ResolvedString to find where a symbol name
     * ends.
     */
    private final static Pattern _NON_SYMBOL_PATTERN_ = Pattern.compile(_NON_SYM_SEP_STR_);

    /**
     * Kind IDs for the current element; _ProcessNode hands its own ID to its children as
     * parentNodeID so each child can check that it is allowed under its parent, and the document
     * element gets _EMPTY_NODE_ID_.
     */
    public final static int _EMPTY_NODE_ID_ = 0;

    private final static int _MPS_JOB_ID_ = 1;

    private final static int _MODULES_ID_ = 2;

    public final static int _INPUT_MODULE_ID_ = 3;

    public final static int _PROCESSING_MODULE_ID_ = 4;

    public final static int _SERVICE_MODULE_ID_ = 5;

    private final static int _FLOW_ID_ = 6;

    private final static int _OTHER_NODE_ID_ = 7;

    /**
     * Name/value pairs from the MPSXML.properties file and the -D arguments, merged by Parse;
     * processCliArgs sorts them into types, formats and symbols.
     */
    private static Properties _CliArgs = new Properties();

    /**
     * Type names keyed by name_TYPE_, filled from the arguments and from declare, and read each
     * time a symbol is created.
     */
    private static Properties _ArgTypes = new Properties();

    /**
     * Formats keyed by name_FORMAT_; after a push declare a value may be a Stack, managed by the
     * named-stack helpers.
     */
    private static Properties _ArgFmts = new Properties();

    /**
     * Cache of module classes that loaded and proved concrete, not an interface and public, keyed
     * by class name, so later modules naming the same class skip loading and those checks.
     */
    private static Hashtable _ClassRefs = new Hashtable();
    
    /**
     * Module name, or synthetic error name, to MPSXMLModule. It fills as module elements finish,
     * so flow references and requires can only find modules that appear earlier in the document.
     */
    private static OrderedMap _ModuleNames = new OrderedMap();

    /**
     * Module classes are loaded through the loader that loaded this class, so they must be visible
     * to it.
     */
    private static ClassLoader _ClassLoader = (new MPSXMLParser()).getClass().getClassLoader();

    /**
     * Constructor signatures tried for module classes: one taking the module element first, one
     * taking a child list second.
     */
    private static final Class[] _CONSTRUCTOR_NODE_ARGS_ = new Class[] { Node.class };

    private static final Class[] _CONSTRUCTOR_NODELIST_ARGS_ = new Class[] { NodeList.class };

    /**
     * Error count for the module being processed. It is reset when a module element starts, raised
     * by that module's checks and by any $ reference that fails to resolve inside it, and any
     * nonzero value disables the module.
     */
    private static int _ModuleErrorCount = 0;

    /**
     * Pieces of an error message gathered by _ErrPrint until _ErrPrintln logs them as one entry.
     */
    private static String _ErrPrintStr = new String("");

    /**
     * When true, blank text nodes are kept and resolved, and comments are echoed to the debug
     * trace.
     */
    private static boolean _fNoSkip=false;

    /**
     * Turns on the indented trace printed by _DebugPrintln.
     */
    private static boolean _fDebug=false;

    /**
     * Instances are made only inside the class, to reach its class loader and to own the inner
     * condition tracker.
     */
    private MPSXMLParser()
    {
    }

    /**
     * Returns 0 for a null name. Otherwise it returns the code TypeNameToType gives for the name's
     * _TYPE_ entry, or 5 when there is no entry or the type name gives 0; the symbol constructor
     * stores a type 5 value as plain text.
     */
    private static byte _CliArgStrToType( String argStr )
    {
        byte typeCode = 0;

        if( argStr != null ) {
            typeCode = 5;
            String typeStr = _ArgTypes.getProperty( argStr+
                                                    _TYPE_SUFFIX_STR_ );

            if( typeStr != null ) {
                byte newCode = _MPSXMLSymbolExpr.TypeNameToType( typeStr );

                if( newCode != 0 ) {
                    typeCode = newCode;
                }
            }
        }

        return( typeCode );
    }


    /**
     * Same lookup as _CliArgStrToType but for the expression code handed to SymbolExpr, defaulting
     * to 1 for a non-null name with no usable type.
     */
    private static byte _CliArgStrToCode( String argStr )
    {
        byte exprCode = 0;

        if( argStr != null ) {
            exprCode = 1;
            String typeStr = _ArgTypes.getProperty( argStr+
                                                    _TYPE_SUFFIX_STR_ );

            if( typeStr != null ) {
                byte newCode = _MPSXMLSymbolExpr.TypeNameToCode( typeStr );

                if( newCode != 0 ) {
                    exprCode = newCode;
                }
            }
        }

        return( exprCode );
    }

    /**
     * Tracks nested if/elseif/else/endif directives with a stack of cells and tells _ProcessNode
     * whether each other node lies in a kept branch. The four directive nodes themselves always
     * get false and so are deleted.
     */
    private class _MPSXMLConditionalNode
    {
        /**
         * One cell per open if: fDiscard marks the current branch as skipped, fTopDiscard marks
         * that an enclosing branch is skipped, and fDidKeep records that some branch of this if
         * was already taken, so later elseif and else branches are skipped.
         */
        private class _StackCell {
            int state;
            boolean fTopDiscard;
            boolean fDiscard;
            boolean fDidKeep;

            _StackCell( int aState )
            {
                state = aState;
            }
        }

        /**
         * One stack for the whole traversal in document order, so an if and its endif govern every
         * node visited between them; the bottom cell never discards.
         */
        private Stack _condStack = new Stack();

        _MPSXMLConditionalNode()
        {
            // The bottom cell lets nodes outside any if through and lets endif detect that no if
            // is open.
            this._condStack.push( new _StackCell( _COND_IS_INIT_ ));
        }

        private _StackCell _peekState()
        {
            return( (_StackCell)this._condStack.peek() );
        }

        private _StackCell _pushState( _StackCell newState )
        {
            return( _pushState( newState, null ));
        }

        /**
         * With no old cell (a new if), the parent is the top cell and its fDiscard feeds this
         * cell's fTopDiscard; with an old cell (elseif or else replacing a branch), fDidKeep
         * carries over from it. Either way an outer discard forces this branch to discard, and a
         * branch not discarded counts as kept. Example: an if inside a skipped branch gets
         * fTopDiscard true, so even a true test discards and fDidKeep stays false.
         */
        private _StackCell _pushState( _StackCell newState, _StackCell oldState )
        {
            if( oldState == null ) {
                oldState = _peekState();

                newState.fTopDiscard |= oldState.fDiscard;
            }
            else {
                newState.fDidKeep |= oldState.fDidKeep;
            }

            newState.fTopDiscard |= oldState.fTopDiscard;

            newState.fDiscard |= newState.fTopDiscard;

            newState.fDidKeep |= ! newState.fDiscard;

            this._condStack.push( newState );

            return( newState );
        }

        private _StackCell _popState()
        {
            return( (_StackCell) _condStack.pop() );
        }

        /**
         * Replaces the top cell for elseif or else; once an earlier branch was kept, the new one
         * is discarded whatever its own test gave.
         */
        private _StackCell _replaceState( _StackCell newState )
        {
            _StackCell oldState = _popState();

            if( oldState.fDidKeep ) {
                newState.fDiscard = true;
            }

            _pushState( newState, oldState );

            return( newState );
        }

        /**
         * Reads the expression attribute, requires parse result 1, a logical expression, evaluates
         * it through the shared factory and returns its boolean value. An empty attribute, any
         * other parse result or an evaluation error throws, and the exception ends the whole
         * Parse.
         */
        private boolean _isGoodExpression( Node aNode )
          throws Exception
        {
            String exprStr = ((Element)aNode).getAttribute(_STR_EXPRESSION_);

            if( exprStr.length() == 0 ) {
                throw( new Exception( aNode.getNodeName()+
                                      " missing or empty \""+
                                      _STR_EXPRESSION_+
                                      "\" attribute" ));
            }

            int goodExpr = _SymbolFactory.parseExpression( exprStr );

            if( goodExpr != 1 ) {
                throw( new Exception( aNode.getNodeName()+
                                      " \""+
                                      _STR_EXPRESSION_+
                                      "\" ("+
                                      exprStr+
                                      ") isn't a logical expression." ));
            }

            _SymbolFactory.evaluate( aNode.getNodeName()+" \""+
                                     _STR_EXPRESSION_+
                                     "\"" );

            return( _SymbolFactory.booleanValue() );
        }

        private void _mismatchedNode( Node aNode )
          throws Exception
        {
            throw( new Exception( "Inappropriate "+
                                  aNode.getNodeName()+
                                  " node: "+
                                  aNode ));
        }

        /**
         * Directive names are compared in lower case, so IF and If also match. if, elseif and else
         * decide a new cell; endif pops. Returns false for all four directives and for nodes under
         * a discarded branch, so the caller removes them; other nodes in kept branches give true.
         */
        boolean doProcess( Node aNode )
          throws Exception
        {
            String nodeName = aNode.getNodeName().toLowerCase();

            if( nodeName.equals( _STR_IF_ )) {
                // The new cell starts as _COND_SAW_ELSEIF_, which elseif and else accept just as
                // they accept _COND_SAW_IF_.
                _StackCell newState = new _StackCell( _COND_SAW_ELSEIF_ );

                newState.fDiscard = ! _isGoodExpression( aNode );

                _pushState( newState );
            }
            else if( nodeName.equals( _STR_ELSEIF_ )) {
                _StackCell oldState = _peekState();

                switch( oldState.state ) {
                    case _COND_SAW_IF_:
                    case _COND_SAW_ELSEIF_: {
                        _StackCell newState = new _StackCell( _COND_SAW_ELSEIF_ );

                        // The test is evaluated even when an earlier branch was kept;
                        // _replaceState then forces the discard.
                        newState.fDiscard = ! _isGoodExpression( aNode );

                        _replaceState( newState );
                    }
                    break;

                    default:
                        _mismatchedNode( aNode );
                    break;
                }
            }
            else if( nodeName.equals( _STR_ELSE_ )) {
                _StackCell oldState = _peekState();

                switch( oldState.state ) {
                    case _COND_SAW_IF_:
                    case _COND_SAW_ELSEIF_: {
                        _StackCell newState = new _StackCell( _COND_SAW_ELSE_ );

                        // else keeps its branch only when no earlier branch of the same if was
                        // kept.
                        newState.fDiscard = oldState.fDidKeep;

                        _replaceState( newState );
                    }
                    break;

                    default:
                        _mismatchedNode( aNode );
                    break;
                }
            }
            else if( nodeName.equals( _STR_ENDIF_ )) {
                _StackCell oldState = _peekState();

                switch( oldState.state ) {
                    // An endif facing only the bottom cell has no open if to close.
                    case _COND_IS_INIT_:
                        _mismatchedNode( aNode );
                    break;

                    default:
                        _popState();
                    break;
                }
            }
            else {
                _StackCell currState = _peekState();

                return( ! currState.fDiscard &&
                        ! currState.fTopDiscard );
            }

            return( false );
        }
    }

    /**
     * Single symbol factory for the whole run: every command-line symbol, declared symbol and loop
     * variable lives in its one table, and module scoping comes only from the module:name form of
     * the key.
     */
    private static _MPSXMLSymbolExprFactory _SymbolFactory =
            new _MPSXMLSymbolExprFactory(new MPSXMLParser());

    /**
     * Needs an enclosing instance because the tracker is an inner class.
     */
    private static _MPSXMLConditionalNode _ConditionalNode =
            (new MPSXMLParser()).new _MPSXMLConditionalNode();

    /**
     * Symbol table and expression front end. Symbols live in _varMap under their names, and a name
     * declared with push maps to a Stack whose top is the visible symbol.
     */
    private static class _MPSXMLSymbolExprFactory
      extends SymbolExprFactory
      implements ExprConstants
    {
        private Map _varMap;

        private final MPSXMLParser parser;

        _MPSXMLSymbolExprFactory( MPSXMLParser parser )
        {
            this.parser = parser;
            
            this._varMap = new Hashtable();
        }

        /**
         * Builds a symbol from its text value. A valid one is stored, pushed when fIsPush is set
         * or the name already holds a stack; an invalid one is only logged and leaves any earlier
         * symbol in place.
         */
        void processKeyValue( String keyStr,
                              String valStr,
                              boolean fIsPush )
        {
            _MPSXMLSymbolExpr symExpr = new _MPSXMLSymbolExpr(parser, keyStr, valStr );

            if( symExpr.fIsValid ) {
                _PutNamedStackObject( _varMap, keyStr, symExpr, fIsPush );
            }
            else {
                _ErrPrintln("Unable to parse "+
                            keyStr+
                            " (\""+
                            valStr+
                            "\") as "+
                            SymbolExpr.TypeString( symExpr.exprType ));
            }
        }

        /**
         * Two passes: first every _TYPE_ and _FORMAT_ key moves into its table, then the remaining
         * names become symbols, so each symbol sees its type and format whatever order the
         * Properties enumeration gives.
         */
        void processCliArgs()
        {
            Enumeration anEnum = _CliArgs.propertyNames();

            Vector      varArgs = new Vector();

            while( anEnum.hasMoreElements() )
            {
                String argStr = (String) anEnum.nextElement();

                String valStr = _CliArgs.getProperty( argStr );

                if( argStr.endsWith( _TYPE_SUFFIX_STR_ )) {
                    _ArgTypes.put( argStr, valStr );
                }
                else if( argStr.endsWith( _FORMAT_SUFFIX_STR_ )) {
                    _ArgFmts.put( argStr, valStr );
                }
                else {
                    varArgs.add( argStr );
                }
            }

            anEnum = varArgs.elements();

            while( anEnum.hasMoreElements() )
            {
                String argStr = (String) anEnum.nextElement();

                String valStr = _CliArgs.getProperty( argStr );

                processKeyValue( argStr, valStr, false );
            }
        }

        /**
         * Returns the visible symbol of that name, or creates one with no value, typed from
         * _ArgTypes, and stores it so later lookups share it.
         */
        public SymbolExpr newSymbol( String symName )
        {
            SymbolExpr retSym = getSymbol( symName );

            if( retSym == null ) {
                retSym = new _MPSXMLSymbolExpr( parser, symName, (String)null );

                _PutNamedStackObject( _varMap, symName, retSym, false );
            }

            return( retSym );
        }

        /**
         * Pops a pushed value, revealing the one below, or removes a plain entry.
         */
        void removeSymbol( String symName )
        {
            _RemoveNamedStackObject( _varMap, symName );
        }

        _MPSXMLSymbolExpr getSymbol( String symName )
        {
            return( (_MPSXMLSymbolExpr) _GetNamedStackObject( _varMap, symName ));
        }

        /**
         * Gets a symbol, creating an unvalued one of the named type when absent; an existing
         * symbol comes back unchanged even if its type differs, leaving that check to the caller.
         */
        _MPSXMLSymbolExpr getSymbol( String symName, String typeStr )
        {
            _MPSXMLSymbolExpr symExpr = getSymbol( symName );

            if( symExpr == null ) {
                symExpr =
                  new _MPSXMLSymbolExpr(parser,
                                        _MPSXMLSymbolExpr.TypeNameToType( typeStr ),
                                        _MPSXMLSymbolExpr.TypeNameToCode( typeStr ),
                                        symName );

                _PutNamedStackObject( _varMap, symName, symExpr, false );
            }

            return( symExpr );
        }

        /**
         * A base evaluate result of -1 means an invalid expression and -2 undefined symbols; both
         * become exceptions carrying prefixStr, and other results return normally.
         */
        void evaluate( AbstractExpr anExpr, String prefixStr )
          throws Exception
        {
            switch( evaluate( anExpr )) {
                case -1:
                    throw( new Exception( "Error: "+
                                          prefixStr+
                                          " ("+
                                          anExpr+
                                          ") is an invalid expression." ));
                case -2:
                    throw( new Exception( "Error: "+
                                          prefixStr+
                                          " ("+
                                          anExpr+
                                          ") references undefined symbols." ));
            }
        }

        /**
         * Evaluates the inherited _abstractExpr, so the callers here run parseExpression just
         * before it.
         */
        void evaluate( String prefixStr )
          throws Exception
        {
            evaluate( this._abstractExpr, prefixStr );
        }

        /**
         * Returns the formatted value text of the visible symbol, or null when the name is
         * unknown; _ResolvedString treats null as not found.
         */
        String getValue( String keyStr )
        {
            String retStr = null;

            _MPSXMLSymbolExpr symExpr = getSymbol( keyStr );

            if( symExpr != null ) {
                retStr = symExpr.valueString();
            }

            return( retStr );
        }

        /**
         * Applies a format to an existing symbol only; a symbol created later reads its format
         * from _ArgFmts in its constructor.
         */
        void setFormat( String keyStr, String fmtStr )
        {
            _MPSXMLSymbolExpr symExpr = getSymbol( keyStr );

            if( symExpr != null ) {
                symExpr.setFormat( fmtStr );
            }
        }
    }

    /**
     * Symbol whose value comes from text: its type comes from the name's _TYPE_ entry and its
     * formatter from the name's _FORMAT_ entry.
     */
    private static class _MPSXMLSymbolExpr
      extends SymbolExpr
    {
        
        private final MPSXMLParser parser;
        
        /**
         * Makes an unvalued symbol and applies any format stored under keyString_FORMAT_, or
         * clears the formatter when there is none.
         */
        private _MPSXMLSymbolExpr( MPSXMLParser parser, byte exprType, byte exprCode, String keyString )
        {
            super( exprType, exprCode, keyString );
            this.parser = parser;

            String fmtStr = _ArgFmts.getProperty( keyString+_FORMAT_SUFFIX_STR_ );

            setFormat( fmtStr );
        }

        /**
         * Parses valString by type: 1 to 3 as an expression assigned to this symbol, 4 as a date,
         * 5 kept as text, 6 as a host address. A null value leaves the symbol declared but not
         * evaluable. A failed parse, an unknown type or any exception marks it invalid, and
         * processKeyValue then logs it instead of storing it.
         */
        protected _MPSXMLSymbolExpr( MPSXMLParser parser, String keyString, String valString )
        {
            this( parser,
                  _CliArgStrToType( keyString ),
                  _CliArgStrToCode( keyString ),
                  keyString );
            
            if( valString == null ) {
                this.fCanEvaluate = false;
            }
            else {
                try {
                    switch( exprType ) {
                        case 1:
                        case 2:
                        case 3: {
                            // A parse result of 0 means the text is not an expression at all.
                            if( _SymbolFactory.parseExpression( valString ) == 0 ) {
                                this.fCanEvaluate = false;
                                this.fIsValid = false;
                            }
                            else {
                                this.fCanEvaluate = false;

                                // The value is wrapped as an assignment to this symbol and
                                // validated; it is evaluated only when canEvaluate holds,
                                // otherwise the symbol is invalid.
                                AbstractExpr absExpr = new AssignExpr( (byte) 1,
                                                                       this,
                                                                       _SymbolFactory.getExpression());

                                absExpr.validate();

                                SymbolExpr.ClearIsGuarded( absExpr );

                                if(( this.fCanEvaluate = absExpr.canEvaluate()) == true ) {
                                    absExpr.evaluate();
                                }
                                else {
                                    this.fIsValid = false;
                                }
                            }
                        }
                        break;

                        case 4: {
                            Calendar calendar = Calendar.getInstance();

                            int dotIndex = valString.indexOf(_PERIOD_STR_);

                            // Keeps three digits after the dot, padding with zeros. Example:
                            // "200601/02-03:04:05.6789" becomes "200601/02-03:04:05.678", and
                            // "200601/02-03:04:05.6" becomes "200601/02-03:04:05.600".
                            if( dotIndex != -1 ) {
                                int mSecEnd = dotIndex+1+3;
                                int timeLen = valString.length();

                                if( mSecEnd > timeLen ) {
                                    valString += "000";
                                }

                                valString = valString.substring( 0, mSecEnd );
                            }

                            // Default patterns, replaced by the list in keyString_FORMAT_ when
                            // present. That value is cut at every character other than a letter,
                            // digit or underscore, so each piece is a separate pattern and empty
                            // pieces leave null slots.
                            SimpleDateFormat[] dateFormats = _DateFormats;

                            String dateFmtStr = _ArgFmts.getProperty( keyString+_FORMAT_SUFFIX_STR_ );

                            if( dateFmtStr != null ) {
                               String[] dateFmtStrs = dateFmtStr.split( _D_FMT_SEP_STR_ );

                               dateFormats = new SimpleDateFormat[ dateFmtStrs.length ];

                               for( int i=0;
                                    i<dateFmtStrs.length;
                                    i++ ) {
                                   String dString = dateFmtStrs[i];

                                   if( dString.length() != 0 ) {
                                       try {
                                           dateFormats[i] = new SimpleDateFormat( dString );
                                       }
                                       catch( Exception e ) {
                                           _ErrPrintln( keyString+
                                                        _FORMAT_SUFFIX_STR_+
                                                        " has a bad date format (\""+
                                                        dString+
                                                        "\")" );

                                           // One bad pattern drops the whole custom list and falls
                                           // back to the defaults.
                                           dateFormats = _DateFormats;

                                           break;
                                       }
                                   }
                               }
                            }
                            // Up to two passes over the patterns with strict parsing; the first
                            // match wins. Example: "01/02" fits no default, so the second pass
                            // tries the current year followed by "01/02", which "yyyyMM/dd" reads
                            // as January 2 of that year.
                            int j = 0;

                            for( ; j<2; j++ )
                            {
                                for( int i=0;
                                     i<dateFormats.length;
                                     i++ )
                                {
                                    SimpleDateFormat dateFormat = dateFormats[i];

                                    // An empty piece of the format list leaves a null entry.
                                    if( dateFormat == null ) {
                                        continue;
                                    }

                                    dateFormat.setLenient( false );

                                    try {
                                        this.rDate = dateFormat.parse( valString );

                                        break;
                                    }
                                    catch( Exception e ) {

                                        // ignore the exception

                                    }
                                   
                                }

                                if( this.rDate != null ) {
                                    // Done

                                    break;                                           
                                }

                                // Reached only when the pass matched nothing; the year is
                                // prepended once, and the second pass is the last.
                                valString = ""+calendar.get( Calendar.YEAR )+valString;
                            }

                            this.fIsValid = (this.rDate != null);
                        }
                        break;

                        case 5:
                        {
                            this.rString = valString;
                        }
                            break;
                        case 6: {
                            // getByName may look up a host name; one it cannot resolve throws, and
                            // the catch below marks the symbol invalid.
                            this.rIPAddr = InetAddress.getByName( valString );
                        }
                        break;

                        default:
                            this.fCanEvaluate = false;
                            this.fIsValid = false;
                        break;
                    }
                }
                catch( Exception e ) {
                    this.fCanEvaluate = false;
                    this.fIsValid = false;
                }
            }
        }

        public void validate()
        {
            // Intentionally empty

        }

        /**
         * Null or empty clears the formatter. Types 2, 3 and 5 get a Format, type 4 a
         * SimpleDateFormat; other types leave any existing formatter as it was.
         */
        protected void setFormat( String fmtStr )
        {
            if(( fmtStr == null ) || ( fmtStr.length() <= 0 )) {
                this._fmtObj = null;
            }
            else {
                switch( exprType ) {
                    case 2:
                    case 3:
                    case 5:
                        this._fmtObj = new Format( fmtStr );
                    break;

                    case 4:
                        this._fmtObj = new SimpleDateFormat( fmtStr );
                    break;

                    default:

                        // No formatter for other types

                    break;
                }
            }
        }

        /**
         * Without a formatter the base text is used. With one, the case follows the result type
         * exprResType rather than the declared type, and a result type not listed gives null.
         */
        public String valueString()
        {
            String retStr = null;

            if( this._fmtObj != null ) {
                // Date symbols hold a SimpleDateFormat rather than a Format
                Format fmt = ( this._fmtObj instanceof Format ) ? (Format) this._fmtObj : null;

                switch( exprResType ) {
                    case 3:
                        retStr = fmt.format( rDouble );
                    break;
    
                    case 2:
                        retStr = fmt.format( rLong );
                    break;

                    case 4: {
                        SimpleDateFormat sdFormat = (SimpleDateFormat) this._fmtObj;

                        retStr = sdFormat.format(rDate);
                    }
                    break;
    
                    case 5:
                        retStr = fmt.format( rString );
                    break;
    
                    default:
                    break;
                }
            }
            else {
                retStr = super.valueString();
            }

            return( retStr );
        }

        private Object _fmtObj;
    }

    /**
     * Default date patterns, tried in this order when the symbol has no custom format list.
     */
    private static final SimpleDateFormat[] _DateFormats =
    {
        new SimpleDateFormat( "yyyyMM/dd-HH:mm:ss.SSS" ),
        new SimpleDateFormat( "yyyyMMM dd-HH:mm:ss" ),
        new SimpleDateFormat( "yyyyMM/dd" ),
        new SimpleDateFormat( "yyyyMMM" )
    };

    private static void _ErrPrint( String aStr )
    {
        _ErrPrintStr += aStr;
    }

    /**
     * Appends the last piece, logs the whole message as one error and clears the buffer for the
     * next message.
     */
    private static void _ErrPrintln( String aStr )
    {
        _ErrPrintStr += aStr;

        Logger.LogError( _ErrPrintStr );

        _ErrPrintStr = "";
    }

    /**
     * The reader is closed in every case, including a parse failure.
     */
    private static Document _Parse( File f )
      throws Exception
    {
        Document retDoc;

        FileReader rd = new FileReader( f );
        
        try {
            retDoc = _Parse( rd );
        }
        finally {
            rd.close();
        }
        
        return( retDoc );
    }

    /**
     * Builds a non-validating DOM parser with external general and parameter entities turned off,
     * so entity declarations load no outside content. A SAXParseException is rethrown as a plain
     * Exception whose message adds line, column, public ID and system ID; other failures pass
     * through unchanged.
     */
    private static Document _Parse( Reader src )
      throws Exception
    {
        Document retDoc;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        
        dbf.setValidating( false );

        dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );

        dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

        DocumentBuilder xmlParser = dbf.newDocumentBuilder();

        InputSource is = new InputSource( src );
        
        try {
            retDoc = xmlParser.parse( is );
        }
        catch( Exception e ) {
            Exception failure = e;
            
            // Exact class test, so subclasses of SAXParseException keep their own message.
            if( failure.getClass() == SAXParseException.class )
            {
                SAXParseException except = (SAXParseException)failure;
                
                String message = failure.getMessage();
                
                message += "; line: "+except.getLineNumber()+
                           " column: "+except.getColumnNumber()+
                           " public ID: "+except.getPublicId()+
                           " system ID: "+except.getSystemId();
                
                failure = new Exception( message );
            }
            throw( failure );
        }

        return( retDoc );
    }

    /**
     * Prints nothing unless _fDebug is set; otherwise indents four spaces per level before the
     * text.
     */
    private static void _DebugPrintln( String str, int level )
    {
        if( _fDebug == false ) {
            return;
        }

        for( int i=0;
             i<level;
             i++ )
        {
            System.out.print( "    " );
        }

        System.out.println( str );
        System.out.flush();
    }

    /**
     * Handles one child of Flow: its element name must be a registered processing module, and its
     * inputs attribute lists the modules that feed it. Each listed module found in _ModuleNames
     * gets this module as a child; names not found are logged, and nothing here touches any
     * module's error count.
     */
    private static void _ProcessFlowReference( Node node, String moduleNameStr, String classNameStr )
    {
        String nodeNameStr = node.getNodeName();

        MPSXMLModule xmlModule = (MPSXMLModule) _ModuleNames.get(nodeNameStr);
        
        if( xmlModule != null ) {
            if( xmlModule.moduleType() != MPSXMLModule.PROCESSING_MODULE_TYPE ) {
                _ErrPrintln( "Error: Flow reference \""+
                             nodeNameStr+
                             "\" is a"+
                             ((xmlModule.moduleType() == MPSXMLModule.INPUT_MODULE_TYPE)?
                              "n Input-Module" :
                              " Service-Module"));
            }
            else {
                NamedNodeMap nnmap = node.getAttributes();

                boolean fHaveInputs = false;

                if( nnmap != null && nnmap.getLength() > 0 ) {
                    Node inputsNode = nnmap.getNamedItem(_INPUTS_);

                    if( inputsNode != null ) {
                        fHaveInputs = true;

                        String inputsStr = inputsNode.getNodeValue().trim();

                        // Inputs are resolved before splitting, so one $ reference may expand to
                        // several names.
                        inputsStr = _ResolvedString( inputsStr, moduleNameStr, classNameStr );

                        String[] inputs = inputsStr.split( _INPUTS_SEP_STR_ );

                        // split drops trailing empty strings, so only a value made entirely of
                        // separators, such as ", ,", gives zero items and the empty error; an
                        // empty value gives one empty item, which is skipped.
                        if( inputs.length > 0 ) {
                            for( int i=0;
                                 i<inputs.length;
                                 i++ )
                            {
                                String inModStr = inputs[i].trim();

                                if( ! inModStr.equals("") ) {
                                    MPSXMLModule inModule = (MPSXMLModule) _ModuleNames.get(inModStr);

                                    if( inModule != null ) {
                                        inModule.addChild( xmlModule );
                                    }
                                    else {
                                        _ErrPrintln( "Flow reference \""+
                                                     nodeNameStr+
                                                     "\" input \""+
                                                     inModStr+
                                                     "\" not found" );
                                    }
                                }
                            }
                        }
                        else {
                            _ErrPrintln( "Flow reference \""+
                                         nodeNameStr+
                                         "\" \""+
                                         _INPUTS_+
                                         "\" attribute is empty" );
                        }
                    }
                }

                if( ! fHaveInputs ) {
                    _ErrPrintln( "Flow reference \""+
                                 nodeNameStr+
                                 "\" is missing the \""+
                                 _INPUTS_+
                                 "\" attribute" );
                }
            }
        }
        else {
            _ErrPrintln( "Flow reference \""+
                         nodeNameStr+
                         "\" is undefined" );
        }
    }

    /**
     * Handles a declare element. Its first text child lists options: conditional declares only
     * names not yet in the table, push stacks new values over old ones so undeclare can restore
     * them. Each attribute is name=value with $ references resolved against the module name only.
     * _TYPE_ and _FORMAT_ attributes are stored first and the rest become symbols afterwards, so a
     * type or format in the same element applies whatever the attribute order.
     */
    private static void _ProcessDeclare( Node node, String moduleNameStr, String classNameStr )
    {
        boolean fIsConditional = false;

        boolean fIsPush = false;
        
        NodeList children = node.getChildNodes();
        
        String valStr = null;
        
        if( children != null ) {
            int nChildren = children.getLength();
            
            for( int i=0; 
                 i<nChildren;
                 i++ )
            {
                Node aChild = children.item( i );
                
                // Only the first text child is read for options.
                if( aChild.getNodeType() == Node.TEXT_NODE ) {
                    valStr = aChild.getNodeValue().trim();
                    
                    break;
                }
            } 
        }
 
        if( valStr != null ) {
            valStr = valStr.trim(); 
           
            String[] options = valStr.split( _DECLARE_SEP_STR_ );

            for( int i=0;
                 i<options.length;
                 i++ )
            {
                String option = options[i].trim();

                if( option.equals(_CONDITIONAL_STR_)) {
                    fIsConditional = true;
                }
                else if( option.equals(_PUSH_STR_) ) {
                    fIsPush = true;
                }
            }
        }

        NamedNodeMap nnmap = node.getAttributes();
        
        if( nnmap != null && nnmap.getLength() > 0 ) {
            Properties argProps = new Properties();

            Vector argVector = new Vector();

            for( int i=0; 
                 i<nnmap.getLength();
                 i++ )
            {
                Node aNode = nnmap.item( i );
                
                String nameStr = aNode.getNodeName();
                
                // Under conditional, a name that already has a symbol is skipped entirely.
                if( ! fIsConditional || ( _SymbolFactory.getSymbol( nameStr ) == null )) {
                    String valueStr =
                      _ResolvedString( aNode.getNodeValue().trim(), moduleNameStr, ""); // No class names here

                    // Type entries are plain puts even under push, and undeclare does not touch
                    // them.
                    if( nameStr.endsWith( _TYPE_SUFFIX_STR_ )) {
                        _ArgTypes.put( nameStr, valueStr );
                    }
                    else if( nameStr.endsWith( _FORMAT_SUFFIX_STR_ )) {
                        _PutNamedStackObject( _ArgFmts, nameStr, valueStr, fIsPush );

                        // Example: x_FORMAT_ gives the key x.
                        String keyStr = nameStr.substring( 0, nameStr.lastIndexOf(_FORMAT_SUFFIX_STR_));

                        _SymbolFactory.setFormat( keyStr, valueStr );
                    }
                    else {
                        argProps.put( nameStr, valueStr );                        

                        argVector.add( nameStr );                    
                    }
                }
            }
                   
            for( int i=0;
                 i<argVector.size();
                 i++ )
            {
                String nameString = (String) argVector.get(i);

                _SymbolFactory.processKeyValue( nameString,
                                                argProps.getProperty( nameString ),
                                                fIsPush );
            }
        }        
    }

    /**
     * Removes or pops each name in the list attribute. For a name_FORMAT_ entry it also pops the
     * format and puts whatever format is now on top, or none, back onto the symbol. Example: after
     * a plain and then a pushed declare of x_FORMAT_, one undeclare of x_FORMAT_ restores the
     * first format on x.
     */
    private static void _ProcessUndeclare( Node node )
    {
        Element element  = (Element)node;

        String listStr = element.getAttribute( _LIST_STR_ );

        if( listStr.length() > 0 ) {
            String[] varNames = listStr.split( _LIST_SEP_STR_ );

            for( int i=0;
                 i<varNames.length;
                 i++ )
            {
                String varName = varNames[i].trim();

                _SymbolFactory.removeSymbol( varName );

                if( varName.endsWith( _FORMAT_SUFFIX_STR_ )) {
                    _RemoveNamedStackObject( _ArgFmts, varName );

                    String keyStr = varName.substring( 0, varName.lastIndexOf(_FORMAT_SUFFIX_STR_));

                    _SymbolFactory.setFormat( keyStr, (String)_GetNamedStackObject( _ArgFmts, varName ) );
                }
            }
        }
    }

    /**
     * Parses and evaluates the expression attribute. A parse result of 0 gives false silently, and
     * an evaluation error logs the expression text and gives false; the caller ignores the result
     * and deletes the node either way.
     */
    private static boolean _ProcessEvaluate( Node node )
    {
        Element element  = (Element)node;

        String exprStr = element.getAttribute( _STR_EXPRESSION_ );

        int parseResult = _SymbolFactory.parseExpression( exprStr );

        boolean retVal = parseResult != 0;

        if( retVal ) {
            try {
                _SymbolFactory.evaluate( "evaluate expression" );
            }
            catch( Exception e ) {
                _ErrPrintln( exprStr );

                retVal = false;
            }
        }

        return( retVal );
    }

    /**
     * Deep-clones the node and strips its children, leaving an element with the same name and
     * attributes that collects the output of each loop pass.
     */
    private static Node _ChildlessNode( Node node )
    {
        Node resultsNode = node.cloneNode( true );

        Node childNode;

        while(( childNode = resultsNode.getFirstChild()) != null ) {
            resultsNode.removeChild( childNode );
        }

        return( resultsNode );
    }

    /**
     * Finds the loop variable. A variable attribute names an existing symbol; otherwise the first
     * attribute not in excludes declares one, its name being the variable and its value the type
     * name. Returns null after logging when the named variable is undefined or the type
     * contradicts an existing symbol, and silently when neither form is present.
     */
    private static _MPSXMLSymbolExpr _GetVariable( Element element, String nodeName, String[] excludes )
    {
        String varStr = element.getAttribute( _VARIABLE_STR_ );

        _MPSXMLSymbolExpr varExpr = null;

        if( varStr.length() > 0 ) {
            varExpr = _SymbolFactory.getSymbol( varStr );

            if( varExpr == null ) {
                _ErrPrintln( "Error: "+
                             nodeName+
                             " undefined "+
                             _VARIABLE_STR_+
                             " \""+
                             varStr+
                             "\"" );

                return( null );
            }
        }
        else {
            NamedNodeMap nnmap = element.getAttributes();

            if( nnmap != null && nnmap.getLength() > 0 ) {
                for( int i=0;
                     i<nnmap.getLength();
                     i++ )
                {
                    Node anode = nnmap.item( i );

                    String nameStr = anode.getNodeName();

                    boolean fDoSkip = false;

                    for( int j=0;
                         j<excludes.length;
                         j++ )
                    {
                        if( nameStr.equals( excludes[j] )) {
                            fDoSkip = true;

                            break;
                        }
                    }

                    if( ! fDoSkip ) {
                        String typeStr = anode.getNodeValue().trim();

                        varExpr = _SymbolFactory.getSymbol( nameStr, typeStr );

                        // getSymbol returns an existing symbol unchanged, so a type mismatch is
                        // caught here.
                        if( ! varExpr.isType( typeStr )) {
                            _ErrPrintln( "Error: "+
                                         nodeName+
                                         " "+
                                         _VARIABLE_STR_+
                                         " \""+
                                         nameStr+
                                         "\" was previously declared a "+
                                         varExpr.typeString()+
                                         " but is now being declared a "+
                                         typeStr );
                            return( null );
                        }

                        break;
                    }
                }
            }
        }

        return( varExpr );
    }

    /**
     * Runs one loop pass on a fresh deep copy of the body, so $ references and nested loops see
     * the current variable values while the original stays a template. Surviving children are then
     * moved to the end of resultsNode in order.
     */
    private static void _PreprocessChildren( Node node, Node resultsNode, int level, String moduleNameStr, String classNameStr, int parentNodeID )
      throws Exception
    {
        Node dupNode = node.cloneNode( true );

        NodeList children = dupNode.getChildNodes();

        if( children != null ) {
            Vector deleteNodes = new Vector();

            int nChildren = children.getLength();
            
            // _ProcessNode returns -1 to delete a child, or how many nodes now stand in its place:
            // 1 when kept, n when a nested loop replaced itself with n processed nodes, which are
            // skipped while the count grows by n-1. Body nodes are checked against the loop's
            // parent ID, as if the loop were not there.
            for( int j=0;
                 j<nChildren;
                 )
            {
                int nStatus = _ProcessNode( children.item(j), level+1, moduleNameStr, classNameStr, parentNodeID );

                if( nStatus < 0 ) {
                    deleteNodes.add( children.item( j ));
                    
                    nStatus = 1;     
                }
                else {                 
                    nChildren += nStatus-1;  
                }
                
                j += nStatus;
            }

            // The cast relies on the DOM implementation giving the parent node itself as its child
            // list; the deleted nodes are children of dupNode.
            Node aNode = (Node)children;

            for( int j=0;
                 j<deleteNodes.size();
                 j++ )
            {
                aNode.removeChild( (Node)deleteNodes.get(j));
            }

            children = dupNode.getChildNodes();
                 
            if( children != null ) {
                // appendChild moves each node out of the live list, so item(0) is always the next
                // one.
                while( children.getLength() > 0 ) {
                    resultsNode.appendChild( children.item( 0 ));
                }
            }
        }
    }

    /**
     * Moves every node collected in resultsNode into the loop node's place, keeping order, and
     * removes the loop node. Returns the number moved, or -1 when there were none so the caller
     * deletes the loop node. Example: three passes leaving two elements each give 6, and the
     * caller skips those 6 and counts 5 more children.
     */
    private static int _ReplaceWithChildren( Node node, Node resultsNode )
    {
        Node parentNode = node.getParentNode();

        Node nextNode = node.getNextSibling();

        int nChildren = 0;

        NodeList children = resultsNode.getChildNodes();

        if( children != null ) {
            while( children.getLength() > 0 ) {
                Node aChild = children.item( 0 );

                if( nextNode != null ) {
                    parentNode.insertBefore( aChild, nextNode );
                }
                else {
                    parentNode.appendChild( aChild );
                }

                nChildren++;
            }
        }

        if( nChildren == 0 ) {
            nChildren = -1;
        }
        else {
            parentNode.removeChild( node );
        }

        return( nChildren );
    }

    /**
     * Expands a for element: start is evaluated once, then each pass checks while, processes a
     * copy of the body and evaluates update. A start or update that does not parse, or a while
     * whose parse result is not 1, gives -1 and the for node is deleted; evaluation errors throw
     * and end the Parse.
     */
    private static int _ProcessFor( Node node, int level, String moduleNameStr, String classNameStr, int parentNodeID )
      throws Exception
    {
        Element element  = (Element)node;

        String[] excludes = { _START_STR_, _WHILE_STR_, _UPDATE_STR_ };

        _MPSXMLSymbolExpr varExpr = _GetVariable( element, _FOR_STR_, excludes );

        String startStr = element.getAttribute( _START_STR_ );

        // Without start the variable keeps its current value.
        if( startStr.length() > 0 ) {
            int result = _SymbolFactory.parseExpression( startStr );

            if( result == 0 ) {
                return( -1 );
            }

            AbstractExpr startExpr = _SymbolFactory.getExpression();

            // With a variable, start becomes an assignment to it; without one, start is evaluated
            // as written.
            if( varExpr != null ) {
                startExpr = new AssignExpr( (byte) 1, varExpr, startExpr );

                startExpr.validate();

                startExpr.simplify();
            }

            _SymbolFactory.evaluate( startExpr, "for start" );
        }

        AbstractExpr whileExpr = null;

        String whileStr = element.getAttribute( _WHILE_STR_ );

        if( whileStr.length() > 0 ) {
            int result = _SymbolFactory.parseExpression( whileStr );

            if( result != 1 ) {
                return( -1 );
            }

            whileExpr = _SymbolFactory.getExpression();
        }

        AbstractExpr updateExpr = null;

        String updateStr = element.getAttribute( _UPDATE_STR_ );

        if( updateStr.length() > 0 ) {
            int result = _SymbolFactory.parseExpression( updateStr );

            if( result == 0 ) {
                return( -1 );
            }

            updateExpr = _SymbolFactory.getExpression();
        }

        Node resultsNode = _ChildlessNode( node );

        while( true ) {
            if( whileExpr != null ) {
                _SymbolFactory.evaluate( whileExpr, "for while" );
 
                // The test is rechecked before every pass, so a while that is false at the start
                // gives no copies and _ReplaceWithChildren returns -1.
                if( ! whileExpr.rBoolean ) {
                    return( _ReplaceWithChildren( node, resultsNode ));
                }
            }

            _PreprocessChildren( node, resultsNode, level, moduleNameStr, classNameStr, parentNodeID );

            if( updateExpr != null ) {
                _SymbolFactory.evaluate( updateExpr, "for update" );
            }
        }
    }

    /**
     * Expands a foreach element: list is split by separator, each item is assigned to the variable
     * and a copy of the body is processed per item. list is read raw, since loops return before
     * _ProcessNode resolves attributes. Provisions, matched without regard to case, are literal
     * (assign text without parsing), notrim, and varsubs (resolve $ references in each item and
     * split the result again).
     */
    private static int _ProcessForeach( Node node, int level, String moduleNameStr, String classNameStr, int parentNodeID )
      throws Exception
    {
        Element element  = (Element)node;

        String listStr = element.getAttribute( _LIST_STR_ );

        if( listStr.length() == 0 ) {
            _ErrPrintln( "Error: foreach missing required \""+
                          _LIST_STR_+
                          "\" attribute" );

            return( -1 );
        }

        String[] excludes = { _LIST_STR_, _SEPARATOR_STR_, _PROVISIONS_STR_ };

        _MPSXMLSymbolExpr varExpr = _GetVariable( element, _FOREACH_STR_, excludes );

        if( varExpr == null ) {
            return( -1 );
        }

        String sepStr = element.getAttribute( _SEPARATOR_STR_ );

        // split treats the separator as a regular expression; with the default single space, two
        // spaces in a row give an empty item.
        if( sepStr.length() == 0 ) {
            sepStr = " ";                 
        }

        boolean fIsLiteral = false;
        boolean fDoVarSubs = false;
        boolean fDoTrim = true;

        String provStr = element.getAttribute( _PROVISIONS_STR_ );

        // Provisions are separated by any non-symbol character, so "literal,notrim" and "literal
        // notrim" both work.
        String[] provList = provStr.split(_PROVIS_SEP_STR_);

        for( int i=0;
             i<provList.length;
             i++ )
        {
           String provisStr = provList[i].trim();

           if( provisStr.equalsIgnoreCase(_LITERAL_STR_)) {
               fIsLiteral = true;               
           }
           else if( provisStr.equalsIgnoreCase(_NOTRIM_STR_)) {
               fDoTrim = false;               
           }
           else if( provisStr.equalsIgnoreCase(_VARSUBS_STR_)) {
               fDoVarSubs = true;
           }
        }

        // literal writes rString directly, so it is allowed only for a type 5 variable.
        if( fIsLiteral ) {
            if( varExpr.exprType != 5 ) {
                _ErrPrintln( "Error: foreach "+
                             _PROVISIONS_STR_+
                             "=\""+
                             _LITERAL_STR_+
                             "\" specified, but "+
                             element.getAttribute( _VARIABLE_STR_ )+
                             " is a "+
                             varExpr.typeString() );
 
                return( -1 );
            }
        }

        Node resultsNode = _ChildlessNode( node );

        String[] valueList = listStr.split( sepStr );

        for( int i=0;
             i<valueList.length;
             i++ )
        {
           String aValue = valueList[i];

           if( fDoTrim ) {
               aValue = aValue.trim();
           }

           // Example with varsubs: list="$names" where names holds "a b" gives one item that
           // resolves to "a b" and splits into two passes, a then b.
           String[] subvalueList = {aValue};

           if( fDoVarSubs ) {
               aValue = _ResolvedString( aValue, moduleNameStr, classNameStr );

               subvalueList = aValue.split( sepStr );
           }

           for( int j=0;
                j<subvalueList.length;
                j++ )
           {
              aValue = subvalueList[j];

              if( fDoTrim ) {
                  aValue = aValue.trim();
              }

              if( fIsLiteral ) {
                  varExpr.rString = aValue;
              }
              else {
                  // Each non-literal item is parsed and assigned; a parse result of 0 stops the
                  // whole foreach with -1, and the passes already collected are dropped with the
                  // node.
                  int result = _SymbolFactory.parseExpression( aValue );

                  if( result == 0 ) {
                      _ErrPrintln( "Error: foreach bad or incompatible value \""+
                                   aValue+
                                   "\"" );
   
                      return( -1 );
                  }

                  AbstractExpr anExpr =
                    new AssignExpr( (byte) 1, varExpr, _SymbolFactory.getExpression());

                  anExpr.validate();

                  anExpr.simplify();

                  _SymbolFactory.evaluate( anExpr, "foreach" );
              }

              // The body is processed after each single assignment, so nested references see this
              // item's value.
              _PreprocessChildren( node, resultsNode, level, moduleNameStr, classNameStr, parentNodeID );
           }
        }

        return( _ReplaceWithChildren( node, resultsNode ));
    }

    /**
     * Links a service module to each service it requires: each required module gets this one as a
     * child. Only modules registered earlier are found, and a missing or non-service requirement
     * raises this module's own error count rather than _ModuleErrorCount.
     */
    private static void _ProcessServiceRequirements( MPSXMLModule xmlModule, String moduleNameStr, String classNameStr )
    {
        if(( xmlModule == null ) || ( xmlModule.moduleType() != MPSXMLModule.SERVICE_MODULE_TYPE )) return;
        
        NamedNodeMap nnmap = xmlModule.get_attributes();

        if( nnmap != null && nnmap.getLength() > 0 ) {
            Node requiresNode = nnmap.getNamedItem( _REQUIRES_ );

            if( requiresNode != null ) {
                String nodeNameStr = xmlModule.get_nameStr();

                String requiresStr = requiresNode.getNodeValue().trim();

                // The attribute was already resolved by _ProcessNode's attribute pass. As with
                // inputs, an empty value gives one skipped item and only an all-separator value
                // gives the empty error.
                String[] requires = requiresStr.split( _REQUIRES_SEP_STR_ );

                if( requires.length > 0 ) {
                    for( int i=0;
                         i<requires.length;
                         i++ )
                    {
                        String require = requires[i].trim();

                        if( ! require.equals("") ) {
                            
                            String requiredModStr = _ResolvedString( require, moduleNameStr, classNameStr );
                            MPSXMLModule requiredModule = (MPSXMLModule)_ModuleNames.get(requiredModStr);
                            
                            if( requiredModule != null ) {
                                if( requiredModule.moduleType() == MPSXMLModule.SERVICE_MODULE_TYPE ) {
                                    requiredModule.addChild( xmlModule );
                                }
                                else {
                                    _ErrPrintln( _SERVICE_MODULE_+
                                                 " \""+
                                                 nodeNameStr+
                                                 "\" requirement \""+
                                                 requiredModStr+
                                                 "\" is not a "+
                                                 _SERVICE_MODULE_ );
                                    xmlModule.incrementErrorCount();
                                }
                            }
                            else {
                                _ErrPrintln( _SERVICE_MODULE_+
                                             " \""+
                                             nodeNameStr+
                                             "\" requirement \""+
                                             requiredModStr+
                                             "\" not found" );
                                xmlModule.incrementErrorCount();
                            }
                        }
                    }
                }
                else {
                    _ErrPrintln( _SERVICE_MODULE_+
                                 " \""+
                                 nodeNameStr+
                                 "\" \""+
                                 _REQUIRES_+
                                 "\" attribute is empty" );                         
                }
            }
        }
    }

    /**
     * Replaces the first $name in strIn and resolves the rest recursively. A name ends at the
     * first character other than a letter, digit or underscore; $name[default] supplies text for
     * an unknown name, brackets may nest, and the default is itself resolved. Lookup tries
     * module:name, then class:name, then name. A string fully wrapped in double quotes is resolved
     * inside and keeps its quotes; an unknown name with no default is logged, counted in
     * _ModuleErrorCount and left as $name.
     */
    private static String _ResolvedString( String strIn, String moduleNameStr, String classNameStr )
    {
        String strOut, strTok;

        if( strIn.indexOf( _SYMBOL_PREFIX_STR_ ) == -1 ) {
            return( strIn );
        }

        strOut = "";

        strTok = strIn;

        String keyStr = null;

        String suffix = "";
        
        int tokLen = strTok.length();

        int quote_len = _QUOTE_STR_.length();
        // Needs more than two characters, so a bare pair of quotes is not treated as a quoted
        // string.
        if( strTok.length() > (2*quote_len) && strTok.startsWith(_QUOTE_STR_) && strTok.endsWith(_QUOTE_STR_)) {

            /*
             * The strTok is a quoted string.
             */
            tokLen -= 2*quote_len;

            strTok = strTok.substring(quote_len, quote_len+tokLen);

            strOut += _QUOTE_STR_;

            suffix = _QUOTE_STR_;
        }

        int iSymPrefix = strTok.indexOf( _SYMBOL_PREFIX_STR_ );

        if( iSymPrefix > -1 ) {
            if( iSymPrefix > 0 ) {
                strOut += strTok.substring( 0, iSymPrefix );
            }

            String fullStr = "";

            String fullClassStr = "";

            String shortStr = strTok.substring( iSymPrefix+_SYMBOL_PREFIX_STR_.length() );

            Matcher sepMatcher = _NON_SYMBOL_PATTERN_.matcher( shortStr );

            int iNonSymChar = -1;

            int iLeftBracket = -1;

            if( sepMatcher.find() ) {
                iNonSymChar = sepMatcher.start();

                if( shortStr.charAt(iNonSymChar) == _LEFT_BRACKET_CHAR_ ) {
                    iLeftBracket = iNonSymChar;
                }
            }

            String defaultStr = null;

            // iLeftBracket above 0 requires a nonempty name, so "$[x]" goes to the next branch
            // with an empty name and "[x]" as the rest.
            if( iLeftBracket > 0 ) {
                int nLeftBracket = 1;

                int nRightBracket = 0;

                int iRightBracket = 0;

                // Counts brackets from just after the opening one until they balance. Example: in
                // "out[/tmp]/x" the [ is at 3 and the ] at 8, giving default "/tmp", name "out"
                // and suffix "/x"; in module m1 the lookups are m1:out then out, and if both are
                // unknown "dir=$out[/tmp]/x" becomes "dir=/tmp/x".
                for( int j=iLeftBracket+1;
                     j<shortStr.length();
                     j++ )
                {
                    switch( shortStr.charAt(j)) {
                        case _LEFT_BRACKET_CHAR_: {
                            nLeftBracket++;
                        }
                        break;

                        case _RIGHT_BRACKET_CHAR_: {
                            nRightBracket++;
                        }
                        break;

                        default:
                        break;
                    }

                    if( nLeftBracket == nRightBracket ) {
                        iRightBracket = j;

                        break;
                    }
                }

                if( iRightBracket > iLeftBracket ) {
                    defaultStr = shortStr.substring( iLeftBracket+1, iRightBracket );

                    // The default is resolved before any lookup, so a $ inside it is resolved, and
                    // may log a failure, even when the main name is found.
                    defaultStr = _ResolvedString( defaultStr, moduleNameStr, classNameStr );

                    String restStr = shortStr.substring( iRightBracket+1 );

                    if( restStr.length() > 0 ) {
                        restStr = _ResolvedString( restStr, moduleNameStr, classNameStr );

                        suffix = restStr+suffix;
                    }
                }

                keyStr = shortStr.substring( 0, iLeftBracket );
            }
            else if( iNonSymChar != -1 ) {
                // The rest starts at the separator itself, so "$base.log" resolves base and keeps
                // ".log" after its value.
                keyStr = shortStr.substring( 0, iNonSymChar );

                String restStr = shortStr.substring( iNonSymChar );

                restStr = _ResolvedString( restStr, moduleNameStr, classNameStr );

                suffix = restStr+suffix;
            }
            else {
                keyStr = shortStr;
            }

            String symStr = null;

            // Each wider scope is tried only when the narrower one gave null.
            if( ! moduleNameStr.equals( "" )) {
                fullStr = moduleNameStr+
                          _MODULE_SUFFIX_STR_+
                          keyStr;

                symStr = _SymbolFactory.getValue( fullStr );
            }

            if( symStr == null ) {
                if( ! classNameStr.equals( "" )) {
                    fullClassStr = classNameStr+
                                   _MODULE_SUFFIX_STR_+
                                   keyStr;

                    symStr = _SymbolFactory.getValue( fullClassStr );
                }
            }

            if( symStr == null ) {
                symStr = _SymbolFactory.getValue( keyStr );
            }

            if(( symStr == null ) && ( defaultStr != null )) {
                symStr = defaultStr;
            }

            if( symStr != null ) {
                strOut += symStr;
            }
            else {
                if( ! moduleNameStr.equals( "" )) {
                    _ErrPrint( moduleNameStr+" failed to resolve \""+_SYMBOL_PREFIX_STR_ );
                }
                else {
                    _ErrPrint( "Failed to resolve \""+_SYMBOL_PREFIX_STR_ );
                }

                if( ! fullStr.equals( "" )) {
                    _ErrPrint( fullStr+"\"" );
                    
                    if( fullClassStr.equals( "" )) {
                        _ErrPrintln( " or \""+_SYMBOL_PREFIX_STR_+keyStr+"\"" );
                    }
                    else {
                        _ErrPrintln( ", \""+_SYMBOL_PREFIX_STR_+keyStr+"\", or \""+_SYMBOL_PREFIX_STR_+fullClassStr+"\"" );
                    }
                }
                else {
                    if( fullClassStr.equals( "" )) {
                        _ErrPrintln( keyStr+"\"" );
                    }
                    else {
                        _ErrPrintln( keyStr+"\" or \""+_SYMBOL_PREFIX_STR_+fullClassStr+"\"" );
                    }                
                }

                // Counts toward the module being processed, so an unresolved reference inside a
                // module disables it.
                _ModuleErrorCount++;

                strOut += _SYMBOL_PREFIX_STR_+keyStr;
            }
        }
        else {
            strOut += strTok;
        }

        strOut += suffix;
        
        return( strOut );
    }

    /**
     * Stores valObj under keyStr. A key already holding a Stack is always pushed onto, whatever
     * fIsPush says, and a first push turns a plain value into the bottom of a new Stack so it
     * returns when the pushed value is removed. Example: x holds A, push B gives [A, B], undeclare
     * pops back to A, and a later plain declare of C gives [A, C].
     */
    private static void _PutNamedStackObject( Map aMap, String keyStr, Object valObj, boolean fIsPush )
    {
        Object value = aMap.get( keyStr );

        Stack valStack = null;

        if( value != null && value instanceof Stack ) {
            fIsPush = true;

            valStack = (Stack) value;
        }

        if( fIsPush ) {
            if( valStack == null ) {
                valStack = new Stack();

                aMap.put( keyStr, valStack );

                if( value != null ) {
                    valStack.push( value );
                }
            }

            valStack.push( valObj );
        }
        else {
            aMap.put( keyStr, valObj );
        }
    }

    /**
     * Returns the top of a Stack, null for an empty Stack, or the plain value.
     */
    private static Object _GetNamedStackObject( Map aMap, String symName )
    {
        Object value = aMap.get( symName );

        Object retVal;

        if( value != null ) {
            if( value instanceof Stack ) {
                Stack valStack = (Stack) value;

                if( valStack.isEmpty() ) {
                    retVal = null;
                }
                else {
                    retVal = valStack.peek();
                }
            }
            else {
                retVal = value;
            }
        }
        else {
            retVal = null;
        }

        return( retVal );
    }

    /**
     * Pops a Stack but never removes its key, so a name once pushed stays stack-based even when
     * emptied; a plain value is removed.
     */
    private static void _RemoveNamedStackObject( Map aMap, String symName )
    {
        Object value = aMap.get( symName );

        if( value != null ) {
            if( value instanceof Stack ) {
                Stack valStack = (Stack) value;

                if( ! valStack.isEmpty() ) {
                    valStack.pop();
                }
            }
            else {
                aMap.remove( symName );
            }
        }
    }

    /**
     * Processes one node and its subtree in place and returns -1 when the caller must delete it,
     * or how many nodes now stand in its place: 1 for a kept node, the expansion count for a loop.
     * moduleNameStr and classNameStr scope $ lookups and flow down to children; parentNodeID lets
     * the node check that it may appear under its parent.
     */
    private static int _ProcessNode(Node node, int level, String moduleNameStr, String classNameStr, int parentNodeID)
        throws Exception
    {
        boolean fKeepNode = false;

        // The condition tracker sees every node first, text and comments included, so directives
        // and nodes in skipped branches are removed before anything else runs.
        if(( ! _ConditionalNode.doProcess( node )) ) {
            return( -1 );
        }

        switch(node.getNodeType()) {
            case Node.TEXT_NODE: {
                String str = node.getNodeValue().trim();
                
                // Blank text is dropped unless _fNoSkip is set; non-blank text is resolved
                // untrimmed so its spacing survives.
                fKeepNode = (str.length()>0);

                if( _fNoSkip || fKeepNode ) {
                    String valStr = _ResolvedString( node.getNodeValue(),
                                                     moduleNameStr,
                                                     classNameStr );

                    node.setNodeValue( valStr );

                    _DebugPrintln( valStr, level );                
                }
            }
            break;

            // Comments are always deleted, since fKeepNode stays false here; _fNoSkip only echoes
            // them.
            case Node.COMMENT_NODE: {
                if( _fNoSkip ) {
                    _DebugPrintln( node.getNodeValue(), level );
                }
            }
            break;
            
            default:
                String nodeNameStr = node.getNodeName();
                
                boolean fIsInputModule = nodeNameStr.equals( _INPUT_MODULE_ );

                boolean fIsProcModule = nodeNameStr.equals( _PROCESSING_MODULE_ );

                boolean fIsServiceModule = nodeNameStr.equals( _SERVICE_MODULE_ );

                boolean fIsModule = fIsInputModule ||
                                    fIsProcModule ||
                                    fIsServiceModule;

                String enableStr = null; 
                
                int thisNodeID;
                
                // Set the keep flag; all node processing directives should return,
                // so at this point we want to keep whatever node is here.

                fKeepNode = true;
                
                // Each module starts with no module or class name and a zero error count, so only
                // its own attributes and contents set them.
                if( fIsModule ) {
                    classNameStr = "";

                    moduleNameStr = "";

                    _ModuleErrorCount = 0;

                    if( fIsInputModule ) {
                        thisNodeID = _INPUT_MODULE_ID_;
                    }
                    else if( fIsProcModule ) {
                        thisNodeID = _PROCESSING_MODULE_ID_;
                    }
                    else if( fIsServiceModule ) {
                        thisNodeID = _SERVICE_MODULE_ID_;
                    }
                    else {
                        thisNodeID = _EMPTY_NODE_ID_;
                    }    
                }
                else if( nodeNameStr.equals( _MPS_JOB_ )) {
                    thisNodeID = _MPS_JOB_ID_;
                }
                else if( nodeNameStr.equals( _MODULES_ )) {
                    thisNodeID = _MODULES_ID_;
                }
                else if( nodeNameStr.equals( _FLOW_ )) {
                    thisNodeID = _FLOW_ID_;
                }
                else {
                    // Directive elements do their work and return at once: declare, undeclare and
                    // evaluate are deleted, for and foreach are replaced by their expansion, and
                    // their attributes are never resolved here.
                    if( nodeNameStr.equals( _DECLARE_STR_ )) {
                        _ProcessDeclare( node, moduleNameStr, classNameStr );

                        return( -1 );
                    }
                    else if( nodeNameStr.equals( _UNDECLARE_STR_ )) {
                        _ProcessUndeclare( node );

                        return( -1 );
                    }
                    else if( nodeNameStr.equals( _EVALUATE_STR_ )) {
                        _ProcessEvaluate( node );

                        return( -1 );
                    }
                    else if( nodeNameStr.equals( _FOR_STR_ )) {
                        return( _ProcessFor( node, level+1, moduleNameStr, classNameStr, parentNodeID ));
                    }
                    else if( nodeNameStr.equals( _FOREACH_STR_ )) {
                        return( _ProcessForeach( node, level+1, moduleNameStr, classNameStr, parentNodeID ));
                    }

                    thisNodeID = _OTHER_NODE_ID_;
                }
                
                _DebugPrintln( nodeNameStr+" ("+node.getClass()+"):", level );
                
                // Nesting rules by parent: the document element must be MPS-Job, MPS-Job holds
                // only Modules and Flow, and Modules only the three module kinds. Under a module
                // or any other element, a misplaced module counts an error against itself and
                // stays, while a misplaced MPS-Job or Flow is deleted. Under Flow every other
                // element is a flow reference.
                switch( parentNodeID ) {
                    case _EMPTY_NODE_ID_: {
                        switch( thisNodeID ) {
                            case _MPS_JOB_ID_:
                                // OK
                            break;

                            default: {
                                _ErrPrintln( "Error: Document container (\""+
                                             nodeNameStr+
                                             "\") is not \""+
                                             _MPS_JOB_+
                                             "\"" );

                                return( -1 );
                            }
                        }
                    }
                    break;
                    
                    case _MPS_JOB_ID_: {
                        switch( thisNodeID ) {
                            case _FLOW_ID_:
                            case _MODULES_ID_:
                                // OK
                            break;

                            default: {
                                _ErrPrintln( "Error: MPS-Job child (\""+
                                             nodeNameStr+
                                             "\") is not \""+
                                             _MODULES_+
                                             "\" or \""+
                                             _FLOW_+
                                             "\"");

                                return( -1 );
                            }
                        }
                    }
                    break;
                         
                    case _MODULES_ID_: {
                        switch( thisNodeID ) {
                            case _INPUT_MODULE_ID_:
                            case _PROCESSING_MODULE_ID_:
                            case _SERVICE_MODULE_ID_:
                                // OK
                            break;

                            default: {
                                _ErrPrintln( "Error: Modules child (\""+
                                             nodeNameStr+
                                             "\") is not \""+
                                             _INPUT_MODULE_+
                                             "\", "+
                                             _PROCESSING_MODULE_+
                                             "\", or \""+
                                             _SERVICE_MODULE_+
                                             "\"" );
                                return( -1 );
                            }
                        }
                    }
                    break;
                         
                    case _INPUT_MODULE_ID_:
                    case _PROCESSING_MODULE_ID_:
                    case _SERVICE_MODULE_ID_: {
                        switch( thisNodeID ) {
                            case _MPS_JOB_ID_:
                            case _INPUT_MODULE_ID_:
                            case _PROCESSING_MODULE_ID_:
                            case _SERVICE_MODULE_ID_:
                            case _FLOW_ID_: {
                                String errMsg;

                                switch( parentNodeID ) {
                                    case _INPUT_MODULE_ID_: {
                                        errMsg = _INPUT_MODULE_;
                                    }
                                    break;
                                    
                                    case _PROCESSING_MODULE_ID_: {
                                        errMsg = _PROCESSING_MODULE_;
                                    }
                                    break;
                                    
                                    case _SERVICE_MODULE_ID_: {
                                        errMsg = _SERVICE_MODULE_;
                                    }
                                    break;
                                    
                                    default: {
                                        errMsg = "";
                                    }
                                    break;
                                }
                                
                                _ErrPrintln( "Error: Bad "+
                                             errMsg+
                                             " child (\""+
                                             nodeNameStr+
                                             "\"" );

                                // A nested module was just reset to zero errors, so this one error
                                // disables it.
                                if( fIsModule ) {
                                    _ModuleErrorCount++;
                                }
                                else {
                                    return( -1 );
                                }
                            }
                            // OK
                            
                            default: {
                                // OK                        
                            }
                            break;
                        }
                    }
                    break;

                    case _FLOW_ID_: {                        
                        switch( thisNodeID ) {
                            case _MPS_JOB_ID_:
                            case _MODULES_ID_:
                            case _INPUT_MODULE_ID_:
                            case _PROCESSING_MODULE_ID_:
                            case _SERVICE_MODULE_ID_: {
                                _ErrPrintln( "Error: Modules child (\""+
                                             nodeNameStr+
                                             "\") is not \""+
                                             _INPUT_MODULE_+
                                             "\", "+
                                             _PROCESSING_MODULE_+
                                             "\", or \""+
                                             _SERVICE_MODULE_+
                                             "\"" );
                                
                                return( -1 );
                            }
                            
                            default:
                                // Flow references are handled before the attribute pass below,
                                // which is why _ProcessFlowReference resolves inputs itself.
                                _ProcessFlowReference( node, moduleNameStr, classNameStr );
                            break;
                        }
                    }
                    break;

                    case _OTHER_NODE_ID_: {
                        switch( thisNodeID ) {
                            case _MPS_JOB_ID_:
                            case _INPUT_MODULE_ID_:
                            case _PROCESSING_MODULE_ID_:
                            case _SERVICE_MODULE_ID_:
                            case _FLOW_ID_: {
                                _ErrPrintln( "Error: Bad "+
                                             nodeNameStr+
                                             " parent" );

                                if( fIsModule ) {
                                    _ModuleErrorCount++;
                                }
                                else {
                                    return( -1 );
                                }                                
                            }
                            
                            default: {
                                // OK                        
                            }
                            break;
                         }
                    }
                    break;

                    default: {
                        // OK
                    }
                    break;
                }

                NamedNodeMap nnmap = node.getAttributes();
                
                // Attribute values are trimmed, resolved with the module name seen so far but no
                // class name, and written back. Because name is picked up in this same loop,
                // attributes after it in the map's order can use the module's own scope.
                if( nnmap != null && nnmap.getLength() > 0 ) {
                    _DebugPrintln( "<attribs> ("+nnmap.getClass()+"):", level+1 );
                    
                    for( int i=0; 
                         i<nnmap.getLength();
                         i++ )
                    {
                        Node anode = nnmap.item( i );
                        
                        String nameStr = anode.getNodeName();

                        String valueStr =
                          _ResolvedString( anode.getNodeValue().trim(), moduleNameStr, "" );

                        anode.setNodeValue( valueStr );

                        boolean fGoodEnableStr = true;

                        if( ! valueStr.equals("") ) {
                            if( fIsModule ) {
                                if( nameStr.equals( _NAME_ATTRIB_ )) {
                                    moduleNameStr = valueStr;
                                }
                                else if( nameStr.equals( _CLASS_ATTRIB_ )) {
                                    classNameStr = valueStr;
                                }
                                else if( nameStr.equals(_ENABLE_ATTRIB_)) {
                                    enableStr = valueStr;

                                    // enable must be exactly true or false; anything else is an
                                    // error and forces false.
                                    fGoodEnableStr =
                                      enableStr.equals(_TRUE_STR_) ||
                                      enableStr.equals(_FALSE_STR_);
                                }
                            }

                            nameStr += " = "+valueStr;
                        }

                        _DebugPrintln( nameStr, level+2 );

                        if( ! fGoodEnableStr ) {
                            _ErrPrintln( nodeNameStr+
                                         "bad enable attribute: \""+
                                         valueStr+
                                         "\"" );
                            _ModuleErrorCount++;
                            enableStr = _FALSE_STR_;
                        }
                    }
                }
                
                NodeList children = node.getChildNodes();
                
                if( children != null ) {
                    Vector deleteNodes = new Vector();

                    int nChildren = children.getLength();

                    int nSkip;
                    
                    // Children inherit this element's module and class names and take its ID as
                    // their parent; nSkip follows the same return-count rule as
                    // _PreprocessChildren.
                    for( int i=0; 
                         i<nChildren;
                         i+=nSkip )
                    {
                        nSkip = _ProcessNode( children.item(i), level+1, moduleNameStr, classNameStr, thisNodeID );

                        if( nSkip < 0 ) {
                            deleteNodes.add( children.item(i));
                            
                            nSkip = 1;     
                        }
                        else {                 
                            nChildren += nSkip-1;
                        }     
                    }

                    // Deletions wait until the loop ends so indices into the live child list stay
                    // valid while it runs.
                    for( int i=0;
                         i<deleteNodes.size();
                         i++ )
                    {
                        node.removeChild( (Node)deleteNodes.get(i));
                    }
                }

                if( fIsModule ) {

                    // A name already in the map is an error; the module is still registered below
                    // under its error name, leaving the first one in place.
                    if( ! moduleNameStr.equals("") ) {
                        if( _ModuleNames.containsKey( moduleNameStr )) {
                            _ErrPrintln( nodeNameStr+
                                         " \""+
                                         moduleNameStr+
                                         "\" was previously declared" );

                            _ModuleErrorCount++;
                        }
                    }
                    else { 
                        _ErrPrintln( nodeNameStr+
                                     " \""+
                                     nodeNameStr+
                                     "\" is missing the \""+
                                     _NAME_ATTRIB_+
                                     "\" attribute" );

                        _ModuleErrorCount++;

                    }
    
                    Class moduleClass = null;

                    boolean freportConstructor = false;
    
                    // A missing class attribute leaves moduleClass null, so the module is logged
                    // and not registered at all.
                    if( ! classNameStr.equals( "" )) {
                        // A cached class has passed the checks below; a class that fails them is
                        // not cached and is checked again by the next module naming it.
                        moduleClass = (Class) _ClassRefs.get( classNameStr );
        
                        if( moduleClass == null ) {
                            try {
                                moduleClass = _ClassLoader.loadClass( classNameStr );

                                // A class that loads but fails these checks stays non-null, so its
                                // module is still registered, disabled.
                                int modifiers = moduleClass.getModifiers();
		            	            
                                if( Modifier.isAbstract( modifiers )) {
                                    _ErrPrintln( nodeNameStr+
                                                 ": class \""+
                                                 classNameStr+
                                                 "\" is abstract" );
                                    
                                    _ModuleErrorCount++;
                                }
                                else if( Modifier.isInterface( modifiers )) {
                                    _ErrPrintln( nodeNameStr+
                                                 ": class \""+
                                                 classNameStr+
                                                 "\" is an interface" );
                                    
                                    _ModuleErrorCount++;
                                }
                                else if( ! Modifier.isPublic( modifiers )) {
                                    _ErrPrintln( nodeNameStr+
                                                 ": class \""+
                                                 classNameStr+
                                                 "\" is not public" );
                                    
                                    _ModuleErrorCount++;
                                }
                                else {
                                    _ClassRefs.put( classNameStr, moduleClass );

                                    // Only a freshly loaded class reports a missing constructor,
                                    // so that message appears at most once per class.
                                    freportConstructor = true;
                                }
                            }
                            catch( Exception e ) {
                                // A class that cannot be loaded leaves moduleClass null, so this
                                // module is not registered either.
                                _ErrPrintln( nodeNameStr+
                                             " could not find the class \""+
                                             classNameStr+
                                             "\"" );
                            
                                _ModuleErrorCount++;
                            }
                        }
                    }
                    else {
                        _ErrPrint( nodeNameStr );
		            
                        if( ! moduleNameStr.equals( "" )) {
                            _ErrPrint( " \""+moduleNameStr+"\"" );
                        }
                        
                        _ErrPrintln( " is missing the \""+_CLASS_ATTRIB_+"\" attribute" );
                        
                        _ModuleErrorCount++;
                    }
                    
                    Constructor moduleConstructor = null;
                    
                    // Constructors are looked up only for a module with no errors so far.
                    // getConstructor finds only public constructors and throws when none matches,
                    // so one taking Node is preferred, one taking NodeList is the fallback, and
                    // finding neither counts an error.
                    if( _ModuleErrorCount == 0 && moduleClass != null ) {
                        try {
                            try {
                                moduleConstructor =
                                  moduleClass.getConstructor( _CONSTRUCTOR_NODE_ARGS_ );
                            }
                            catch( Exception e ) {
                                moduleConstructor =
                                  moduleClass.getConstructor( _CONSTRUCTOR_NODELIST_ARGS_ );
                            }
                            
                            int modifiers = moduleConstructor.getModifiers();
                            
                            if( ! Modifier.isPublic( modifiers )) {
                                _ModuleErrorCount++;
                            }
                        }
                        catch( Exception e ) {
                            _ModuleErrorCount++;
                        }
                    }
                    
                    if( freportConstructor && moduleConstructor == null ) {
                        _ErrPrintln( nodeNameStr+
                                       " could not find a public constructor for class \""+
                                       classNameStr+
                                       "\"" );
                    }
                    
                    
                    // The final enable value is written back onto the element, so later readers of
                    // the node see false for any module with errors and true when enable was
                    // absent.
                    if( _ModuleErrorCount > 0 ) {
                        enableStr = _FALSE_STR_;
                    }
                    else if( enableStr == null ) {
                        enableStr = _TRUE_STR_;
                    }

                    ((Element)node).setAttribute(_ENABLE_ATTRIB_, enableStr);

                    String nameStr;
                    
                    if( _ModuleErrorCount == 0 ) {
                        nameStr = moduleNameStr;    
                    }
                    else {
                        // Error names stay unique through the map size. Example: a
                        // Processing-Module named filter with class a.B that fails while three
                        // modules are registered gets "$_error|Processing-Module|filter|a.B|3".
                        nameStr = "$_error|"+nodeNameStr;
                      
                        if( ! moduleNameStr.equals("")) {
                            nameStr += ("|"+moduleNameStr);                        
                        }
                        if( ! classNameStr.equals("")) {
                            nameStr += ("|"+classNameStr);
                        }                        
                        
                        nameStr += ("|"+_ModuleNames.size());  
                    }
                    
                    int moduleType;
                    switch( thisNodeID ) {
                        case _INPUT_MODULE_ID_:
                            moduleType = MPSXMLModule.INPUT_MODULE_TYPE;
                            break;
                        case _PROCESSING_MODULE_ID_:
                            moduleType = MPSXMLModule.PROCESSING_MODULE_TYPE;
                            break;
                        case _SERVICE_MODULE_ID_:
                            moduleType = MPSXMLModule.SERVICE_MODULE_TYPE;
                            break;
                        default:
                            moduleType = MPSXMLModule.UNKNOWN_MODULE_TYPE;
                            break;
                    }
                    // Only modules whose class loaded are registered, keyed by the name attribute.
                    if( moduleClass != null ) {
                        MPSXMLModule xmlModule = new MPSXMLModule( moduleType,
                                _ModuleErrorCount,
                                nameStr,
                                moduleClass,
                                moduleConstructor,
                                node );

                        // A missing or already declared name takes the synthetic error name,
                        // so the earlier module keeps its place.
                        _ModuleNames.put(( moduleNameStr.equals("") ||
                                           _ModuleNames.containsKey( moduleNameStr )) ?
                                         nameStr : moduleNameStr, xmlModule );
    
                        // Requirements are linked when the service module registers, so the
                        // services it requires must appear earlier.
                        if( moduleType == MPSXMLModule.SERVICE_MODULE_TYPE ) {
                            _ProcessServiceRequirements( xmlModule, moduleNameStr, classNameStr );
                        }
                    }
                }        
            break;
        }
        
        // Elements reaching this point are kept; text is kept when non-blank or when _fNoSkip is
        // set.
        return( fKeepNode?1:-1 );
    }

    /**
     * Only arguments of the form -Dname=value are used, and the value keeps any further = signs,
     * so "-Dq=a=b" gives q = "a=b". "-Dx" and "-Dx=" (split drops the trailing empty field) leave
     * fewer than two fields and are logged. A null file name gives false at once.
     */
    public static boolean Parse( String xmlFileStr, String[] args )
    {
        final String _DASH_STR_ = "-";

        final String _CLI_DEF_PREFIX_STR_ = "-D";

        final String _CLI_NV_SEP_STR_ = "=";

        if( xmlFileStr == null ) {
            return( false );
        }

        Properties mpsProps = new Properties();

        mpsProps.put( "xml", xmlFileStr );

        Properties cliProps = new Properties();

        for( int i=0; 
             i<args.length;
             i++ ) 
        {
           String argStr = args[i].trim();

           if( argStr.startsWith(_DASH_STR_)) {
               if( argStr.startsWith( _CLI_DEF_PREFIX_STR_ )) {
                   String argSubStr = argStr.substring( _CLI_DEF_PREFIX_STR_.length() );

                   String[] strFields = argSubStr.split( _CLI_NV_SEP_STR_ );

                   if( strFields.length >= 2 ) {
                       String value = strFields[1];

                       for( int j=2;
                            j<strFields.length;
                            j++)
                       {
                           value += ( _CLI_NV_SEP_STR_+strFields[j] );
                       }

                       cliProps.put( strFields[0], value );
                   }
                   else {
                       _ErrPrintln( "Argument parse error: " +
                                    argSubStr );
                   }
               }
              // Ignore others for now
           }
        }

        return( Parse( mpsProps, cliProps ));
    }

    /**
     * The file named by the MPSXML.properties system property is loaded first and the -D values
     * override it; a file that cannot be read is logged and skipped. Symbols are built before the
     * document is read so directives and $ references can use them. Returns false only for a
     * missing file name or an escaping exception such as a parse error or a failed condition test;
     * module and structure errors are only logged.
     */
    public static boolean Parse( Properties mpsProps, Properties cliProps )
    {
        String xmlFileStr = mpsProps.getProperty( "xml" );

        if( xmlFileStr == null ) {
            return( false );
        }

        String mpsXMLProperties = System.getProperty( _MPS_XML_PROPS_STR_ );

        if( mpsXMLProperties != null ) {
            try {
                FileInputStream fileIn = new FileInputStream( mpsXMLProperties );

                try {
                    _CliArgs.load( fileIn );
                }
                finally {
                    fileIn.close();
                }
            }
            catch( Exception e ) {
                Logger.LogError( _MPS_XML_PROPS_STR_+": "+e.toString() );
            }
        }

        Enumeration anEnum = cliProps.propertyNames();

        while( anEnum.hasMoreElements() )
        {
           String argStr = (String) anEnum.nextElement();

           _CliArgs.put( argStr, cliProps.getProperty( argStr ));
        }

        // _CliArgs is never cleared, so entries from earlier Parse calls remain and are processed
        // again.
        _SymbolFactory.processCliArgs();

        boolean retVal = true;
        try {
            Document xmlDoc = _Parse( new File( xmlFileStr ));

            Node node = xmlDoc.getDocumentElement();

            // Each Parse starts a new module map; a map returned earlier is left as it was.
            _ModuleNames = new OrderedMap();

            // Parent ID 0 (_EMPTY_NODE_ID_) makes the document element face the MPS-Job check, and
            // names start empty outside any module.
            _ProcessNode( node, 0, "", "", 0 );

        }
        catch( Exception e ) {
            _ErrPrintln( "Exception: "+e.toString() );

            retVal = false;
        }

        return( retVal );
    }

    /**
     * Returns the module map of the latest Parse. Parse adds to the symbol table without clearing
     * it, so a second Parse sees earlier symbols.
     */
    public static Map Get_Modules()
    {
        // Returns the map itself, keyed by module name or error name, with MPSXMLModule values.
        return( _ModuleNames );
    }
}
