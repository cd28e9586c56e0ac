/*
 * Stand-in for the AI reply service, which can't be had here: a small HTTP server that reads the
 * image POSTed to /suggestions and answers with a JSON list of replies built from what it read (the
 * image's size and average colour). Start it with `java stubs/AiReplyServer.java [port]`; the port
 * defaults to 8765, where the app's setting suggestion_service_url points.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.imageio.ImageIO;

public final class AiReplyServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/suggestions", AiReplyServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        BufferedImage image = "POST".equals(exchange.getRequestMethod()) ? ImageIO.read(exchange.getRequestBody()) : null;
        int status = image == null ? 400 : 200;
        String body = image == null ? "{\"error\":\"POST a PNG or JPEG image\"}" : toJson(replies(image));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static List<String> replies(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        long red = 0, green = 0, blue = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = image.getRGB(x, y);
                red += (rgb >> 16) & 0xFF;
                green += (rgb >> 8) & 0xFF;
                blue += rgb & 0xFF;
            }
        }
        long pixels = (long) width * height;
        String colour = String.format("#%02X%02X%02X", red / pixels, green / pixels, blue / pixels);
        boolean bright = (red + green + blue) / (3 * pixels) >= 128;
        return List.of(
                "收到一张 " + width + "×" + height + " 的截图",
                "画面的平均颜色是 " + colour,
                bright ? "看起来聊得很愉快！" : "画面有点暗，早点休息哦");
    }

    private static String toJson(List<String> replies) {
        StringBuilder json = new StringBuilder("[");
        for (String reply : replies) {
            json.append(json.length() > 1 ? "," : "").append('"').append(reply).append('"');
        }
        return json.append(']').toString();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("AI reply stand-in listening on http://localhost:" + port + "/suggestions");
    }
}
