package com.fenvetra.example;

import java.util.ArrayList;
import java.util.List;

/**
 * The example application that the agent is started in front of: it does some work again and again
 * (builds and sorts a list, sums primes) and prints a line now and then.
 * Arguments: the number of rounds (default: run until stopped) and the pause between rounds in ms.
 */
public class ExampleApp {
    public static void main(String[] args) throws InterruptedException {
        long rounds = args.length > 0 ? Long.parseLong(args[0]) : Long.MAX_VALUE;
        long pause = args.length > 1 ? Long.parseLong(args[1]) : 200;
        for (long i = 1; i <= rounds; i++) {
            long result = doWork(i);
            if (i % 10 == 0) {
                System.out.println("round " + i + ": " + result);
            }
            Thread.sleep(pause);
        }
    }

    static long doWork(long round) {
        List<Long> values = new ArrayList<Long>();
        for (long n = 0; n < 2000; n++) {
            values.add((n * 7919 + round) % 1009);
        }
        values.sort(null);
        long sum = 0;
        for (long n = 2; n < 3000; n++) {
            boolean prime = true;
            for (long d = 2; d * d <= n && prime; d++) {
                prime = n % d != 0;
            }
            sum += prime ? n : 0;
        }
        return sum + values.get(values.size() / 2);
    }
}
