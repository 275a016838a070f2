/*
 * Tests UsbMassStorageReader under Robolectric with disk images from src/test/resources, attached
 * as USB drives by UsbDriveStandIn.plugIn. probe must report the partitions, file system and files
 * it finds, or say that a device has no mass-storage interface. openMediaDataSource must read a
 * fragmented file through its cluster chain and leave no connection open after close or after a
 * failed open.
 */
package com.mellezo.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaDataSource;

import com.mellezo.mobile.stubs.UsbDriveStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbMassStorageReaderTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usb = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /** The images' files hold byte i = (i + s) % 251, s being the sum of the name's bytes. */
    static byte[] pattern(String name, int from, int length)
    {
        int s = 0;
        // The name's bytes are summed as signed Java bytes, which ASCII keeps positive. For "AB",
        // s = 65 + 66 = 131, so byte 0 holds 131 and byte 120 holds 251 % 251 = 0.
        for (byte value : name.getBytes(StandardCharsets.US_ASCII)) s += value;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) bytes[i] = (byte) ((from + i + s) % 251);
        return bytes;
    }

    /** /FRAG.MXF of usb-mbr.img, from the first cluster given, with its volume's geometry. */
    private static UsbMassStorageReader.FileSpec frag(long firstCluster)
    {
        return new UsbMassStorageReader.FileSpec(0, 2048, 10240, 2048, 16, 4096, 768, 3, 9,
                firstCluster, 12096, false);
    }

    @Test
    public void probeReadsAGptDisk()
    {
        UsbDevice drive = UsbDriveStandIn.plugIn(context,
                new File("src/test/resources/usb-gpt.img"));
        String report = UsbMassStorageReader.probe(usb, drive);
        assertTrue(report, report.contains("Partition MBR 1 : type 0xEE"));
        assertTrue(report, report.contains("Table GPT protectrice détectée."));
        assertTrue(report, report.contains("GPT : entrées à LBA 2, nombre 128, taille entrée 128"));
        assertTrue(report, report.contains("Partition GPT 1 : début LBA 2048, taille 10207"));
        assertTrue(report, report.contains("GPT 1 : exFAT détecté"));
        assertTrue(report, report.contains("VolumeLength : 10207"));
        assertTrue(report, report.contains("[FICHIER] /CLIP.MOV — 5000 octets [VIDÉO]"));
    }

    @Test
    public void probeSaysWhenNoInterfaceIsMassStorage()
    {
        // A device built with no configurations has no interface at all, so none can be of
        // mass-storage class 8.
        UsbDevice keyboard = new UsbDevice.Builder("/dev/bus/usb/001/009", 1, 2, 3, 0, 0, "Clavier",
                "Clavier", "1", new UsbConfiguration[0], "9", false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(usb).addOrUpdateUsbDevice(keyboard, true);
        assertTrue(UsbMassStorageReader.probe(usb, keyboard)
                .endsWith("Aucune interface USB MSC classe 8.\n"));
    }

    @Test
    public void aFragmentedFileReadsAcrossItsFatChain() throws Exception
    {
        UsbDevice drive = UsbDriveStandIn.plugIn(context,
                new File("src/test/resources/usb-mbr.img"));
        MediaDataSource media = UsbMassStorageReader.openMediaDataSource(usb, drive, frag(19));
        assertEquals(12096, media.getSize());
        // 3000..9999 runs from cluster 19 through 21 into 22.
        byte[] middle = new byte[7000];
        assertEquals(7000, media.readAt(3000, middle, 0, 7000));
        assertArrayEquals(pattern("FRAG.MXF", 3000, 7000), middle);
        byte[] tail = new byte[500];
        // Only 96 bytes remain from 12000 to the end at 12096, so the read comes back short rather
        // than failing; at the end itself it gives -1.
        assertEquals(96, media.readAt(12000, tail, 0, 500));
        assertEquals(-1, media.readAt(12096, tail, 0, 500));
        media.close();
        // After close, reads fail, and the drive is left with no open connection.
        assertThrows(IOException.class, () -> media.readAt(0, tail, 0, 1));
        assertEquals(0, UsbDriveStandIn.openConnections(drive));

        // In FAT numbering, data clusters start at 2, so starting at cluster 1 must make opening
        // fail, and the failure must still close the connection.
        assertThrows(IOException.class,
                () -> UsbMassStorageReader.openMediaDataSource(usb, drive, frag(1)));
        assertEquals(0, UsbDriveStandIn.openConnections(drive));
    }
}
