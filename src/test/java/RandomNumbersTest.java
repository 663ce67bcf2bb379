/*
 * Checks that RandomNumbers, given the same seed, returns the same first hundred ints as
 * java.util.Random built with that seed.
 */
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class RandomNumbersTest {
    @Test
    public void anEqualSeedGivesJavaUtilRandomsSequence() {
        RandomNumbers numbers = new RandomNumbers();
        numbers.setSeed(31337);
        Random random = new Random(31337);
        for (int index = 0; index < 100; index++) {
            assertEquals(random.nextInt(), numbers.nextInt());
        }
    }
}
