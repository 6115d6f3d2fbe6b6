/*
 * Draws 64-bit tokens from one SHA1PRNG SecureRandom held by each instance; generateToken passes
 * through the private helper, which returns the generator's next long.
 */
package cz.tortalin.zw.icant.functions;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class ApplicationUtils
{
    private static final int RANDOM_LENGTH = 20;

    private final SecureRandom randomGenerator;

    /**
     * Throws NoSuchAlgorithmException when no installed provider offers SHA1PRNG.
     */
    public ApplicationUtils() throws NoSuchAlgorithmException {
        randomGenerator =
                SecureRandom.getInstance("SHA1PRNG");
    }

    public SecureRandom getRandomGenerator() {
        return randomGenerator;
    }

    public long generateToken()
    {
        return generateUniqueToken(RANDOM_LENGTH);
    }

    private long generateUniqueToken(final int size)
    {
        return getRandomGenerator().nextLong();
    }

}
