/*
 * Supplies a Random read from its own RandomStorage field, cast from the stored object on each
 * call.
 */
package app.random;

import a3.k_2;

import java.util.Random;

public final class ThreadLocalRandomSource extends RandomBase {
    private final RandomStorage storage = new RandomStorage();

    @Override
    public Random getImpl() {
	Object random = storage.get();
    	k_2.d(random, "implStorage.get()");
        return (Random) random;
    }
}
