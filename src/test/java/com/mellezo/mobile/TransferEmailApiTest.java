package com.mellezo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mellezo.mobile.stubs.ServerStandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferEmailApiTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private ServerStandIn server;
    private String[] paired;

    @Before
    public void startServer() throws Exception
    {
        server = ServerStandIn.start(false);
        // Giving a pin to this plain HTTP server makes calls throw SecurityException, as the
        // pinning test shows, so the pin stays empty.
        paired = new String[] {server.address, server.token, ""};
    }

    @After
    public void stopServer()
    {
        server.close();
    }

    /** A local address where nothing listens. */
    static String unreachable() throws Exception
    {
        // Port 0 gets a free port from the system, and closing the socket on return leaves nothing
        // listening there.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private JSONObject approvedContact(int project) throws Exception
    {
        // The server is new for each test, so Ana is the project's only contact and index 0 is
        // her.
        TransferEmailApi.addContact(paired, project, "Ana", "ana@example.org", false);
        return TransferEmailApi.listContacts(paired, project).getJSONObject(0);
    }

    @Test
    public void serverErrorsBecomeApiExceptions() throws Exception
    {
        // The server answers an unknown contact with 404 and the detail "Contact inconnu."; both
        // must reach the exception.
        TransferEmailApi.ApiException unknown = assertThrows(TransferEmailApi.ApiException.class,
                () -> TransferEmailApi.deleteContact(paired, 1, 99));
        assertEquals(404, unknown.status);
        assertEquals("Contact inconnu.", unknown.getMessage());
        // The server checks the bearer token before anything else, so a wrong one gives 401.
        TransferEmailApi.ApiException unauthorised = assertThrows(
                TransferEmailApi.ApiException.class,
                () -> TransferEmailApi.listContacts(new String[] {server.address, "faux"}, 1));
        assertEquals(401, unauthorised.status);

        // An error with no JSON detail gets the generic message.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A length of -1 sends the 503 with no body, hence no detail to read.
        bare.createContext("/", exchange -> exchange.sendResponseHeaders(503, -1));
        bare.start();
        try
        {
            TransferEmailApi.ApiException generic = assertThrows(
                    TransferEmailApi.ApiException.class, () -> TransferEmailApi.getPreferences(
                            new String[] {"http://127.0.0.1:" + bare.getAddress().getPort(), "t"},
                            1));
            assertEquals(503, generic.status);
            assertEquals("Erreur serveur HTTP 503", generic.getMessage());
        }
        finally
        {
            bare.stop(0);
        }
    }

    @Test
    public void undeliveredNotificationsWaitForRetryUntilDelivered() throws Exception
    {
        // Without this cache the server would use project 4's saved recipients, which are empty,
        // and skip.
        TransferEmailApi.cacheRecipientIds(context, 4,
                new JSONArray().put(approvedContact(4).getInt("id")));
        // refused reaches the server with a wrong token, while away has no listener; they give
        // "failed" and "unavailable".
        String[] refused = {server.address, "faux", ""};
        String[] away = {unreachable(), server.token, ""};

        assertEquals("failed", TransferEmailApi.sendTransferNotification(context, refused, 4, "T1",
                12, "Carte A").status);
        JSONObject pending = TransferEmailApi.pendingRetry(context, "T1");
        assertEquals(4, pending.getInt("project_id"));
        assertEquals(12, pending.getInt("media_count"));
        assertEquals("Carte A", pending.getString("source_name"));
        assertEquals("unavailable", TransferEmailApi.sendTransferNotification(context, away, 4,
                "T2", 3, null).status);
        assertNotNull(TransferEmailApi.pendingRetry(context, "T2"));

        assertEquals("sent", TransferEmailApi.sendTransferNotification(context, paired, 4, "T1",
                12, "Carte A").status);
        assertNull(TransferEmailApi.pendingRetry(context, "T1"));
        // A transfer the server already sent counts as delivered too.
        TransferEmailApi.sendTransferNotification(context, refused, 4, "T1", 12, "Carte A");
        TransferEmailApi.NotifyResult again = TransferEmailApi.sendTransferNotification(context,
                paired, 4, "T1", 12, "Carte A");
        assertEquals("already_sent", again.status);
        assertEquals("Ana (ana@example.org)", again.recipients);
        assertNull(TransferEmailApi.pendingRetry(context, "T1"));
        assertEquals(1, server.outbox.size());
    }

    @Test
    public void retryQueueKeepsTheNewestTwentyAndEachTransferOnce() throws Exception
    {
        String[] away = {unreachable(), server.token, ""};
        // Each of the 21 sends, T0 to T20, fails and is queued; keeping 20 drops the oldest, T0.
        for (int i = 0; i <= 20; i++)
        {
            TransferEmailApi.sendTransferNotification(context, away, 1, "T" + i, 1, "");
        }
        assertNull(TransferEmailApi.pendingRetry(context, "T0"));
        assertNotNull(TransferEmailApi.pendingRetry(context, "T1"));
        // Queuing T10 again moves it to the newest end instead of adding a second entry.
        TransferEmailApi.sendTransferNotification(context, away, 1, "T10", 1, "");
        JSONArray queue = new JSONArray(context.getSharedPreferences("email_notifications",
                Context.MODE_PRIVATE).getString("retry_queue", "[]"));
        assertTrue(queue.length() <= 20);
        assertEquals("T10", queue.getJSONObject(queue.length() - 1).getString("transfer_id"));
        // The quotes stop "T10" from matching inside another id, and limit -1 keeps trailing empty
        // parts, so one occurrence gives two parts.
        assertEquals(1, queue.toString().split("\"T10\"", -1).length - 1);
    }

    @Test
    public void recipientIdsAreLeftOutUntilCachedAndAnEmptyCacheNotifiesNobody() throws Exception
    {
        int ana = approvedContact(2).getInt("id");
        // Ana is saved on the server as project 2's recipient, but nothing is cached yet.
        TransferEmailApi.savePreferences(paired, 2, null, new JSONArray().put(ana));
        // Never cached: the server falls back on the project's saved recipients.
        assertEquals("sent", TransferEmailApi.sendTransferNotification(context, paired, 2, "A",
                1, "").status);
        // With Ana still saved, "skipped" shows that the server used the cached empty list instead
        // of the saved one.
        TransferEmailApi.cacheRecipientIds(context, 2, new JSONArray());
        TransferEmailApi.NotifyResult nobody = TransferEmailApi.sendTransferNotification(context,
                paired, 2, "B", 1, "");
        assertEquals("skipped", nobody.status);
        assertEquals(1, server.outbox.size());
    }

    @Test
    public void describeRecipientsDropsANameEqualToTheEmail()
    {
        // The first name matches its e-mail except for case and is dropped, as is the empty name.
        JSONArray recipients = new JSONArray()
                .put(new JSONObject(Map.of("name", "A@X.ORG", "email", "a@x.org")))
                .put(new JSONObject(Map.of("name", "Bea", "email", "b@x.org")))
                .put(new JSONObject(Map.of("name", "", "email", "c@x.org")));
        assertEquals("a@x.org, Bea (b@x.org), c@x.org",
                TransferEmailApi.describeRecipients(recipients));
    }

    @Test
    public void pinningAcceptsOnlyTheServersCertificate() throws Exception
    {
        try (ServerStandIn secure = ServerStandIn.start(true))
        {
            // Inserts a colon after every pair of characters but the last and upper-cases the
            // result, so "ab12" would become "AB:12"; both forms must be accepted.
            String colons = secure.pin.toUpperCase(Locale.ROOT).replaceAll("(..)(?!$)", "$1:");
            for (String pin : new String[] {secure.pin, colons})
            {
                TransferEmailApi.addContact(new String[] {secure.address, secure.token, pin}, 1,
                        "Ana", "ana@example.org", false);
            }
            assertEquals(2, TransferEmailApi.listContacts(
                    new String[] {secure.address, secure.token, secure.pin}, 1).length());

            // Dropping the first character and appending 0 or 1, whichever differs from it, keeps
            // the length but always changes the fingerprint.
            String other = secure.pin.substring(1) + (secure.pin.charAt(0) == '0' ? "1" : "0");
            Exception changed = assertThrows(Exception.class, () -> TransferEmailApi.listContacts(
                    new String[] {secure.address, secure.token, other}, 1));
            // The mismatch may arrive wrapped in another exception, so only the exception's text
            // is checked; that text is also the failure message.
            assertTrue(String.valueOf(changed), String.valueOf(changed)
                    .contains("Le certificat HTTPS du serveur a changé."));
            // A malformed pin such as "abc" gets its own SecurityException message.
            SecurityException malformed = assertThrows(SecurityException.class,
                    () -> TransferEmailApi.listContacts(
                            new String[] {secure.address, secure.token, "abc"}, 1));
            assertEquals("Empreinte du certificat serveur invalide.", malformed.getMessage());
        }
        // The API also refuses a well-formed pin for the plain HTTP server, while the empty pin
        // still works there.
        assertThrows(SecurityException.class, () -> TransferEmailApi.listContacts(
                new String[] {server.address, server.token, "ab".repeat(32)}, 1));
        assertEquals(0, TransferEmailApi.listContacts(paired, 1).length());
    }
}
