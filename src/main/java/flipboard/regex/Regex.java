/*
 * Compiles a set of regular-expression patterns, each tied to a token type, into one deterministic
 * automaton for a tokenizer. Each addPattern call parses its pattern into an NFA fragment that
 * hangs off the shared start state 0 and ends in an exit state carrying the pattern's action id.
 * compile() then replaces the states list with DFA states built by subset construction, so every
 * addPattern call must come before compile(). Char 1 stands for a line start and char 2 for the
 * end of a line or of the input. When several patterns accept at the same DFA state, the one added
 * first wins.
 */
package flipboard.regex;

import flipboard.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

public final class Regex {

    /**
     * Holds NFA states while patterns are added; compile() replaces it with the DFA states, whose
     * index 0 is again the start.
     */
    ArrayList<State> states = new ArrayList<State>();
    /**
     * The action id stored in a state is the index in this list plus one, so zero can mean "no
     * action".
     */
    ArrayList<Action> actions = new ArrayList<Action>();

    /**
     * Set by compile() even when it reports failure; after that, addPattern throws.
     */
    boolean compiled;

    /**
     * Creating state 0 here makes states.get(0) the shared entry that every pattern is parsed
     * from.
     */
    public Regex() {
        // index 0 is start state
        newState();
    }

    /**
     * A state's index always equals its position in states, which lets BitSets of indices stand
     * for sets of states.
     */
    private State newState() {
        State state = new State(states.size());
        states.add(state);
        return state;
    }
    
