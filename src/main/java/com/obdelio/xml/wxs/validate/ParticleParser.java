/*
 * Turns DTD-style content model strings into trees of Particle objects. parseMixedContent runs a
 * flat state machine over the tokens of a mixed model such as "(#PCDATA|a|b)*" and yields either a
 * choice of the listed element names or an empty sequence. parseElementContent is a
 * recursive-descent parser with one token of lookahead kept in the lookahead field, which is
 * shared across its recursion and between calls on the same instance. When strict syntax is off,
 * it also accepts '&' groups and "{m,n}" bounds.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Parses compact syntax of DTD element content models.
 *
 * @exclude
 */
public final class ParticleParser
{
    /**
     * When true, '&' connectors and "{m,n}" bounds make parseElementContent throw ParseException.
     */
    public final boolean isStrictSyntax;
    /**
     * Used by getName to resolve prefixed element names.
     */
    public final PrefixToNamespace prefixToNamespace;

    /**
     * Checked exception whose message comes from the Msg lookup.
     */
    public static class ParseException extends Exception
    {
        public ParseException(String message)
        {
            super(message);
        }
    }

    public ParticleParser(boolean isStrictSyntax,
        PrefixToNamespace prefixToNamespace)
    {
        this.isStrictSyntax = isStrictSyntax;
        this.prefixToNamespace = prefixToNamespace;
    }

    /**
     * Trace of "(#PCDATA|a|b)*": the tokens "(", "#PCDATA", "|", "a", "|", "b", ")", "*" move
     * through PARENTHESE, PCDATA, CONNECTOR_OR_PARENTHESE, NAME, back to CONNECTOR_OR_PARENTHESE,
     * and so on. The ")" then leads to OCCUR and "*" to END. The result is a choice of a and b
     * with bounds 0..-1. Both "(#PCDATA)" and "(#PCDATA)*" give an empty sequence.
     */
    public Particle parseMixedContent(String value) throws ParseException
    {
        Particle particle;

        StringTokenizer st = new StringTokenizer(value, "(|)*", true);

        int state = PARENTHESE;
        // Duplicate names are detected by the identity of the Name objects that getName returns,
        // not by equals.
        IdentityHashMap uniqueNames = new IdentityHashMap();
        // Set once any element name has been read, after which the closing ')' must be followed by
        // '*'.
        boolean isNameNeeded = false;

        while(st.hasMoreTokens()) {
            String token = st.nextToken();

            switch(state) {
            case PARENTHESE:
                if(!token.equals("(")) {
                    throw new ParseException(Msg.msg("PP.unexpectedToken",
                        "(", token));
                }

                state = PCDATA;
                break;

            case CONNECTOR_OR_PARENTHESE: {
                    char ct;

                    if(token.length() == 1 &&
                        ((ct = token.charAt(0)) == '|' ||
                            ct == ')'))
                    {
                        // A '|' always expects another name. A ')' makes '*' mandatory if names
                        // were listed and optional otherwise.
                        state = (ct == '|') ?
                            NAME :
                            (isNameNeeded) ?
                                OCCUR :
                                OCCUR_OR_END;
                    } else {
                        throw new ParseException(Msg.msg("PP.unexpectedToken",
                            "|)", token));
                    }
                }
                break;

            case PCDATA:
                if(!token.equals("#PCDATA")) {
                    throw new ParseException(Msg.msg("PP.unexpectedToken",
                        "#PCDATA", token));
                }

                state = CONNECTOR_OR_PARENTHESE;
                break;

            case NAME: {
                    Name name = getName(token);

                    if(uniqueNames.put(name, name) != null) {
                        throw new ParseException(Msg.msg(
                            "PP.duplicateElementName", token));
                    }

                    isNameNeeded = true;
                    state = CONNECTOR_OR_PARENTHESE;
                }
                break;

            case OCCUR:
                if(!token.equals("*")) {
                    throw new ParseException(Msg.msg("PP.unexpectedToken",
                        "*", token));
                }

                state = END;
                break;

            // Any token after the final '*' is an error.
            case END:
                throw new ParseException(Msg.msg("PP.unexpectedToken",
                    Msg.msg("PP.endOfSpec"), token));

            case OCCUR_OR_END:
                if(!token.equals("*")) {
                    throw new ParseException(Msg.msg("PP.unexpectedToken",
                        "*", token));
                }

                state = END;
                break;

            default:
                throw new RuntimeException("internal error: " +
                    "unknown state " + state);
            }
        }

        // Running out of tokens is complete only in END or OCCUR_OR_END. For example,
        // "(#PCDATA|a)" stops in OCCUR and throws.
        switch(state) {
        case END:
        case OCCUR_OR_END:
            if(isNameNeeded) {
                Particle[] particles = new Particle[uniqueNames.size()];

                int i = 0;
                // IdentityHashMap iteration order is unspecified, so the choice alternatives need
                // not follow their order in the source.
                Iterator it = uniqueNames.values().iterator();
                while(it.hasNext()) {
                    particles[i++] = new ElementParticle(
                        (Name)it.next(), 1, 1);
                }

                // A maxOccurs of -1 means unbounded, the same encoding that '*' and '+' produce in
                // parseElementContent.
                particle = new ChoiceParticle(particles, 0, -1);
            } else {
                particle = new SequenceParticle(NO_PARTICLES, 1, 1);
            }
            break;

        default:
            throw new ParseException(Msg.msg("PP.unexpectedEndOfSpec"));
        }

        return particle;
    }

