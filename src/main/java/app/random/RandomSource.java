package app.random;

import a3.g_2;

import java.io.Serializable;

public abstract class RandomSource {
    /**
     * Default instance that delegates to the platform default source.
     */
    public static final DefaultRandom DEFAULT = new DefaultRandom(null);

    /**
     * This is set once during class initialization, and getDefault always returns the same object.
     */
    private static final RandomSource platformDefault = v2.b_2.a.b(); 

    /**
     * Get the platform default random number generator source.
     *
     * @return [RandomSource] that represents a random numbers generator
     */
    public static RandomSource getDefault() {
    	return platformDefault;           
    }
    
    public abstract int nextInt();

    public abstract int nextBoundedInt(int bound);

    /**
     * Each call delegates to getDefault(), so this class holds no generator state of its own.
     */
    public static final class DefaultRandom extends RandomSource
        implements Serializable {
        /**
         * The argument is ignored; it only selects a public constructor.
         */
        public DefaultRandom(g_2 marker) {
            this();
        }

        @Override
        public int nextInt() {
	    return getDefault().nextInt();
        }

        @Override
        public int nextBoundedInt(int bound) {
            return getDefault().nextBoundedInt(bound);
        }

        private DefaultRandom() {}
    }
}
