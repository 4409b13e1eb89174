package com.fenvetra.example.svc;

import com.fenvetra.example.ExampleApp;

/**
 * An application whose two worker threads deadlock at its start (each holds the lock that the
 * other waits for); the main thread then goes on with the example's work.
 * Arguments: those of {@link ExampleApp} (rounds and pause in ms).
 */
public class DeadlockApp {
    public static void main(String[] args) throws InterruptedException {
        Object orders = new Object();
        Object stock = new Object();
        worker("order-worker", orders, stock).start();
        worker("stock-worker", stock, orders).start();
        ExampleApp.main(args);
    }

    private static Thread worker(String name, final Object first, final Object second) {
        Thread thread = new Thread(() -> {
            synchronized (first) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (second) {
                    System.out.println(name + " done");
                }
            }
        }, name);
        thread.setDaemon(true);
        return thread;
    }
}
