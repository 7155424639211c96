// Stand-in for the app's backend server, which can't be had: a small socket server on loopback that speaks the
// app's protocol, one JSON object per line in UTF-8. Accounts, with their profiles, settings and skills, come from
// accounts.json and the job categories from categories.txt (first line the version, second the categories) in the
// folder it is given. Posted offers go to the online workers with the skill, a hire makes a job, the job runs
// through its statuses to its total, payments and ratings, and its parties see each other move (all in memory).
// It also stands in for the file server behind Globals.BASEPATH: over HTTP, POST upload.php?id=<name> stores a file
// (in memory) and GET getFile.php?id=<name> returns it.
// Start: java -cp <classes and gson> server.StubServer [port] [data folder] [http port]
// (defaults 8888, stubs/server, 8080)
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer
    {
    final Map<String, JsonObject> accounts = new HashMap<>();   // by user name
    public final Map<String, Connection> online = new HashMap<>(); // by user id
    final String catVersion;
    final String categories;
    final Map<String, byte[]> files = new HashMap<>();          // uploads by name
    public final Map<String, JsonArray> payments = new HashMap<>(); // settled payments by job id ("0": card checks)
    final Map<String, JsonArray> days = new HashMap<>();        // booking calendar: each user's weekdays,
    final Map<String, JsonArray> slots = new HashMap<>();       // time slots
    final JsonArray appointments = new JsonArray();             // and everyone's appointments
    int lastAppointment = 0;
    final Map<String, JsonObject> offers = new HashMap<>();     // posted jobs by offerID
    public final Map<String, JsonObject> jobs = new LinkedHashMap<>(); // hired jobs by job_id
    final Map<String, java.util.Set<String>> hires = new HashMap<>();  // the workers each employer hired
    int lastJob = 0;
    ServerSocket serverSocket;
    HttpServer httpServer;

    public StubServer(File dataFolder) throws IOException
        {
        String json = new String(Files.readAllBytes(new File(dataFolder, "accounts.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement account : JsonParser.parseString(json).getAsJsonArray())
            {
            accounts.put(account.getAsJsonObject().get("username").getAsString(), account.getAsJsonObject());
            account.getAsJsonObject().getAsJsonObject("profile").addProperty("LOGIN", "0");
            }
        List<String> lines = Files.readAllLines(new File(dataFolder, "categories.txt").toPath(), StandardCharsets.UTF_8);
        catVersion = lines.get(0).trim();
        categories = lines.get(1).trim();
        }

    public static void main(String[] args) throws Exception
        {
        StubServer server = new StubServer(new File(args.length > 1 ? args[1] : "stubs/server"));
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        int httpPort = server.startHttp(args.length > 2 ? Integer.parseInt(args[2]) : 8080);
        System.out.println("Stand-in server listening on 127.0.0.1:" + port + ", files on http://127.0.0.1:" + httpPort + "/");
        Thread.currentThread().join();   // serves until stopped
        }

    /** Listens on loopback (port 0 picks a free one) and returns the port. */
    public int start(int port) throws IOException
        {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() ->
            {
            try
                {
                while (true)
                    {
                    new Connection(serverSocket.accept()).start();
                    }
                }
            catch (IOException closed)
                {
                // stop() closed the socket
                }
            }, "StubServer");
        accept.setDaemon(true);
        accept.start();
        return serverSocket.getLocalPort();
        }

    /** Serves upload.php and getFile.php on loopback (port 0 picks a free one) and returns the port. */
    public int startHttp(int port) throws IOException
        {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/upload.php", exchange ->
            {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (files)
                {
                files.put(fileName(exchange), body);
                }
            reply(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
            });
        httpServer.createContext("/getFile.php", exchange ->
            {
            byte[] file;
            synchronized (files)
                {
                file = files.get(fileName(exchange));
                }
            reply(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            });
        httpServer.start();
        return httpServer.getAddress().getPort();
        }

    static String fileName(HttpExchange exchange)
        {
        String query = exchange.getRequestURI().getRawQuery();
        return query != null && query.startsWith("id=") ? URLDecoder.decode(query.substring(3), StandardCharsets.UTF_8) : "";
        }

    static void reply(HttpExchange exchange, int status, byte[] body) throws IOException
        {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
        }

    public void stop() throws IOException
        {
        if (httpServer != null) httpServer.stop(0);
        if (serverSocket != null) serverSocket.close();
        synchronized (this)
            {
            for (Connection connection : online.values()) connection.close();
            online.clear();
            }
        }

    class Connection extends Thread
        {
        final Socket socket;
        String userId;

        Connection(Socket socket)
            {
            this.socket = socket;
            setDaemon(true);
            }

        public void run()
            {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)))
                {
                String line;
                while ((line = in.readLine()) != null)
                    {
                    try
                        {
                        handle(this, JsonParser.parseString(line).getAsJsonObject());
                        }
                    catch (RuntimeException bad)
                        {
                        System.err.println("StubServer: bad message " + line + ": " + bad);
                        }
                    }
                }
            catch (IOException lost)
                {
                // the client went away
                }
            close();
            synchronized (StubServer.this)
                {
                if (userId != null && online.get(userId) == this)
                    {
                    online.remove(userId);
                    profileOf(userId).addProperty("LOGIN", "0");
                    }
                }
            }

        synchronized void send(JsonObject message)
            {
            try
                {
                OutputStream out = socket.getOutputStream();
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                }
            catch (IOException lost)
                {
                close();
                }
            }

        void close()
            {
            try
                {
                socket.close();
                }
            catch (IOException ignored)
                {
                // already closed
                }
            }
        }

    public JsonObject accountOf(String userId)
        {
        for (JsonObject account : accounts.values())
            {
            if (account.getAsJsonObject("profile").get("user_id").getAsString().equals(userId)) return account;
            }
        return null;
        }

    JsonObject profileOf(String userId)
        {
        return accountOf(userId).getAsJsonObject("profile");
        }

    static String text(JsonObject message, String key)
        {
        return message.has(key) && !message.get(key).isJsonNull() ? message.get(key).getAsString() : "";
        }

    synchronized void handle(Connection connection, JsonObject message)
        {
        String cmd = text(message, "cmd");
        if (cmd.equals("Login"))
            {
            login(connection, message);
            return;
            }
        if (connection.userId == null) return;   // nothing else before a login
        JsonObject profile = profileOf(connection.userId);
        if (message.has("lt") && message.has("ln"))
            {
            profile.addProperty("lt", text(message, "lt"));
            profile.addProperty("ln", text(message, "ln"));
            // The other party of each of the user's open jobs sees it move.
            for (JsonObject job : jobs.values())
                {
                String boss = text(job, "boss_id"), worker = text(job, "user_id");
                if (!boss.equals(connection.userId) && !worker.equals(connection.userId)) continue;
                JsonObject ping = new JsonObject();
                ping.addProperty("cmd", "pingOther");
                ping.addProperty("from", connection.userId);
                ping.addProperty("lt", text(message, "lt"));
                ping.addProperty("ln", text(message, "ln"));
                send(boss.equals(connection.userId) ? worker : boss, ping);
                }
            }
        switch (cmd)
            {
            case "GetCategories":
                JsonObject reply = new JsonObject();
                reply.addProperty("cmd", cmd);
                reply.addProperty("catVersion", catVersion);
                reply.addProperty("categories", categories);
                connection.send(reply);
                break;
            case "Calendar":
                calendar(connection, message);
                break;
            case "MakePayment":
                pay(connection, message);
                break;
            case "SetSkills":
                accountOf(connection.userId).add("skills", message.has("dict") ? message.get("dict") : new JsonObject());
                accountOf(connection.userId).addProperty("bio", text(message, "bio"));
                break;
            case "GetSkills":
                skills(connection);
                break;
            case "JobMode":
            case "HireMode":
                accountOf(connection.userId).addProperty(cmd, text(message, cmd));
                break;
            case "SetUserDefault":
                accountOf(connection.userId).addProperty("Default", text(message, "Default"));
                break;
            case "Employ":
                employ(connection.userId, message);
                break;
            case "JobGone":
                JsonObject gone = offers.get(text(message, "offerID"));
                if (gone != null) gone.getAsJsonArray("closed").add(text(message, "to"));
                forward(message, connection.userId);
                break;
            case "Hired":
                hire(connection, message);
                break;
            case "RequestPartialPayment":
            case "RequestPayment":
            case "MarkJobAsPaid":
            case "Rating":
            case "JobTransfer":
                jobRequest(connection.userId, message);
                break;
            case "GetReHire":
                reHire(connection, message);
                break;
            case "GetUserInfo":
                JsonObject info = new JsonObject();
                info.addProperty("cmd", cmd);
                if (accountOf(text(message, "user_id")) != null)
                    {
                    JsonObject user = new JsonObject();
                    user.addProperty("user_id", text(message, "user_id"));
                    user.addProperty("display_name", text(profileOf(text(message, "user_id")), "display_name"));
                    info.add("userInfo", user);
                    }
                connection.send(info);
                break;
            case "ShowOpenPayments":
                for (JsonObject job : jobs.values())
                    {
                    if (!text(job, "status").equals("JobCompleted") || job.has("paid")) continue;
                    if (text(job, "boss_id").equals(connection.userId)) connection.send(payment(job, "JobPaymentToPay"));
                    if (text(job, "user_id").equals(connection.userId)) connection.send(payment(job, "JobPaymentToCollect"));
                    }
                break;
            default:
                if (STATUSES.contains(cmd)) status(connection.userId, message);
                else forward(message, connection.userId);
            }
        }

    void login(Connection connection, JsonObject message)
        {
        JsonObject account = accounts.get(text(message, "username"));
        JsonObject reply = new JsonObject();
        reply.addProperty("cmd", "Login");
        if (account == null || !text(account, "password").equals(text(message, "password")))
            {
            reply.addProperty("result", "ERROR");
            reply.addProperty("message", "Unknown user name or wrong password");
            connection.send(reply);
            return;
            }
        JsonObject profile = account.getAsJsonObject("profile");
        connection.userId = text(profile, "user_id");
        Connection previous = online.put(connection.userId, connection);
        if (previous != null && previous != connection) previous.close();
        profile.addProperty("LOGIN", "1");

        reply.addProperty("result", "OK");
        reply.addProperty("message", "Welcome " + text(profile, "display_name"));
        reply.addProperty("user_id", connection.userId);
        reply.add("profile", profile);
        reply.addProperty("JobMode", text(account, "JobMode"));
        reply.addProperty("HireMode", text(account, "HireMode"));
        reply.addProperty("Default", text(account, "Default"));
        JsonObject systemInfo = new JsonObject();
        systemInfo.addProperty("service_charge", "0.50");
        reply.add("system_info", systemInfo);
        reply.add("jobs", openJobs(connection.userId));
        // A fleet owner gets its members with their jobs, a member its owner.
        JsonArray fleet = new JsonArray();
        for (JsonObject member : accounts.values())
            {
            JsonObject memberProfile = member.getAsJsonObject("profile");
            if (!text(memberProfile, "fleet_owner_id").equals(connection.userId)) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("user_id", text(memberProfile, "user_id"));
            entry.add("profile", memberProfile.deepCopy());
            entry.add("jobs", openJobs(text(memberProfile, "user_id")));
            fleet.add(entry);
            }
        reply.add("fleet", fleet);
        String owner = text(profile, "fleet_owner_id");
        if (accountOf(owner) != null)
            {
            JsonObject boss = new JsonObject();
            boss.addProperty("user_id", owner);
            boss.add("profile", profileOf(owner).deepCopy());
            reply.add("boss", boss);
            }
        connection.send(reply);
        }

    /**
     * Settles a payment only when the billing stand-in approved it: a card token, a PayPal confirmation in state
     * "approved" or a drop-in nonce. The payer gets JobPaymentNotification with its verifyID either way.
     */
    void pay(Connection connection, JsonObject message)
        {
        JsonObject token = message.has("token") && message.get("token").isJsonObject() ? message.getAsJsonObject("token") : new JsonObject();
        String method = text(message, "method");
        boolean approved = method.equals("stripe") ? !text(token, "id").isEmpty()
                : method.equals("paypal") ? token.has("response") && text(token.getAsJsonObject("response"), "state").equals("approved")
                : !text(token, "nonce").isEmpty();
        String jobId = text(message, "job_id");
        JsonObject job = jobOf(message, connection.userId);
        if (approved)
            {
            JsonObject payment = message.deepCopy();
            payment.addProperty("from", connection.userId);
            payments.computeIfAbsent(jobId, id -> new JsonArray()).add(payment);
            String payee = text(message, "to");
            if (job != null)
                {
                // What is paid goes towards the job: its balance falls once it has a total.
                double paid = number(job, "amount_paid") + number(message, "amount");
                job.addProperty("amount_paid", money(paid));
                job.addProperty("last_payment", text(message, "amount"));
                job.addProperty("last_payment_reason", text(message, "purpose"));
                job.addProperty("last_payment_time", java.time.LocalDateTime.now().format(TIME));
                if (job.has("total")) job.addProperty("Balance", money(number(job, "total") - paid));
                if (job.has("total") && number(job, "total") - paid <= 0) job.addProperty("paid", "1");
                payee = text(job, "boss_id").equals(connection.userId) ? text(job, "user_id") : text(job, "boss_id");
                closeIfDone(job);
                }
            if (!jobId.equals("0"))
                {
                JsonObject notice = paymentNotice(job, payee, message, "success");
                if (job == null) notice.add("profile", profileOf(connection.userId).deepCopy());
                if (job == null) notice.addProperty("from", connection.userId);
                send(payee, notice);
                }
            }
        JsonObject reply = paymentNotice(job, connection.userId, message, approved ? "success" : "declined");
        reply.addProperty("verifyID", text(message, "verifyID"));
        connection.send(reply);
        }

    /** JobPaymentNotification of a payment, with the job as the party sees it when there is one. */
    JsonObject paymentNotice(JsonObject job, String party, JsonObject payment, String result)
        {
        JsonObject notice = job == null ? new JsonObject() : view(job, party, "JobPaymentNotification");
        notice.addProperty("cmd", "JobPaymentNotification");
        notice.addProperty("job_id", text(payment, "job_id"));
        notice.addProperty("amount", text(payment, "amount"));
        notice.addProperty("result", result);
        return notice;
        }

    static final String[] WEEKDAYS = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};

    /** The booking calendar's requests, told apart by their Constants code; the reply carries the same code. */
    void calendar(Connection connection, JsonObject message)
        {
        int code = message.get("code").getAsInt();
        String user = text(message, "user");
        JsonObject reply = new JsonObject();
        reply.addProperty("cmd", "Calendar");
        reply.addProperty("code", code);
        String result = "success";
        JsonArray list = new JsonArray();
        switch (code)
            {
            case 100:   // SQL_ALL_DATES
            case 109:   // SQL_DATE_LIST
                list = days.getOrDefault(user, list);
                break;
            case 101:   // SQL_SLOT_LIST
                list = slots.getOrDefault(user, list);
                break;
            case 111:   // SQL_INSERT_INITIAL_DAYS
                for (int i = 0; i < WEEKDAYS.length; i++)
                    {
                    JsonObject day = new JsonObject();
                    day.addProperty("dayID", "" + (i + 1));
                    day.addProperty("day", WEEKDAYS[i]);
                    day.addProperty("is_block", "0");
                    list.add(day);
                    }
                days.putIfAbsent(user, list);
                list = new JsonArray();
                break;
            case 110:   // SQL_INSERT_INITIAL_SLOTS
                for (int hour = 9; hour <= 17; hour++)
                    {
                    JsonObject slot = new JsonObject();
                    slot.addProperty("Id", "" + hour);
                    slot.addProperty("TimeSlot", String.format("%02d:00", hour));
                    slot.addProperty("is_block", "0");
                    list.add(slot);
                    }
                slots.putIfAbsent(user, list);
                list = new JsonArray();
                break;
            case 108:   // SQL_UPDATE_DATE_STATUS
            case 107:   // SQL_UPDATE_SLOT_STATUS
                String key = code == 108 ? "dayID" : "Id";
                for (JsonElement changed : message.getAsJsonArray("list"))
                    {
                    for (JsonElement stored : (code == 108 ? days : slots).getOrDefault(user, list))
                        {
                        if (text(stored.getAsJsonObject(), key).equals(text(changed.getAsJsonObject(), key)))
                            stored.getAsJsonObject().addProperty("is_block", text(changed.getAsJsonObject(), "is_block"));
                        }
                    }
                break;
            case 102:   // SQL_USER_SLOT: the user's appointments, on one date if it is given
                for (JsonElement a : appointments)
                    {
                    JsonObject appointment = a.getAsJsonObject();
                    if ((text(appointment, "UserID").equals(user) || text(appointment, "UserID2").equals(user))
                            && (!message.has("date") || text(appointment, "BookDate").equals(text(message, "date")))) list.add(appointment);
                    }
                break;
            case 106:   // CHECK_BOOKING
                result = free(user, text(message, "date"), text(message, "slot")) ? "success" : "booked";
                break;
            case 103:   // SQL_INSERT_APPOINTMENT
                if (!free(text(message, "UserID2"), text(message, "BookDate"), text(message, "BookSlotID")))
                    {
                    result = "booked";
                    break;
                    }
                JsonObject appointment = new JsonObject();
                appointment.addProperty("Id", "" + (++lastAppointment));
                for (String field : new String[] {"UserID", "UserID2", "BookDate", "BookSlotID", "Comment"})
                    appointment.addProperty(field, text(message, field));
                for (JsonElement slot : slots.get(text(message, "UserID2")))
                    {
                    if (text(slot.getAsJsonObject(), "Id").equals(text(message, "BookSlotID")))
                        {
                        appointment.addProperty("TimeSlot", text(slot.getAsJsonObject(), "TimeSlot"));
                        appointment.addProperty("SlotTime", text(slot.getAsJsonObject(), "TimeSlot"));
                        }
                    }
                appointments.add(appointment);
                break;
            case 104:   // SQL_DELETE_APPOINTMENT
                for (int i = 0; i < appointments.size(); i++)
                    {
                    if (text(appointments.get(i).getAsJsonObject(), "Id").equals(text(message, "Id"))) appointments.remove(i);
                    }
                break;
            default:
                result = "unknown request";
            }
        reply.addProperty("result", result);
        reply.add("list", list);
        connection.send(reply);
        }

    /** Whether the user is open on that date's weekday and at that slot, and nobody booked it. */
    boolean free(String user, String date, String slotId)
        {
        String weekday = java.time.LocalDate.parse(date).getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.US);
        boolean open = false;
        for (JsonElement day : days.getOrDefault(user, new JsonArray()))
            {
            if (text(day.getAsJsonObject(), "day").equals(weekday) && !text(day.getAsJsonObject(), "is_block").equals("0")) return false;
            }
        for (JsonElement slot : slots.getOrDefault(user, new JsonArray()))
            {
            open |= text(slot.getAsJsonObject(), "Id").equals(slotId) && text(slot.getAsJsonObject(), "is_block").equals("0");
            }
        for (JsonElement a : appointments)
            {
            JsonObject appointment = a.getAsJsonObject();
            if (text(appointment, "UserID2").equals(user) && text(appointment, "BookDate").equals(date)
                    && text(appointment, "BookSlotID").equals(slotId)) return false;
            }
        return open;
        }

    /** The user's favourite workers (the keys of favs in its Default) when asked for favs, else the workers it hired. */
    void reHire(Connection connection, JsonObject message)
        {
        java.util.Set<String> workers = hires.getOrDefault(connection.userId, new java.util.LinkedHashSet<>());
        if (message.has("favs"))
            {
            JsonObject defaults = JsonParser.parseString(text(accountOf(connection.userId), "Default")).getAsJsonObject();
            workers = defaults.has("favs") ? defaults.getAsJsonObject("favs").keySet() : new java.util.HashSet<>();
            }
        JsonArray list = new JsonArray();
        for (String worker : workers)
            {
            if (accountOf(worker) == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("user_id", worker);
            for (String key : new String[] {"display_name", "rating", "nrating", "safety"}) row.addProperty(key, text(profileOf(worker), key));
            list.add(row);
            }
        JsonObject reply = new JsonObject();
        reply.addProperty("cmd", "GetReHire");
        reply.add("jobs", list);
        connection.send(reply);
        }

    /** The user's skills as "name@years" under s0, s1, ..., and the bio. */
    void skills(Connection connection)
        {
        JsonObject account = accountOf(connection.userId);
        JsonObject list = new JsonObject();
        if (account.has("skills"))
            {
            for (Map.Entry<String, JsonElement> skill : account.getAsJsonObject("skills").entrySet())
                list.addProperty("s" + list.size(), skill.getKey() + "@" + skill.getValue().getAsString());
            }
        JsonObject reply = new JsonObject();
        reply.addProperty("cmd", "GetSkills");
        reply.add("skills", list);
        reply.addProperty("bio", text(account, "bio"));
        connection.send(reply);
        }

    static JsonObject specsOf(JsonObject message)
        {
        JsonElement specs = message.get("specs");
        if (specs == null) return new JsonObject();
        return specs.isJsonObject() ? specs.getAsJsonObject() : JsonParser.parseString(specs.getAsString()).getAsJsonObject();
        }

    /**
     * Records the offer and sends it to "to" (a re-hire), else to every online worker who holds its skill sp0 and is
     * within its range in miles of the employer ("0", or a position missing on either side, is anywhere).
     */
    void employ(String from, JsonObject message)
        {
        JsonObject specs = specsOf(message);
        JsonObject offer = new JsonObject();
        offer.addProperty("boss_id", from);
        offer.add("specs", specs);
        offer.addProperty("lt", text(profileOf(from), "lt"));
        offer.addProperty("ln", text(profileOf(from), "ln"));
        offer.add("closed", new JsonArray());   // workers the offer is no longer open to
        offers.put(text(specs, "offerID"), offer);
        if (message.has("to"))
            {
            forward(message, from);
            return;
            }
        String range = text(specs, "range");
        for (String worker : online.keySet())
            {
            JsonObject account = accountOf(worker);
            String mode = text(account, "JobMode");
            boolean skilled = account.has("skills") && account.getAsJsonObject("skills").has(text(specs, "sp0"));
            if (worker.equals(from) || !(mode.equals("Worker") || mode.equals("Both")) || !skilled) continue;
            if (range.isEmpty() || range.equals("0") || miles(offer, profileOf(worker)) <= Double.parseDouble(range))
                {
                JsonObject copy = message.deepCopy();
                copy.addProperty("to", worker);
                forward(copy, from);
                }
            }
        }

    /** Great-circle distance between two "lt"/"ln" positions; 0 when either is missing. */
    static double miles(JsonObject a, JsonObject b)
        {
        if (text(a, "lt").isEmpty() || text(a, "ln").isEmpty() || text(b, "lt").isEmpty() || text(b, "ln").isEmpty()) return 0;
        double lat1 = Math.toRadians(Double.parseDouble(text(a, "lt"))), lat2 = Math.toRadians(Double.parseDouble(text(b, "lt")));
        double dLon = Math.toRadians(Double.parseDouble(text(b, "ln")) - Double.parseDouble(text(a, "ln")));
        double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
        }

    /**
     * The employer hires the worker "to" on an offer that is still open to them: a job is made, the worker gets it as
     * Hired and the employer as HiredAck. Otherwise the employer gets HiredNoAck.
     */
    void hire(Connection connection, JsonObject message)
        {
        String worker = text(message, "to");
        JsonObject specs = specsOf(message);
        JsonObject offer = offers.get(text(specs, "offerID"));
        Connection to = online.get(worker);
        if (offer == null || to == null || !text(offer, "boss_id").equals(connection.userId)
                || offer.getAsJsonArray("closed").contains(new JsonPrimitive(worker)))
            {
            JsonObject reply = new JsonObject();
            reply.addProperty("cmd", "HiredNoAck");
            reply.addProperty("from", worker);
            reply.add("profile", accountOf(worker) == null ? new JsonObject() : profileOf(worker).deepCopy());
            reply.add("specs", specs);
            connection.send(reply);
            return;
            }
        offer.getAsJsonArray("closed").add(worker);
        JsonObject job = addJob(connection.userId, worker, specs);
        to.send(view(job, worker, "Hired"));
        connection.send(view(job, connection.userId, "HiredAck"));
        }

    /** A new job, status Hired, of the employer boss and the worker on the hired specs. */
    public JsonObject addJob(String boss, String worker, JsonObject specs)
        {
        JsonObject job = new JsonObject();
        job.addProperty("job_id", "" + (++lastJob));
        job.addProperty("status", "Hired");
        job.addProperty("boss_id", boss);
        job.addProperty("user_id", worker);
        job.add("specs", specs);
        jobs.put(text(job, "job_id"), job);
        hires.computeIfAbsent(boss, id -> new java.util.LinkedHashSet<>()).add(worker);
        return job;
        }

    /** The user's open jobs, each as that user sees it. */
    JsonArray openJobs(String userId)
        {
        JsonArray open = new JsonArray();
        for (JsonObject job : jobs.values())
            {
            if (text(job, "boss_id").equals(userId) || text(job, "user_id").equals(userId)) open.add(view(job, userId, text(job, "status")));
            }
        return open;
        }

    static final List<String> STATUSES = java.util.Arrays.asList("WaitingWorkerConfirm", "WaitingEmployerConfirm", "JobStarted",
            "OnBreak", "JobResumed", "JobCancelRequest", "JobCompleteRequest", "JobCancelled", "JobCompleted");
    static final java.time.format.DateTimeFormatter TIME = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The job of message's job_id when the sender is one of its parties, else null. */
    JsonObject jobOf(JsonObject message, String from)
        {
        JsonObject job = jobs.get(text(message, "job_id"));
        return job != null && (text(job, "boss_id").equals(from) || text(job, "user_id").equals(from)) ? job : null;
        }

    void send(String userId, JsonObject message)
        {
        Connection to = online.get(userId);
        if (to != null) to.send(message);
        }

    static double number(JsonObject message, String key)
        {
        try
            {
            return Double.parseDouble(text(message, key).trim());
            }
        catch (NumberFormatException notANumber)
            {
            return 0;
            }
        }

    static String money(double amount)
        {
        return String.format(java.util.Locale.US, "%.2f", amount);
        }

    /** The job as one party sees it with the amount still to pay, for JobPaymentToPay or JobPaymentToCollect. */
    JsonObject payment(JsonObject job, String cmd)
        {
        String party = cmd.equals("JobPaymentToPay") ? text(job, "boss_id") : text(job, "user_id");
        JsonObject payment = view(job, party, cmd);
        payment.addProperty("amount", text(job, "Balance"));
        return payment;
        }

    /**
     * A status change from either party reaches both. Both confirmations make JobConfirmed. The end of a job sets its
     * total (the price, or the price for each hour worked, plus the expense), asks both for a rating, and asks the
     * employer to pay the balance and the worker to collect it.
     */
    void status(String from, JsonObject message)
        {
        JsonObject job = jobOf(message, from);
        if (job == null) return;
        String cmd = text(message, "cmd");
        String boss = text(job, "boss_id"), worker = text(job, "user_id");
        String status = cmd;
        if (cmd.startsWith("Waiting"))
            {
            job.addProperty(from.equals(boss) ? "boss_confirmed" : "worker_confirmed", "1");
            if (job.has("boss_confirmed") && job.has("worker_confirmed")) status = "JobConfirmed";
            }
        job.addProperty("status", status);
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        if (cmd.equals("JobStarted")) job.addProperty("job_start_time", now.format(TIME));
        boolean ended = cmd.equals("JobCompleted") || cmd.equals("JobCancelled");
        if (ended)
            {
            job.addProperty("job_end_time", now.format(TIME));
            job.addProperty("expense", text(message, "expense"));
            job.addProperty("purpose", text(message, "purpose"));
            JsonObject specs = job.getAsJsonObject("specs");
            double total = number(specs, "price");
            if (text(specs, "priceType").equals("Per/Hour"))
                {
                java.time.LocalDateTime start = job.has("job_start_time") ? java.time.LocalDateTime.parse(text(job, "job_start_time"), TIME) : null;
                total *= start == null ? 0 : java.time.Duration.between(start, now).getSeconds() / 3600.0;
                }
            total += number(message, "expense");
            job.addProperty("total", money(total));
            job.addProperty("Balance", money(total - number(job, "amount_paid")));
            }
        for (String party : new String[] {boss, worker})
            {
            send(party, view(job, party, status));
            if (ended) send(party, view(job, party, "JobGiveRating"));
            }
        tellFleetOwner(job);
        if (cmd.equals("JobCompleted"))
            {
            send(boss, payment(job, "JobPaymentToPay"));
            send(worker, payment(job, "JobPaymentToCollect"));
            }
        }

    /** What either party asks of a job: payments, marking it paid, a rating, and handing it to a fleet member. */
    void jobRequest(String from, JsonObject message)
        {
        JsonObject job = jobOf(message, from);
        if (job == null) return;
        String cmd = text(message, "cmd");
        String boss = text(job, "boss_id");
        if (cmd.equals("RequestPartialPayment"))
            {
            JsonObject request = view(job, boss, "JobPartialPaymentRequested");
            request.addProperty("amount", text(message, "amount"));
            request.addProperty("payment_reason", text(message, "payment_reason"));
            send(boss, request);
            }
        else if (cmd.equals("RequestPayment"))
            {
            send(boss, payment(job, "JobPaymentToPay"));
            }
        else if (cmd.equals("MarkJobAsPaid"))
            {
            job.addProperty("paid", "1");
            job.addProperty("Balance", money(0));
            send(boss, view(job, boss, "JobPaymentNotification"));
            closeIfDone(job);
            }
        else if (cmd.equals("Rating"))
            {
            JsonObject rated = profileOf(text(message, "to"));
            average(rated, "rating", "nrating", number(message, "rating"));
            average(rated, "safety", "nsafety", number(message, "safety"));
            JsonObject comment = new JsonObject();
            comment.addProperty("rating", text(message, "rating"));
            comment.addProperty("rated_by_name", text(profileOf(from), "display_name"));
            comment.addProperty("comment", text(message, "comment"));
            rated.getAsJsonArray("comments").add(comment);
            if (!job.has("rated_by")) job.add("rated_by", new JsonArray());
            job.getAsJsonArray("rated_by").add(from);
            closeIfDone(job);
            }
        else if (from.equals(text(job, "user_id")) && accountOf(text(message, "transferTo")) != null
                && text(profileOf(text(message, "transferTo")), "fleet_owner_id").equals(from))
            {
            String member = text(message, "transferTo");
            job.addProperty("user_id", member);
            send(member, view(job, member, "Hired"));
            send(boss, view(job, boss, "JobsUpdate"));
            tellFleetOwner(job);
            }
        }

    /** The owner of the worker's fleet gets the job as its Login reply's fleet shows it, as JobsUpdate. */
    void tellFleetOwner(JsonObject job)
        {
        String worker = text(job, "user_id");
        send(text(profileOf(worker), "fleet_owner_id"), view(job, worker, "JobsUpdate"));
        }

    /** Adds a score to a running average kept with its count. */
    static void average(JsonObject profile, String key, String count, double score)
        {
        double n = number(profile, count);
        profile.addProperty(key, String.valueOf(Math.round((number(profile, key) * n + score) / (n + 1) * 100) / 100.0));
        profile.addProperty(count, String.valueOf((int) n + 1));
        }

    /** A job closes once both parties rated it and it is paid (or was cancelled). */
    void closeIfDone(JsonObject job)
        {
        JsonArray rated = job.has("rated_by") ? job.getAsJsonArray("rated_by") : new JsonArray();
        if (rated.contains(job.get("boss_id")) && rated.contains(job.get("user_id"))
                && (job.has("paid") || text(job, "status").equals("JobCancelled"))) jobs.remove(text(job, "job_id"));
        }

    /** A job as one party sees it: the other party is "from" and its profile is "profile". */
    JsonObject view(JsonObject job, String viewer, String cmd)
        {
        String other = text(job, "boss_id").equals(viewer) ? text(job, "user_id") : text(job, "boss_id");
        JsonObject view = job.deepCopy();
        view.addProperty("cmd", cmd);
        view.addProperty("from", other);
        view.add("profile", profileOf(other).deepCopy());
        return view;
        }

    /** Hands a message with a "to" on to that user, with the sender's profile; dropped while the user is offline. */
    void forward(JsonObject message, String from)
        {
        Connection to = online.get(text(message, "to"));
        if (to == null) return;
        JsonObject copy = message.deepCopy();
        copy.addProperty("from", from);
        copy.add("profile", profileOf(from).deepCopy());
        to.send(copy);
        }
    }