    /**
     * Builds a Thompson-style fragment between entry and exit. Each atom adds an epsilon edge into
     * a fresh state prev, then a character edge from prev to a fresh last. The quantifiers that
     * follow then wire only prev and last. A recursive call handles a group and returns at its
     * ')'.
     */
    private void parse(Reader input, State entry, State exit) throws IOException {
        // The first branch starts at a fresh state reached from entry by an epsilon edge, so '|'
        // can start later branches from entry the same way.
        State last = newState();
        entry.addEdge(new Edge(last));
        State prev = null;
        int c = input.read();
        // Only the first char this call reads is checked, so '^' works at the start of the pattern
        // or of a group, and anywhere else it is an ordinary char.
        if (c == '^') {
            // ^ matches the line start, which the tokenizer feeds in as char 1
            BitSet set = new BitSet();
            // A positive edge on char 1 only, so '^' consumes the line-start marker that the input
            // holds in place of the newline.
            set.set(1);
            prev = last;
            last = newState();
            prev.addEdge(new Edge(last));
            prev = last;
            last = newState();
            prev.addEdge(new Edge(last, false, set));
            c = input.read();
        }
        // Reader.read returns -1 at the end of the pattern, which ends the loop.
        while (c >= 0) {
            switch (c) {
                case '.':   // the dot: any char except newline, line start and end
                {
                    // Same two-state shape as a plain char, so a following '*', '+' or '?' applies
                    // to the dot.
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last));
                    prev = last;
                    last = newState();
                    BitSet set = new BitSet();
                    // The edge is negated, so the dot matches any char outside this set, for
                    // example 'a', but not '\n' or the markers 1 and 2.
                    set.set('\n');
                    set.set(1);
                    set.set(2);
                    prev.addEdge(new Edge(last, true, set));
                    break;
                }

                // No ')' or anything else may follow '$', not even inside a group, because the
                // next char must be the end of the pattern.
                case '$':
                {
                    // $ matches the end of line or input, fed in as char 2
                    BitSet set = new BitSet();
                    set.set(2);
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last));
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last, false, set));
                    c = input.read();
                    // Reading past '$' here also means the char after the loop's own read is
                    // skipped, so the loop ends right away.
                    if (c >= 0) { throw new IllegalArgumentException("stuff after $"); }
                    break;
                }

                // Only n, f, r and t are translated. Any other escaped char stands for itself, for
                // example "\." matches a literal dot and "\(" a parenthesis.
                case '\\':
                {
                    BitSet set = new BitSet();
                    c = input.read();
                    switch (c) {
                        case 'n': c = '\n'; break;
                        case 'f': c = '\f'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                    }
                    set.set(c);
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last));
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last, false, set));
                    break;
                }

                // Reads up to the closing ']' and builds one edge for the whole class, negated
                // when the class starts with '^'.
                case '[':
                {
                    BitSet set = new BitSet();
                    int pc = -1;
                    c = input.read();
                    // For a negated class, adding 1 and 2 to the set keeps it from matching the
                    // line-start and line-end markers.
                    boolean negated = c == '^';
                    if (negated) {
                        c = input.read();
                        set.set(1);
                        set.set(2);
                    }
                    while (c >= 0 && c != ']') {
                        // pc holds the previous literal char, or -1 at the start and right after a
                        // range, so a leading '-' or one right after a range is literal.
                        if (c == '-' && pc >= 0) {
                            int end = input.read();
                            // A '-' just before ']' is literal and ends the class, for example
                            // "[a-]" gives 'a' and '-'.
                            if (end == ']') {
                                set.set('-');
                                break;
                            }
                            // Inclusive range, for example "a-c" sets 'a', 'b' and 'c'. The start
                            // char itself was already set on its own step.
                            for (int i = pc; i <= end; i++) {
                                set.set(i);
                            }
                            // Clearing pc makes pc = c below store -1 too, so "a-c-e" reads its
                            // second '-' as a literal char.
                            c = pc = -1;
                        } else {
                            if (c == '\\') {
                                c = input.read();
                                switch (c) {
                                    case 'n': c = '\n'; break;
                                    case 'f': c = '\f'; break;
                                    case 'r': c = '\r'; break;
                                    case 't': c = '\t'; break;
                                }
                            }
                            set.set(c);
                        }
                        pc = c;
                        c = input.read();   // note, invalid regex if past string end
                    }
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last));
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last, negated, set));
                    break;
                }

                // Ends the current branch at exit and opens a new one from entry. Clearing prev
                // makes a quantifier right after '|' throw.
                case '|':
                    last.addEdge(new Edge(exit));
                    prev = null;
                    last = newState();
                    entry.addEdge(new Edge(last));
                    break;

                // The epsilon edge back to prev lets the last atom or group repeat once it has
                // matched once.
                case '+':
                    if (prev == null) { throw new IllegalArgumentException("invalid regex at " + (char)c); }
                    last.addEdge(new Edge(prev));
                    break;

                // The back edge allows repeats and the forward edge from prev to last allows zero
                // matches.
                case '*':
                    if (prev == null) { throw new IllegalArgumentException("invalid regex at " + (char)c); }
                    last.addEdge(new Edge(prev));
                    prev.addEdge(new Edge(last));
                    break;

                // Only the forward edge, so the last atom or group may be skipped but not
                // repeated.
                case '?':
                    if (prev == null) { throw new IllegalArgumentException("invalid regex at " + (char)c); }
                    prev.addEdge(new Edge(last));
                    break;

                // The group's contents go between prev and last, so a quantifier after ')' wraps
                // the whole group.
                case '(':
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last));
                    prev = last;
                    last = newState();
                    parse(input, prev, last);
                    break;

                // Ends the fragment of a group started by the caller's '(' and leaves the caller's
                // loop to go on after it.
                case ')':
                    last.addEdge(new Edge(exit));
                    return; // parsed one expression

                default:    // char
                {
                    BitSet set = new BitSet();
                    set.set(c);
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last));
                    prev = last;
                    last = newState();
                    prev.addEdge(new Edge(last, false, set));
                    break;
                }
            }
            c = input.read();
        }
        // The end of the pattern closes the last branch into exit.
        last.addEdge(new Edge(exit));
    }
    
    /**
     * Returns false only when parse throws an IOException. A malformed pattern makes parse throw
     * IllegalArgumentException, which reaches the caller.
     */
    public final boolean addPattern(String pattern, int tokenType) {
        if (compiled) { throw new RuntimeException("Regex already compiled"); }
        // parse pattern and create corresponding NFA as a sub-tree of this graph
        Action action = new Action(pattern, tokenType);
        actions.add(action);
        // The exit state is created before parsing and carries this pattern's 1-based action id.
        // It has no outbound edges, and reaching it means the pattern matched.
        State exit = new State(states.size(), actions.size());
        states.add(exit);
        try {
            parse(new StringReader(pattern), states.get(0), exit);
        } catch (IOException x) {
            Log.main.error("invalid regular expression: '%s', %s", pattern, x.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Returns false if some pattern can never win or if '$' leads to a state without an action.
     * The log gets the reasons.
     */
    public final boolean compile() {

        boolean success = true;

        if (!compiled) {
            // compute the epsilon closure of every NFA state and remember the
            // states that accept or have character edges
            ArrayList<State> nfa = states;
            // Collects the "important" NFA states: those with an action or a character edge.
            // States with only epsilon edges add nothing once closures are known.
            BitSet accepting = new BitSet();
            // "i --> 0" means i-- > 0, so the loop visits indices from size-1 down to 0.
            for (int i = nfa.size(); i --> 0 ;) {
                State state = nfa.get(i);
                BitSet closure = new BitSet();
                // The closure is every state reachable by epsilon edges. Closures already stored
                // in nfaSet are reused by addClosure.
                state.addClosure(closure);
                state.nfaSet = closure;
                if (state.isAccepting()) {
                    accepting.set(i);
                }
            }
            // discard elements in nfa closures that do not represent
            // accepting NFA states
            for (int i = nfa.size(); i --> 0;) {
                // Filtering keeps each DFA state's key down to the states that matter, so two NFA
                // sets that differ only in epsilon-only states map to the same DFA state.
                nfa.get(i).nfaSet.and(accepting);
            }


            // build the DFA; each DFA state stands for a set of NFA states.
            // Total number of states of the resulting DFA cannot be known in
            // advance, so use list until ready.
            states = new ArrayList<State>();

            // The DFA start takes the closure of NFA state 0 as its set of NFA states.
            State start = newState();
            start.nfaSet = nfa.get(0).nfaSet;

            // BitSet equality and hashCode depend on the bits set, so the map finds an existing
            // DFA state for any equal set of NFA states.
            HashMap<BitSet, State> dstates = new HashMap<BitSet, State>();
            dstates.put(start.nfaSet, start);

            // DO NOT PRE-CACHE states.size() IN A CONSTANT - we need to ask
            // for it each time at runtime, since it can grow inside the loop
            // from newState() creating additional DFA states!
            for (int i = 0; i < states.size(); i++) {
                State state = states.get(i);
                BitSet nfaSet = state.nfaSet;
                // otherChars collects the chars named on negated edges and memberChars those on
                // positive edges.
                BitSet otherChars = new BitSet();
                BitSet memberChars = new BitSet();
                // the lowest actionId of the accepting NFA states this state
                // represents becomes *the* actionId of the state.
                int actionId = 0;
                // The minimum nonzero id wins, so the pattern added earliest takes priority when
                // two patterns accept the same text.
                for (int n = nfaSet.length(); n-->0;) {
                    if (nfaSet.get(n)) {
                        State nfaState = nfa.get(n);
                        if (nfaState.actionId != 0) {
                            if (actionId == 0 || nfaState.actionId < actionId) {
                                actionId = nfaState.actionId;
                            }
                        }
                        nfaState.collectEdgeSets(memberChars, otherChars);
                    }
                }
                // Chars named on negated edges also get explicit transitions, because for them the
                // negated edges do not match while positive edges may.
                memberChars.or(otherChars);
                state.actionId = actionId;

                // build state transition table for characters represented on edges
                // in the nfa, using precalculated NFA closures for them
                for (int c = memberChars.length(); c-->0;) {
                    if (memberChars.get(c)) {
                        BitSet nextNfaSet = new BitSet();
                        for (int n = nfaSet.length(); n-->0;) {
                            if (nfaSet.get(n)) {
                                // Targets contribute their filtered closures, which the first loop
                                // stored in nfaSet.
                                nfa.get(n).collectTargets(c, nextNfaSet);
                            }
                        }
                        // An empty set means the char leads nowhere and gets no edge, so nextState
                        // returns null for it.
                        if (!nextNfaSet.isEmpty()) {
                            State next = dstates.get(nextNfaSet);
                            if (next == null) {
                                // new set of NFA states, create a DFA state for it
                                next = newState();
                                dstates.put(nextNfaSet, next);
                                next.nfaSet = nextNfaSet;
                            }
                            // Chars that lead to the same DFA state share one positive edge.
                            state.addSymbol(next, c);
                        }
                    }
                }

                // all other characters follow the negated edges of the NFA states
                otherChars.or(memberChars);
                BitSet nextNfaSet = new BitSet();
                for (int n = nfaSet.length(); n-->0;) {
                    if (nfaSet.get(n)) {
                        nfa.get(n).collectNegatedTargets(nextNfaSet);
                    }
                }
                if (!nextNfaSet.isEmpty()) {
                    State next = dstates.get(nextNfaSet);
                    if (next == null) {
                        // new set of NFA states, create a DFA state for it
                        next = newState();
                        dstates.put(nextNfaSet, next);
                        next.nfaSet = nextNfaSet;
                    }
                    // Added after all addSymbol calls for this state, so the default edge excludes
                    // the explicit chars.
                    state.addEdgeSet(next, otherChars);
                }
            }

            // Now that all states are generated and connected, the nfaSet of
            // every state is discarded and all priority bit matches are tested
            // for.
            BitSet actionsMatched = new BitSet();
            // Every DFA state now exists, so the NFA sets can be dropped.
            for (int i = 0; i < states.size(); i++) {
                State state = states.get(i);
                if (state.actionId > 0) {
                    actionsMatched.set(state.actionId - 1);
                }
                state.nfaSet = null;

                // test for unfulfillable regular expressions that care about
                // the EOF char "$" but cannot actually match anything
                State atDollar = states.get(i).nextState(2);
                if (atDollar != null && atDollar.actionId == 0) {
                    dump("compiled");
                    Log.main.error("invalid action after $ (state %d)", i);
                    success = false;
                }
            }
            // test if all patterns are represented in final DFA
            for (int i = 0; i < actions.size(); i++) {
                if (!actionsMatched.get(i)) {
                    Log.main.warn("pattern never matched: %s", actions.get(i).pattern);
                    success = false;
                }
            }

            // This is set even on failure, so a second compile() only warns and returns true.
            compiled = true;
        } else {
            Log.main.warn("Regex already compiled");
        }
        return success;
    }

    /**
     * Prints each action as its 1-based id, pattern and token type, then every state in the
     * toString format, to standard output.
     */
    private void dump(String header) {
        System.out.println("---- " + header + " ----");
        for (int i = 0; i < actions.size(); i++) {
            System.out.println("<" + (i + 1) + "> = /" + actions.get(i).pattern + "/ --> " + actions.get(i).tokenType);
        }
        for (int i = 0; i < states.size(); i++) {
            System.out.println(states.get(i));
        }
    }

    /**
     * One class serves both as an NFA state and as a DFA state. nfaSet is used only while
     * compile() runs.
     */
    static final class State {
        int index;              // for debugging and sorting in BitSets
        int actionId;           // priority and token-type pointer, zero means no action
        ArrayList<Edge> edges;  // outbound edges, null if none
        BitSet nfaSet;          // set of NFA states this state represents

        State(int index) {
            this.index = index;
        }

        State(int index, int actionId) {
            this.index = index;
            this.actionId = actionId;
        }

        /**
         * The list is created lazily, so a state without edges keeps null, which the other methods
         * check.
         */
        final void addEdge(Edge edge) {
            if (edges == null) edges = new ArrayList<Edge>();
            edges.add(edge);
        }

        /**
         * Within compile() every addSymbol call for a state comes before its addEdgeSet call. So
         * an edge found here to the same target is positive and just gains the char.
         */
        final void addSymbol(State target, int chr) {
            if (edges == null) edges = new ArrayList<Edge>();
            for (int i = edges.size(); i-->0;) {
                Edge edge = edges.get(i);
                if (edge.target == target) {
                    edge.chars.set(chr);
                    return;
                }
            }
            BitSet chars = new BitSet();
            chars.set(chr);
            edges.add(new Edge(target, false, chars));
        }

        /**
         * Adds a default edge that matches every char outside chars and leads to target.
         */
        final void addEdgeSet(State target, BitSet chars) {
            if (edges == null) edges = new ArrayList<Edge>();

            // If already connected, the edges are combined with logical binary
            // AND, since this indicates that the source NFA states were already
            // "negatively connected" in all previous additions of edgeSets here.
            for (int i = edges.size(); i --> 0;) {
                Edge edge = edges.get(i);
                if (edge.target == target) {
                    if (edge.negated) {
                        edge.chars.and(chars);
                    } else {
                        // Merging a positive edge over P with a negated edge over C yields a
                        // negated edge over C minus P. It matches P plus everything outside C,
                        // which is the union of both.
                        edge.negated = true;
                        chars.andNot(edge.chars);
                        edge.chars = chars;
                    }
                    return;
                }
            }
            edges.add(new Edge(target, true, chars));
        }

        /**
         * Scans from the last edge and returns the first match, or null when no edge matches chr
         * or there are no edges. Epsilon edges never match.
         */
        final State nextState(int chr) {
            if (edges != null) {
                for (int i = edges.size(); i-->0;) {
                    Edge edge = edges.get(i);
                    if (edge.matches(chr)) {
                        return edge.target;
                    }
                }
            }
            return null;
        }
        
        /**
         * Uses Edge.matches, so negated edges count for any char outside their set. Reads nfaSet
         * of each target, which must already be set.
         */
        final void collectTargets(int chr, BitSet set) {
            if (edges != null) {
                for (int i = edges.size(); i-->0;) {
                    Edge edge = edges.get(i);
                    if (edge.matches(chr)) {
                        set.or(edge.target.nfaSet);
                    }
                }
            }
        }

        /**
         * Takes every negated edge regardless of its chars. The caller keeps the explicit chars
         * off the resulting default edge.
         */
        final void collectNegatedTargets(BitSet set) {
            if (edges != null) {
                for (int i = edges.size(); i --> 0;) {
                    Edge edge = edges.get(i);
                    if (edge.negated) {
                        set.or(edge.target.nfaSet);
                    }
                }
            }
        }

        /**
         * Adds this state and all states reachable by epsilon edges. A stored nfaSet
         * short-circuits the walk. The index check stops loops from '+' and '*'.
         */
        final void addClosure(BitSet set) {
            if (nfaSet != null) {
                set.or(nfaSet);
            } else if (!set.get(index)) {
                set.set(index);
                if (edges != null) {
                    for (int i = edges.size(); i --> 0;) {
                        Edge edge = edges.get(i);
                        if (edge.chars == null) {
                            // follow epsilon edges recursively
                            edge.target.addClosure(set);
                        }
                    }
                }
            }
        }

        /**
         * True for a state with an action or at least one character edge, which is the "accepting"
         * filter compile() uses.
         */
        final boolean isAccepting() {
            if (actionId != 0) return true;
            if (edges != null) {
                for (int i = edges.size(); i --> 0;) {
                    if (edges.get(i).chars != null) return true;
                }
            }
            return false;
        }

        /**
         * Epsilon edges are skipped. Chars of negated edges go to others and chars of positive
         * edges go to members.
         */
        final void collectEdgeSets(BitSet members, BitSet others) {
            if (edges != null) {
                for (int i = edges.size(); i --> 0;) {
                    Edge edge = edges.get(i);
                    if (edge.chars != null) {
                        if (edge.negated) {
                            others.or(edge.chars);
                        } else {
                            members.or(edge.chars);
                        }
                    }
                }
            }
        }

        /**
         * Format is "index: <actionId> {nfa states} edges". Four spaces replace the action when it
         * is zero, and the set appears only while nfaSet is set.
         */
        @Override
        public final String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(index).append(":");
            if (actionId != 0) {
                sb.append(" <").append(actionId).append(">");
            } else {
                sb.append("    ");
            }
            if (nfaSet != null) {
                sb.append(" {");
                int n = 0;
                for (int i = 0; i < nfaSet.length(); i++) {
                    if (nfaSet.get(i)) {
                        if (n++ > 0) sb.append(",");
                        sb.append(i);
                    }
                }
                sb.append("}");
            }
            if (edges != null) {
                for (int i = 0; i < edges.size(); i++) {
                    sb.append(' ').append(edges.get(i));
                }
            }
            return sb.toString();
        }
    }

    /**
     * One per addPattern call, found by action id minus one.
     */
    static final class Action {
        String pattern;     // for diagnostic output only
        int tokenType;      // token type returned by the tokenizer

        Action(String pattern, int token) {
            this.pattern = pattern;
            this.tokenType = token;
        }
    }

    /**
     * A transition: epsilon when chars is null, otherwise on chars in the set, or with negated
     * true on chars outside it.
     */
    static final class Edge {
        State target;
        boolean negated;
        BitSet chars;           // null = epsilon transition

        Edge(State target) {
            this.target = target;
        }

        Edge(State target, boolean negated, BitSet chars) {
            this.target = target;
            this.negated = negated;
            this.chars = chars;
        }

        /**
         * For example, a negated set {'\n'} matches 'a' (true ^ false) but not '\n' (true ^ true).
         */
        final boolean matches(int c) {
            return chars != null && negated ^ chars.get(c);
        }

        private static String escapeChar(int c) {
            switch (c) {
                case '\n': return "\\n";
                case '\t': return "\\t";
                case '\f': return "\\f";
                case '\r': return "\\r";
                case ']': return "\\]";
                case '[': return "\\[";
                case '-': return "\\-";
            }
            // Control chars that no case above names fall through to here.
            if (c < ' ') return "\\" + c;
            if (c > 255) return "\\u" + c;
            return String.valueOf((char) c);
        }

        /**
         * Compresses runs: a single char prints alone, two in a row print side by side, and three
         * or more print as a range. For example {a,b,c,x} gives "a-cx".
         */
        private static String formatSet(BitSet set) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, n = set.length(); i<n;i++) {
                if (set.get(i)) {
                    int t = i + 1;
                    while (t < n && set.get(t)) {
                        t++;
                    }
                    // t first stops one past the run's end, so --t is its last char. i is moved to
                    // the run's end so the for-loop's i++ continues after it.
                    if (i < --t) {
                        if (i + 1 == t) {
                            sb.append(escapeChar(i)).append(escapeChar(t));
                            i++;
                        } else {
                            sb.append(escapeChar(i)).append("-").append(escapeChar(t));
                            i = t;
                        }
                    } else {
                        sb.append(escapeChar(i));
                    }
                }
            }
            return sb.toString();
        }

        /**
         * Epsilon edges print as "*:target" and character edges as "[set]:target" or
         * "[^set]:target".
         */
        @Override
        public final String toString() {
            return chars == null ? "*:" + target.index : (negated ? "[^" : "[") + formatSet(chars) + "]:" + target.index;
        }
    }
}
