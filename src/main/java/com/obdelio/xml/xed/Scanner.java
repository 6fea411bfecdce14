package com.obdelio.xml.xed;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.IllegalCharacterException;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.UnexpectedTokenException;
import com.obdelio.xml.xpath.VariantExpr;

final class Scanner
{
    public static final int EOF = -1;

    public static final int S = -2; // Blank, tab, CR, LF, FF characters.
    public static final int COMMENT = -3; // (: ... :)

    public static final int ENCODING_KEYWORD = -4; // 'encoding'
    public static final int INCLUDE_KEYWORD = -5; // 'include'

    public static final int NAMESPACE_KEYWORD = -6; // 'namespace'
    public static final int MACRO_KEYWORD = -7; // 'macro'

    public static final int FOR_EACH_KEYWORD = -8; // 'for-each'

    public static final int IF_KEYWORD = -9; // 'if'
    public static final int ELSEIF_KEYWORD = -10; // 'elseif'
    public static final int ELSE_KEYWORD = -11; // 'else'

    public static final int STRING = -12; // ' ... ' or " ... "
    public static final int NCNAME = -13;

    // <Something ... > or <Something ... />.
    // This is the text skipped by skipXMLTemplate.
    public static final int XML_TEMPLATE = -14;

    private static final String[] tokenNames =
    {
        null, "end of data", "space", "comment",
        "'encoding'", "'include'",
        "'namespace'", "'macro'",
        "'for-each'",
        "'if'", "'elseif'", "'else'",
        "string",
        "NCName",
        "XML template"
    };

    public final String source;
    public final char[] sourceChars;

    public final int firstPos;
    public final int endPos;
    private int pos;

    private int lexemePos;

    private boolean[] emptyTag;

    private int cachedPos;
    private int lineNum, charNum;

    public Scanner(String source, int firstPos, int length)
    {
        this.source = source;
        this.sourceChars = source.toCharArray();

        this.firstPos = firstPos;
        this.endPos = this.firstPos + length;

        this.pos = this.firstPos;
        this.lexemePos = this.pos;

        this.emptyTag = new boolean[1];

        this.lineNum = this.charNum = -1;
        this.cachedPos = -1; // invalid cached value
    }

    public int getSourceCharCount()
    {
        return endPos - firstPos;
    }

    public int getNextToken()
    {
        if( pos >= endPos )
            return EOF;

        char c = sourceChars[pos];
        switch( c )
        {
        case ' ':
        case '\t':
        case '\r':
        case '\n':
        case '\u000c':
            lexemePos = pos;
            skipSpace();
            return S;

        case '(':
            if( match("(:") && skipComment() )
                return COMMENT;

            lexemePos = pos++;
            return c;

        case '\'':
        case '"':
            lexemePos = pos;
            if( skipString(c) )
                return STRING;

            ++pos;
            return c;

        case '<':
            lexemePos = pos;
            if( skipXMLTemplate() )
                return XML_TEMPLATE;
            
            ++pos;
            return c;
            
        default:
            lexemePos = pos;

            if( XMLText.isNCNameStartChar(c) )
            {
                skipNCName(); // pos now points after NCName

                if( lexemeEquals("for-each") )
                    return FOR_EACH_KEYWORD;
                else if( lexemeEquals("if") )
                    return IF_KEYWORD;
                else if( lexemeEquals("elseif") )
                    return ELSEIF_KEYWORD;
                else if( lexemeEquals("else") )
                    return ELSE_KEYWORD;
                else if( lexemeEquals("macro") )
                    return MACRO_KEYWORD;
                else if( lexemeEquals("namespace") )
                    return NAMESPACE_KEYWORD;
                else if( lexemeEquals("include") )
                    return INCLUDE_KEYWORD;
                else if( lexemeEquals("encoding") )
                    return ENCODING_KEYWORD;
                else
                    return NCNAME;
            }

            ++pos;
            return c;
        }
    }

    // -------------------------------------------------------------------
    // Skipping.
    // -------------------------------------------------------------------
    
    private boolean match(String lexeme)
    {
        int nchars = lexeme.length();        
        int pos2 = pos;

        for( int i=0; i<nchars; ++i )
        {
            if( pos2 >= endPos || sourceChars[pos2++] != lexeme.charAt(i) )
                return false;
        }

        return true;
    }

    private boolean lexemeEquals(String lexeme)
    {
        int nchars = lexeme.length();
        if( nchars != pos - lexemePos )
            return false;

        for( int i=0; i<nchars; ++i )
        {
            if( lexeme.charAt(i) != sourceChars[lexemePos+i] )
                return false;
        }
        
        return true;
    }
    
