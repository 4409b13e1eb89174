package com.fenvetra.example.orders;

/**
 * A plain Java service for the transaction monitor's jobs: {@link #handle} is the POJO entry point; each
 * order asks the inventory backend ({@link Inventory#reserve}) and every fifth order is refused with an
 * exception. Arguments of the main: the number of orders and the pause between them in ms.
 */
public class OrderService {
    private final Inventory inventory = new Inventory();

    public static void main(String[] args) throws InterruptedException {
        OrderService service = new OrderService();
        int orders = args.length > 0 ? Integer.parseInt(args[0]) : 100;
        long pause = args.length > 1 ? Long.parseLong(args[1]) : 100;
        for (int order = 1; order <= orders; order++) {
            try {
                service.handle(order);
            } catch (IllegalStateException e) {
                System.out.println("order " + order + " refused: " + e.getMessage());
            }
            Thread.sleep(pause);
        }
    }

    public long handle(int order) throws InterruptedException {
        long reserved = inventory.reserve(order);
        if (order % 5 == 0) {
            throw new IllegalStateException("order " + order + " is out of stock");
        }
        return reserved;
    }

    /** The backend that each order asks. */
    public static class Inventory {
        public long reserve(int order) throws InterruptedException {
            Thread.sleep(5);
            return order * 31L % 97;
        }
    }
}
