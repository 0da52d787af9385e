// Stand-in for the app's gold server (not available): a small HTTP server on 127.0.0.1 that keeps each user's gold, today's gold, the new-user red envelope, the week's sign-in bits and the tasks in memory, and computes every answer from the request.
package goldserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.LocalDate;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The gold server: POST base/path with a JSON body holding user_id and the path's params. */
public class GoldServer {
    /** A user's state as the server keeps it; tests may read and set the fields. */
    public static class User {
        public long gold, goldToday;
        public long redEnvelope = 5000;
        public long[] plan = {100, 200, 300, 400, 500, 600, 1000};
        public int signInWeek, signInWeekDouble;
        public String dateWeek;
        public LocalDate goldDay;
        public List<Task> tasks = new ArrayList<Task>();

        public static class Task {
            public int taskType;
            public long prepaidGold;
            public long taskProgress;

            public Task(int taskType, long prepaidGold, long taskProgress) {
                this.taskType = taskType;
                this.prepaidGold = prepaidGold;
                this.taskProgress = taskProgress;
            }
        }
    }

    /** A rule the request broke; answered as code 1 with the message. */
    private static class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String message) { super(message); }
    }

    private static final List<String> PATHS = Arrays.asList(
            "user/info", "sign_in/try", "gold/add", "sign_in/double", "sign_in/video", "task/claim");
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, User> users = new HashMap<String, User>();
    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private Clock clock = Clock.systemDefaultZone();
    private boolean failing;

    private GoldServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Binds 127.0.0.1:port (0 = any free port) and starts serving. */
    public static GoldServer start(int port) throws IOException { return new GoldServer(port); }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** While failing, every request answers HTTP 500. */
    public synchronized void setFailing(boolean failing) { this.failing = failing; }

    public synchronized void setClock(Clock clock) { this.clock = clock; }

    /** The live state of a user, created with the defaults on first sight. */
    public synchronized User user(String id) {
        User u = users.get(id);
        if (u == null) {
            u = new User();
            u.dateWeek = week(today());
            u.goldDay = today();
            u.tasks.add(new User.Task(1, 500, 0));
            u.tasks.add(new User.Task(2, 500, 0));
            users.put(id, u);
        }
        return u;
    }

    private LocalDate today() { return LocalDate.now(clock); }

    private static String week(LocalDate d) {
        return String.format("%d-W%02d", d.get(IsoFields.WEEK_BASED_YEAR), d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            byte[] in = readAll(ex.getRequestBody());
            int status = 200;
            String out;
            synchronized (this) {
                if (failing) {
                    status = 500;
                    out = "{\"code\":500,\"message\":\"failing\"}";
                } else if (!PATHS.contains(path)) {
                    status = 404;
                    out = "{\"code\":404,\"message\":\"no such path\"}";
                } else {
                    Map<String, Object> answer = new LinkedHashMap<String, Object>();
                    try {
                        JsonObject body = JsonParser.parseString(new String(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        Map<String, Object> result = answer(path, body);
                        answer.put("code", 0);
                        answer.put("message", "ok");
                        answer.put("result", result);
                    } catch (Refused e) {
                        answer.put("code", 1);
                        answer.put("message", e.getMessage());
                    } catch (RuntimeException e) { // malformed JSON or a param of the wrong kind
                        answer.put("code", 1);
                        answer.put("message", "bad request: " + e);
                    }
                    out = gson.toJson(answer);
                }
            }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = is.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }

    private static JsonElement param(JsonObject body, String name) throws Refused {
        JsonElement e = body.get(name);
        if (e == null || e.isJsonNull()) throw new Refused("missing " + name);
        return e;
    }

    /** The result of a request to a known path. */
    private Map<String, Object> answer(String path, JsonObject body) throws Refused {
        User u = user(param(body, "user_id").getAsString());
        LocalDate today = today();
        String thisWeek = week(today);
        int dayOfWeek = today.getDayOfWeek().getValue();
        if (!thisWeek.equals(u.dateWeek)) {
            u.dateWeek = thisWeek;
            u.signInWeek = 0;
            u.signInWeekDouble = 0;
        }
        if (!today.equals(u.goldDay)) {
            u.goldDay = today;
            u.goldToday = 0;
        }
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        if (path.equals("user/info")) {
            r.put("user_gold", u.gold);
            r.put("add_gold_today", u.goldToday);
            r.put("red_envelope", u.redEnvelope);
            return r;
        } else if (path.equals("sign_in/try")) {
            long add = 0;
            if ((u.signInWeek & (1 << dayOfWeek)) == 0) {
                u.signInWeek |= 1 << dayOfWeek;
                add = addGold(u, u.plan[dayOfWeek - 1]);
            }
            Map<String, Object> plan = new LinkedHashMap<String, Object>();
            plan.put("day_gold", u.plan.clone());
            Map<String, Object> week = new LinkedHashMap<String, Object>();
            week.put("sign_in_plan_data", plan);
            week.put("sign_in_week", u.signInWeek);
            week.put("sign_in_week_double", u.signInWeekDouble);
            week.put("date_week", u.dateWeek);
            week.put("day_of_week", dayOfWeek);
            List<Map<String, Object>> tasks = new ArrayList<Map<String, Object>>();
            for (User.Task t : u.tasks) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("task_type", t.taskType);
                m.put("prepaid_gold", t.prepaidGold);
                m.put("task_progress", t.taskProgress);
                tasks.add(m);
            }
            r.put("add_gold", add);
            r.put("sign_in_week_data", week);
            r.put("user_tasks", tasks);
            return r;
        } else if (path.equals("gold/add")) {
            int type = param(body, "type").getAsInt();
            param(body, "other").getAsString();
            double multiple = param(body, "multiple").getAsDouble();
            long added = param(body, "added_gold").getAsLong();
            long add;
            if (type == 2 || type == 4 || type == 6 || type == 8) {
                if (added <= 0) throw new Refused("a second grant of type " + type + " needs the first grant's gold");
                add = Math.max(1, Math.round(added * multiple));
            } else {
                add = Math.max(1, Math.round(100 * multiple));
            }
            r.put("add_gold", addGold(u, add));
            return r;
        } else if (path.equals("sign_in/double") || path.equals("sign_in/video")) {
            String dateWeek = param(body, "date_week").getAsString();
            int day = param(body, "day").getAsInt();
            if (!thisWeek.equals(dateWeek)) throw new Refused("date_week " + dateWeek + " is not this week " + thisWeek);
            int bit = 1 << day;
            boolean signed = day >= 1 && day <= 7 && (u.signInWeek & bit) != 0;
            if (path.equals("sign_in/double")) {
                if (day < 1 || day > dayOfWeek) throw new Refused("day " + day + " is not in 1.." + dayOfWeek);
                if (!signed) throw new Refused("day " + day + " is not signed");
                if ((u.signInWeekDouble & bit) != 0) throw new Refused("day " + day + " is already doubled");
                u.signInWeekDouble |= bit;
            } else {
                if (day < 1 || day >= dayOfWeek) throw new Refused("day " + day + " is not a past day of this week");
                if (signed) throw new Refused("day " + day + " is already signed");
                u.signInWeek |= bit;
            }
            r.put("add_gold", addGold(u, u.plan[day - 1]));
            return r;
        } else if (path.equals("task/claim")) {
            int taskType = param(body, "task_type").getAsInt();
            for (User.Task t : u.tasks) {
                if (t.taskType == taskType) {
                    if (t.taskProgress != 0) throw new Refused("task " + taskType + " is already claimed");
                    t.taskProgress = 1;
                    r.put("add_gold", addGold(u, t.prepaidGold));
                    return r;
                }
            }
            throw new Refused("no task " + taskType);
        }
        throw new IllegalStateException(path);
    }

    private static long addGold(User u, long add) {
        u.gold += add;
        u.goldToday += add;
        return add;
    }

    public static void main(String[] args) throws Exception {
        GoldServer gs = start(args.length > 0 ? Integer.parseInt(args[0]) : 8321);
        System.out.println("Gold server on " + gs.baseUrl());
        Thread.currentThread().join(); // keeps running until killed
    }
}
