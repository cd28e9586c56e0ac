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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public final class AiReplyServer {

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/suggestions", AiReplyServer::answer);
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange) throws IOException {
        BufferedImage image = ImageIO.read(exchange.getRequestBody()); // null when the body is no image
        byte[] body = (image == null ? "{\"error\":\"POST a PNG image\"}" : replies(image)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(image == null ? 400 : 200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String replies(BufferedImage image) {
        long red = 0, green = 0, blue = 0, pixels = (long) image.getWidth() * image.getHeight();
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                red += (rgb >> 16) & 0xFF;
                green += (rgb >> 8) & 0xFF;
                blue += rgb & 0xFF;
            }
        }
        boolean bright = red + green + blue >= 3 * 128 * pixels;
        return String.format("[\"收到一张 %d×%d 的截图\",\"画面的平均颜色是 #%02X%02X%02X\",\"%s\"]",
                image.getWidth(), image.getHeight(), red / pixels, green / pixels, blue / pixels,
                bright ? "看起来聊得很愉快！" : "画面有点暗，早点休息哦");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("AI reply stand-in listening on http://localhost:" + port + "/suggestions");
    }
}
