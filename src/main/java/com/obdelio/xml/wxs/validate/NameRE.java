/*
 * Compiles an XML Schema content particle into a singly linked chain of Program instructions and
 * runs name sequences through that chain with a small interpreter. doCompile expands minOccurs and
 * maxOccurs into loop and choice instructions. fixUpChoices then points the end of each choice
 * alternative at the instruction after that choice. match walks the chain, consuming names, and
 * backtracks only at a Choice by recursively matching the rest of the input from each alternative.
 * Loop instructions keep their counters inside the compiled program, and the instance keeps the
 * matched array, so each match run writes state held by this object.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.name.Name;

import java.util.HashMap;

/**
 * Matches sequences of names against a content model compiled from a
 * particle tree into a small VM program.
 */
public final class NameRE
{
    /**
     * Thrown while compiling when a particle has invalid occurrence bounds or an all group holds a
     * member that is not a single element; for an all group the carried particle is the group
     * itself, not the member.
     */
    public static class InvalidParticleException extends Exception
    {
        public InvalidParticleException(Particle particle, String message)
        {
            super(message);

            this.particle = particle;
        }

        public Particle getParticle()
        {
            return particle;
        }

        private Particle particle;
    }

    //--------------------------------------------------------------------
    // The VM
    //--------------------------------------------------------------------

    public NameRE(Particle content)
        throws InvalidParticleException
    {
        // Compilation must come first, because matchedArrayLength walks the finished program,
        // including choice alternatives already linked to their continuation.
        program = compile(content);
        int n = matchedArrayLength(program, null, 0);
        // n is the longest all-group name list; with no all group it is 0 and matched stays null,
        // which is never read because MATCH_ALL_NAMES never runs then.
        if (n > 0) {
            matched = new boolean[n];
        }
    }

    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // Instructions are numbered in the order first reached, so a loop's begin target and a
        // shared continuation print with the same label everywhere.
        HashMap<Program, String> labels = new HashMap<Program, String>();
        Program.toString(program, null, buf, labels, 0);

