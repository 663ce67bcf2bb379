// Holds the 48-bit state of RandomNumbers.
public final class b {
    public long a;

    public b(long value) {
        this.a = value;
    }

    // Stores the new state; the caller repeats the call until it returns true.
    public final synchronized boolean a(long value) {
        this.a = value;
        return true;
    }

    // Stores the state that follows the one the caller read.
    public final synchronized boolean b(long value) {
        return this.a(value);
    }
}
