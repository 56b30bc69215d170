/*
 * Reads a stream of newline-separated JSON records one at a time. hasNext peeks at one character
 * without consuming it, next reads and parses a single line, and close releases the reader and its
 * stream. Exceptions are printed and treated as the end of the data or as a null element.
 */
package flipboard.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

public interface JsonIterator<T> extends Iterator<T> {

    void close();

    /**
     * iterate returns this when the real iterator can't be built; it is always empty and its close
     * does nothing.
     */
    class EmptyJsonIterator<T> implements JsonIterator<T> {

        @Override
        public final void close() {

        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public T next() {
            return null;
        }

        @Override
        public void remove() {

        }
    }

    class JsonIteratorImpl<T> implements JsonIterator<T> {
        private final BufferedReader reader;
        private final Class<T> type;

        JsonIteratorImpl(BufferedReader reader, Class<T> type) {
            this.reader = reader;
            this.type = type;
        }

        @Override
        public boolean hasNext() {
            try {
                // mark(1) lets reset push back the single character that was read, so next still
                // sees the whole line.
                reader.mark(1);
                boolean hasNext = reader.read() > 0;
                reader.reset();
                return hasNext;
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public T next() {
            try {
                // One line is one record; at the end of the stream readLine gives null, and next
                // then returns null without parsing.
                String line = reader.readLine();
                return line != null ? JsonSerializationWrapper.fromJson(line, type) : null;
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void remove() {
        }

        /**
         * The caller must call this, because nothing else closes the reader or the stream it
         * wraps.
         */
        @Override
        public final void close() {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
