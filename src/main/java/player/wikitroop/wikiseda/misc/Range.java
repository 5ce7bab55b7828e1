/*
 * Inclusive range of comparable values, written to and read from JSON as a single string by its
 * adapter, which handles Long bounds only.
 */
package player.wikitroop.wikiseda.misc;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Closed range [lower, upper]. Gson writes a map key with toString(), so it is kept as "lower,upper".
 */
@JsonAdapter(Range.Adapter.class)
public class Range<T extends Comparable<T>> {
    private final T lower;
    private final T upper;

    public Range(T lower, T upper) {
        this.lower = lower;
        this.upper = upper;
    }

    public boolean contains(T value) {
        // Both ends count: Range(3, 7) contains 3, 5 and 7, but not 8.
        return lower.compareTo(value) <= 0 && upper.compareTo(value) >= 0;
    }

    @Override
    public String toString() {
        return lower + "," + upper;
    }

    static class Adapter extends TypeAdapter<Range<Long>> {
        @Override
        public void write(JsonWriter out, Range<Long> range) throws IOException {
            out.value(range.toString());
        }

        @Override
        public Range<Long> read(JsonReader in) throws IOException {
            // Reverses toString: "3,7" splits into "3" and "7", giving Range(3, 7); negative
            // bounds such as "-2,4" split the same way.
            String[] bounds = in.nextString().split(",");
            return new Range<>(Long.valueOf(bounds[0]), Long.valueOf(bounds[1]));
        }
    }
}