    private void skipSpace()
    {
        while( pos < endPos )
        {
            switch( sourceChars[pos] )
            {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
            case '\u000c':
                ++pos;
                break;

            default:
                return;
            }
        }
    }

    private boolean skipComment()
    {
        int pos2 = pos; // save current pos
        pos += 2; // can't fail (see caller)

        // Comments may be nested.
        int balance = 1;
        while( pos < endPos )
        {
            switch( sourceChars[pos] )
            {
            case ':':
                if( pos+1<endPos && sourceChars[pos+1] == ')' )
                {
                    pos += 2;

                    --balance;
                    if( balance == 0 )
                        return true;
                }
                else
                {
                    ++pos;
                }

                break;
                    
            case '(':
                if( pos+1<endPos && sourceChars[pos+1] == ':' )
                {
                    pos += 2;

                    ++balance;
                }
                else
                {
                    ++pos;
                }

                break;

            default:
                ++pos;
                break;
            }
        }

        // Input is not terminated by ":)".
        pos = pos2;
        return false;
    }
    
    private boolean skipString(char delim)
    {
        int pos2 = pos; // save current pos
        ++pos; // we just knew that string starts here
        
        while( pos < endPos )
        {
            if( sourceChars[pos++] == delim )
                return true;
        }

        // Input is not terminated by "/'.
        pos = pos2;
        return false;
    }

    private boolean skipNCName()
    {
        ++pos; // we just knew that NCName starts here
        
        while( pos < endPos )
        {
            if( !XMLText.isNCNameChar(sourceChars[pos]) )
                return true;

            ++pos;
        }

        // NCName extends to the end of input.
        return true;
    }
    
    private boolean skipXMLTemplate()
    {
        int pos2 = pos; // save
        int balance = 0;

        scan:
        while( pos < endPos )
        {
            if( sourceChars[pos] != '<' )
            {
                ++pos;
                continue;
            }
            
            // Buffer ends with a '<'.
            if( pos+1 >= endPos )
                break;
            
            ++pos; //== '<'
            
            switch( sourceChars[pos] )
            {
            case '!': //--- possibly comment or CDATA section
                if( pos+1 >= endPos )
                    break;
                
                ++pos; //== '!'

                if( sourceChars[pos] == '-' )
                {
                    if( !skipXMLComment() )
                        break scan;
                }
                else if( sourceChars[pos] == '[' )
                {
                    if( !skipCDATA() )
                        break scan;
                }
                else
                {
                    break scan;
                }
                
                break;
                
            case '?': //--- processing instruction
                if( !skipPI() )
                    break scan;

                break;
                    
            case '/': //--- end tag
                if( !skipEndTag() )
                    break scan;
                
                --balance;
                if( balance == 0 )
                {
                    // Template is closed. 
                    return true;
                }

                break;
                
            default: //--- start tag, maybe empty
                if( !skipStartTag() )
                    break scan;

                ++balance;
                if( emptyTag[0] )
                {
                    --balance;
                    if( balance == 0 )
                    {
                        // Template is closed.
                        return true;
                    }
                }
                
                break;
            }
        }

        pos = pos2;
        return false;
    }

    private boolean skipStartTag()
    {
        emptyTag[0] = false;
        
        char quot = '\0';
        char prev = '\0';
        char c;        
                
        while( pos < endPos )
        {
            c = sourceChars[pos++];
                
            if( quot == '\0' )
            {
                switch( c )
                {
                case '"':
                case '\'':
                    quot = c;
                    break;
                    
                case '>':
                    if( prev == '/' )
                        emptyTag[0] = true;

                    return true;
                }
            }
            else if( c == quot )
            {
                quot = '\0';
            }

            prev = c;
        }
                    
        return false;
    }

    private boolean skipEndTag()
    {        
        while( pos < endPos )
        {
            if( sourceChars[pos++] == '>' )
                return true;
        }
        
        return false;
    }

    private boolean skipPI()
    {        
        char prev = '\0';
        char c;
        
        while( pos < endPos )
        {
            c = sourceChars[pos++];
            
            if( c == '>' && prev == '?' )
                return true;

            prev = c;
        }
        
        return false;
    }

    private boolean skipXMLComment()
    {        
        char prev = '\0';
        char prev2 = '\0';
        char c;
        
        while( pos < endPos )
        {
            c = sourceChars[pos++];
            
            if( c == '>' && prev == '-' && prev2 == '-' )
                return true;

            prev2 = prev;
            prev = c;
        }
        
        return false;
    }

