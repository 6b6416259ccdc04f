package com.example.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the shop's backend, which is not part of this project (see shared/BACKEND.md): an
 * HTTP server on this machine that keeps goods, members, orders and log lines in memory, starts
 * from stubs/backend-data.json and answers from what it holds. It prints one line per call.
 * Start it by hand with: mvn -q compile exec:java -Dexec.mainClass=com.example.backend.BackendServer
 */
public class BackendServer {
    public static final String DATA_FILE = "stubs/backend-data.json";

    public final List<JSONObject> goods = new CopyOnWriteArrayList<>();
    public final List<JSONObject> members = new CopyOnWriteArrayList<>();
    /** the latest order per uuid */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    public final List<String> logs = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    public BackendServer(int port) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        goods.addAll(data.getJSONArray("goods").toJavaList(JSONObject.class));
        members.addAll(data.getJSONArray("members").toJavaList(JSONObject.class));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
        System.out.println("backend stand-in listening on http://127.0.0.1:" + getPort());
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String answer = "{}";
        try {
            switch (call) {
                case "GET /goods":
                    answer = JSON.toJSONString(goods);
                    break;
                case "GET /members":
                    answer = JSON.toJSONString(members);
                    break;
                case "POST /members":
                    JSONObject member = saveMember(JSON.parseObject(body));
                    status = member == null ? 404 : 200;
                    answer = member == null ? "{}" : member.toJSONString();
                    break;
                case "POST /orders":
                    JSONObject order = JSON.parseObject(body);
                    orders.put(order.getString("uuid"), order);
                    break;
                case "POST /logs":
                    logs.addAll(JSON.parseArray(body, String.class));
                    break;
                default:
                    status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = JSON.toJSONString(e.getMessage());
        }
        System.out.println(call + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** No id: adds the member under a new id. With an id: replaces that member, or null when there is none. */
    private synchronized JSONObject saveMember(JSONObject member) {
        String id = member.getString("id");
        if (id == null || id.trim().isEmpty()) {
            int next = members.stream().mapToInt(item -> Integer.parseInt(item.getString("id"))).max().orElse(0) + 1;
            member.put("id", String.valueOf(next));
            members.add(member);
            return member;
        }
        for (int i = 0; i < members.size(); i++) {
            if (id.equals(members.get(i).getString("id"))) {
                members.set(i, member);
                return member;
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
    }
}
