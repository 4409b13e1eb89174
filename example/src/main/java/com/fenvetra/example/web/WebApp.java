package com.fenvetra.example.web;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;

/**
 * The example web application that the agent is started in front of: embedded Jetty on a free loopback
 * port. {@code /orders} reads an order from H2 (in memory) with JDBC, calls {@code /stock} of the same
 * server over HTTP (the JDK's HttpURLConnection, then Apache HttpClient) and answers an HTML page;
 * {@code /stock} prints the request headers it got. The main sends a few requests to itself, prints
 * each page and exits. Arguments: the number of requests (default 3) and the pause between them in ms.
 */
public class WebApp {
    static final String DB_URL = "jdbc:h2:mem:shop;DB_CLOSE_DELAY=-1";

    public static void main(String[] args) throws Exception {
        int requests = args.length > 0 ? Integer.parseInt(args[0]) : 3;
        long pause = args.length > 1 ? Long.parseLong(args[1]) : 500;
        try (Connection db = DriverManager.getConnection(DB_URL); Statement st = db.createStatement()) {
            st.execute("CREATE TABLE orders(id INT PRIMARY KEY, item VARCHAR(40))");
            st.execute("INSERT INTO orders VALUES (1, 'lamp'), (2, 'desk')");
        }
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        server.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(OrderServlet.class, "/orders");
        context.addServlet(StockServlet.class, "/stock");
        server.setHandler(context);
        server.start();
        String base = "http://127.0.0.1:" + connector.getLocalPort();
        try {
            for (int i = 1; i <= requests; i++) {
                System.out.println("page " + i + ": " + get(new URL(base + "/orders?id=" + (i % 2 + 1))));
                Thread.sleep(pause);
            }
        } finally {
            server.stop();
        }
    }

    static String get(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** An order page: the order's item from the database and the stock from {@code /stock}. */
    public static class OrderServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String item;
            try (Connection db = DriverManager.getConnection(DB_URL);
                 PreparedStatement query = db.prepareStatement("SELECT item FROM orders WHERE id = ?")) {
                query.setInt(1, Integer.parseInt(request.getParameter("id")));
                try (ResultSet rs = query.executeQuery()) {
                    item = rs.next() ? rs.getString(1) : "none";
                }
            } catch (SQLException e) {
                throw new IOException(e);
            }
            String stockUrl = request.getRequestURL().toString().replace("/orders", "/stock") + "?item=" + item;
            String stock = get(new URL(stockUrl));
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                stock += " " + EntityUtils.toString(client.execute(new HttpGet(stockUrl)).getEntity());
            }
            response.setContentType("text/html");
            PrintWriter out = response.getWriter();
            out.println("<html><head><title>Order</title></head><body>");
            out.println("<p>" + item + ": " + stock + "</p>");
            out.println("</body></html>");
        }
    }

    /** The stock of an item; prints the headers of each request it gets. */
    public static class StockServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            for (String name : Collections.list(request.getHeaderNames())) {
                System.out.println("stock request header " + name + ": " + request.getHeader(name));
            }
            response.setContentType("text/plain");
            response.getWriter().print(request.getParameter("item").length());
        }
    }
}
