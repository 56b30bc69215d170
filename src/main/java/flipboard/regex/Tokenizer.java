package flipboard.regex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

/**
 * Splits the input into a stream of tokens according to the specified rules.
 */
public class Tokenizer {

    int tokenType;
    int line, column;
    int tokenLine, tokenColumn; // start of token
    StringBuilder text = new StringBuilder();
    BufferedReader reader;
    boolean atLineStart;
    boolean afterCr; // last char read was \r, so a following \n is skipped

    /**
     * Only the top regex is used by nextToken().
     */
    Stack<Regex> regexStack;

    private Tokenizer(BufferedReader reader) {
        this.reader = reader;
        atLineStart = true;
        regexStack = new Stack<Regex>();
    }

    public Tokenizer(String text) {
        this (new StringReader(text));
    }

    private Tokenizer(Reader reader) {
        this (new BufferedReader(reader));
    }

    // reads a char, turning \r\n and a lone \r into \n
    private int read() throws IOException {
        int c = reader.read();
        if (afterCr && c == '\n') {
            c = reader.read();
        }
        // E.g. "a\r\nb" and "a\rb" both read as a, \n, b; a \n right after \r is swallowed.
        afterCr = c == '\r';
        return afterCr ? '\n' : c;
    }

    /**
     * The regex must be compiled, since nextToken() walks its DFA states.
     */
    public final void pushRegex(Regex regex) {
        if (!regex.compiled) throw new RuntimeException("Regex not compiled: " + regex);
        regexStack.push(regex);
    }

    /**
     * Reads the next token with the regex on top of the stack and returns its
     * token type, or -1 at the end of input. A line start is fed to the regex
     * as char 1, the end of a line or of the input as char 2.
     */
    public final int nextToken() {
        try {
            Regex regex = this.regexStack.peek();
            text.setLength(0);
            tokenType = 0;
            // -3333 marks an empty pushback
            int pushback;
            if (atLineStart) {
                // treat beginning of line as new input char
                atLineStart = false;
                // The pushed-back '\n' increments line again, so a line start is delivered as char
                // 1 without counting an extra line.
                line--;
                pushback = '\n';
            } else {
                pushback = -3333;
            }

            loop:
            while (true) {
                int nc;
                if (pushback == -3333) {
                    nc = read();
                } else {
                    nc = pushback;
                    pushback = -3333;
                }
                if (nc < 0) {// -1 = EOS
                    tokenType = -1;
                    break;
                }
                if (nc == '\r') {
                    // treat \r\n as \n
                    reader.mark(1);
                    nc = reader.read();
                    if (nc != '\n') {
                        reader.reset();
                        nc = '\n';
                    }
                }
                // A newline becomes marker 1, which matches only where a pattern expects a line
                // start.
                if (nc == '\n') {
                    // treat \n as 1
                    line++;
                    column = 0;
                    tokenLine = line;
                    tokenColumn = column;
                    nc = 1;
                } else {
                    tokenLine = line;
                    tokenColumn = column;
                    column++;
                }
                // A first char with no transition from the start state is skipped and scanning
                // goes on, so text matching no pattern is dropped without notice.
                Regex.State nextState = regex.states.get(0).nextState(nc);
                if (nextState != null) {
                    int resetLine = line;
                    int resetColumn = column;
                    // read() depends on afterCr, so a rewind must restore it together with line
                    // and column.
                    boolean resetCr = afterCr;
                    // The mark lets reset() return to just after the last accepted char.
                    // BufferedReader fails the reset once more than 32768 chars have been read
                    // past it.
                    reader.mark(32768);
                    // Marker 1 is not part of the token text.
                    if (nc != 1) {
                        text.append((char) nc);
                    }
                    // offset and nd record the longest accepted prefix so far; nd stays 0 while
                    // there is none.
                    int offset = text.length();
                    int nd = nextState.actionId;
                    // scan remaining chars in token
                    while (true) {
                        if (pushback == -3333) {
                            nc = read();
                        } else {
                            nc = pushback;
                            pushback = -3333;
                        }
                        if (nc < 0) {
                            // at end of stream, test if the end char matches
                            // a valid state transition
                            Regex.State atEnd = nextState.nextState(2);
                            // A transition on end marker 2 completes the token with all text read
                            // so far. actionId is 1-based.
                            if (atEnd != null) {
                                tokenType = regex.actions.get(atEnd.actionId - 1).tokenType;
                                break loop;
                            }
                            if (nd != 0) {
                                text.setLength(offset);
                                line = resetLine;
                                column = resetColumn;
                                afterCr = resetCr;
                                reader.reset();
                                tokenType = regex.actions.get(nd - 1).tokenType;
                                break loop;
                            }
                            // Nothing accepted before end of input: the partial text is kept and
                            // -1 is returned.
                            tokenType = -1;
                            break loop;
                        }
                        if (nc == '\r') {
                            nc = reader.read();
                            if (nc != '\n') {
                                pushback = nc;
                                nc = '\n';
                            }
                        }
                        // At a line end that the current state takes as char 2, the token ends
                        // there and the next call starts with marker 1. Otherwise the newline is
                        // an ordinary char of the token.
                        if (nc == '\n') {
                            line++;
                            column = 0;
                            Regex.State atEnd = nextState.nextState(2);
                            if (atEnd != null) {
                                tokenType = regex.actions.get(atEnd.actionId - 1).tokenType;
                                atLineStart = true;
                                break loop;
                            }
                        } else {
                            column++;
                        }
                        nextState = nextState.nextState(nc);
                        if (nextState == null) {
                            // not accepted. If there was an accepted state, rewind
                            // to it, otherwise drop the text and retry with this char
                            if (nd != 0) {
                                text.setLength(offset);
                                line = resetLine;
                                column = resetColumn;
                                afterCr = resetCr;
                                reader.reset();
                                tokenType = regex.actions.get(nd - 1).tokenType;
                                break loop;
                            }
                            // The failing char is pushed back and line or column undone, because
                            // the outer loop counts it again as the possible start of a new token.
                            text.setLength(0);
                            if (nc == '\n') {
                                line--;
                            } else {
                                column--;
                            }
                            pushback = nc;
                            break;
                        }
                        text.append((char) nc);
                        // Each action state reached becomes the new fallback for the longest
                        // match.
                        if (nextState.actionId != 0) {
                            nd = nextState.actionId;
                            offset = text.length();
                            resetLine = line;
                            resetColumn = column;
                            resetCr = afterCr;
                            reader.mark(32768);
                        }
                    }
                }
            }
            return tokenType;
        } catch (Throwable e) {
            throw Tokenizer.<RuntimeException>sneakyThrow(e);
        }
    }

    public final int getTokenType() {
        return tokenType;
    }

    public final String getText() {
        return text.toString();
    }

    // rethrows checked exceptions of the reader without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
