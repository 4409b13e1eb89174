package com.fenvetra.example.pricing;

/**
 * A plain Java service for the engine's jobs: {@link #quote} prices the item it is given; the main asks for
 * tea, coffee and cocoa in turn. Arguments of the main: the number of quotes and the pause between them in ms.
 */
public class PriceService {
    private static final String[] ITEMS = {"tea", "coffee", "cocoa"};

    public static void main(String[] args) throws InterruptedException {
        PriceService service = new PriceService();
        int quotes = args.length > 0 ? Integer.parseInt(args[0]) : 30;
        long pause = args.length > 1 ? Long.parseLong(args[1]) : 100;
        for (int i = 0; i < quotes; i++) {
            String item = ITEMS[i % ITEMS.length];
            System.out.println(item + " costs " + service.quote(item));
            Thread.sleep(pause);
        }
    }

    public int quote(String item) throws InterruptedException {
        Thread.sleep(3);
        return item.length() * 7;
    }
}