    private boolean skipCDATA()
    {        
        char prev = '\0';
        char prev2 = '\0';
        char c;
        
        while( pos < endPos )
        {
            c = sourceChars[pos++];
            
            if( c == '>' && prev == ']' && prev2 == ']' )
                return true;

            prev2 = prev;
            prev = c;
        }
        
        return false;
    }
    
    // -------------------------------------------------------------------
    // Lexeme.
    // -------------------------------------------------------------------
    
    /**
     * Returns the lexeme just scanned.
     */
    public String getLexeme()
    {
        return new String(sourceChars, lexemePos, pos-lexemePos);
    }

    // -------------------------------------------------------------------
    // Position in source.
    // -------------------------------------------------------------------

    /**
     * Returns the line number of the character at the current position.
     * Lines are numbered from 1 upwards.
     */
    public int getLineNumber()
    {
        if( cachedPos != pos )
            locate(pos);

        return 1 + lineNum;
    }
    
    /**
     * Returns the column number of the character at the current position.
     * Columns are numbered from 1 upwards.
     */
    public int getColumnNumber()
    {
        if( cachedPos != pos )
            locate(pos);

        return 1 + charNum;
    }
    
    private void locate(int pos)
    {
        // Force pos back to endPos.
        if( pos > endPos )
            pos = endPos;

        charNum = 0;
        lineNum = 0;

        int p = firstPos;
        while( p < pos )
        {
            switch( sourceChars[p] )
            {
            case '\r': //--- CR or CR LF
                if( p+1<endPos && sourceChars[p+1] == '\n' )
                    ++p;
                // fall through
                    
            case '\n': //--- LF
            case '\f': //--- FF
                charNum = 0;
                ++lineNum;
                ++p;
                break;

            default:
                ++charNum;
                ++p;
                break;
            }
        }
        
        cachedPos = pos;
    }

    // -------------------------------------------------------------------
    // Utilities.
    // -------------------------------------------------------------------

    public static String tokenName(int tokenType)
    {
        if( tokenType >=0 && tokenType < 0xFFFF )
        {
            return "'"+((char) tokenType)+"'";
        }
        else
        {
            int i = -tokenType;
            if( i >= 1 && i < tokenNames.length )
                return tokenNames[i];
            else
                return "(unknown "+(-i)+")";
        }
    }

    // -------------------------------------------------------------------
    // Scanning an XPath expression.
    // -------------------------------------------------------------------
    
    public XPathExpr scanXPathExpr(PrefixToNamespace prefixToNS, int[] next)
        throws ParseException
    {
        skipSpaceOrComment();

        switch( sourceChars[pos] )
        {
        case ')': //--- end of expression
            return null;

        case '<': //--- start of XML template
            return null;
        }
        
        VariantExpr xpath = null;
        int lastPos = 0;
        boolean tokenErr = false;

        ExprParser parser =
            createExprParser(source, pos, endPos-pos, prefixToNS);
        
        try
        {
            xpath = parser.parseVariantExpr();
        }
        catch( IllegalCharacterException e )
        {
        }
        catch( UnexpectedTokenException e )
        {
            tokenErr = true;
        }

        if( xpath != null )
        {
            lastPos = endPos;
        }
        else
        {
            lastPos = parser.getSourceFirst();
            if( tokenErr )
                --lastPos;

            parser = createExprParser(source, pos, lastPos-pos, prefixToNS);
            xpath = parser.parseVariantExpr();
        }

        String expr = new String(sourceChars, pos, lastPos-pos).trim();
        if( lastPos < endPos )
        {
            lexemePos = lastPos;
            pos = lastPos + 1;
            
            next[0] = sourceChars[lexemePos];
        }
        else
        {
            pos = endPos;
            next[0] = EOF;
        }

        return new XPathExpr(xpath, expr);
    }

    private void skipSpaceOrComment()
        throws ParseException
    {
        for( ;; )
        {
            if( pos >= endPos )
                throw new ParseException(Msg.msg("reachedEOF"));

            switch( sourceChars[pos] )
            {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
            case '\u000c':
                skipSpace();
                continue;

            case '(':
                // An unterminated comment is left to the expression parser.
                if( pos+1 < endPos && sourceChars[pos+1] == ':' &&
                    skipComment() )
                {
                    continue;
                }
                // fall through
            }

            break;
        }        
    }

    private static ExprParser createExprParser(String source, int offset,
                                               int length,
                                               PrefixToNamespace prefixToNS)
    {
        ExprParser parser = new ExprParser(source, offset, length, prefixToNS);
        parser.setUnescapeLiterals(true);
        parser.setAllowDefaultNS(true);

        return parser;
    }
}
