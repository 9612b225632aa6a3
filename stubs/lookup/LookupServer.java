// Stand-in for the lookup server at https://lookup.example, which can't be had here: a small
// working replacement that answers from a data folder. It is no part of the app.
//   java stubs/lookup/LookupServer.java <data folder> <PKCS12 key store> <password>
// GET /int-api/<digits>  "<status>;<category>" from <data>/numbers.txt, "0" for an unknown number
// POST /int-api/block    records the report (phone, timestamp, id) as a line of <data>/reports.txt
// GET /int-api/db        a zip of <data>/zzdata and <data>/dddata
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LookupServer {
    public static void main(String[] args) throws Exception {
        Path data = Path.of(args[0]);
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/int-api/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/int-api/".length());
            byte[] body;
            if (name.equals("db")) {
                body = zip(data);
            } else if (name.equals("block")) {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String report = form.get("phone") + ";" + form.get("timestamp") + ";" + form.get("id") + "\n";
                Files.writeString(data.resolve("reports.txt"), report, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                System.out.print("Report: " + report);
                body = "OK".getBytes();
            } else {
                body = lookup(data.resolve("numbers.txt"), name).getBytes();
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Lookup stand-in on https://lookup.example (127.0.0.1:443), data in " + data);
    }

    // Lines "<digits>;<status>;<category>", as in the offline data files.
    static String lookup(Path numbers, String digits) throws IOException {
        for (String line : Files.readAllLines(numbers)) {
            String[] fields = line.split(";");
            if (fields.length == 3 && fields[0].equals(digits)) return fields[1] + ";" + fields[2];
        }
        return "0";
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    static byte[] zip(Path data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String folder : List.of("zzdata", "dddata")) {
                try (Stream<Path> files = Files.walk(data.resolve(folder))) {
                    for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                        zip.putNextEntry(new ZipEntry(data.relativize(file).toString().replace('\\', '/')));
                        zip.write(Files.readAllBytes(file));
                        zip.closeEntry();
                    }
                }
            }
        }
        return bytes.toByteArray();
    }
}
