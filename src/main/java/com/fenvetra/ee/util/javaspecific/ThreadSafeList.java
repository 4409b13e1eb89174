package com.fenvetra.ee.util.javaspecific;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list that threads can read and change at once; iteration sees a snapshot.
 */
public class ThreadSafeList<E> extends CopyOnWriteArrayList<E> {
}
