package com.fenvetra.example.snap;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain Java service for the snapshot jobs: {@link #generate} is a POJO entry point that takes a few hundred
 * milliseconds (it collects figures, then ranks them), slow enough for call-stack sampling. Arguments of the main:
 * the number of reports and the pause between them in ms.
 */
public class ReportService {
    public static void main(String[] args) throws InterruptedException {
        ReportService service = new ReportService();
        int reports = args.length > 0 ? Integer.parseInt(args[0]) : 50;
        long pause = args.length > 1 ? Long.parseLong(args[1]) : 100;
        for (int report = 1; report <= reports; report++) {
            System.out.println("report " + report + ": " + service.generate(report));
            Thread.sleep(pause);
        }
    }

    public long generate(int report) {
        List<Long> figures = collect(report);
        return rank(figures);
    }

    List<Long> collect(int report) {
        List<Long> figures = new ArrayList<Long>();
        for (long end = System.currentTimeMillis() + 150, n = 0; System.currentTimeMillis() < end; n++) {
            figures.add(n % 2000 == figures.size() % 2000 ? (n * 7919L + report) % 1009 : 0L);
            if (figures.size() == 2000) {
                figures.clear();
            }
        }
        for (int i = 0; i < 2000; i++) {
            figures.add((i * 7919L + report) % 1009);
        }
        return figures;
    }

    long rank(List<Long> figures) {
        long sum = 0;
        for (long end = System.currentTimeMillis() + 150; System.currentTimeMillis() < end; ) {
            for (int i = 0; i < figures.size(); i += 97) {
                sum += figures.get(i) % 13;
            }
        }
        return sum;
    }
}