        return buf.toString();
    }

    /**
     * Only names[0] to names[n-1] are read; the result is true only if the program runs to its end
     * with exactly those n names consumed.
     */
    public boolean match(Name[] names, int n)
    {
        return match(names, 0, n, program);
    }

    /**
     * Runs instructions from program, with i as the next unread name; a Choice returns its
     * recursive result directly, because each alternative continues to the end of the whole
     * program.
     */
    private boolean match(Name[] names, int i, int n, Program program)
    {
        boolean matchNames;
        Program next;

        for (; program != null; program = next) {
            // next is read before the switch so that loop instructions can replace it with their
            // begin target.
            next = program.next;
            Program begin;
            switch (program.opcode) {
            case MATCH_NAME:
                matchNames = true;
                // Names are compared by reference, so a name matches only if it is the same Name
                // object as the one taken from the element particle.
                if (i == n || ((MatchName) program).name != names[i]) {
                    matchNames = false;
                }
                if (!matchNames) {
                    return false;
                }
                ++i;
                break;

            case MATCH_WILDCARD:
                matchNames = true;
                if (i == n || !((MatchWildcard)program).wildcard.match(names[i])) {
                    matchNames = false;
                }
                if (!matchNames) {
                    return false;
                }

                ++i;
                break;

            // All group: consumes up to list.length names in any order, each entry at most once,
            // stopping at the first name that is not an unused entry and leaving that name for the
            // following instructions.
            case MATCH_ALL_NAMES: {
                MatchAllNames allNames = (MatchAllNames) program;
                Name[] list =  allNames.list;
                int listSize = list.length;
                boolean[] optional = allNames.optional;

                // matched is shared by every all group and by earlier runs, so the part this group
                // uses is reset first.
                for (int j = 0; j < listSize; ++j) {
                    matched[j] = false;
                }

                // With list {a, b}, b optional, and input b a c: b marks entry 1, a marks entry 0,
                // j reaches 2 and the loop ends with i on c. For a a, the second a is not
                // consumed.
                for (int j = 0; j < listSize && i != n; ++i, ++j) {
                    Name name = names[i];
                    boolean foundName = false;
                    for (int k = 0; k < listSize; ++k) {
                        if (!matched[k] && list[k] == name) {
                            matched[k] = true;
                            foundName = true;
                            break;
                        }
                    }

                    if (!foundName) {
                        break;
                    }
                }

                // Every entry that is not optional must have been matched.
                for (int j = 0; j < listSize; ++j) {
                    if (!matched[j] && !optional[j]) {
                        return false;
                    }
                }

                } break;

            case CHOICE: {
                Choice choice = (Choice) program;

                // The flag stays true only when each alternative is one MatchName whose next is
                // the choice's own next, as fixUpChoices links single-name alternatives.
                boolean noWildcard = true;
                for (int j = 0; j < choice.choices.length; ++j) {
                    if (choice.choices[j].opcode != MATCH_NAME || // No wildcards
                        choice.choices[j].next != program.next) { // Each alternative is a single name
                        noWildcard = false;
                        break;
                    }
                }

                // Choice of single names: consume one name if it equals any alternative and
                // continue at next, with no recursion.
                if (noWildcard) {
                    boolean foundName = false;
                    for (int j = 0; j < choice.choices.length; ++j) { // List of Name
                        if (i != n && ((MatchName)choice.choices[j]).name == names[i]) {
                            foundName = true;
                            break;
                        }
                    }
                    if (foundName) {
                        ++i;
                        break;
                    } else {
                        return false;
                    }
                }

                // Alternatives are tried in compiled order and the first that matches the whole
                // remaining input wins, so a body listed before NOTHING makes repetition greedy.
                for (int j = 0; j < choice.choices.length; ++j) {
                    begin = choice.choices[j];

                    // An alternative starting with a name is rejected cheaply when the current
                    // name differs, before any recursive match.
                    boolean suitable =
                        (begin.opcode != MATCH_NAME || i != n && ((MatchName) begin).name ==  names[i])
                            && match(names, i, n, begin);

                    if (suitable) {
                        return true;
                    }
                }

                return false;
            }

            case INIT_UNCONDITIONAL_LOOP: // * or +
                // Records where the first pass starts so UNCONDITIONAL_LOOP can tell whether the
                // body consumed anything.
                InitUnconditionalLoop init = (InitUnconditionalLoop) program;
                init.loop.start = i;
                break;

            case UNCONDITIONAL_LOOP: // * or + 2nd iteration and above
                UnconditionalLoop loop = (UnconditionalLoop) program;
                // Jumps back only when names were consumed since the last pass; a body that
                // matched nothing falls through to next instead of looping forever, as with (a?)*
                // on empty input.
                if (i > loop.start) {
                    loop.start = i;
                    next = loop.begin; // Go back to beginning
                }
                break;

            case NOTHING:
                break;

            case INIT_LOOP: // {n,d} bounded occurrence
                {
                    // Resets the bounded loop before its first pass: start for the progress check,
                    // counter for jumps back taken.
                    Loop loop2 = ((InitLoop)program).loop;
                    loop2.start = i;
                    loop2.counter = 0;
                    break;
                }

            case LOOP: // Bounded occurrence 2nd iteration and above
                {
                    Loop loop2 = (Loop) program;
                    // Repeats only while names were consumed and counter is below maxCounter;
                    // otherwise control goes to next, which is FAIL for an optional range and the
                    // following instructions for a minOccurs loop.
                    if (i > loop2.start && loop2.counter < loop2.maxCounter) {
                        loop2.start = i;
                        loop2.counter += 1;
                        next = loop2.begin; // Go back to beginning
                    }
                }
                break;

            // Placed after a bounded optional loop, so a finished or empty pass along the body
            // path fails and the choice falls back to its NOTHING alternative.
            case FAIL:
                return false;

            default:
                throw new RuntimeException(
                    "internal error: unknown opcode "+program.opcode);
            }
        }

        // The end of the chain succeeds only if no names remain.
        return i == n;
    }

    //--------------------------------------------------------------------
    // The compiler generates the VM programm from particle trees
    //--------------------------------------------------------------------

    static private Program compile(Particle particle)
        throws InvalidParticleException
    {
        // doCompile leaves each alternative ending in null, because a choice's continuation is
        // known only after the enclosing sequence or loop has been linked.
        Program program = doCompile(particle);
        // Must follow full compilation; the single-name check in match and the end bounds used by
        // matchedArrayLength and toString depend on these links.
        fixUpChoices(program, null);
        return program;
    }

    static private void fixUpChoices(Program program, Program end)
    {
        // end is null for the top-level chain and the enclosing choice's continuation for an
        // alternative.
        for (; program != end; program = program.next) {
            if (program.opcode == CHOICE) {
                fixUpChoice((Choice) program);
            }
        }
    }

    static private void fixUpChoice(Choice choice)
    {
        Program[] choices = choice.choices;
        Program next = choice.next;
        for (int i = 0; i < choices.length; ++i) {
            // Each alternative's last instruction is pointed at the instruction after the choice,
            // so all alternatives rejoin one path.
            choices[i].tail().next = next;
        }

        // Nested choices are fixed after the tails are linked, so a choice ending an alternative
        // already has its continuation when its own alternatives are linked.
        for (int i = 0; i < choices.length; ++i) {
            fixUpChoices(choices[i], next);
        }
    }

    static private Program doCompile(Particle particle)
        throws InvalidParticleException
    {
        int min = particle.getMinOccurs();
        int max = particle.getMaxOccurs();

        // Rejects negative minOccurs, maxOccurs 0, and a bounded maxOccurs below minOccurs; -1
        // means unbounded. Since 0 is rejected, at least one of mandatory and optional is built
        // and the result is never null.
        if (min < 0 || max == 0 || max != -1 && min > max) {
           throw new InvalidParticleException(
               particle, Msg.msg("NRE.invalidMinMaxOccurs"));
        }

        Program mandatory = null; // Occurrence up to minOccurs
        if (min > 0) {
            Program compiled = compileParticle(particle);

            if (min == 1) {
                mandatory = compiled;
            } else {
                // For minOccurs 2 on element a: INIT_LOOP, a, LOOP(max 1, begin a). The first a
                // runs, LOOP sees progress with counter 0 below 1 and jumps back, the second a
                // runs, and LOOP falls through with counter 1.
                InitLoop init_loop = new InitLoop();
                mandatory = init_loop;

                mandatory.next = compiled;

                Loop loop = new Loop(min-1, compiled);
                init_loop.loop = loop;

                // The body's choices are not yet linked, so tail stays on the body's top-level
                // chain.
                compiled.tail().next = loop;
            }
        }

        Program optional = null; // Occurrence up to maxOccurs
        // maxOccurs = -1 = unbounded
        if (max == -1) {
            // Unbounded: INIT_UNCONDITIONAL_LOOP, then a choice between the body, ending in a loop
            // that jumps back to the choice, and NOTHING. The loop's next is the alternative's
            // tail and is set by fixUpChoice.
            InitUnconditionalLoop init = new InitUnconditionalLoop();
            optional = init;

            Choice choice = new Choice();
            optional.next = choice;

            Program compiled = compileParticle(particle);
            UnconditionalLoop loop = new UnconditionalLoop(choice);
            init.loop = loop;

            compiled.tail().next = loop;

            // The body is added before NOTHING so that match tries another repetition before
            // leaving.
            choice.add(compiled);
            choice.add(new Program(NOTHING));
        }else {
            // Optional repetitions after the mandatory ones, e.g. maxOccurs 5 and minOccurs 2 give
            // 3.
            int repeat = max - min;
            // One optional repetition needs no loop, only a choice between the body and NOTHING.
            if (repeat == 1) {
                Choice choice = new Choice();
                optional = choice;

                choice.add(compileParticle(particle));
                choice.add(new Program(NOTHING));
            }else if (repeat > 1) {
                // Several optional repetitions: a choice between the body, ending in LOOP(repeat)
                // that jumps back to the choice, and NOTHING. LOOP's next is FAIL, so once repeat
                // jumps are used or a pass consumed nothing, only NOTHING exits.
                InitLoop init_loop = new InitLoop();
                optional = init_loop;

                Choice choice = new Choice();
                optional.next = choice;

                Program compiled = compileParticle(particle);
                Loop loop = new Loop(repeat, choice);
                init_loop.loop = loop;

                // FAIL becomes the body alternative's tail, so fixUpChoice links FAIL's next to
                // the continuation; match never follows it, since FAIL returns.
                Program program = new Program(FAIL);
                loop.next = program;

                compiled.tail().next = loop;

                choice.add(compiled);
                choice.add(new Program(NOTHING));
            }
        }

        Program result;

        // With minOccurs 0 only the optional part exists; otherwise the optional part, possibly
        // null, follows the mandatory part's last instruction.
        if (mandatory == null) {
            result = optional;
        } else {
            mandatory.tail().next = optional;
            result = mandatory;
        }

        return result;
    }

    static private Program compileParticle(Particle particle)
        throws InvalidParticleException
    {
      Particle.Type type = particle.getType();
      switch (type) {
      case CHOICE:
          return compileChoiceParticle((ChoiceParticle)particle);

      case SEQUENCE:
          return compileSequenceParticle((SequenceParticle)particle);

      case ALL:
          return compileAllParticle((AllParticle)particle);

      case ELEMENT:
          return new MatchName(((ElementParticle)particle).elementName);

      case WILDCARD:
          return new MatchWildcard(
              ((WildcardParticle)particle).wildcard.nameWildcard);

       default:
          throw new RuntimeException("internal error: unknown particle "+type);
       }
    }

    static private Program compileChoiceParticle(ChoiceParticle particle)
        throws InvalidParticleException
    {
        Particle[] particles = particle.getParticles();
        int nParticle = particles.length;

        if (nParticle == 0) {
            // An empty choice matches the empty sequence.
            return new Program(NOTHING); // Epsilon
        } else if (nParticle == 1) {
            // A single alternative is compiled directly, without a Choice instruction.
            return doCompile(particles[0]);
        } else {
            Choice choice = new Choice();
            for (int n = 0; n < nParticle; ++n) {
                Particle p = particles[n];
                // Each alternative keeps its own occurrence bounds; fixUpChoices links its tail to
                // the choice's continuation later.
                Program compiled = doCompile(p);
                choice.add(compiled);
            }

            return choice;
        }
    }

    static private Program compileSequenceParticle(SequenceParticle particle)
        throws InvalidParticleException
    {
        Particle[] particles = particle.getParticles();
        int nParticle = particles.length;

        if (nParticle == 0) {
            return new Program(NOTHING); // Epsilon
        } else {
            // Members are chained in order; each member's tail still has a null next at this
            // point.
            Program head = doCompile(particles[0]);
            Program tail = head.tail();

            for (int n = 1; n < nParticle; ++n) {
                Particle p = particles[n];
                Program compiled = doCompile(p);
                tail.next = compiled;
                tail = compiled.tail();
            }

            return head;
        }
    }

    static private Program compileAllParticle(AllParticle particle)
        throws InvalidParticleException
    {
      Particle[] particles = particle.getParticles();
      int nParticle = particles.length;

      if (nParticle == 0) {
          return new Program(NOTHING);
      } else {
          Name[] names = new Name[nParticle];
          boolean[] optional = new boolean[nParticle];

          for (int n = 0; n < nParticle; ++n) {
              Particle p = particles[n];

              int min = p.getMinOccurs();
              int max = p.getMaxOccurs();
              // Each member must be an element with maxOccurs 1 and minOccurs of at most 1;
              // otherwise the whole group is rejected.
              if (p.getType() != Particle.Type.ELEMENT || min > 1 || max != 1) {
                  throw new InvalidParticleException(
                      particle, Msg.msg("NRE.badAllParticle"));
              }

              names[n] = ((ElementParticle)p).elementName;
              // minOccurs 0 marks the entry as optional for the final check in MATCH_ALL_NAMES.
              optional[n] = min == 0;
          }

          // The group's own occurrence bounds are applied by the doCompile call that reached here.
          return new MatchAllNames(names, optional);
      }
    }

    //--------------------------------------------------------------------
    // VM's program components
    //--------------------------------------------------------------------

    static private final int MATCH_NAME = 0;
    static private final int MATCH_WILDCARD = 1;
    static private final int MATCH_ALL_NAMES = 2;
    static private final int CHOICE = 3;
    // * or +
    static private final int INIT_UNCONDITIONAL_LOOP = 4;
    // * or + 2nd iteration and above
    static private final int UNCONDITIONAL_LOOP = 5;
    static private final int NOTHING = 6;
    // Bounded occurrence {n,d}
    static private final int INIT_LOOP = 7;
    // Bounded occurrence {n,d}, 2nd iteration and above
    static private final int LOOP = 8;
    static private final int FAIL = 9;

    /**
     * First instruction of the compiled chain; compile never returns null.
     */
    private Program program;

    /**
     * Returns the largest all-group list length in the chain from program up to end, or n if
     * larger, searching choice alternatives as well.
     */
    static private int matchedArrayLength(
        Program program, Program end, int n)
    {
        for (; program != end; program = program.next) {
            switch (program.opcode) {
            case MATCH_ALL_NAMES: {
                int m = ((MatchAllNames)program).list.length;
                if (m > n) {
                    n = m;
                }
                } break;

            case CHOICE: {
                Program[] choices =  ((Choice)program).choices;
                // After fixUpChoices each alternative ends at the choice's next, so that bounds
                // each recursive walk.
                Program tail = program.next;

                for (int i = 0; i < choices.length; ++i) {
                    int m = matchedArrayLength(choices[i], tail, n);
                    if (m > n) {
                        n = m;
                    }
                }
                } break;
            }
        }

        return n;
    }

    // Scratch array used by MATCH_ALL_NAMES, sized to the longest
    // MatchAllNames.list in the program.
    private boolean[] matched = null;

    static final private class MatchName extends Program
    {
        public MatchName(Name name)
        {
            super(MATCH_NAME);

            this.name = name;
        }

        public Name name;

        @Override
        protected void toString(
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            super.toString(buf, labels, indent);
            // Operand lines are indented 8 plus indent, under the opcode column written by
            // Program.toString.
            appendSpace(buf, 8 + indent);

            buf.append(name);
            buf.append('\n');
        }
    }

    static final private class MatchWildcard extends Program
    {
        public MatchWildcard(NameWildcard wildcard)
        {
            super(MATCH_WILDCARD);

            this.wildcard = wildcard;
        }

        public NameWildcard wildcard;

        @Override
        protected void toString(
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            super.toString(buf, labels, indent);
            appendSpace(buf, 8 + indent);

            buf.append(wildcard);
            buf.append('\n');
        }
    }

    static final private class MatchAllNames extends Program
    {
        public MatchAllNames(Name[] list, boolean[] optional)
        {
            super(MATCH_ALL_NAMES);

            this.list = list;
            this.optional = optional;
        }

        /**
         * Parallel arrays: optional[i] tells whether list[i] may be absent.
         */
        public Name[] list;
        public boolean[] optional;

        @Override
        protected void toString(
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            super.toString(buf, labels, indent);
            appendSpace(buf, 8 + indent);

            for (int i = 0; i < list.length; ++i) {
                if (i > 0) {
                    buf.append(' ');
                }

                buf.append(list[i]);

                if (optional[i]) {
                    buf.append('?');
                }
            }
            buf.append('\n');
        }
    }

    static final private class Choice extends Program
    {
        /**
         * Copies into an array one longer on each call; the call order is the order match tries
         * alternatives.
         */
        public void add(Program program)
        {
            Program[] temp = new Program[choices.length+1];
            System.arraycopy(choices, 0, temp, 0, choices.length);
            temp[choices.length] = program;
            choices = temp;
        }

        public Choice()
        {
            super(CHOICE);

            choices = new Program[0];
        }

        public Program[] choices;

        @Override
        protected void toString(
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            super.toString(buf, labels, indent);
            for (int i = 0; i < choices.length; ++i) {
                // Each alternative is printed up to the choice's next, where it rejoins, four
                // spaces deeper.
                Program.toString(choices[i], next, buf, labels, indent+4);
            }
        }
    }

    static final private class UnconditionalLoop extends Program
    {
        public UnconditionalLoop(Program begin)
        {
            super(UNCONDITIONAL_LOOP);

            this.begin = begin;
        }

        public Program begin;
        /**
         * Input index at the start of the current pass, set by INIT_UNCONDITIONAL_LOOP and by each
         * jump back.
         */
        public int start;

        @Override
        protected void toString(
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            super.toString(buf, labels, indent);
            appendSpace(buf, 8 + indent);

            buf.append("begin=");
            buf.append(getLabel(begin, labels));
            buf.append('\n');
        }
    }

    static final private class InitUnconditionalLoop extends Program
    {
        public InitUnconditionalLoop()
        {
            super(INIT_UNCONDITIONAL_LOOP);
        }

        public UnconditionalLoop loop;

        @Override
        protected void toString(
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            super.toString(buf, labels, indent);
            appendSpace(buf, 8 + indent);

            buf.append("loop=");
            buf.append(getLabel(loop, labels));
            buf.append('\n');
        }
    }

    static final private class Loop extends Program
    {
        public Loop(int maxCounter, Program begin)
        {
            super(LOOP);

            this.maxCounter = maxCounter;
            this.begin = begin;
        }

        public Program begin;
        /**
         * maxCounter is the number of jumps back allowed; counter counts jumps taken since
         * INIT_LOOP.
         */
        public int maxCounter;
        public int start;
        public int counter;

        @Override
        protected void toString(
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            super.toString(buf, labels, indent);
            appendSpace(buf, 8 + indent);

            buf.append("max=");
            buf.append(maxCounter);
            buf.append(" begin=");
            buf.append(getLabel(begin, labels));
            buf.append('\n');
        }
    }

    static final private class InitLoop extends Program
    {
        public InitLoop()
        {
            super(INIT_LOOP);
        }

        public Loop loop;

        @Override
        protected void toString(
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            super.toString(buf, labels, indent);
            appendSpace(buf, 8 + indent);

            buf.append("loop=");
            buf.append(getLabel(loop, labels));
            buf.append('\n');
        }
    }

    /**
     * Indexed by opcode, so the order must follow the opcode constants from 0 to 9.
     */
    static private final String[] opcodeNames = {
        "MATCH_NAME",
        "MATCH_WILDCARD",
        "MATCH_ALL_NAMES",
        "CHOICE",
        "INIT_UNCONDITIONAL_LOOP",
        "UNCONDITIONAL_LOOP",
        "NOTHING",
        "INIT_LOOP",
        "LOOP",
        "FAIL"
    };

    static public class Program
    {
        public Program(int opcode /* byte */)
        {
            // Opcodes are stored as bytes; every constant above fits.
            this.opcode = (byte) opcode;
        }

        // Returns the last instruction of the chain starting at this one.
        public final Program tail()
        {
            Program tail = this;

            // Only next links are followed; loops jump back through begin, so the walk ends.
            while (tail.next != null) {
                tail = tail.next;
            }

            return tail;
        }

        public byte opcode;
        public Program next;

        static protected void toString(
            Program program, Program end,
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            for (; program != end; program = program.next) {
                program.toString(buf, labels, indent);
            }
        }

        protected void toString(
            StringBuilder buf, HashMap<Program, String> labels, int indent)
        {
            String label = getLabel(this, labels);
            buf.append(label);

            // Pads the label to 8 columns plus indent; a longer label gets no padding, since
            // appendSpace does nothing for counts of zero or less.
            appendSpace(buf, 8 - label.length() + indent);

            buf.append(opcodeNames[opcode]);
            buf.append(" -> ");
            buf.append(getLabel(next, labels));
            buf.append('\n');
        }

        static protected String getLabel(Program program, HashMap<Program, String> labels)
        {
            if (program == null) {
                return "/";
            }

            String label = labels.get(program);
            if (label == null) {
                // A new label is the current map size, so instructions are numbered 0, 1, 2 in the
                // order first seen.
                label = Integer.toString(labels.size());
                labels.put(program, label);
            }

            return label;
        }

        static protected void appendSpace(StringBuilder buf, int spaces)
        {
            while (spaces-- > 0) {
                buf.append(' ');
            }
        }
    }
}
