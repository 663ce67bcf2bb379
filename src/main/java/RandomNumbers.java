/**
 * Produces pseudo-random ints from a 48-bit linear congruential seed, seeded from the clock and
 * held in a RandomState whose set and advance calls are retried until they return true.
 */
public final class RandomNumbers {
    private RandomState state;

    public RandomNumbers() {
        state = new RandomState(0L);
        setSeed(System.currentTimeMillis());
    }

    public final synchronized void setSeed(long seed) {
        seed = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
        while(!state.set(seed));
    }

    private int next(int bits) {
        do {
            long oldSeed = state.value;
            long nextSeed = (oldSeed * 25214903917L + 11) & 0xffffffffffffL;
            if(state.advance(nextSeed)) {
                // Keeps the top bits of the seed: for 32 bits, the shift is 16.
                return (int)(nextSeed >>> (48 - bits));
            }
        } while(true);
    }

    public final int nextInt() {
        return next(32);
    }
}
