/*
 * Stand-in for a USB mass-storage drive under Robolectric, whose own UsbDeviceConnection shadow
 * cannot serve one. This shadow, named in robolectric.properties, answers as a Bulk-Only Transport
 * drive that serves one raw disk image file as LUN 0 with 512-byte sectors: Get Max LUN, then for
 * each 31-byte CBW sent OUT, the data phase and the 13-byte CSW read back IN in as many reads as
 * the caller makes. It knows INQUIRY, READ CAPACITY(10) and READ(10); any other command, or a read
 * past the end, gets CSW status 1. plugIn builds the device and plugs it in with permission.
 */
package com.mellezo.mobile.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(UsbDeviceConnection.class)
public class UsbDriveStandIn
{
    private static final int SECTOR_BYTES = 512;
    /** The image that each plugged-in drive serves, by device name. */
    private static final Map<String, File> IMAGES = new ConcurrentHashMap<>();
    /** Connections opened and not yet closed, by device name, as a device would count them. */
    private static final Map<String, Integer> OPEN = new ConcurrentHashMap<>();

    @RealObject
    private UsbDeviceConnection real;
    private UsbDevice device;
    private final Set<Integer> claimed = new HashSet<>();
    private boolean closed;
    /** What the drive has still to send IN: the rest of the data phase, then the CSW. */
    private ByteBuffer pending = ByteBuffer.allocate(0);

    /**
     * Plugs in a drive serving the image: one interface of class 8, subclass 6 (SCSI), protocol
     * 0x50 (Bulk-Only) with bulk endpoints IN 0x81 and OUT 0x02, added to the UsbManager with
     * permission.
     */
    public static UsbDevice plugIn(Context context, File image)
    {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface storage = new UsbInterface(0, 0, "Stockage", 8, 6, 0x50);
        storage.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "Stockage", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {storage});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x090C, 0x1000, 0, 0, 0,
                "STANDIN", "CLE USB", "1.00", new UsbConfiguration[] {configuration}, "0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        IMAGES.put(device.getDeviceName(), image);
        // A drive just plugged in has no connection open yet.
        OPEN.remove(device.getDeviceName());
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    public static int openConnections(UsbDevice device)
    {
        return OPEN.getOrDefault(device.getDeviceName(), 0);
    }

    @Implementation
    protected void __constructor__(UsbDevice device)
    {
        Shadow.invokeConstructor(UsbDeviceConnection.class, real,
                ClassParameter.from(UsbDevice.class, device));
        this.device = device;
        OPEN.merge(device.getDeviceName(), 1, Integer::sum);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force)
    {
        if (!closed)
        {
            claimed.add(usbInterface.getId());
        }
        return !closed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface)
    {
        return !closed && claimed.remove(usbInterface.getId());
    }

    @Implementation
    protected void close()
    {
        if (!closed)
        {
            closed = true;
            claimed.clear();
            OPEN.merge(device.getDeviceName(), -1, Integer::sum);
        }
    }

    /** Only the Bulk-Only class request Get Max LUN is known: one LUN, so it answers 0. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout)
    {
        if (closed || requestType != 0xA1 || request != 0xFE || length < 1)
        {
            return -1;
        }
        buffer[0] = 0;
        return 1;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout)
    {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
            int timeout)
    {
        if (closed)
        {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
        {
            // With nothing to send the device stays silent, which the host sees as a failed read.
            int count = Math.min(length, pending.remaining());
            pending.get(buffer, offset, count);
            return count > 0 ? count : -1;
        }
        ByteBuffer cbw = ByteBuffer.wrap(buffer, offset, length).slice()
                .order(ByteOrder.LITTLE_ENDIAN);
        if (length != 31 || cbw.getInt(0) != 0x43425355)
        {
            return -1;
        }
        int tag = cbw.getInt(4);
        int expected = cbw.getInt(8);
        byte[] cdb = new byte[cbw.get(14) & 0x1F];
        cbw.position(15);
        cbw.get(cdb);
        byte[] data = (cbw.get(13) & 0x0F) == 0 ? answer(cdb) : null;
        // The data phase always has the length that the CBW announced, so the host's reads stay in
        // step: a refused command sends zeros, then a CSW with status 1.
        pending = ByteBuffer.allocate(expected + 13).order(ByteOrder.LITTLE_ENDIAN);
        if (data != null)
        {
            pending.put(data, 0, Math.min(data.length, expected));
        }
        pending.position(expected);
        pending.putInt(0x53425355).putInt(tag)
                .putInt(data == null ? expected : Math.max(0, expected - data.length))
                .put((byte) (data == null ? 1 : 0));
        pending.flip();
        return length;
    }

    /** The data that the drive sends for a command, or null when it refuses the command. */
    private byte[] answer(byte[] cdb)
    {
        File image = IMAGES.get(device.getDeviceName());
        if (image == null || cdb.length == 0)
        {
            return null;
        }
        long sectors = image.length() / SECTOR_BYTES;
        ByteBuffer big = ByteBuffer.wrap(cdb);
        switch (cdb[0] & 0xFF)
        {
            case 0x12: // INQUIRY: direct-access removable device, SPC-2, then vendor and product
                byte[] inquiry = new byte[36];
                inquiry[1] = (byte) 0x80;
                inquiry[2] = 4;
                inquiry[3] = 2;
                inquiry[4] = 31;
                String text = String.format("%-8.8s%-16.16s%-4.4s", device.getManufacturerName(),
                        device.getProductName(), device.getVersion());
                System.arraycopy(text.getBytes(StandardCharsets.US_ASCII), 0, inquiry, 8, 28);
                return inquiry;
            case 0x25: // READ CAPACITY(10): last LBA and block length, big-endian
                return ByteBuffer.allocate(8).putInt((int) (sectors - 1)).putInt(SECTOR_BYTES)
                        .array();
            case 0x28: // READ(10): LBA in bytes 2-5, block count in bytes 7-8
                if (cdb.length < 10)
                {
                    return null;
                }
                long lba = big.getInt(2) & 0xFFFFFFFFL;
                int count = big.getShort(7) & 0xFFFF;
                if (lba + count > sectors)
                {
                    return null;
                }
                byte[] data = new byte[count * SECTOR_BYTES];
                try (RandomAccessFile file = new RandomAccessFile(image, "r"))
                {
                    file.seek(lba * SECTOR_BYTES);
                    file.readFully(data);
                    return data;
                }
                catch (Exception exception)
                {
                    return null;
                }
            default:
                return null;
        }
    }
}
