/*
 * STAND-IN for Google's sign-in and Tasks API v1 servers, which can't be reached here. It keeps
 * everything in memory and answers only the calls the program makes. Sign-in is a plain stand-in:
 * the authorization address redirects at once with a code, and the token address answers tokens
 * for it. Start it with `java standin.GoogleStub PORT` and point the program at it with
 * -Dvalvovo.google=http://localhost:PORT.
 */
package standin;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GoogleStub {

    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final HttpServer server;
    private final Map<String, TaskList> lists = new LinkedHashMap<>();
    /** list id to that list's tasks, by task id */
    private final Map<String, Map<String, Task>> tasks = new HashMap<>();
    private final Set<String> codes = new HashSet<>();

    /** Port 0 takes a free port; a new account has one list, "My Tasks". */
    public GoogleStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
        insertList(new TaskList().setTitle("My Tasks"));
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Google stand-in at " + new GoogleStub(Integer.parseInt(args[0])).address());
    }

    public String address() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * No request's Authorization header is checked, so calls without a token are answered;
     * Google's servers answer such calls with 401.
     */
    private synchronized void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            if (path.equals("/o/oauth2/auth")) {
                String code = UUID.randomUUID().toString();
                codes.add(code);
                // Any state parameter is dropped from the redirect, whereas Google returns it, and
                // client_id and scope are not checked.
                exchange.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code);
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/token")) {
                Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                // Client credentials are never checked, and any refresh_token grant gets tokens,
                // whereas Google answers invalid_grant for a refresh token it did not issue.
                if ("authorization_code".equals(body.get("grant_type")) && !codes.remove(body.get("code"))) {
                    send(exchange, 400, new GenericJson().set("error", "invalid_grant"));
                } else {
                    send(exchange, 200, new GenericJson().set("access_token", UUID.randomUUID().toString()).set("token_type", "Bearer")
                            .set("expires_in", 3600).set("refresh_token", body.getOrDefault("refresh_token", UUID.randomUUID().toString())));
                }
            } else if (path.startsWith("/tasks/v1/users/@me/lists")) {
                lists(exchange, method, path.substring("/tasks/v1/users/@me/lists".length()).split("/"));
            } else if (path.startsWith("/tasks/v1/lists/")) {
                String[] parts = path.substring("/tasks/v1/lists/".length()).split("/");
                if (!tasks.containsKey(parts[0])) {
                    notFound(exchange);
                } else {
                    tasks(exchange, method, query, tasks.get(parts[0]), parts);
                }
            } else {
                notFound(exchange);
            }
        }
    }

    /** parts: "" for the collection, or "", the list id */
    private void lists(HttpExchange exchange, String method, String[] parts) throws IOException {
        if (parts.length <= 1) {
            if (method.equals("POST")) {
                send(exchange, 200, insertList(read(exchange, TaskList.class)));
            } else {
                send(exchange, 200, new TaskLists().setKind("tasks#taskLists").setItems(new ArrayList<>(lists.values())));
            }
            return;
        }
        TaskList list = lists.get(parts[1]);
        if (list == null) {
            notFound(exchange);
        } else if (method.equals("DELETE")) {
            lists.remove(parts[1]);
            tasks.remove(parts[1]);
            exchange.sendResponseHeaders(204, -1);
        } else if (method.equals("PUT")) {
            list.setTitle(read(exchange, TaskList.class).getTitle()).setUpdated(new DateTime(System.currentTimeMillis()));
            send(exchange, 200, list);
        } else {
            // Any method other than DELETE or PUT, PATCH included, only returns the list
            // unchanged, whereas Google's PATCH updates it.
            send(exchange, 200, list);
        }
    }

    /** parts: the list id, then the task id and "move" where given */
    private void tasks(HttpExchange exchange, String method, Map<String, String> query, Map<String, Task> list, String[] parts) throws IOException {
        String parent = query.get("parent");
        if (parent != null && !list.containsKey(parent)) {
            send(exchange, 400, new GenericJson().set("error", new GenericJson().set("code", 400).set("message", "Invalid parent")));
            return;
        }
        if (parts.length == 2) {
            if (method.equals("POST")) {
                Task task = read(exchange, Task.class);
                task.setId(UUID.randomUUID().toString()).setKind("tasks#task").setParent(parent).setDeleted(false).setHidden(false);
                list.put(task.getId(), write(task, task));
                send(exchange, 200, task);
            } else {
                // maxResults, pageToken and the date filters are ignored and every matching task
                // comes back in one page, whereas Google pages results, 20 by default.
                List<Task> shown = new ArrayList<>();
                for (Task task : list.values()) {
                    if ((!"false".equals(query.get("showCompleted")) || !"completed".equals(task.getStatus()))
                            && ("true".equals(query.get("showHidden")) || !task.getHidden())
                            && ("true".equals(query.get("showDeleted")) || !task.getDeleted())) {
                        shown.add(task);
                    }
                }
                send(exchange, 200, new Tasks().setKind("tasks#tasks").setItems(shown));
            }
            return;
        }
        Task task = list.get(parts[2]);
        if (task == null) {
            notFound(exchange);
        } else if (parts.length == 4 && parts[3].equals("move") && method.equals("POST")) {
            send(exchange, 200, write(task.setParent(parent), task));
        } else if (method.equals("PUT")) {
            // parent and position are read-only here, as Google's are: a move changes them
            send(exchange, 200, write(task, read(exchange, Task.class)));
        } else if (method.equals("DELETE")) {
            // as Google does, the task stays, flagged deleted
            write(task, task.clone().setDeleted(true));
            exchange.sendResponseHeaders(204, -1);
        } else {
            // PATCH also lands here and returns the task unchanged.
            send(exchange, 200, task);
        }
    }

    private TaskList insertList(TaskList list) {
        list.setId(UUID.randomUUID().toString()).setKind("tasks#taskList").setUpdated(new DateTime(System.currentTimeMillis()));
        lists.put(list.getId(), list);
        tasks.put(list.getId(), new LinkedHashMap<>());
        return list;
    }

    /** Takes the writable fields from given; Google keeps only the date of a due. */
    private static Task write(Task task, Task given) {
        DateTime due = given.getDue();
        boolean completed = "completed".equals(given.getStatus());
        return task.setTitle(given.getTitle()).setNotes(given.getNotes()).setStatus(completed ? "completed" : "needsAction")
                .setCompleted(completed ? new DateTime(System.currentTimeMillis()) : null)
                .setDue(due == null ? null : new DateTime(false, due.getValue() - Math.floorMod(due.getValue(), DAY), 0))
                .setDeleted(Boolean.TRUE.equals(given.getDeleted())).setHidden(Boolean.TRUE.equals(task.getHidden()))
                .setEtag("\"" + UUID.randomUUID() + "\"").setUpdated(new DateTime(System.currentTimeMillis()));
    }

    /** The client sends its JSON bodies gzipped. */
    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        boolean gzip = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        return JSON.fromInputStream(gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody(), UTF_8, type);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
            }
        }
        return values;
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, new GenericJson().set("error", new GenericJson().set("code", 404).set("message", "Not Found")));
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = JSON.toByteArray(body);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
