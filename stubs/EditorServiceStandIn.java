/*
 * Stand-in for the editor service, for local runs only: not the real editor. It answers the project
 * access probe that ProjectAccessFilter sends, GET /api/ontology/{projectId}/draft/settings with the
 * caller's bearer token: 200 when the token is granted that project, 401 for a missing or unknown
 * token, 403 for a known token without that project.
 *
 * Run: java stubs/EditorServiceStandIn.java PORT GRANT...
 * where each GRANT is TOKEN=PROJECT[,PROJECT...], or @FILE naming a file with one such grant a line.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditorServiceStandIn {

    private static final Pattern PROBE = Pattern.compile("/api/ontology/([^/]+)/draft/settings");

    public static void main(String[] args) throws IOException {
        Map<String, Set<String>> grants = new HashMap<>();
        List<String> lines = new ArrayList<>();
        for (int i = 1; i < args.length; i++)
            lines.addAll(args[i].startsWith("@") ? Files.readAllLines(Path.of(args[i].substring(1))) : List.of(args[i]));
        for (String line : lines) {
            String[] grant = line.trim().split("=", 2);
            if (grant.length == 2)
                grants.put(grant[0], Set.of(grant[1].split(",")));
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Matcher probe = PROBE.matcher(exchange.getRequestURI().getPath());
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7).trim() : null;
            int status;
            if (!probe.matches() || !exchange.getRequestMethod().equals("GET"))
                status = 404;
            else if (token == null || !grants.containsKey(token))
                status = 401;
            else
                status = grants.get(token).contains(probe.group(1)) ? 200 : 403;
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Editor service stand-in on port " + args[0] + " with grants for " + grants.keySet());
    }
}
