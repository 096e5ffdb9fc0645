/*
 * Lets a test block until an asynchronous accessor call reports either rows or an exception, and
 * keeps whichever arrived in a field the test then reads.
 */
package jp.ac.calneria.sanken.sparql;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test listener that waits for an asynchronous result or failure.
 */
class ResultCatcher implements SparqlResultListener {

    /**
     * A count of one: the first of result or failure releases await.
     */
    private final CountDownLatch done = new CountDownLatch(1);

    SparqlResultSet result;

    Throwable failure;

    @Override
    public void resultReceived(SparqlResultSet result) {
        this.result = result;
        done.countDown();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        this.failure = e;
        done.countDown();
    }

    ResultCatcher await() throws InterruptedException {
        // Waits at most 30 seconds, so a call that never reports fails the test instead of hanging
        // it.
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("no answer from the listener");
        }
        return this;
    }
}
