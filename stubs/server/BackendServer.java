// Stand-in for the app's backend at https://lockscreen.example/WalletWallpaper/, which can't be had:
// lists and serves the pictures of a folder (a thumbnail at URL, the full picture at URL + "o") and
// answers the ad network and the version code it is started with. JDK classes only.
//
// java stubs/server/BackendServer.java PICTURES_DIR AD_NETWORK VERSION_CODE KEYSTORE.p12 PASSWORD
//
// It listens on 127.0.0.1:443; the app's JVM finds it through -Djdk.net.hosts.file and trusts its
// certificate (which names lockscreen.example) through -Djavax.net.ssl.trustStore.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {

    static final String BASE = "/WalletWallpaper/";
    static final String PICS = BASE + "pics/";
    static final int THUMBNAIL_WIDTH = 240;

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java stubs/server/BackendServer.java PICTURES_DIR AD_NETWORK VERSION_CODE KEYSTORE.p12 PASSWORD");
            System.exit(2);
        }
        Path pictures = Path.of(args[0]);
        String adNetwork = args[1];
        String versionCode = args[2];
        char[] password = args[4].toCharArray();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[3]))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(BASE, exchange -> {
            try (exchange) {
                String path = exchange.getRequestURI().getPath();
                String host = "https://" + exchange.getRequestHeaders().getFirst("Host");
                if (path.equals(BASE + "WhatAds.php"))
                    send(exchange, 200, "application/json", json("which", adNetwork));
                else if (path.equals(BASE + "VersionCodeWalletMain.php"))
                    send(exchange, 200, "application/json", json("version_code", versionCode));
                else if (path.equals(BASE + "WalletGetPics.php"))
                    send(exchange, 200, "application/json", list(pictures, host));
                else if (path.startsWith(PICS))
                    picture(exchange, pictures, URLDecoder.decode(path.substring(PICS.length()), StandardCharsets.UTF_8));
                else
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("Backend stand-in serving " + pictures.toAbsolutePath() + " on https://lockscreen.example" + BASE);
    }

    static List<String> names(Path pictures) throws IOException {
        try (Stream<Path> files = Files.list(pictures)) {
            return files.map(p -> p.getFileName().toString())
                    .filter(n -> n.toLowerCase().matches(".*\\.(jpe?g|png)"))
                    .sorted().collect(Collectors.toList());
        }
    }

    static byte[] list(Path pictures, String host) throws IOException {
        String urls = names(pictures).stream()
                .map(n -> "{\"destination\":" + quote(host + PICS + URLEncoder.encode(n, StandardCharsets.UTF_8).replace("+", "%20")) + "}")
                .collect(Collectors.joining(","));
        return ("{\"urls\":[" + urls + "]}").getBytes(StandardCharsets.UTF_8);
    }

    /** NAME is the thumbnail, NAME + "o" the full picture; only the folder's pictures are served. */
    static void picture(HttpExchange exchange, Path pictures, String name) throws IOException {
        List<String> names = names(pictures);
        String type = name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".pngo") ? "image/png" : "image/jpeg";
        if (name.endsWith("o") && names.contains(name.substring(0, name.length() - 1)))
            send(exchange, 200, type, Files.readAllBytes(pictures.resolve(name.substring(0, name.length() - 1))));
        else if (names.contains(name))
            send(exchange, 200, type, thumbnail(pictures.resolve(name), type.equals("image/png") ? "png" : "jpg"));
        else
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    static byte[] thumbnail(Path picture, String format) throws IOException {
        BufferedImage full = ImageIO.read(picture.toFile());
        int width = Math.min(THUMBNAIL_WIDTH, full.getWidth());
        int height = Math.max(1, full.getHeight() * width / full.getWidth());
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(full, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, format, out);
        return out.toByteArray();
    }

    static byte[] json(String key, String value) {
        return ("{" + quote(key) + ":" + quote(value) + "}").getBytes(StandardCharsets.UTF_8);
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