    /**
     * Rejects tokens that are not XML names. If Name.parse yields null, it falls back to a name in
     * no namespace.
     */
    private Name getName(String value)
        throws ParseException
    {
        if(!XMLText.isName(value)) {
            throw new ParseException(Msg.msg("PP.unexpectedToken",
                Msg.msg("PP.elementName"), value));
        }

        Name name = Name.parse(value, false, prefixToNamespace);
        if(name == null) {
            name = Name.get(Namespace.NONE, value);
        }
        return name;
    }

    /**
     * Primes lookahead with the first token, parses one particle, then requires that nothing is
     * left. An empty value makes StringTokenizer.nextToken throw NoSuchElementException here
     * instead of ParseException.
     */
    public Particle parseElementContent(String value) throws ParseException
    {
        StringTokenizer st = new StringTokenizer(value, "(|,&)?*+{}", true);
        lookahead = st.nextToken();
        Particle particle = parseElementContent(st);
        if(lookahead != null) {
            throw new ParseException(Msg.msg("PP.unexpectedToken",
                Msg.msg("PP.endOfSpec"), lookahead));
        }
        return particle;
    }

    /**
     * The current unconsumed token, or null at end of input. Each recursive call returns with it
     * on the token that follows the particle it parsed.
     */
    private String lookahead;

    /**
     * States shared by both parsers. TERM is used only by the element content parser.
     */
    private static final int PARENTHESE = 0; // (
    private static final int CONNECTOR_OR_PARENTHESE = 1; // connector or )
    private static final int PCDATA = 2; // #PCDATA
    private static final int NAME = 3; // element name
    private static final int TERM = 4; // nested expression
    private static final int OCCUR = 5;
    private static final int END = 6;
    private static final int OCCUR_OR_END = 7;

