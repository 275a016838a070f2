/*
 * Talks to the paired server's mobile JSON API for project contacts, e-mail preferences and
 * transfer notifications, and keeps the related local state in one SharedPreferences file. Every
 * request goes through call, which takes the paired array (base URL, bearer token, optional pin).
 * call applies certificate pinning, sends an optional JSON body and turns HTTP errors into
 * ApiException. sendTransferNotification posts a notification and then records the outcome: a
 * per-transfer sent marker on success, or an entry in a retry queue capped at 20. All queue reads
 * and rewrites hold the class lock, so rememberRetry, clearRetry and pendingRetry never interleave
 * within the process.
 */
package com.mellezo.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class TransferEmailApi
{
    private static final String PREFS = "email_notifications";
    private static final String KEY_RETRY = "retry_queue";
    private static final int MAX_RETRY_RECORDS = 20;

    private TransferEmailApi()
    {
    }

    static final class ApiException extends Exception
    {
        /**
         * HTTP status of the failed response; when thrown by call it is always 400 or higher.
         */
        final int status;

        ApiException(int status, String detail)
        {
            super(detail);
            this.status = status;
        }
    }

    static JSONObject call(String[] paired, String method, String path, JSONObject body)
            throws Exception
    {
        // path is appended directly to paired[0], so it must begin with "/" and the base URL must
        // have no trailing slash.
        HttpURLConnection connection = (HttpURLConnection)
                new URL(paired[0] + path).openConnection();
        try
        {
            // Pinning is set up before the request is configured or sent. A paired array with only
            // two elements, or an empty pin, keeps default TLS trust.
            CertificatePinning.apply(connection, paired.length > 2 ? paired[2] : "");
            connection.setRequestMethod(method);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + paired[1]);
            if (body != null)
            {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream())
                {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // For status 400 and above the body comes from getErrorStream, because getInputStream
            // throws for those codes. getErrorStream may return null, which the check below
            // handles.
            InputStream stream = status < 400
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            StringBuilder text = new StringBuilder();
            if (stream != null)
            {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(stream, StandardCharsets.UTF_8)))
                {
                    // readLine strips line breaks, which does not affect JSON parsing.
                    String line;
                    while ((line = reader.readLine()) != null) text.append(line);
                }
            }
            JSONObject json;
            try
            {
                // An empty or non-JSON body becomes an empty object. A success without a body
                // therefore returns {}, and an error without "detail" gets the generic message.
                json = text.length() == 0
                        ? new JSONObject()
                        : new JSONObject(text.toString());
            }
            catch (Exception exception)
            {
                json = new JSONObject();
            }
            if (status >= 400)
            {
                Object detail = json.opt("detail");
                throw new ApiException(status, detail == null
                        ? "Erreur serveur HTTP " + status
                        : String.valueOf(detail));
            }
            return json;
        }
        finally
        {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }

    private static String enc(int value)
    {
        return Integer.toString(value);
    }

    static JSONArray listContacts(String[] paired, int projectId) throws Exception
    {
        JSONObject result = call(paired, "GET", "/api/mobile/projects/" + enc(projectId)
                + "/contacts", null);
        // Returns null when the response has no "contacts" array.
        return result.optJSONArray("contacts");
    }

    static void addContact(String[] paired, int projectId, String name, String email,
            boolean propose) throws Exception
    {
        call(paired, "POST", "/api/mobile/projects/" + enc(projectId) + "/contacts",
                new JSONObject().put("name", name).put("email", email).put("propose", propose));
    }

    static void updateContact(String[] paired, int projectId, int contactId, String name,
            String email) throws Exception
    {
        call(paired, "PUT", "/api/mobile/projects/" + enc(projectId) + "/contacts/"
                        + enc(contactId),
                new JSONObject().put("name", name).put("email", email));
    }

    static void deleteContact(String[] paired, int projectId, int contactId) throws Exception
    {
        call(paired, "DELETE", "/api/mobile/projects/" + enc(projectId) + "/contacts/"
                + enc(contactId), null);
    }

    static void reviewContact(String[] paired, int projectId, int contactId, boolean approve)
            throws Exception
    {
        // Approval and rejection share the same path and differ only in the last segment. An empty
        // JSON object is sent so the POST carries a body.
        call(paired, "POST", "/api/mobile/projects/" + enc(projectId) + "/contacts/"
                        + enc(contactId) + (approve ? "/approve" : "/reject"),
                new JSONObject());
    }

    static JSONObject getPreferences(String[] paired, int projectId) throws Exception
    {
        return call(paired, "GET", "/api/mobile/projects/" + enc(projectId)
                + "/email-preferences", null);
    }

    static JSONObject savePreferences(String[] paired, int projectId, Boolean autoSend,
            JSONArray recipientIds) throws Exception
    {
        // Only the supplied settings go into the body. For example, autoSend null with ids [3,5]
        // sends {"recipient_ids":[3,5]} and leaves auto_send unchanged on the server side of the
        // request.
        JSONObject body = new JSONObject();
        if (autoSend != null) body.put("auto_send", autoSend.booleanValue());
        if (recipientIds != null) body.put("recipient_ids", recipientIds);
        return call(paired, "PUT", "/api/mobile/projects/" + enc(projectId)
                + "/email-preferences", body);
    }

    static NotifyResult sendTransferNotification(Context context, String[] paired,
            int projectId, String transferId, int mediaCount, String sourceName)
    {
        // A null result (never configured) leaves recipient_ids out of the body, while an empty
        // array is sent and means no recipients.
        JSONArray recipientIds = cachedRecipientIds(context, projectId);
        NotifyResult result;
        try
        {
            JSONObject body = new JSONObject()
                    .put("project_id", projectId)
                    .put("transfer_id", transferId)
                    .put("media_count", mediaCount)
                    .put("source_name", sourceName == null ? "" : sourceName);
            if (recipientIds != null) body.put("recipient_ids", recipientIds);
            JSONObject response = call(paired, "POST", "/api/mobile/transfer-notification", body);
            result = new NotifyResult(response.optString("status", "unknown"),
                    response.optString("reason", ""),
                    describeRecipients(response.optJSONArray("recipients")));
        }
        catch (ApiException exception)
        {
            // A server error becomes status "failed" with the server's detail as the reason. Any
            // other failure, such as network, TLS or JSON errors, becomes "unavailable" below.
            result = new NotifyResult("failed", exception.getMessage(), "");
        }
        catch (Exception exception)
        {
            result = new NotifyResult("unavailable", String.valueOf(exception.getMessage()), "");
        }

        // A delivered result ("sent" or "already_sent") removes any queued retry and records the
        // recipients. Every other status except "sending" queues a retry, so a "sending" result is
        // neither cleared nor queued.
        if (result.delivered())
        {
            clearRetry(context, transferId);
            rememberSent(context, transferId, result.recipients);
        }
        else if (!"sending".equals(result.status))
        {
            rememberRetry(context, projectId, transferId, mediaCount, sourceName);
        }
        return result;
    }

    static String describeRecipients(JSONArray recipients)
    {
        if (recipients == null) return "";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < recipients.length(); i++)
        {
            JSONObject recipient = recipients.optJSONObject(i);
            if (recipient == null) continue;
            if (text.length() > 0) text.append(", ");
            String name = recipient.optString("name", "");
            String email = recipient.optString("email", "");
            // The name appears only when it is non-empty and differs from the email ignoring case.
            // For example, {name:"Ana", email:"a@x"} gives "Ana (a@x)", while an empty name gives
            // "a@x".
            text.append(name.isEmpty() || name.equalsIgnoreCase(email)
                    ? email
                    : name + " (" + email + ")");
        }
        return text.toString();
    }

    private static SharedPreferences prefs(Context context)
    {
        // Using the application context means every caller reaches the same preferences file
        // whatever context it passes in.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static JSONArray cachedRecipientIds(Context context, int projectId)
    {
        String raw = prefs(context).getString("recipients_" + projectId, null);
        if (raw == null) return null; // never configured
        try
        {
            return new JSONArray(raw); // may be empty: configured "nobody"
        }
        catch (Exception exception)
        {
            // Corrupt stored JSON is treated the same as never configured.
            return null;
        }
    }

    static void cacheRecipientIds(Context context, int projectId, JSONArray recipientIds)
    {
        // A null list is stored as "[]", so it reads back as "configured nobody" rather than
        // "never configured".
        prefs(context).edit()
                .putString("recipients_" + projectId,
                        recipientIds == null ? "[]" : recipientIds.toString())
                .apply();
    }

    static String sentRecipients(Context context, String transferId)
    {
        // Returns null if the transfer was never marked delivered; an empty string means it was
        // delivered but no recipients were described.
        return prefs(context).getString("sent_" + transferId, null);
    }

    private static void rememberSent(Context context, String transferId, String recipients)
    {
        prefs(context).edit()
                .putString("sent_" + transferId, recipients == null ? "" : recipients)
                .apply();
    }

    private static synchronized void rememberRetry(Context context, int projectId,
            String transferId, int mediaCount, String sourceName)
    {
        // Every failure here is swallowed, so a problem with the queue never reaches
        // sendTransferNotification's caller.
        try
        {
            JSONArray queue = new JSONArray(prefs(context).getString(KEY_RETRY, "[]"));
            JSONArray kept = new JSONArray();
            // Keeps only the newest 19 entries so that, once the new entry is appended, the queue
            // holds at most 20. For example, with 25 entries i starts at 6. An older entry for the
            // same transfer is dropped, so queuing it again moves it to the end instead of
            // duplicating it.
            for (int i = Math.max(0, queue.length() - MAX_RETRY_RECORDS + 1);
                    i < queue.length(); i++)
            {
                JSONObject item = queue.optJSONObject(i);
                if (item != null && !transferId.equals(item.optString("transfer_id"))) kept.put(item);
            }
            kept.put(new JSONObject()
                    .put("project_id", projectId)
                    .put("transfer_id", transferId)
                    .put("media_count", mediaCount)
                    .put("source_name", sourceName == null ? "" : sourceName));
            prefs(context).edit().putString(KEY_RETRY, kept.toString()).apply();
        }
        catch (Exception ignored)
        {
        }
    }

    static synchronized void clearRetry(Context context, String transferId)
    {
        try
        {
            // Rewrites the whole queue without this transfer's entries and keeps the others in
            // order; an unknown id leaves the queue unchanged.
            JSONArray queue = new JSONArray(prefs(context).getString(KEY_RETRY, "[]"));
            JSONArray kept = new JSONArray();
            for (int i = 0; i < queue.length(); i++)
            {
                JSONObject item = queue.optJSONObject(i);
                if (item != null && !transferId.equals(item.optString("transfer_id")))
                {
                    kept.put(item);
                }
            }
            prefs(context).edit().putString(KEY_RETRY, kept.toString()).apply();
        }
        catch (Exception ignored)
        {
        }
    }

    static JSONObject pendingRetry(Context context, String transferId)
    {
        // Holds the same class lock as the synchronized static methods, so it never sees a queue
        // they are halfway through rewriting.
        synchronized (TransferEmailApi.class)
        {
            try
            {
                JSONArray queue = new JSONArray(prefs(context).getString(KEY_RETRY, "[]"));
                for (int i = 0; i < queue.length(); i++)
                {
                    JSONObject item = queue.optJSONObject(i);
                    // Returns the stored entry itself, with the project_id, media_count and
                    // source_name needed to resend.
                    if (item != null && transferId.equals(item.optString("transfer_id"))) return item;
                }
            }
            catch (Exception ignored)
            {
            }
            return null;
        }
    }

    static void clearAll(Context context)
    {
        // Drops cached recipients, sent markers and the retry queue together.
        prefs(context).edit().clear().apply();
    }

    static final class NotifyResult
    {
        final String status;
        final String reason;
        final String recipients;

        NotifyResult(String status, String reason, String recipients)
        {
            this.status = status;
            // Null reason and recipients become empty strings, so callers can display them without
            // null checks.
            this.reason = reason == null ? "" : reason;
            this.recipients = recipients == null ? "" : recipients;
        }

        boolean delivered()
        {
            // "already_sent" counts as delivered, so a repeated request for the same transfer
            // clears its retry instead of queuing it again.
            return "sent".equals(status) || "already_sent".equals(status);
        }
    }
}
