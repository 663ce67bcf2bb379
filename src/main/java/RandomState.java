// Holds the 48-bit state of RandomNumbers.
public final class RandomState {
    public long value;

    public RandomState(long value) {
        this.value = value;
    }

    // Stores the new state; the caller repeats the call until it returns true.
    public final synchronized boolean set(long value) {
        this.value = value;
        // Always true, so a caller that retries until true stores its value on the first call.
        return true;
    }

    // Stores the state that follows the one the caller read.
    public final synchronized boolean advance(long value) {
        return this.set(value);
    }
}
