/*
 * Robolectric tests that drive MainActivity the way a user would: fields are filled by their
 * hints, buttons are tapped by their labels, and the outcome is read from the screen's last view
 * once the worker and main loopers have been idled. Each server test opens a ServerStandIn in
 * try-with-resources and pairs with it through the Associer button, so contact, preference and
 * notification taps go through TransferEmailApi to that server. The USB test plugs a disk image in
 * with UsbDriveStandIn and records, through a shadow, the source handed to the player. It then
 * counts the drive's open connections to check that play and onDestroy let go of it.
 */
package com.mellezo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.mellezo.mobile.stubs.ServerStandIn;
import com.mellezo.mobile.stubs.UsbDriveStandIn;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The application context, shared by every launch in a test, so a profile saved through one
     * activity is read by the next.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Keeps the source handed to the player: Robolectric's player never reads it. */
    @Implements(MediaPlayer.class)
    public static class RecordingPlayer extends ShadowMediaPlayer
    {
        /**
         * Static because Robolectric makes one shadow per player; it holds the source from the
         * latest setDataSource, so a test reads it before the next Lire.
         */
        static MediaDataSource source;

        @Implementation
        @Override
        protected void setDataSource(MediaDataSource dataSource) throws IOException
        {
            source = dataSource;
            // The parent call keeps the shadow's own state handling, which prepareAsync in play()
            // needs afterwards.
            super.setDataSource(dataSource);
        }
    }

    private MainActivity launch()
    {
        // Resolved from the manifest, so the assertion also checks that MainActivity is the
        // launcher entry.
        Intent launcher = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through creation and resume, so onCreate's read of the stored
        // profile has run before the test looks.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    private static ViewGroup column(MainActivity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content's first child is the ScrollView set in onCreate, and its first child is the
        // column.
        return (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A field by its hint, any other view by its text. */
    private static TextView view(MainActivity activity, String label)
    {
        ViewGroup column = column(activity);
        for (int i = 0; i < column.getChildCount(); i++)
        {
            View child = column.getChildAt(i);
            // Fields are matched by hint because their text is what the user typed; buttons and
            // checkboxes are TextViews matched by their text. The first match wins.
            if (child instanceof TextView && label.equals(String.valueOf(child instanceof EditText
                    ? ((EditText) child).getHint()
                    : ((TextView) child).getText())))
            {
                return (TextView) child;
            }
        }
        return null;
    }

    private static void set(MainActivity activity, String hint, String value)
    {
        view(activity, hint).setText(value);
    }

    /** Taps, then lets the worker's job and what it posts back run. */
    private static String click(MainActivity activity, String label)
    {
        view(activity, label).performClick();
        // The first round runs the posted job and the main-thread post it makes; the second runs
        // whatever those steps posted in turn.
        for (int i = 0; i < 2; i++)
        {
            shadowOf(activity.worker.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ViewGroup column = column(activity);
        // The result view is the column's last child, so this is the tap's outcome.
        return ((TextView) column.getChildAt(column.getChildCount() - 1)).getText().toString();
    }

    /** The texts that the screen shows, top to bottom. */
    private static String screen(MainActivity activity)
    {
        StringBuilder text = new StringBuilder();
        ViewGroup column = column(activity);
        for (int i = 0; i < column.getChildCount(); i++)
        {
            if (column.getChildAt(i) instanceof TextView)
            {
                TextView view = (TextView) column.getChildAt(i);
                // Fields print as "hint : text", and checkboxes put [x] or [ ] before their label.
                text.append(view instanceof EditText ? view.getHint() + " : " : "")
                        .append(view instanceof CheckBox
                                ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "")
                        .append(view.getText()).append('\n');
            }
        }
        return text.toString();
    }

    private MainActivity paired(ServerStandIn server)
    {
        MainActivity activity = launch();
        set(activity, "Adresse du serveur", server.address);
        set(activity, "Jeton", server.token);
        set(activity, "Empreinte TLS (facultative)", server.pin);
        // Associer runs on the main thread, so its message is already set when click idles the
        // loopers.
        assertEquals("Serveur associé.", click(activity, "Associer"));
        set(activity, "Projet", "1");
        return activity;
    }

    private static void addContact(MainActivity activity, String name, String email,
            boolean propose)
    {
        set(activity, "Nom", name);
        set(activity, "E-mail", email);
        ((CheckBox) view(activity, "Proposer")).setChecked(propose);
        // Ajouter's message confirms the add before the caller goes on.
        assertEquals("Contact ajouté.", click(activity, "Ajouter"));
    }

    /** Also the app's start command (README): it prints the stand-ins' settings and the screen. */
    @Test
    public void startShowsItsFieldsAndTheStoredProfile() throws Exception
    {
        try (ServerStandIn server = ServerStandIn.start(true))
        {
            UsbDriveStandIn.plugIn(context, new File("src/test/resources/usb-mbr.img"));
            // Saved before launch so onCreate finds it; no Associer is tapped, yet Contacts
            // reaches the server.
            SecureStore.save(context, server.address, server.token, server.pin);
            System.out.println("Serveur : " + server.address + "\nJeton : " + server.token
                    + "\nEmpreinte TLS : " + server.pin + "\n");
            MainActivity activity = launch();
            System.out.println(screen(activity));
            // The activity runs under the app's own theme resource.
            assertEquals(R.style.Theme_MelleZo, activity.getThemeResId());
            for (String label : new String[] {"Dissocier", "Projet", "Contacts", "Contact n°",
                    "Proposer", "Modifier", "Supprimer", "Approuver", "Refuser",
                    "Envoi automatique", "Destinataires", "Préférences", "Enregistrer",
                    "Transfert", "Médias", "Source", "Notifier", "Relancer", "Analyser USB",
                    "Fichier", "Lire"})
            {
                // Each control the screen builds is present under its hint or label.
                assertNotNull(label, view(activity, label));
            }
            assertEquals(server.address, view(activity, "Adresse du serveur").getText().toString());
            assertEquals(server.token, view(activity, "Jeton").getText().toString());
            assertEquals(server.pin,
                    view(activity, "Empreinte TLS (facultative)").getText().toString());
            // The stored profile is also the paired one: its pinned server answers.
            set(activity, "Projet", "1");
            assertEquals("Aucun contact.", click(activity, "Contacts"));
        }
    }

    @Test
    public void pairingStoresAndClearsTheProfile() throws Exception
    {
        try (ServerStandIn server = ServerStandIn.start(false))
        {
            MainActivity activity = launch();
            set(activity, "Projet", "1");
            // Before any pairing, a server button is refused without posting anything.
            assertEquals("Associez d’abord un serveur.", click(activity, "Contacts"));
            paired(server);
            // A second activity reads the profile the first one saved.
            MainActivity again = launch();
            assertEquals(server.address, view(again, "Adresse du serveur").getText().toString());
            set(again, "Projet", "1");
            assertEquals("Aucun contact.", click(again, "Contacts"));

            // A cached id list is planted so the test can see Dissocier remove it.
            TransferEmailApi.cacheRecipientIds(context, 1, new JSONArray());
            assertEquals("Serveur dissocié.", click(again, "Dissocier"));
            assertNull(SecureStore.read(context));
            assertNull(TransferEmailApi.cachedRecipientIds(context, 1));
            assertEquals("Associez d’abord un serveur.", click(again, "Contacts"));

            set(again, "Adresse du serveur", server.address.replace("http:", "https:"));
            set(again, "Empreinte TLS (facultative)", "12:34");
            // A pin that matches no certificate is saved as given; the mismatch shows only at the
            // next server call.
            click(again, "Associer");
            assertEquals("Empreinte du certificat serveur invalide.", click(again, "Contacts"));
        }
    }

    @Test
    public void contactsAreAddedListedReviewedChangedAndDeleted() throws Exception
    {
        try (ServerStandIn server = ServerStandIn.start(false))
        {
            MainActivity activity = paired(server);
            addContact(activity, "Ana", "ana@example.org", false);
            addContact(activity, "Bea", "bea@example.org", true);
            // Ids follow the order of adding, and the contact added without Proposer is listed
            // approved while the proposed one stays proposed.
            assertEquals("1 · Ana · ana@example.org · approved\n2 · Bea · bea@example.org · proposed",
                    click(activity, "Contacts"));
            set(activity, "Contact n°", "2");
            assertEquals("Contact approuvé.", click(activity, "Approuver"));
            set(activity, "Nom", "Béatrice");
            assertEquals("Contact modifié.", click(activity, "Modifier"));
            assertTrue(click(activity, "Contacts")
                    .endsWith("2 · Béatrice · bea@example.org · approved"));
            assertEquals("Contact supprimé.", click(activity, "Supprimer"));
            // Deleting contact 2 does not free its id: the next contact added gets 3.
            addContact(activity, "Cy", "cy@example.org", true);
            set(activity, "Contact n°", "3");
            assertEquals("Contact refusé.", click(activity, "Refuser"));
            // A refused contact drops out of the list, leaving only contact 1.
            assertEquals("1 · Ana · ana@example.org · approved", click(activity, "Contacts"));

            set(activity, "E-mail", "cy.example.org");
            // The invalid-address error reaches the screen through inBackground's catch.
            assertEquals("Adresse e-mail invalide : cy.example.org", click(activity, "Ajouter"));
        }
    }

    @Test
    public void preferencesAreSavedShownAndSentWithTheNextNotification() throws Exception
    {
        try (ServerStandIn server = ServerStandIn.start(false))
        {
            MainActivity activity = paired(server);
            addContact(activity, "Ana", "ana@example.org", false);
            ((CheckBox) view(activity, "Envoi automatique")).setChecked(true);
            set(activity, "Destinataires", "1");
            String saved = "Envoi automatique : oui ; destinataires : 1";
            // Saving shows the server's answer, which showPreferences also writes back into the
            // two fields.
            assertEquals(saved, click(activity, "Enregistrer"));
            ((CheckBox) view(activity, "Envoi automatique")).setChecked(false);
            set(activity, "Destinataires", "");
            // The fields were cleared locally just before, so checking them after this tap proves
            // Préférences refilled them.
            assertEquals(saved, click(activity, "Préférences"));
            assertTrue(((CheckBox) view(activity, "Envoi automatique")).isChecked());
            assertEquals("1", view(activity, "Destinataires").getText().toString());

            // The server's own list is emptied: only the app's cached ids can reach Ana.
            TransferEmailApi.savePreferences(new String[] {server.address, server.token}, 1,
                    null, new JSONArray());
            set(activity, "Transfert", "T1");
            set(activity, "Médias", "3");
            // Médias is 3 and Source is empty; describe shows status sent and the recipient line.
            assertEquals("sent\nDestinataires : Ana (ana@example.org)",
                    click(activity, "Notifier"));
        }
    }

    @Test
    public void aNotificationThatCouldNotGoIsSentAgainByRelancer() throws Exception
    {
        try (ServerStandIn server = ServerStandIn.start(false))
        {
            MainActivity activity = paired(server);
            addContact(activity, "Ana", "ana@example.org", false);
            set(activity, "Destinataires", "1");
            click(activity, "Enregistrer");
            set(activity, "Transfert", "T1");
            set(activity, "Médias", "12");
            set(activity, "Source", "Carte A");
            String sent = "sent\nDestinataires : Ana (ana@example.org)";
            // The first transfer goes out while the pairing points at the working server.
            assertEquals(sent, click(activity, "Notifier"));

            set(activity, "Adresse du serveur", TransferEmailApiTest.unreachable());
            click(activity, "Associer");
            set(activity, "Transfert", "T2");
            // Re-paired to an address that does not answer, the next notification comes back with
            // an unavailable status.
            assertTrue(click(activity, "Notifier").startsWith("unavailable"));
            set(activity, "Adresse du serveur", server.address);
            click(activity, "Associer");
            set(activity, "Médias", "");
            // Médias was emptied, so success here shows Relancer used the queued count of 12 and
            // not the field.
            assertEquals(sent, click(activity, "Relancer"));
            // The second message in the outbox is the resent T2, carrying the first sending's
            // media count and source.
            assertTrue(server.outbox.get(1), server.outbox.get(1)
                    .contains("Transfert T2 terminé\n12 média(s) copiés depuis Carte A."));
            // Once sent, the transfer has no pending entry, so a second Relancer reports who
            // already received it.
            assertEquals("Déjà envoyé à : Ana (ana@example.org)", click(activity, "Relancer"));
        }
    }

    @Test
    @Config(shadows = RecordingPlayer.class)
    public void usbDriveIsReportedAndItsFilePlayed() throws Exception
    {
        UsbDevice drive = UsbDriveStandIn.plugIn(context,
                new File("src/test/resources/usb-mbr.img"));
        // Gives every data source empty media info so the shadow player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        // Built without the launcher intent; the controller is kept so the test can destroy the
        // activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .setup();
        MainActivity activity = controller.get();
        String report = click(activity, "Analyser USB");
        // Spot-checks the report: the LUN header, capacity, partition, file system, a file line of
        // each kind, a folder line and the summary.
        for (String line : new String[] {"LUN 0 : STANDIN CLE USB",
                "Capacité SCSI : 12288 secteurs × 512 octets",
                "Partition MBR 1 : type 0x07, début LBA 2048, taille 10240 secteurs",
                "MBR 1 : exFAT détecté",
                "[FICHIER] /DCIM/SUB/CLIP.MP4 — 1000 octets [VIDÉO]",
                "[FICHIER] /DCIM/A001C002.BRAW — 9000 octets [RAW]",
                "[FICHIER] /DCIM/IMG_0001.JPG — 3000 octets [PHOTO]",
                "[FICHIER] /FRAG.MXF — 12096 octets [VIDÉO]",
                "[FICHIER] /NOTES.TXT — 18 octets [AUTRE]",
                "[DOSSIER] /.Trashes", "Bilan : "})
        {
            assertTrue(line + "\n" + report, report.contains(line));
        }
        // The full line for the clip to be played, with any positive date and the ten USB_META
        // values that play() parses.
        assertTrue(report, report.matches("(?s).*\\[FICHIER\\] /DCIM/A001C001\\.MOV — 20000 "
                + "octets \\[VIDÉO\\] \\[DATE_MS=[1-9]\\d*\\] "
                + "\\[USB_META=2048,10240,2048,16,4096,768,3,9,9,1\\] \\(cluster 9\\).*"));
        // GONE.MOV must not appear in the report.
        assertFalse(report, report.contains("GONE.MOV"));

        set(activity, "Fichier", "/DCIM/A001C001.MOV");
        assertEquals("Lecture de /DCIM/A001C001.MOV (20000 octets).", click(activity, "Lire"));
        byte[] bytes = new byte[20000];
        // The recorded source returns all 20000 bytes, equal to the pattern
        // UsbMassStorageReaderTest builds for this file.
        assertEquals(20000, RecordingPlayer.source.readAt(0, bytes, 0, 20000));
        assertArrayEquals(UsbMassStorageReaderTest.pattern("A001C001.MOV", 0, 20000), bytes);
        // The drive is let go by the file that played before the next one, and by the screen's end.
        set(activity, "Fichier", "/DCIM/SUB/CLIP.MP4");
        click(activity, "Lire");
        // Only one connection stays open: the second Lire closed the first file's source before
        // opening its own.
        assertEquals(1, UsbDriveStandIn.openConnections(drive));
        set(activity, "Fichier", "/DCIM/ABSENT.MOV");
        // An unknown path returns the absent message and leaves the current player alone.
        assertEquals("Fichier absent du dernier rapport : /DCIM/ABSENT.MOV",
                click(activity, "Lire"));
        controller.destroy();
        // Joining the worker waits until quitSafely has let the release posted by onDestroy run,
        // after which no connection is open.
        activity.worker.join();
        assertEquals(0, UsbDriveStandIn.openConnections(drive));
    }
}
