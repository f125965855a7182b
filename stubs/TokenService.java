// Stand-in for the platform's token service (a sign-in service, not rebuilt here). It answers
// POST /tokens {"userName","userGroup","passPhrase","pipelineIds":[...]} with a JSON array holding,
// per pipeline id, the id and a token computed from the user, group, pass phrase and pipeline.
// Run: java stubs/TokenService.java <port>
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TokenService {

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher ids = Pattern.compile("\"pipelineIds\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
                StringBuilder tokens = new StringBuilder("[");
                if (ids.find()) {
                    Matcher id = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(ids.group(1));
                    while (id.find()) {
                        String seed = field(json, "userName") + "|" + field(json, "userGroup") + "|"
                                + field(json, "passPhrase") + "|" + id.group(1);
                        try {
                            String token = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                                    .digest(seed.getBytes(StandardCharsets.UTF_8)));
                            tokens.append(tokens.length() > 1 ? "," : "").append("{\"pipelineId\":\"")
                                    .append(id.group(1)).append("\",\"token\":\"").append(token).append("\"}");
                        } catch (java.security.NoSuchAlgorithmException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
                reply = tokens.append("]").toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
    }
}