    /**
     * Parses one particle, either a parenthesized group or a bare name, followed by an optional
     * occurrence indicator. The caller must leave a non-null token in lookahead.
     */
    private Particle parseElementContent(StringTokenizer st)
        throws ParseException
    {
        char ct;
        Particle.Type type;
        Name name = null;
        Particle[] particles = null;

        if(lookahead.charAt(0) == '(') {
            // sequence/choice/all
            int state = TERM;
            ct = 0;

            // Consumes the '(' so the recursive call starts on the first term.
            lookahead = nextToken(st);

            ArrayList expressions = new ArrayList();
            loop: while(true) {
                switch(state) {
                case TERM:
                    // After this recursive call, lookahead holds the connector or ')' that follows
                    // the term.
                    expressions.add(parseElementContent(st));

                    state = CONNECTOR_OR_PARENTHESE;
                    if(lookahead == null) {
                        throw new ParseException(Msg.msg("PP.unexpectedToken",
                            "|,&)", Msg.msg("PP.endOfSpec")));
                    }
                    break;

                case CONNECTOR_OR_PARENTHESE: { // |, ',', & or )
                        if(lookahead.length() != 1) {
                            throw new ParseException(Msg.msg("PP.unexpectedToken",
                            "|,&)", lookahead));
                        }

                        char currentCt = lookahead.charAt(0);

                        switch(currentCt) {
                        case '|':  // choice
                        case ',':  // sequence
                        case '&':  // all
                            // The first connector fixes the group kind, so a mix such as "(a|b,c)"
                            // throws at the ','.
                            if(ct == 0) {
                                ct = currentCt;
                            } else if(currentCt != ct) {
                                throw new ParseException(Msg.msg("PP.unexpectedToken",
                                    ct + ")", lookahead));
                            }

                            // ct stays unchanged

                            state = TERM;
                            lookahead = nextToken(st);
                            break;

                        case ')':
                            if(state != CONNECTOR_OR_PARENTHESE) {
                                throw new ParseException(Msg.msg("PP.unexpectedEndOfSpec"));
                            }

                            switch(ct) {
                            case '|':
                                type = Particle.Type.CHOICE;
                                break;

                            case ',':
                                type = Particle.Type.SEQUENCE;
                                break;

                            case '&':
                                if(isStrictSyntax) {
                                    throw new ParseException(Msg.msg(
                                        "PP.strictSyntaxError", "&"));
                                }

                                type = Particle.Type.ALL;
                                break;

                            // A one-term group such as "(a)" becomes a single element when that
                            // term is a plain element occurring once, so "(a)*" gives element a
                            // with bounds 0..-1. Anything else, such as "(a*)", becomes a
                            // one-member sequence.
                            case 0:
                                Particle singleParticle = (Particle)
                                    expressions.get(0);

                                if(singleParticle.getMinOccurs() == 1 &&
                                    singleParticle.getMaxOccurs() == 1 &&
                                    singleParticle instanceof ElementParticle)
                                {
                                    type = Particle.Type.ELEMENT;
                                    name = ((ElementParticle)singleParticle).elementName;
                                } else {
                                    type = Particle.Type.SEQUENCE;
                                }
                                break;

                            default:
                                throw new RuntimeException("internal error: " +
                                    "unknown connector " + ct);
                            }

                            // particles stays null for ELEMENT; the code below reads it only for
                            // group types.
                            if(type != Particle.Type.ELEMENT) {
                                particles = new Particle[expressions.size()];
                                expressions.toArray(particles);
                            }
                            break loop;

                        default:
                            throw new ParseException(Msg.msg("PP.unexpectedToken",
                                "|,&)", lookahead));
                        }

                        break;
                    }

                default:
                    throw new RuntimeException("internal error: " +
                        "unknown state " + state);
                }
            }
        } else {
            name = getName(lookahead);
            type = Particle.Type.ELEMENT;
        }

        int minOccurs = 1;
        int maxOccurs = 1;

        // End of input is acceptable after a particle, so a missing indicator simply leaves
        // lookahead null.
        lookahead = nextTokenIfAny(st);
        if(lookahead != null) {
            switch(lookahead.charAt(0)) {
            case '?':
                minOccurs = 0;
                maxOccurs = 1;
                lookahead = nextTokenIfAny(st);
                break;

            case '+':
                minOccurs = 1;
                maxOccurs = -1;
                lookahead = nextTokenIfAny(st);
                break;

            case '*':
                minOccurs = 0;
                maxOccurs = -1;
                lookahead = nextTokenIfAny(st);
                break;

            // "{2,5}" gives bounds 2..5, "{2,}" gives 2..unbounded, and "{3}" gives 3..3. Every
            // inner token must exist, so nextToken reports a truncated brace as unexpected end.
            case '{':
                if(isStrictSyntax) {
                    throw new ParseException(Msg.msg(
                        "PP.strictSyntaxError", "{m,n}"));
                }

                lookahead = nextToken(st);
                minOccurs = parseOccur(lookahead);

                lookahead = nextToken(st);
                switch(lookahead.charAt(0)) {
                case ',':
                    lookahead = nextToken(st);
                    if(lookahead.charAt(0) == '}') {
                        maxOccurs = -1;
                    } else {
                        maxOccurs = parseOccur(lookahead);
                        lookahead = nextToken(st);
                        if(lookahead.charAt(0) != '}') {
                            throw new ParseException(Msg.msg("PP.unexpectedToken",
                                "}", lookahead));
                        }
                    }
                    break;

                case '}':
                    maxOccurs = minOccurs;
                    break;

                default:
                    throw new ParseException(Msg.msg("PP.unexpectedToken",
                        ",}", lookahead));
                }

                // Rejects a maximum of zero, as from "{0}" or "{0,0}", and a minimum above the
                // maximum, as in "{3,2}".
                if(maxOccurs == 0 ||
                    (maxOccurs != -1 && minOccurs > maxOccurs))
                {
                    throw new ParseException(Msg.msg("PP.invalidMinMaxOccurs"));
                }

                lookahead = nextTokenIfAny(st);
                break;
            }
        }

        if(type == Particle.Type.ELEMENT) {
            return new ElementParticle(name, minOccurs, maxOccurs);
        } else {
            // optimization
            if(particles.length == 1 &&
                minOccurs == 1 && maxOccurs == 1)
            {
                return particles[0];
            }

            switch(type) {
            case CHOICE:
                return new ChoiceParticle(particles, minOccurs, maxOccurs);

            case SEQUENCE:
                return new SequenceParticle(particles, minOccurs, maxOccurs);

            case ALL:
                return new AllParticle(particles, minOccurs, maxOccurs);

            default:
                throw new RuntimeException("internal error: " +
                    "unknown particle type " + type);
            }
        }
    }

    /**
     * Returns null at end of input, for places where the input may legitimately end.
     */
    private static String nextTokenIfAny(StringTokenizer st)
    {
        return (st.hasMoreTokens()) ? st.nextToken() : null;
    }

    /**
     * Used where another token is required, turning exhaustion into a ParseException.
     */
    private static String nextToken(StringTokenizer st)
        throws ParseException
    {
        if(!st.hasMoreTokens()) {
            throw new ParseException(Msg.msg("PP.unexpectedEndOfSpec"));
        }

        return st.nextToken();
    }

    /**
     * Non-numeric or overflowing values are mapped to -1, so the single negative check reports
     * them together with literal negatives such as "-3".
     */
    private static int parseOccur(String value)
        throws ParseException
    {
        int occur;

        try {
            occur = Integer.parseInt(value); // or MAX/MIN_VALUE exceeded
        } catch(NumberFormatException e) {
            occur = -1;
        }

        if(occur < 0) {
            throw new ParseException(Msg.msg("PP.unexpectedToken",
                Msg.msg("PP.occur"), value));
        }
        return occur;
    }

    /**
     * Shared empty member list for the sequence produced by a mixed model without names.
     */
    private static final Particle[] NO_PARTICLES = new Particle[0];
}
