/*
 * The launcher activity: one screen, built in code, that sets every job of the app going. It pairs
 * a server and keeps its profile in SecureStore, drives TransferEmailApi's contact, preference and
 * notification calls with the paired array, and reports and plays a USB drive's files through
 * UsbMassStorageReader. Network and USB work runs in order on one background thread, so a slow
 * server or drive never blocks the screen; each result comes back as the text of the last view.
 */
package com.mellezo.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputType;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity
{
    /**
     * Shorthands for the input classes that field() combines with variations; NUMBER fields still
     * reach number() as text and are parsed there.
     */
    private static final int TEXT = InputType.TYPE_CLASS_TEXT;
    private static final int NUMBER = InputType.TYPE_CLASS_NUMBER;

    /** Runs network and USB work one job at a time; its looper also delivers the player's events. */
    final HandlerThread worker = new HandlerThread("travail");
    /**
     * Bound to the worker's looper in onCreate; a job posted here runs after every job posted
     * before it, so two taps run in tap order.
     */
    private Handler background;

    private LinearLayout column;
    private EditText server;
    private EditText token;
    private EditText pin;
    private EditText project;
    private EditText contactId;
    private EditText name;
    private EditText email;
    private CheckBox propose;
    private CheckBox autoSend;
    private EditText recipients;
    private EditText transfer;
    private EditText mediaCount;
    private EditText source;
    private EditText file;
    private SurfaceView surface;
    /**
     * Added last in onCreate, after every field and button, and the view each action writes its
     * outcome or error to.
     */
    private TextView result;

    /** Base URL, token and pin of the paired server, as every API call takes them; null unpaired. */
    private String[] paired;
    /** The last USB report, the player and its source: used on the worker thread only. */
    private String lastReport = "";
    /**
     * Replaced by each successful Lire and released by the next one or by onDestroy; null until a
     * file has played.
     */
    private MediaPlayer player;
    /**
     * Closed by play before it opens another file and by onDestroy, so the previous file's source
     * is shut before the next one is opened.
     */
    private MediaDataSource playing;

    /**
     * Body of a button tap, run on the main thread; whatever it throws is shown by button() rather
     * than escaping the click listener.
     */
    private interface Action
    {
        void run() throws Exception;
    }

    /**
     * Work done on the worker with the profile captured at tap time; the string it returns becomes
     * the result text.
     */
    private interface ServerJob
    {
        String run(String[] paired) throws Exception;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The thread has to be started before getLooper() is called, or there is no looper to bind
        // background to.
        worker.start();
        background = new Handler(worker.getLooper());
        column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        // Every view below is appended to column in call order, so the screen reads top to bottom
        // in the order of these calls.
        setContentView(scroll);

        server = field("Adresse du serveur", TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        token = field("Jeton", TEXT);
        pin = field("Empreinte TLS (facultative)", TEXT);
        button("Associer", this::pair);
        // Runs on the main thread without the worker: it clears the stored profile and the API's
        // saved state, and the null paired makes every later server button stop at onServer's
        // check.
        button("Dissocier", () ->
        {
            SecureStore.clear(this);
            TransferEmailApi.clearAll(this);
            paired = null;
            result.setText("Serveur dissocié.");
        });
        project = field("Projet", NUMBER);

        button("Contacts", () ->
        {
            // Fields are read here, on the main thread, because views must not be touched from the
            // worker; an unreadable project throws at this point and nothing is posted.
            int projectId = number(project);
            onServer(p -> describeContacts(TransferEmailApi.listContacts(p, projectId)));
        });
        contactId = field("Contact n°", NUMBER);
        name = field("Nom", TEXT);
        email = field("E-mail", TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        propose = check("Proposer");
        button("Ajouter", () ->
        {
            int projectId = number(project);
            String newName = text(name);
            String newEmail = text(email);
            boolean proposed = propose.isChecked();
            onServer(p ->
            {
                TransferEmailApi.addContact(p, projectId, newName, newEmail, proposed);
                return "Contact ajouté.";
            });
        });
        button("Modifier", () ->
        {
            int projectId = number(project);
            int id = number(contactId);
            String newName = text(name);
            String newEmail = text(email);
            onServer(p ->
            {
                TransferEmailApi.updateContact(p, projectId, id, newName, newEmail);
                return "Contact modifié.";
            });
        });
        button("Supprimer", () ->
        {
            int projectId = number(project);
            int id = number(contactId);
            onServer(p ->
            {
                TransferEmailApi.deleteContact(p, projectId, id);
                return "Contact supprimé.";
            });
        });
        // Both buttons share review(), which differs only in the flag and the message.
        button("Approuver", () -> review(true));
        button("Refuser", () -> review(false));

        autoSend = check("Envoi automatique");
        recipients = field("Destinataires", TEXT);
        button("Préférences", () ->
        {
            int projectId = number(project);
            onServer(p -> showPreferences(projectId,
                    TransferEmailApi.getPreferences(p, projectId)));
        });
        button("Enregistrer", () ->
        {
            int projectId = number(project);
            boolean auto = autoSend.isChecked();
            // Blank parts are skipped, so "1, ,3," gives [1, 3] and an empty field an empty list;
            // a part that is not a whole number throws before anything is posted, and button()
            // shows the parse error.
            JSONArray ids = new JSONArray();
            for (String part : text(recipients).split(","))
            {
                if (!part.trim().isEmpty()) ids.put(Integer.parseInt(part.trim()));
            }
            onServer(p -> showPreferences(projectId,
                    TransferEmailApi.savePreferences(p, projectId, auto, ids)));
        });

        transfer = field("Transfert", TEXT);
        mediaCount = field("Médias", NUMBER);
        source = field("Source", TEXT);
        button("Notifier", () ->
        {
            int projectId = number(project);
            String transferId = text(transfer);
            int count = number(mediaCount);
            String sourceName = text(source);
            onServer(p -> describe(TransferEmailApi.sendTransferNotification(
                    this, p, projectId, transferId, count, sourceName)));
        });
        button("Relancer", () ->
        {
            String transferId = text(transfer);
            onServer(p ->
            {
                // The queued entry keeps what the first sending was given, so the retry resends it.
                JSONObject pending = TransferEmailApi.pendingRetry(this, transferId);
                // Only when a first sending left an entry: its project, media count and source
                // replace the fields, so Médias and Source may be empty here; optInt gives 0 for a
                // missing key.
                if (pending != null)
                {
                    return describe(TransferEmailApi.sendTransferNotification(this, p,
                            pending.optInt("project_id"), transferId,
                            pending.optInt("media_count"), pending.optString("source_name")));
                }
                // No pending entry: null gives the no-retry message, an empty string just "Déjà
                // envoyé.", and any other text is appended after "à : ".
                String sent = TransferEmailApi.sentRecipients(this, transferId);
                return sent == null
                        ? "Aucune relance en attente pour ce transfert."
                        : "Déjà envoyé" + (sent.isEmpty() ? "." : " à : " + sent);
            });
        });

        // Needs no pairing, so it skips onServer and goes straight to the worker.
        button("Analyser USB", () -> inBackground(this::scanUsb));
        file = field("Fichier", TEXT);
        button("Lire", () ->
        {
            // The path is read now; play() looks it up in the last scan's report, so Analyser USB
            // has to run first.
            String path = text(file);
            inBackground(() -> play(path));
        });
        surface = new SurfaceView(this);
        // A 480-pixel-high surface for video; play() hands its holder to each new player.
        column.addView(surface, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 480));
        result = new TextView(this);
        column.addView(result);

        // result exists by now, so a failing read is shown there; a stored profile fills the three
        // fields and becomes paired, so server buttons work without tapping Associer.
        try
        {
            String[] stored = SecureStore.read(this);
            if (stored != null)
            {
                server.setText(stored[0]);
                token.setText(stored[1]);
                pin.setText(stored[2]);
                paired = stored;
            }
        }
        catch (Exception exception)
        {
            result.setText(message(exception));
        }
    }

    @Override
    protected void onDestroy()
    {
        // Queued after any running job, so the player is released once nothing uses it. The
        // player lets go of its source only later, so the drive is closed here.
        background.post(() ->
        {
            if (player != null) player.release();
            try
            {
                if (playing != null) playing.close();
            }
            catch (IOException ignored)
            {
                // No screen is left to show it on.
            }
        });
        // quitSafely lets messages already queued, the release above included, run before the
        // looper stops; anything posted later is dropped.
        worker.quitSafely();
        super.onDestroy();
    }

    private EditText field(String hint, int inputType)
    {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        column.addView(field);
        return field;
    }

    private CheckBox check(String label)
    {
        CheckBox check = new CheckBox(this);
        check.setText(label);
        column.addView(check);
        return check;
    }

    private void button(String label, Action action)
    {
        Button button = new Button(this);
        button.setText(label);
        // A field that can't be read, such as a project that is not a number, is said, not thrown.
        button.setOnClickListener(view ->
        {
            try
            {
                action.run();
            }
            catch (Exception exception)
            {
                result.setText(message(exception));
            }
        });
        column.addView(button);
    }

    private static String text(EditText field)
    {
        return field.getText().toString().trim();
    }

    private static int number(EditText field)
    {
        try
        {
            return Integer.parseInt(text(field));
        }
        catch (NumberFormatException exception)
        {
            // Empty or non-numeric text, or a value outside int range, becomes a message naming
            // the field's hint, for example "Nombre attendu : Projet".
            throw new IllegalArgumentException("Nombre attendu : " + field.getHint());
        }
    }

    private static String message(Exception exception)
    {
        // An exception without a message shows its class name, such as IOException, rather than
        // the word null.
        return exception.getMessage() == null
                ? exception.getClass().getSimpleName()
                : exception.getMessage();
    }

    private void pair() throws Exception
    {
        // Fields are saved trimmed, and paired is set only after save returns, so a failing save
        // leaves paired as it was and button() shows the error.
        String[] profile = {text(server), text(token), text(pin)};
        SecureStore.save(this, profile[0], profile[1], profile[2]);
        paired = profile;
        result.setText("Serveur associé.");
    }

    private void review(boolean approve)
    {
        // Both numbers are read before posting; once reviewContact returns without throwing, the
        // message is chosen by approve alone.
        int projectId = number(project);
        int id = number(contactId);
        onServer(p ->
        {
            TransferEmailApi.reviewContact(p, projectId, id, approve);
            return approve ? "Contact approuvé." : "Contact refusé.";
        });
    }

    /** Takes the paired array on the main thread, where Associer and Dissocier change it. */
    private void onServer(ServerJob job)
    {
        // A local copy: the job keeps this array even if Dissocier or Associer replaces paired
        // before the worker reaches it.
        String[] profile = paired;
        if (profile == null)
        {
            result.setText("Associez d’abord un serveur.");
            return;
        }
        inBackground(() -> job.run(profile));
    }

    private void inBackground(Callable<String> job)
    {
        background.post(() ->
        {
            String text;
            try
            {
                // Any exception becomes the shown text through message(), so a failing job does
                // not stop the jobs queued after it.
                text = job.call();
            }
            catch (Exception exception)
            {
                text = message(exception);
            }
            String shown = text;
            // shown is an effectively final copy the lambda can capture; the view is updated on
            // the main thread.
            runOnUiThread(() -> result.setText(shown));
        });
    }

    private static String describeContacts(JSONArray contacts)
    {
        StringBuilder text = new StringBuilder();
        // A null array counts as empty; each contact makes one line of id, name, email and status
        // joined by " · ", such as "2 · name · mail · proposed".
        for (int i = 0; contacts != null && i < contacts.length(); i++)
        {
            JSONObject contact = contacts.optJSONObject(i);
            text.append(contact.optInt("id")).append(" · ").append(contact.optString("name"))
                    .append(" · ").append(contact.optString("email")).append(" · ")
                    .append(contact.optString("status")).append('\n');
        }
        // trim drops the final newline; an empty list shows "Aucun contact." instead.
        return text.length() == 0 ? "Aucun contact." : text.toString().trim();
    }

    /** Shows the preferences the server answered and caches their ids for the next notification. */
    private String showPreferences(int projectId, JSONObject preferences) throws Exception
    {
        // A missing recipient_ids key gives null, which is passed to the cache as it is and shown
        // as "aucun".
        JSONArray ids = preferences.optJSONArray("recipient_ids");
        TransferEmailApi.cacheRecipientIds(this, projectId, ids);
        boolean auto = preferences.optBoolean("auto_send");
        String list = ids == null ? "" : ids.join(", ");
        // Runs on the worker, so the boxes are filled through the main thread; this post comes
        // before inBackground's result post, so the boxes are set first.
        runOnUiThread(() ->
        {
            autoSend.setChecked(auto);
            recipients.setText(list);
        });
        // With auto_send true and ids [1, 2] this gives "Envoi automatique : oui ; destinataires :
        // 1, 2".
        return "Envoi automatique : " + (auto ? "oui" : "non") + " ; destinataires : "
                + (list.isEmpty() ? "aucun" : list);
    }

    private static String describe(TransferEmailApi.NotifyResult notified)
    {
        // Empty parts are left out: status "sent" with no reason and a recipient text gives "sent"
        // followed by a second line "Destinataires : " and that text.
        return notified.status
                + (notified.reason.isEmpty() ? "" : " : " + notified.reason)
                + (notified.recipients.isEmpty() ? "" : "\nDestinataires : " + notified.recipients);
    }

    private String scanUsb()
    {
        UsbManager usb = (UsbManager) getSystemService(USB_SERVICE);
        StringBuilder report = new StringBuilder();
        // A device with permission adds its probe report; any other device gets a permission
        // request and a line asking the user to tap again.
        for (UsbDevice device : usb.getDeviceList().values())
        {
            if (usb.hasPermission(device))
            {
                report.append(UsbMassStorageReader.probe(usb, device)).append('\n');
                continue;
            }
            // The answer comes later from the system dialog; the user then taps again.
            usb.requestPermission(device, PendingIntent.getBroadcast(this, 0,
                    new Intent("com.mellezo.mobile.USB_PERMISSION").setPackage(getPackageName()),
                    PendingIntent.FLAG_IMMUTABLE));
            report.append(device.getDeviceName())
                    .append(" : autorisez l’accès USB puis touchez à nouveau « Analyser USB ».\n");
        }
        // Replaced on every scan, even when empty, so play() only looks at what the latest scan
        // reported.
        lastReport = report.toString();
        // lastReport stays empty in that case, while the screen shows the no-device message.
        return report.length() == 0 ? "Aucun périphérique USB." : lastReport;
    }

    /**
     * Finds the file's line in the last report: its device and LUN come from the lines above it,
     * its length from "— n octets" and the rest of its FileSpec from USB_META, in FileSpec's order.
     */
    private String play(String path) throws Exception
    {
        UsbManager usb = (UsbManager) getSystemService(USB_SERVICE);
        String device = null;
        int lun = 0;
        String prefix = "[FICHIER] " + path + " — ";
        // device and lun carry over from line to line, so a file line takes the most recent device
        // and LUN lines above it.
        for (String line : lastReport.split("\n"))
        {
            String trimmed = line.trim();
            if (line.startsWith("Périphérique : "))
            {
                device = line.substring("Périphérique : ".length());
            }
            else if (line.matches("LUN \\d+ : .*"))
            {
                // "LUN 0 : …" gives substring(4, 5), that is "0".
                lun = Integer.parseInt(line.substring(4, line.indexOf(" : ")));
            }
            else if (trimmed.startsWith(prefix))
            {
                // For a line like "[FICHIER] /A.MOV — 20000 octets [VIDÉO] … [USB_META=…]", rest
                // starts with "20000 octets", so the length is the text up to the first space.
                String rest = trimmed.substring(prefix.length());
                long length = Long.parseLong(rest.substring(0, rest.indexOf(' ')));
                // The ten comma-separated values inside the brackets fill FileSpec in order after
                // the LUN, values[9] being "1" for true; fewer values throw an index error that
                // inBackground shows.
                int meta = rest.indexOf("[USB_META=") + "[USB_META=".length();
                String[] values = rest.substring(meta, rest.indexOf(']', meta)).split(",");
                UsbMassStorageReader.FileSpec spec = new UsbMassStorageReader.FileSpec(lun,
                        Long.parseLong(values[0]), Long.parseLong(values[1]),
                        Long.parseLong(values[2]), Long.parseLong(values[3]),
                        Long.parseLong(values[4]), Long.parseLong(values[5]),
                        Integer.parseInt(values[6]), Integer.parseInt(values[7]),
                        Long.parseLong(values[8]), length, "1".equals(values[9]));
                // The drive serves one connection: the file that played lets it go first.
                if (player != null) player.release();
                if (playing != null) playing.close();
                // The device is found by the name the report wrote after "Périphérique : ", in the
                // device list as it stands now.
                MediaDataSource media = UsbMassStorageReader.openMediaDataSource(
                        usb, usb.getDeviceList().get(device), spec);
                // Recorded at once so that the next play or onDestroy closes it.
                playing = media;
                player = new MediaPlayer();
                try
                {
                    player.setDisplay(surface.getHolder());
                    player.setDataSource(media);
                }
                catch (Exception exception)
                {
                    // The source owns the USB connection; a player that refused it won't close it.
                    media.close();
                    throw exception;
                }
                // prepareAsync returns at once and start runs when preparation ends, on the
                // worker's looper where the player was made; the returned text is shown before
                // playback begins.
                player.setOnPreparedListener(MediaPlayer::start);
                player.prepareAsync();
                return "Lecture de " + path + " (" + length + " octets).";
            }
        }
        // Also reached when no scan has run, since lastReport starts empty.
        return "Fichier absent du dernier rapport : " + path;
    }
}
