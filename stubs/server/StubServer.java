// Stand-in for the app's backend server, which can't be had: a small socket server on loopback that speaks the
// app's protocol, one JSON object per line in UTF-8. Accounts and their profiles come from accounts.json and the job
// categories from categories.txt (first line the version, second the categories) in the folder it is given.
// It also stands in for the file server behind Globals.BASEPATH: over HTTP, POST upload.php?id=<name> stores a file
// (in memory) and GET getFile.php?id=<name> returns it.
// Start: java -cp <classes and gson> server.StubServer [port] [data folder] [http port]
// (defaults 8888, stubs/server, 8080)
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.util.List;
import java.util.Map;

public class StubServer
    {
    final Map<String, JsonObject> accounts = new HashMap<>();   // by user name
    final Map<String, Connection> online = new HashMap<>();     // by user id
    final String catVersion;
    final String categories;
    final Map<String, byte[]> files = new HashMap<>();          // uploads by name
    final Map<String, JsonArray> payments = new HashMap<>();    // settled payments by job id ("0": card checks)
    ServerSocket serverSocket;
    HttpServer httpServer;

    public StubServer(File dataFolder) throws IOException
        {
        String json = new String(Files.readAllBytes(new File(dataFolder, "accounts.json").toPath()), StandardCharsets.UTF_8);
        for (JsonElement account : JsonParser.parseString(json).getAsJsonArray())
            {
            accounts.put(account.getAsJsonObject().get("username").getAsString(), account.getAsJsonObject());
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

    JsonObject accountOf(String userId)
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
            case "MakePayment":
                pay(connection, message);
                break;
            default:
                forward(message, connection.userId);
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
        reply.add("jobs", new JsonArray());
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
        JsonObject reply = new JsonObject();
        reply.addProperty("cmd", "JobPaymentNotification");
        reply.addProperty("verifyID", text(message, "verifyID"));
        reply.addProperty("job_id", jobId);
        reply.addProperty("amount", text(message, "amount"));
        reply.addProperty("result", approved ? "success" : "declined");
        if (approved)
            {
            JsonObject payment = message.deepCopy();
            payment.addProperty("from", connection.userId);
            payments.computeIfAbsent(jobId, id -> new JsonArray()).add(payment);
            if (!jobId.equals("0"))
                {
                JsonObject payee = reply.deepCopy();
                payee.remove("verifyID");
                payee.addProperty("to", text(message, "to"));
                forward(payee, connection.userId);
                }
            }
        connection.send(reply);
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
