/*
 * Stand-in for the paired server's mobile API, which can't be had here: a small HTTP (or HTTPS)
 * server on 127.0.0.1 that serves the calls TransferEmailApi makes, with its state in memory.
 * Projects exist as soon as they are used; contacts are "approved" or "proposed"; e-mail
 * preferences hold auto_send and recipient_ids; a transfer notification goes to the approved
 * recipients once. No mail server exists here, so a sent message goes into the outbox and is
 * printed. Every request needs the one bearer token; every error answers {"detail": ...}.
 * Over HTTPS it serves a self-signed certificate made at start with the JDK's keytool, and pin is
 * that certificate's SHA-256 fingerprint, the pin that CertificatePinning takes.
 */
package com.mellezo.mobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServerStandIn implements AutoCloseable
{
    public final String token = UUID.randomUUID().toString();
    /** Base URL with no trailing slash, as the app's paired array holds it. */
    public final String address;
    /** SHA-256 hex fingerprint of the certificate; empty over plain HTTP. */
    public final String pin;
    /** One text per message sent: recipients, subject and body. */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final Map<Integer, Project> projects = new HashMap<>();
    /** Recipients of each notified transfer, as first sent. */
    private final Map<String, JSONArray> sent = new HashMap<>();
    private int nextContactId = 1;

    private static final class Project
    {
        final Map<Integer, JSONObject> contacts = new LinkedHashMap<>();
        boolean autoSend;
        JSONArray recipientIds = new JSONArray();
    }

    /** An answer with an error status and its French detail. */
    private static final class Refusal extends Exception
    {
        final int status;

        Refusal(int status, String detail)
        {
            super(detail);
            this.status = status;
        }
    }

    private ServerStandIn(boolean https) throws Exception
    {
        InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (https)
        {
            char[] password = "standin".toCharArray();
            File store = File.createTempFile("standin", ".p12");
            store.delete();
            Process keytool = new ProcessBuilder(
                    System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                    "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", new String(password), "-keypass", new String(password))
                    .redirectErrorStream(true).start();
            keytool.getInputStream().readAllBytes();
            if (keytool.waitFor() != 0)
            {
                throw new IllegalStateException("keytool a échoué");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(store))
            {
                keys.load(input, password);
            }
            store.delete();
            KeyManagerFactory managers = KeyManagerFactory.getInstance(
                    KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            HttpsServer secure = HttpsServer.create(local, 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(context));
            server = secure;
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256")
                    .digest(keys.getCertificate("server").getEncoded()))
            {
                hex.append(String.format("%02x", value & 0xff));
            }
            pin = hex.toString();
        }
        else
        {
            server = HttpServer.create(local, 0);
            pin = "";
        }
        server.createContext("/", this::handle);
        server.start();
        address = (https ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort();
    }

    public static ServerStandIn start(boolean https) throws Exception
    {
        return new ServerStandIn(https);
    }

    @Override
    public void close()
    {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        int status = 200;
        String answer;
        try
        {
            if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                throw new Refusal(401, "Jeton d’accès invalide.");
            }
            String text = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            JSONObject body;
            try
            {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            catch (Exception exception)
            {
                throw new Refusal(422, "Corps JSON invalide.");
            }
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body)
                    .toString();
        }
        catch (Refusal refusal)
        {
            status = refusal.status;
            answer = "{\"detail\": " + JSONObject.quote(refusal.getMessage()) + "}";
        }
        catch (Exception exception)
        {
            status = 500;
            answer = "{\"detail\": " + JSONObject.quote(String.valueOf(exception)) + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody())
        {
            output.write(bytes);
        }
    }

    private JSONObject route(String method, String path, JSONObject body) throws Exception
    {
        String[] parts = path.split("/");
        // "/api/mobile/transfer-notification" gives ["", "api", "mobile", "transfer-notification"].
        if (parts.length == 4 && "transfer-notification".equals(parts[3]) && "POST".equals(method))
        {
            return notify(body);
        }
        if (parts.length < 6 || !"projects".equals(parts[3]))
        {
            throw new Refusal(404, "Ressource inconnue.");
        }
        Project project = projects.computeIfAbsent(number(parts[4]), id -> new Project());
        String call = method + " " + parts[5] + (parts.length > 6 ? "/n" : "")
                + (parts.length > 7 ? "/" + parts[7] : "");
        switch (call)
        {
            case "GET contacts":
                return new JSONObject().put("contacts", new JSONArray(project.contacts.values()));
            case "POST contacts":
                JSONObject contact = new JSONObject().put("id", nextContactId++)
                        .put("status", body.optBoolean("propose") ? "proposed" : "approved");
                project.contacts.put(contact.getInt("id"), fill(contact, body));
                return contact;
            case "PUT contacts/n":
                return fill(contact(project, parts[6]), body);
            case "DELETE contacts/n":
                contact(project, parts[6]);
                return project.contacts.remove(number(parts[6]));
            case "POST contacts/n/approve":
                return proposed(project, parts[6]).put("status", "approved");
            case "POST contacts/n/reject":
                proposed(project, parts[6]);
                return project.contacts.remove(number(parts[6]));
            case "GET email-preferences":
                return preferences(project);
            case "PUT email-preferences":
                // Only the keys given change; the others keep their value.
                if (body.has("recipient_ids"))
                {
                    JSONArray ids = body.getJSONArray("recipient_ids");
                    for (int i = 0; i < ids.length(); i++)
                    {
                        if (!project.contacts.containsKey(ids.optInt(i, -1)))
                        {
                            throw new Refusal(422, "Destinataire inconnu : " + ids.opt(i));
                        }
                    }
                    project.recipientIds = ids;
                }
                if (body.has("auto_send"))
                {
                    project.autoSend = body.getBoolean("auto_send");
                }
                return preferences(project);
            default:
                throw new Refusal(404, "Ressource inconnue.");
        }
    }

    private static int number(String text) throws Refusal
    {
        try
        {
            return Integer.parseInt(text);
        }
        catch (NumberFormatException exception)
        {
            throw new Refusal(404, "Ressource inconnue.");
        }
    }

    private static JSONObject contact(Project project, String id) throws Refusal
    {
        JSONObject contact = project.contacts.get(number(id));
        if (contact == null)
        {
            throw new Refusal(404, "Contact inconnu.");
        }
        return contact;
    }

    private static JSONObject proposed(Project project, String id) throws Refusal
    {
        JSONObject contact = contact(project, id);
        if (!"proposed".equals(contact.optString("status")))
        {
            throw new Refusal(409, "Ce contact n’est pas proposé.");
        }
        return contact;
    }

    /** Sets name and e-mail once both are valid, so a refused change leaves the contact as it was. */
    private static JSONObject fill(JSONObject contact, JSONObject body) throws Exception
    {
        String name = body.optString("name").trim();
        String email = body.optString("email").trim();
        if (name.isEmpty())
        {
            throw new Refusal(422, "Le nom est obligatoire.");
        }
        if (!email.contains("@"))
        {
            throw new Refusal(422, "Adresse e-mail invalide : " + email);
        }
        return contact.put("name", name).put("email", email);
    }

    private static JSONObject preferences(Project project) throws Exception
    {
        return new JSONObject().put("auto_send", project.autoSend)
                .put("recipient_ids", project.recipientIds);
    }

    private JSONObject notify(JSONObject body) throws Exception
    {
        String transferId = body.optString("transfer_id").trim();
        if (transferId.isEmpty())
        {
            throw new Refusal(422, "transfer_id manquant.");
        }
        if (sent.containsKey(transferId))
        {
            return new JSONObject().put("status", "already_sent")
                    .put("recipients", sent.get(transferId));
        }
        Project project = projects.computeIfAbsent(body.optInt("project_id"), id -> new Project());
        // Without recipient_ids the project's saved recipients are used.
        JSONArray ids = body.has("recipient_ids")
                ? body.getJSONArray("recipient_ids")
                : project.recipientIds;
        JSONArray recipients = new JSONArray();
        StringBuilder to = new StringBuilder();
        for (int i = 0; i < ids.length(); i++)
        {
            JSONObject contact = project.contacts.get(ids.optInt(i, -1));
            if (contact != null && "approved".equals(contact.optString("status")))
            {
                recipients.put(new JSONObject().put("name", contact.getString("name"))
                        .put("email", contact.getString("email")));
                to.append(to.length() > 0 ? ", " : "").append(contact.getString("email"));
            }
        }
        if (recipients.length() == 0)
        {
            return new JSONObject().put("status", "skipped")
                    .put("reason", "Aucun destinataire approuvé.");
        }
        String message = "À : " + to + "\nObjet : Transfert " + transferId + " terminé\n"
                + body.optInt("media_count") + " média(s) copiés depuis "
                + body.optString("source_name") + ".";
        outbox.add(message);
        System.out.println("[serveur] courriel envoyé\n" + message);
        sent.put(transferId, recipients);
        return new JSONObject().put("status", "sent").put("recipients", recipients);
    }
}
