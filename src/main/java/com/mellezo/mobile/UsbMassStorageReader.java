/*
 * Talks to a USB Mass Storage device over the Bulk-Only Transport with SCSI commands, either to
 * build a text report of its LUNs, partitions and exFAT directory tree, or to expose one exFAT
 * file as a MediaDataSource. Every device access goes through command, which sends a 31-byte CBW,
 * reads the data phase and then checks the 13-byte CSW; readSector and readBlocks build READ(10)
 * requests on top of it. probe opens, claims and releases the interface itself, feeds MBR or GPT
 * entries into inspectExfatAt, and then runs a depth-first directory scan bounded by counters
 * shared across the recursion. openMediaDataSource instead hands a claimed connection to
 * ExfatMediaDataSource, which keeps it until its close. File lines in the report carry the
 * geometry values that a FileSpec takes.
 */
package com.mellezo.mobile;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaDataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lecteur USB Mass Storage (protocol BOT/SCSI), avec reconnaissance MBR/exFAT
 * en lecture seule. Chaque commande Bulk OUT est immédiatement suivie de sa phase
 * de données et de son CSW.
 */
final class UsbMassStorageReader {
  /**
   * Used for every bulk and control transfer. A transfer that gets no answer within this time
   * fails, and transferIn or transferOut then throws a "Bulk IN" or "Bulk OUT" exception.
   */
  private static final int TIMEOUT_MS = 15_000;
  /**
   * The only logical block size handled. probe skips MBR/exFAT analysis for any other size, and
   * the READ(10) lengths, FAT entry offsets and batch sizes below are all computed with it.
   */
  private static final int SECTOR_BYTES = 512;
  /**
   * 32 sectors make 16 KiB per READ(10), the same as the largest chunk transferIn asks for in one
   * bulkTransfer call.
   */
  private static final int MAX_READ_BATCH_SECTORS = 32;
  /**
   * The limits from here down apply only to probe's directory scan. They bound the recursion
   * depth, the clusters read across the whole scan, the entries parsed, the report lines printed
   * and the clusters followed in one directory's chain.
   */
  private static final int MAX_DEPTH = 8;
  private static final int MAX_TOTAL_CLUSTERS = 512;
  private static final int MAX_TOTAL_ENTRIES = 20_000;
  private static final int MAX_DISPLAYED_ENTRIES = 5_000;
  private static final int MAX_CLUSTERS_PER_DIRECTORY = 64;

  /**
   * Location of one exFAT file. partitionStart is an absolute LBA. volumeLength, fatOffset,
   * fatLength and heapOffset are sector counts relative to the partition start. clusterShift is
   * log2 of sectors per cluster, bytesShift is log2 of bytes per sector, and fileLength is in
   * bytes. Nothing is checked here; ExfatMediaDataSource's constructor rejects out-of-range
   * values.
   */
  static final class FileSpec {
    final int lun;
    final long partitionStart;
    final long volumeLength;
    final long fatOffset;
    final long fatLength;
    final long heapOffset;
    final long clusterCount;
    final int clusterShift;
    final int bytesShift;
    final long firstCluster;
    final long fileLength;
    final boolean noFatChain;

    FileSpec(int lun, long partitionStart, long volumeLength, long fatOffset,
        long fatLength, long heapOffset, long clusterCount, int clusterShift,
        int bytesShift, long firstCluster, long fileLength, boolean noFatChain) {
      this.lun = lun;
      this.partitionStart = partitionStart;
      this.volumeLength = volumeLength;
      this.fatOffset = fatOffset;
      this.fatLength = fatLength;
      this.heapOffset = heapOffset;
      this.clusterCount = clusterCount;
      this.clusterShift = clusterShift;
      this.bytesShift = bytesShift;
      this.firstCluster = firstCluster;
      this.fileLength = fileLength;
      this.noFatChain = noFatChain;
    }
  }

  /**
   * Only static members; no instances are made.
   */
  private UsbMassStorageReader() {
  }

  /**
   * Opens the device, finds and claims a Bulk-Only mass storage interface, and returns a data
   * source that owns the connection from then on. Any failure after openDevice closes the
   * connection before the exception propagates, so the caller gets either a working source or an
   * exception, never a half-open connection.
   */
  static MediaDataSource openMediaDataSource(
      UsbManager usbManager, UsbDevice device, FileSpec spec) throws Exception {
    if (usbManager == null || device == null || spec == null) {
      throw new IOException("Source USB indisponible");
    }
    // A null here means Android gave no connection, so there is nothing to release yet.
    final UsbDeviceConnection connection = usbManager.openDevice(device);
    if (connection == null) {
      throw new IOException("Autorisation USB absente ou périphérique fermé");
    }
    UsbInterface storageInterface = null;
    UsbEndpoint in = null;
    UsbEndpoint out = null;
    boolean claimed = false;
    try {
      // Takes the first mass storage interface with protocol 0x50 (Bulk-Only) that has both a bulk
      // IN and a bulk OUT endpoint. If an interface lists several endpoints of one direction, the
      // last one seen wins.
      for (int i = 0; i < device.getInterfaceCount(); i++) {
        final UsbInterface candidate = device.getInterface(i);
        if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE
            || candidate.getInterfaceProtocol() != 0x50) {
          continue;
        }
        UsbEndpoint nextIn = null;
        UsbEndpoint nextOut = null;
        for (int e = 0; e < candidate.getEndpointCount(); e++) {
          final UsbEndpoint endpoint = candidate.getEndpoint(e);
          if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
            continue;
          }
          if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            nextIn = endpoint;
          } else {
            nextOut = endpoint;
          }
        }
        if (nextIn != null && nextOut != null) {
          storageInterface = candidate;
          in = nextIn;
          out = nextOut;
          break;
        }
      }
      // force=true asks Android to detach any kernel driver bound to the interface before claiming
      // it.
      if (storageInterface == null || !connection.claimInterface(storageInterface, true)) {
        throw new IOException("Interface USB MSC indisponible");
      }
      // Set only after a successful claim, so the catch below releases only an interface that was
      // actually claimed.
      claimed = true;
      // From here the connection and claimed interface belong to the data source, and its close
      // releases both. If its constructor rejects the spec with IOException, the catch below
      // cleans up.
      return new ExfatMediaDataSource(connection, storageInterface, in, out, spec);
    } catch (Exception e) {
      if (claimed) {
        try {
          connection.releaseInterface(storageInterface);
        } catch (Exception ignored) {
        }
      }
      connection.close();
      throw e;
    }
  }

  /**
   * Builds a human-readable diagnostic of every mass storage interface and LUN. Errors for one LUN
   * go into the report instead of propagating, and a transport-level error stops the remaining
   * LUNs of that interface. The method opens its own connection and always closes it in the outer
   * finally.
   */
  static String probe(UsbManager usbManager, UsbDevice device) {
    final StringBuilder report = new StringBuilder();
    report.append("Périphérique : ").append(device.getDeviceName()).append('\n');
    report
        .append(String.format(
            Locale.ROOT,
            "VID/PID : %04X:%04X\n",
            device.getVendorId(),
            device.getProductId()));

    final UsbDeviceConnection connection = usbManager.openDevice(device);
    if (connection == null) {
      report.append("ÉCHEC : Android n'a pas ouvert le périphérique USB.\n");
      return report.toString();
    }
    try {
      // Records whether any class-8 interface exists at all, even one later skipped as unusable,
      // so the final "none" line shows up only for devices with no mass storage interface.
      boolean found = false;
      for (int i = 0; i < device.getInterfaceCount(); i++) {
        final UsbInterface usbInterface = device.getInterface(i);
        if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_MASS_STORAGE) {
          continue;
        }
        found = true;
        report
            .append("\nInterface MSC #")
            .append(i)
            .append(" — sous-classe ")
            .append(usbInterface.getInterfaceSubclass())
            .append(" — protocole 0x")
            .append(Integer.toHexString(usbInterface.getInterfaceProtocol()))
            .append('\n');
        // Interfaces that are not Bulk-Only are reported but never claimed.
        if (usbInterface.getInterfaceProtocol() != 0x50) {
          report.append("Protocole non BOT : non pris en charge.\n");
          continue;
        }

        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
          final UsbEndpoint endpoint = usbInterface.getEndpoint(e);
          if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
            continue;
          }
          if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            in = endpoint;
          } else {
            out = endpoint;
          }
        }
        if (in == null || out == null) {
          report.append("Endpoints Bulk IN/OUT incomplets.\n");
          continue;
        }
        // A failed claim skips only this interface; the others are still tried.
        if (!connection.claimInterface(usbInterface, true)) {
          report.append("ÉCHEC : impossible de réserver l'interface MSC.\n");
          continue;
        }
        try {
          int maxLun = 0;
          // Requête de classe BOT "Get Max LUN".
          final byte[] response = new byte[1];
          // Bulk-Only "Get Max LUN": 0xA1 is device-to-host, class, interface recipient; 0xFE is
          // the request, and wIndex is the interface number. Any reply other than exactly one byte
          // leaves maxLun at 0, so only LUN 0 is probed. The value is capped at 15, the highest
          // LUN the 4-bit CBW LUN field can carry.
          final int size = connection.controlTransfer(
              0xA1, 0xFE, 0, usbInterface.getId(), response, 1, TIMEOUT_MS);
          if (size == 1) {
            maxLun = Math.min(15, response[0] & 0xFF);
          }
          report.append("LUN annoncés : 0 à ").append(maxLun).append('\n');

          for (int lun = 0; lun <= maxLun; lun++) {
            try {
              report.append("\nLUN ").append(lun).append(" : ");
              // INQUIRY with 36 bytes of standard data. The vendor is bytes 8–15 and the product
              // bytes 16–31, both space-padded, hence the trim.
              final byte[] inquiry = command(
                  connection, in, out, lun,
                  new byte[] {0x12, 0, 0, 0, 36, 0},
                  36, true);
              final String vendor = ascii(inquiry, 8, 8).trim();
              final String product = ascii(inquiry, 16, 16).trim();
              report.append(vendor).append(' ').append(product).append('\n');

              // READ CAPACITY(10) returns a big-endian last LBA and then the block length. A last
              // LBA of 0xFFFFFFFF means the capacity does not fit, so READ CAPACITY(16) (service
              // action 0x10, 32-byte allocation) is sent instead; it gives an 8-byte last LBA
              // followed by a 4-byte block length.
              final byte[] capacity10 = command(
                  connection, in, out, lun,
                  new byte[] {0x25, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                  8, true);
              long lastLba = be32(capacity10, 0);
              long blockSize = be32(capacity10, 4);
              if (lastLba == 0xFFFFFFFFL) {
                final byte[] capacity16 = command(
                    connection, in, out, lun,
                    new byte[] {
                        (byte) 0x9E, 0x10, 0, 0, 0, 0, 0, 0, 0, 0,
                        0, 0, 0, 32, 0, 0
                    },
                    32,
                    true);
                lastLba = be64(capacity16, 0);
                blockSize = be32(capacity16, 8);
              }
              // The last LBA is inclusive: a last LBA of 999 gives 1000 sectors, and 1000 × 512 =
              // 512000 bytes.
              final long blocks = lastLba + 1;
              report
                  .append("  Capacité SCSI : ")
                  .append(blocks)
                  .append(" secteurs × ")
                  .append(blockSize)
                  .append(" octets = ")
                  .append(blocks * blockSize)
                  .append(" octets\n");

              // continue moves to the next LUN; capacity is still reported, but sector 0 is not
              // read.
              if (blockSize != SECTOR_BYTES) {
                report.append(
                    "  Analyse MBR/exFAT ignorée : taille de secteur différente de 512 octets.\n");
                continue;
              }
              // Bytes 510–511 hold the boot signature. They are printed, not checked, so partition
              // parsing runs whatever they contain.
              final byte[] sectorZero = readSector(connection, in, out, lun, 0);
              report
                  .append("  Secteur 0 : signature ")
                  .append(hex(sectorZero[510]))
                  .append(hex(sectorZero[511]))
                  .append('\n');
              inspectPartitionTable(report, connection, in, out, lun, sectorZero, blocks);
            } catch (Exception lunException) {
              // Exceptions without a message are reported by class name, so the startsWith test
              // below never sees null.
              final String lunMessage = lunException.getMessage() == null
                  ? lunException.getClass().getSimpleName()
                  : lunException.getMessage();
              report.append("ERREUR : ").append(lunMessage).append('\n');
              // This test depends on the exact message prefixes built in transferOut and
              // transferIn; changing those texts changes which errors stop the loop.
              if (lunMessage.startsWith("Bulk IN") || lunMessage.startsWith("Bulk OUT")) {
                // L'état protocolaire du transport est inconnu : ne pas le
                // réutiliser pour les autres LUN.
                report.append("Arrêt des autres LUN : transport USB à resynchroniser.\n");
                break;
              }
            }
          }
        } finally {
          // Runs even when a LUN failed, so the next interface can be claimed. The connection
          // itself is closed only once, by the outer finally.
          connection.releaseInterface(usbInterface);
        }
      }
      if (!found) {
        report.append("Aucune interface USB MSC classe 8.\n");
      }
      return report.toString();
    } finally {
      connection.close();
    }
  }

  /**
   * Reads the four primary MBR entries at 446 + 16·i, each with the type at +4, the first LBA at
   * +8 and the sector count at +12, all little-endian. For example, the third entry (i = 2) starts
   * at 478 with its type byte at 482. Non-empty entries are checked for exFAT, and a protective
   * entry switches to GPT parsing after the loop.
   */
  private static void inspectPartitionTable(
      StringBuilder report,
      UsbDeviceConnection connection,
      UsbEndpoint in,
      UsbEndpoint out,
      int lun,
      byte[] mbr,
      long blocks) throws Exception {
    boolean protectiveGpt = false;
    int found = 0;
    for (int i = 0; i < 4; i++) {
      final int offset = 446 + 16 * i;
      final int type = mbr[offset + 4] & 0xFF;
      final long firstLba = le32(mbr, offset + 8);
      final long sectors = le32(mbr, offset + 12);
      // The 0xEE entry is still counted and passed to inspectExfatAt like any other non-empty
      // entry; the GPT walk happens after the loop.
      if (type == 0xEE) {
        protectiveGpt = true;
      }
      if (type == 0 || sectors <= 0L) {
        continue;
      }
      found++;
      report
          .append("  Partition MBR ")
          .append(i + 1)
          .append(" : type 0x")
          .append(String.format(Locale.ROOT, "%02X", type))
          .append(", début LBA ")
          .append(firstLba)
          .append(", taille ")
          .append(sectors)
          .append(" secteurs\n");
      inspectExfatAt(report, connection, in, out, lun, firstLba, sectors, blocks, "MBR " + (i + 1));
    }
    if (protectiveGpt) {
      report.append("  Table GPT protectrice détectée.\n");
      // The GPT header sits at LBA 1 with "EFI PART" at byte 0, the entry array LBA at 72 (8
      // bytes), the entry count at 80 and the entry size at 84. The count is capped at 128
      // entries.
      final byte[] gpt = readSector(connection, in, out, lun, 1);
      if (!ascii(gpt, 0, 8).equals("EFI PART")) {
        report.append("  Signature GPT invalide ou absente.\n");
        return;
      }
      final long entriesLba = le64(gpt, 72);
      final long entryCount = Math.min(128L, le32(gpt, 80));
      final long entryBytes = le32(gpt, 84);
      report
          .append("  GPT : entrées à LBA ")
          .append(entriesLba)
          .append(", nombre ")
          .append(entryCount)
          .append(", taille entrée ")
          .append(entryBytes)
          .append(" octets\n");
      // Entry sizes from 128 to 512 bytes let at least one entry fit per sector, so
      // entriesPerSector is never 0 in the divisions below.
      if (entryBytes < 128L || entryBytes > SECTOR_BYTES
          || entriesLba >= blocks) {
        report.append("  Paramètres GPT hors limites : analyse ignorée.\n");
        return;
      }
      // With 128-byte entries, 4 fit per sector, so entry i = 5 is read from sector entriesLba + 1
      // at offset 128. The sector is read again for every entry, so each table sector is fetched
      // up to entriesPerSector times.
      final int entriesPerSector = (int) (SECTOR_BYTES / entryBytes);
      for (int i = 0; i < entryCount; i++) {
        final long sector = entriesLba + (i / entriesPerSector);
        if (sector >= blocks) {
          break;
        }
        final byte[] table = readSector(connection, in, out, lun, sector);
        final int offset = (int) ((i % entriesPerSector) * entryBytes);
        // An all-zero 16-byte partition type GUID marks an unused slot.
        if (allZero(table, offset, 16)) {
          continue;
        }
        // Entry bytes 32 and 40 hold the first and last LBA. The last is inclusive, so the sector
        // count is last − first + 1.
        final long firstLba = le64(table, offset + 32);
        final long lastLba = le64(table, offset + 40);
        if (lastLba < firstLba || firstLba >= blocks) {
          continue;
        }
        final long sectors = lastLba - firstLba + 1;
        report
            .append("  Partition GPT ")
            .append(i + 1)
            .append(" : début LBA ")
            .append(firstLba)
            .append(", taille ")
            .append(sectors)
            .append(" secteurs\n");
        inspectExfatAt(
            report, connection, in, out, lun, firstLba, sectors, blocks, "GPT " + (i + 1));
      }
      // Once the GPT path is taken, the "no classic MBR partition" line is never printed.
      return;
    }
    if (found == 0) {
      report.append("  Aucune partition MBR classique détectée.\n");
    }
  }

  /**
   * Checks that the partition lies inside the LUN, reads its first sector as an exFAT boot sector,
   * reports its geometry and the backup boot region, and starts the directory scan only when that
   * geometry passes the checks at the end. start is an absolute LBA, and partitionSectors must not
   * run past blocks.
   */
  private static void inspectExfatAt(
      StringBuilder report,
      UsbDeviceConnection connection,
      UsbEndpoint in,
      UsbEndpoint out,
      int lun,
      long start,
      long partitionSectors,
      long blocks,
      String label) throws Exception {
    if (start < 0L || start >= blocks || partitionSectors <= 0L
        || partitionSectors > blocks - start) {
      report.append("    ").append(label).append(" : limites incohérentes, lecture ignorée.\n");
      return;
    }
    final byte[] boot = readSector(connection, in, out, lun, start);
    final String oem = ascii(boot, 3, 8);
    // The OEM name at bytes 3–10 must be "EXFAT" followed by three spaces. In the report, spaces
    // become dots so the padding can be seen.
    if (!"EXFAT   ".equals(oem)) {
      report
          .append("    ")
          .append(label)
          .append(" : système de fichiers non identifié comme exFAT (octets 3–10 : ")
          .append(oem.replace(' ', '.'))
          .append(").\n");
      return;
    }
    // Boot sector fields: VolumeLength at 72, FatOffset 80, FatLength 84, ClusterHeapOffset 88,
    // ClusterCount 92, root cluster 96, the two shifts at 108–109 and the FAT count at 110. All
    // offsets and lengths are in sectors relative to the partition start.
    final long volumeSectors = le64(boot, 72);
    final int bytesPerSectorShift = boot[108] & 0xFF;
    final int sectorsPerClusterShift = boot[109] & 0xFF;
    final int fatCount = boot[110] & 0xFF;
    // −1 marks a shift too large to apply. It is printed as-is, and because bytesPerSector then
    // differs from 512, the scan condition below is never met.
    final long bytesPerSector = bytesPerSectorShift <= 12
        ? 1L << bytesPerSectorShift
        : -1L;
    final long clusterBytes = (bytesPerSectorShift + sectorsPerClusterShift) < 63
        ? (1L << (bytesPerSectorShift + sectorsPerClusterShift))
        : -1L;
    final long fatOffset = le32(boot, 80);
    final long fatLength = le32(boot, 84);
    final long heapOffset = le32(boot, 88);
    final long clusterCount = le32(boot, 92);
    final long firstRootCluster = le32(boot, 96);
    report
        .append("    ")
        .append(label)
        .append(" : exFAT détecté\n")
        .append("      VolumeLength : ")
        .append(volumeSectors)
        .append(" secteurs logiques\n")
        .append("      Taille secteur : ")
        .append(bytesPerSector)
        .append(" octets ; cluster : ")
        .append(clusterBytes)
        .append(" octets\n")
        .append("      FAT : offset ")
        .append(fatOffset)
        .append(", longueur ")
        .append(fatLength)
        .append(" ; nombre FAT ")
        .append(fatCount)
        .append('\n')
        .append("      Cluster heap : offset ")
        .append(heapOffset)
        .append(", clusters ")
        .append(clusterCount)
        .append(" ; cluster racine ")
        .append(firstRootCluster)
        .append('\n')
        .append("      Partition : ")
        .append(partitionSectors)
        .append(" secteurs ; capacité LUN restante : ")
        .append(blocks - start)
        .append(" secteurs\n");

    // These mismatches are only warnings; the scan decision below does not depend on them.
    if (volumeSectors > partitionSectors) {
      report
          .append("      ATTENTION : le volume annonce ")
          .append(volumeSectors - partitionSectors)
          .append(" secteurs de plus que la partition.\n");
    }
    if (volumeSectors > blocks - start) {
      report
          .append("      ATTENTION : le volume dépasse la capacité SCSI disponible de ")
          .append(volumeSectors - (blocks - start))
          .append(" secteurs.\n");
    }
    if (bytesPerSector != SECTOR_BYTES) {
      report.append("      NOTE : taille de secteur exFAT différente de 512 octets.\n");
    }

    // Région "main boot" et région de secours doivent être identiques dans les
    // volumes sains ; une incohérence signale une corruption de métadonnées.
    final long backupBoot = start + 12;
    // The backup boot region starts 12 sectors after the main one. Only its OEM name and
    // VolumeLength are compared against the main copy.
    if (backupBoot < blocks) {
      final byte[] backup = readSector(connection, in, out, lun, backupBoot);
      final boolean backupExfat = "EXFAT   ".equals(ascii(backup, 3, 8));
      report
          .append("      Région de démarrage de secours (LBA ")
          .append(backupBoot)
          .append(") : ")
          .append(backupExfat ? "signature exFAT présente" : "signature exFAT absente")
          .append('\n');
      if (backupExfat) {
        report
            .append("      VolumeLength secours : ")
            .append(le64(backup, 72))
            .append(" secteurs")
            .append(le64(backup, 72) == volumeSectors ? " (identique)" : " (différent)")
            .append('\n');
      }
    }

    // Les offsets et tailles d'une structure exFAT proviennent du disque : ils
    // doivent être validés avant toute lecture secteur par secteur.
    if (bytesPerSector == SECTOR_BYTES
        && sectorsPerClusterShift <= 16
        && bytesPerSectorShift + sectorsPerClusterShift < 31
        && firstRootCluster >= 2
        && firstRootCluster < clusterCount + 2
        && fatOffset < volumeSectors
        && heapOffset < volumeSectors) {
      // Reached only with 512-byte sectors, a cluster shift of at most 16, a root cluster in
      // 2..clusterCount+1 (cluster numbers start at 2), and FAT and heap offsets inside the
      // volume. fatLength is not checked here; scanExfatDirectory bounds every FAT read against
      // it.
      scanExfatRoot(
          report,
          connection,
          in,
          out,
          lun,
          start,
          blocks,
          volumeSectors,
          fatOffset,
          fatLength,
          heapOffset,
          clusterCount,
          firstRootCluster,
          sectorsPerClusterShift,
          bytesPerSectorShift);
    } else {
      report.append("      Analyse du répertoire racine ignorée : géométrie exFAT non sûre.\n");
    }
  }

  /**
   * Rejects clusters over 1 MiB, so one cluster read stays bounded, then scans from the root and
   * prints totals. With shifts of 9 and 6 a cluster is 512 × 64 = 32768 bytes.
   */
  private static void scanExfatRoot(
      StringBuilder report,
      UsbDeviceConnection connection,
      UsbEndpoint in,
      UsbEndpoint out,
      int lun,
      long partitionStart,
      long blocks,
      long volumeSectors,
      long fatOffset,
      long fatLength,
      long heapOffset,
      long clusterCount,
      long firstRootCluster,
      int sectorsPerClusterShift,
      int bytesPerSectorShift) throws Exception {
    final long sectorsPerCluster = 1L << sectorsPerClusterShift;
    final long clusterBytes = (1L << bytesPerSectorShift) * sectorsPerCluster;
    if (clusterBytes > 1024 * 1024 || sectorsPerCluster > 2048) {
      report.append("      Répertoire racine non lu : cluster supérieur à 1 Mio.\n");
      return;
    }
    report.append("      Exploration récursive des dossiers (lecture seule) :\n");
    // Shared by every recursive call: [0] counts clusters read, [1] entries parsed, [2] lines
    // printed.
    final int[] counters = {0, 0, 0};
    // The root has no recorded length, so 0 is passed and the cluster cap alone limits it.
    // contiguous=false makes its chain follow the FAT.
    scanExfatDirectory(report, connection, in, out, lun, partitionStart, blocks,
        volumeSectors, fatOffset, fatLength, heapOffset, clusterCount,
        firstRootCluster, 0L, 0, false, sectorsPerClusterShift,
        bytesPerSectorShift, "/", counters);
    report
        .append("        Bilan : ")
        .append(counters[1])
        .append(" entrée(s) examinée(s), ")
        .append(counters[0])
        .append(" cluster(s) lu(s), ")
        .append(counters[2])
        .append(" ligne(s) affichée(s).\n");
    if (counters[1] >= MAX_TOTAL_ENTRIES) {
      report.append("        Limite globale d'entrées atteinte.\n");
    }
    if (counters[0] >= MAX_TOTAL_CLUSTERS) {
      report.append("        Limite globale de clusters atteinte.\n");
    }
  }

  /**
   * Follows one directory's cluster chain, reads those clusters into memory, parses the file entry
   * sets into report lines, and then recurses into subdirectories. It stops early whenever the
   * depth or a global counter limit is reached. Clusters are read only after the whole chain has
   * been collected, so a broken link shortens the listing instead of failing it.
   */
  private static void scanExfatDirectory(
      StringBuilder report,
      UsbDeviceConnection connection,
      UsbEndpoint in,
      UsbEndpoint out,
      int lun,
      long partitionStart,
      long blocks,
      long volumeSectors,
      long fatOffset,
      long fatLength,
      long heapOffset,
      long clusterCount,
      long firstCluster,
      long directoryLength,
      int depth,
      boolean contiguous,
      int sectorsPerClusterShift,
      int bytesPerSectorShift,
      String path,
      int[] counters) throws Exception {
    if (depth > MAX_DEPTH || counters[0] >= MAX_TOTAL_CLUSTERS
        || counters[1] >= MAX_TOTAL_ENTRIES) {
      return;
    }
    final long sectorsPerCluster = 1L << sectorsPerClusterShift;
    final long clusterBytes = (1L << bytesPerSectorShift) * sectorsPerCluster;
    // The length is rounded up to whole clusters: 40000 bytes with 32768-byte clusters gives 39999
    // / 32768 + 1 = 2. A length of 0 falls back to the per-directory cap, and the result is always
    // at least 1.
    final long expectedClusters = directoryLength > 0
        ? ((directoryLength - 1) / clusterBytes) + 1
        : MAX_CLUSTERS_PER_DIRECTORY;
    final int maxClusters = (int) Math.max(
        1L, Math.min(MAX_CLUSTERS_PER_DIRECTORY, expectedClusters));

    final ArrayList<Long> chain = new ArrayList<>();
    long cluster = firstCluster;
    for (int i = 0; i < maxClusters && counters[0] < MAX_TOTAL_CLUSTERS; i++) {
      // Stops on a cluster number outside 2..clusterCount+1 or one already in the chain, so a FAT
      // cycle ends the walk. contains is linear, but the chain holds at most 64 entries.
      if (cluster < 2 || cluster >= clusterCount + 2 || chain.contains(cluster)) {
        break;
      }
      chain.add(cluster);
      // For NoFatChain data the clusters follow each other with no FAT read; the next iteration's
      // range check bounds the increment.
      if (contiguous) {
        cluster++;
        continue;
      }
      // Each FAT entry is 4 bytes: cluster 300 is at byte 1200, which is FAT sector 2 at offset
      // 176.
      final long fatEntryOffset = cluster * 4;
      final long fatSectorOffset = fatEntryOffset / SECTOR_BYTES;
      if (fatSectorOffset >= fatLength) {
        break;
      }
      final long fatLba = partitionStart + fatOffset + fatSectorOffset;
      // The FAT sector must lie inside both the volume and the LUN before it is read.
      if (fatLba < partitionStart || fatLba >= partitionStart + volumeSectors) {
        break;
      }
      if (fatLba >= blocks) {
        break;
      }
      final byte[] fatSector = readSector(connection, in, out, lun, fatLba);
      final long next = le32(fatSector, (int) (fatEntryOffset % SECTOR_BYTES));
      // End of chain (≥ 0xFFFFFFF8), a bad-cluster mark (0xFFFFFFF7) or 0 stops the walk; the
      // current cluster is already in the chain.
      if (next >= 0xFFFFFFF8L || next == 0 || next == 0xFFFFFFF7L) {
        break;
      }
      cluster = next;
    }
    if (chain.isEmpty()) {
      return;
    }

    // Directory data is capped at 32 MiB. The buffer starts at no more than 1 MiB and grows as
    // clusters are added.
    final int maxBytes = (int) Math.min(32L * 1024 * 1024, chain.size() * clusterBytes);
    final ByteArrayOutputStream content = new ByteArrayOutputStream(
        Math.min(maxBytes, 1024 * 1024));
    for (long candidate : chain) {
      if (counters[0] >= MAX_TOTAL_CLUSTERS) {
        break;
      }
      // The heap starts at cluster 2: with heapOffset 2048 and 64 sectors per cluster, cluster 5
      // starts at 2048 + 3 × 64 = 2240 sectors into the partition.
      final long clusterRelativeSector = heapOffset + ((candidate - 2) * sectorsPerCluster);
      final long clusterLba = partitionStart + clusterRelativeSector;
      // Rejects a cluster that is not wholly inside the volume and the LUN. Clusters already
      // copied are still parsed after the break.
      if (clusterRelativeSector < 0
          || clusterRelativeSector + sectorsPerCluster > volumeSectors
          || clusterLba < partitionStart
          || clusterLba + sectorsPerCluster > blocks
          || clusterLba + sectorsPerCluster > partitionStart + volumeSectors) {
        report.append("        ").append(path).append(" : cluster hors limites, arrêt sécurisé.\n");
        break;
      }
      // Limits the read to the remaining byte budget. The integer division in the loop means a
      // partial sector is never requested.
      final int wanted = (int) Math.min(clusterBytes, maxBytes - content.size());
      int copied = 0;
      while (copied < wanted) {
        final int sectors = Math.min(MAX_READ_BATCH_SECTORS, (wanted - copied) / SECTOR_BYTES);
        if (sectors <= 0) {
          break;
        }
        final byte[] block = readBlocks(
            connection, in, out, lun, clusterLba + (copied / SECTOR_BYTES), sectors);
        content.write(block, 0, block.length);
        copied += block.length;
      }
      // Counts the cluster once, even when the budget cut it short.
      counters[0]++;
      if (content.size() >= maxBytes) {
        break;
      }
    }
    final byte[] directory = content.toByteArray();

    final ArrayList<ExfatEntry> children = new ArrayList<>();
    int offset = 0;
    // Walks 32-byte directory entries; type 0x00 ends the directory.
    while (offset + 32 <= directory.length) {
      final int entryType = directory[offset] & 0xFF;
      if (entryType == 0x00) {
        break;
      }
      // A 0x85 file entry starts a set of 1 + secondaryCount entries. At least a stream extension
      // and one name entry are required, and the whole set must fit in the buffer; otherwise only
      // this one slot is skipped.
      if (entryType == 0x85) {
        final int secondaryCount = directory[offset + 1] & 0xFF;
        final int totalEntries = secondaryCount + 1;
        if (secondaryCount < 2 || offset + totalEntries * 32 > directory.length) {
          offset += 32;
          continue;
        }
        // Attributes are at byte 4. The two timestamp halves at 12 and 14 are the time word and
        // the date word.
        final int attributes = le16(directory, offset + 4);
        final long modifiedTimestamp = exfatTimestampToMillis(
            le16(directory, offset + 12), le16(directory, offset + 14));
        StringBuilder name = new StringBuilder();
        int declaredNameLength = 0;
        int streamFlags = 0;
        long firstDataCluster = 0;
        long dataLength = 0;
        // 0xC0 is the stream extension: flags at 1, name length at 3, first cluster at 20, data
        // length at 24. 0xC1 is a name entry with up to 15 UTF-16 units from byte 2, ending at a
        // zero unit. Other secondary types are ignored but still consumed as part of the set.
        for (int secondary = 1; secondary < totalEntries; secondary++) {
          final int secondaryOffset = offset + secondary * 32;
          final int secondaryType = directory[secondaryOffset] & 0xFF;
          if (secondaryType == 0xC0) {
            streamFlags = directory[secondaryOffset + 1] & 0xFF;
            declaredNameLength = directory[secondaryOffset + 3] & 0xFF;
            firstDataCluster = le32(directory, secondaryOffset + 20);
            dataLength = le64(directory, secondaryOffset + 24);
          } else if (secondaryType == 0xC1) {
            for (int c = 0; c < 15; c++) {
              final int codePoint = le16(directory, secondaryOffset + 2 + (c * 2));
              if (codePoint == 0) {
                break;
              }
              name.append((char) codePoint);
            }
          }
        }
        // Drops any UTF-16 units beyond the name length declared in the stream extension.
        if (declaredNameLength > 0 && name.length() > declaredNameLength) {
          name.setLength(declaredNameLength);
        }
        // Sets that produce no name are neither counted nor listed.
        if (name.length() > 0) {
          counters[1]++;
          final ExfatEntry entry = new ExfatEntry();
          entry.name = name.toString();
          // Attribute bit 0x10 marks a directory; stream flag bit 0x02 means the clusters are
          // contiguous and the FAT is not used.
          entry.directory = (attributes & 0x10) != 0;
          entry.noFatChain = (streamFlags & 0x02) != 0;
          entry.firstCluster = firstDataCluster;
          entry.dataLength = dataLength;
          entry.modifiedAt = modifiedTimestamp;
          final String childPath = ("/".equals(path) ? "" : path) + "/" + entry.name;
          // Past the display limit, entries are still counted and directories are still entered;
          // only their report lines are dropped.
          if (counters[2] < MAX_DISPLAYED_ENTRIES) {
            report
                .append("        ")
                .append(entry.directory ? "[DOSSIER] " : "[FICHIER] ")
                .append(childPath);
            // USB_META lists the geometry in FileSpec constructor order from partitionStart to
            // firstCluster, followed by noFatChain as 0 or 1. The lun and byte length are not in
            // the bracket; the length appears earlier on the line.
            if (!entry.directory) {
              report
                  .append(" — ")
                  .append(dataLength)
                  .append(" octets [")
                  .append(classifyMedia(entry.name))
                  .append("] [DATE_MS=")
                  .append(entry.modifiedAt)
                  .append("] [USB_META=")
                  .append(partitionStart)
                  .append(',')
                  .append(volumeSectors)
                  .append(',')
                  .append(fatOffset)
                  .append(',')
                  .append(fatLength)
                  .append(',')
                  .append(heapOffset)
                  .append(',')
                  .append(clusterCount)
                  .append(',')
                  .append(sectorsPerClusterShift)
                  .append(',')
                  .append(bytesPerSectorShift)
                  .append(',')
                  .append(firstDataCluster)
                  .append(',')
                  .append(entry.noFatChain ? 1 : 0)
                  .append(']');
            }
            report.append(" (cluster ").append(firstDataCluster).append(")\n");
            counters[2]++;
          }
          // Subdirectories are entered only after this directory is fully parsed. System names are
          // still listed but never entered.
          if (entry.directory && !isSystemDirectory(entry.name) && depth < MAX_DEPTH) {
            children.add(entry);
          }
        }
        // Skips the whole entry set, secondaries included.
        offset += totalEntries * 32;
      } else {
        offset += 32;
      }
      if (counters[1] >= MAX_TOTAL_ENTRIES || counters[0] >= MAX_TOTAL_CLUSTERS) {
        break;
      }
    }
    // Recurses in listing order. Each child's stream length limits its cluster count, and its
    // NoFatChain flag selects the contiguous walk.
    for (ExfatEntry child : children) {
      if (counters[1] >= MAX_TOTAL_ENTRIES || counters[0] >= MAX_TOTAL_CLUSTERS) {
        break;
      }
      final String childPath = ("/".equals(path) ? "" : path) + "/" + child.name;
      scanExfatDirectory(report, connection, in, out, lun, partitionStart, blocks,
          volumeSectors, fatOffset, fatLength, heapOffset, clusterCount,
          child.firstCluster, child.dataLength, depth + 1, child.noFatChain,
          sectorsPerClusterShift, bytesPerSectorShift, childPath, counters);
    }
  }

  /**
   * Decodes the two exFAT timestamp words. The first packs the hour in bits 11–15, the minute in
   * bits 5–10 and a two-second count in bits 0–4; the second packs the year offset from 1980 in
   * bits 9–15, the month in 5–8 and the day in 0–4. For example, 0x6C2A decodes to hour 13, minute
   * 33 and 10 × 2 = 20 seconds. Out-of-range fields give 0.
   */
  private static long exfatTimestampToMillis(int time, int date) {
    final int year = 1980 + ((date >>> 9) & 0x7F);
    final int month = (date >>> 5) & 0x0F;
    final int day = date & 0x1F;
    final int hour = (time >>> 11) & 0x1F;
    final int minute = (time >>> 5) & 0x3F;
    final int second = (time & 0x1F) * 2;
    if (month < 1 || month > 12 || day < 1 || day > 31
        || hour > 23 || minute > 59 || second > 59) {
      return 0;
    }
    // Uses the default time zone. clear() removes the current time, so unset fields stay zero.
    // Non-lenient mode makes getTimeInMillis throw for a day that does not exist in that month,
    // which is returned as 0.
    final Calendar calendar = Calendar.getInstance();
    calendar.clear();
    calendar.setLenient(false);
    try {
      calendar.set(year, month - 1, day, hour, minute, second);
      return calendar.getTimeInMillis();
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Case-insensitive: any name starting with a dot matches, and the other names must match
   * exactly.
   */
  private static boolean isSystemDirectory(String name) {
    final String lower = name.toLowerCase(Locale.ROOT);
    return lower.startsWith(".")
        || lower.equals("android")
        || lower.equals("fseventsd")
        || lower.equals("$trash$");
  }

  /**
   * Takes the lower-cased text from the last dot on, wraps it in spaces and looks it up in
   * space-delimited lists, so only whole extensions match: ".mp" does not match ".mp4". A name
   * with no dot gives an empty extension; the two-space search string is in no list, so the result
   * is "AUTRE". The lists are checked in order, and the first match wins.
   */
  private static String classifyMedia(String name) {
    final String lower = name.toLowerCase(Locale.ROOT);
    final int dot = lower.lastIndexOf('.');
    final String ext = dot >= 0 ? lower.substring(dot) : "";
    if (" .crm .braw .r3d .ari .arx .rmf .cin .dpx .cine .siv .krw .nev "
        .contains(" " + ext + " ")) {
      return "RAW";
    }
    if ((" .3fr .arw .bay .cap .cr2 .cr3 .crw .dcr .dcs .dng .drf .eip .erf .fff "
        + ".gpr .iiq .k25 .kdc .mef .mos .mrw .nef .nrw .obm .orf .pef .ptx .pxn "
        + ".raf .raw .rw2 .rwl .sr2 .srf .srw .x3f ").contains(" " + ext + " ")) {
      return "RAW";
    }
    if (" .mov .mxf .mts .m2ts .avi .mp4 .m4v .mpg .mpeg .mp2 .3gp "
        .contains(" " + ext + " ")) {
      return "VIDÉO";
    }
    if (" .jpg .jpeg .png .tif .tiff .heic .heif ".contains(" " + ext + " ")) {
      return "PHOTO";
    }
    return "AUTRE";
  }

  /**
   * One parsed file entry set, used only during the probe scan to print lines and to pick
   * subdirectories.
   */
  private static final class ExfatEntry {
    String name;
    boolean directory;
    boolean noFatChain;
    long firstCluster;
    long dataLength;
    // Horodatage de dernière modification exFAT, en millisecondes epoch
    // (interprété dans le fuseau local).
    long modifiedAt;
  }

  /**
   * Builds a READ(10) CDB with a big-endian LBA in bytes 2–5 and the block count in bytes 7–8. LBA
   * 0x01020304 with 32 blocks gives bytes 01 02 03 04 and 00 20. The range check keeps the last
   * block addressable in 32 bits, and the 32-block cap keeps each request at 16 KiB.
   */
  private static byte[] readBlocks(
      UsbDeviceConnection connection,
      UsbEndpoint in,
      UsbEndpoint out,
      int lun,
      long lba,
      int count) throws Exception {
    if (count < 1 || count > MAX_READ_BATCH_SECTORS
        || lba < 0 || lba > 0xFFFFFFFFL
        || lba + count > 0x100000000L) {
      throw new Exception("Plage READ(10) hors limites");
    }
    final byte[] cdb = new byte[10];
    cdb[0] = 0x28; // READ(10)
    cdb[2] = (byte) (lba >>> 24);
    cdb[3] = (byte) (lba >>> 16);
    cdb[4] = (byte) (lba >>> 8);
    cdb[5] = (byte) lba;
    cdb[7] = (byte) (count >>> 8);
    cdb[8] = (byte) count;
    return command(connection, in, out, lun, cdb, count * SECTOR_BYTES, true);
  }

  /**
   * Little-endian unsigned 16-bit value; the result is always 0..65535.
   */
  private static int le16(byte[] data, int offset) {
    return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
  }

  /**
   * Same CDB layout as readBlocks with a count of 1. It always expects a 512-byte data phase,
   * whatever block size the device reported.
   */
  private static byte[] readSector(
      UsbDeviceConnection connection,
      UsbEndpoint in,
      UsbEndpoint out,
      int lun,
      long lba) throws Exception {
    if (lba < 0 || lba > 0xFFFFFFFFL) {
      throw new Exception("LBA hors portée READ(10): " + lba);
    }
    final byte[] cdb = new byte[10];
    cdb[0] = 0x28; // READ(10)
    cdb[2] = (byte) (lba >>> 24);
    cdb[3] = (byte) (lba >>> 16);
    cdb[4] = (byte) (lba >>> 8);
    cdb[5] = (byte) lba;
    cdb[8] = 1;
    return command(connection, in, out, lun, cdb, SECTOR_BYTES, true);
  }

  /**
   * A single counter shared by all connections. Each CBW gets the next value, and command rejects
   * any CSW that does not echo it.
   */
  private static final AtomicInteger TAGS = new AtomicInteger(1);

  /**
   * Runs one Bulk-Only command in the required order: CBW, optional data phase, then CSW. The CBW
   * holds the signature, tag, transfer length, direction flag (0x80 for device-to-host), LUN, CDB
   * length, and the CDB from byte 15, truncated to 16 bytes. Data is returned only when the CSW
   * matches and its status is 0.
   */
  private static byte[] command(
      UsbDeviceConnection connection,
      UsbEndpoint in,
      UsbEndpoint out,
      int lun,
      byte[] cdb,
      int dataLength,
      boolean directionIn) throws Exception {
    final int tag = TAGS.getAndIncrement();
    final byte[] cbw = new byte[31];
    putLe32(cbw, 0, 0x43425355); // USBC
    putLe32(cbw, 4, tag);
    putLe32(cbw, 8, dataLength);
    cbw[12] = (byte) (directionIn ? 0x80 : 0x00);
    cbw[13] = (byte) lun;
    cbw[14] = (byte) cdb.length;
    System.arraycopy(cdb, 0, cbw, 15, Math.min(16, cdb.length));
    transferOut(connection, out, cbw);

    // With a zero length the data phase is skipped, and the CSW is read right after the CBW.
    final byte[] data = new byte[dataLength];
    if (dataLength > 0) {
      transferIn(connection, in, data);
    }
    final byte[] csw = new byte[13];
    transferIn(connection, in, csw);
    // The CSW must carry its signature at byte 0 and this command's tag at byte 4. The residue at
    // byte 8 is not checked; a non-zero status byte at 12 throws.
    if (le32(csw, 0) != 0x53425355L || le32(csw, 4) != tag) {
      throw new Exception("CSW BOT invalide");
    }
    final int status = csw[12] & 0xFF;
    if (status != 0) {
      throw new Exception("commande SCSI refusée (status " + status + ")");
    }
    return data;
  }

  /**
   * Sends the whole buffer in one bulkTransfer. A short or failed write throws with the "Bulk OUT"
   * prefix that probe tests for.
   */
  private static void transferOut(
      UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] data) throws Exception {
    final int written = connection.bulkTransfer(endpoint, data, data.length, TIMEOUT_MS);
    if (written != data.length) {
      throw new Exception("Bulk OUT incomplet (" + written + ")");
    }
  }

  /**
   * Fills the buffer in chunks of up to 16 KiB and accepts short reads until it is full. A zero or
   * negative return throws a "Bulk IN" message showing how many bytes arrived.
   */
  private static void transferIn(
      UsbDeviceConnection connection, UsbEndpoint endpoint, byte[] target) throws Exception {
    int offset = 0;
    while (offset < target.length) {
      final int wanted = Math.min(16 * 1024, target.length - offset);
      final int read = connection.bulkTransfer(endpoint, target, offset, wanted, TIMEOUT_MS);
      if (read <= 0) {
        throw new Exception(
            "Bulk IN interrompu (" + read + ", reçu " + offset + "/" + target.length + " octets)");
      }
      offset += read;
    }
  }

  /**
   * Writes value in little-endian order; the CBW uses it for the signature, tag and length.
   */
  private static void putLe32(byte[] data, int offset, int value) {
    data[offset] = (byte) value;
    data[offset + 1] = (byte) (value >>> 8);
    data[offset + 2] = (byte) (value >>> 16);
    data[offset + 3] = (byte) (value >>> 24);
  }

  /**
   * Masking with 0xFFL keeps the result in 0..0xFFFFFFFF, so a top byte of 0x80 or more stays
   * positive and comparisons with constants like 0xFFFFFFF8L work.
   */
  private static long le32(byte[] data, int offset) {
    return (data[offset] & 0xFFL)
        | ((data[offset + 1] & 0xFFL) << 8)
        | ((data[offset + 2] & 0xFFL) << 16)
        | ((data[offset + 3] & 0xFFL) << 24);
  }

  /**
   * Combines two le32 halves. Values with the top bit set come out as negative longs.
   */
  private static long le64(byte[] data, int offset) {
    return le32(data, offset) | (le32(data, offset + 4) << 32);
  }

  /**
   * Big-endian, the byte order used in SCSI capacity replies.
   */
  private static long be32(byte[] data, int offset) {
    return ((data[offset] & 0xFFL) << 24)
        | ((data[offset + 1] & 0xFFL) << 16)
        | ((data[offset + 2] & 0xFFL) << 8)
        | (data[offset + 3] & 0xFFL);
  }

  /**
   * Joins two big-endian halves, high half first.
   */
  private static long be64(byte[] data, int offset) {
    return (be32(data, offset) << 32) | be32(data, offset + 4);
  }

  /**
   * Decodes bytes as US-ASCII, used for the fixed-width signatures and INQUIRY strings compared
   * above.
   */
  private static String ascii(byte[] data, int offset, int length) {
    return new String(data, offset, length, StandardCharsets.US_ASCII);
  }

  /**
   * Two uppercase hex digits; the mask prevents sign extension for bytes of 0x80 and above.
   */
  private static String hex(byte value) {
    return String.format(Locale.ROOT, "%02X", value & 0xFF);
  }

  /**
   * Used for GPT entries, where a zero type GUID marks a free slot.
   */
  private static boolean allZero(byte[] data, int offset, int length) {
    for (int i = offset; i < offset + length; i++) {
      if (data[i] != 0) {
        return false;
      }
    }
    return true;
  }

  /**
   * Expose un fichier exFAT comme une source MediaDataSource. Les clusters sont
   * lus à la demande, avec un cache d'un seul cluster.
   */
  private static final class ExfatMediaDataSource extends MediaDataSource {
    /**
     * This source owns the connection and claimed interface passed in by openMediaDataSource; only
     * close releases them.
     */
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    private final FileSpec spec;
    /**
     * Derived once in the constructor from the validated shifts.
     */
    private final long clusterBytes;
    private final long sectorsPerCluster;
    /**
     * Cluster numbers of the file in order: element i holds the i-th cluster. It starts with
     * firstCluster, grows only through clusterAt, and is emptied only by close.
     */
    private final ArrayList<Long> chain = new ArrayList<>();
    /**
     * Cache for one cluster, keyed by its index within the file, not by cluster number; −1 means
     * nothing is cached.
     */
    private byte[] cachedCluster;
    private long cachedClusterIndex = -1;
    private boolean closed;

    /**
     * Rejects a spec outside these limits: sector shift 9..12 (512–4096 bytes), cluster shift at
     * most 16, and a sum of at most 20, so a cluster is at most 1 MiB (e.g. 9 + 6 gives 32 KiB).
     * The IOException is caught by openMediaDataSource, which then closes the connection.
     */
    ExfatMediaDataSource(UsbDeviceConnection connection, UsbInterface usbInterface,
        UsbEndpoint in, UsbEndpoint out, FileSpec spec) throws IOException {
      this.connection = connection;
      this.usbInterface = usbInterface;
      this.in = in;
      this.out = out;
      this.spec = spec;
      if (spec.fileLength < 0
          || spec.firstCluster < 2
          || spec.firstCluster >= spec.clusterCount + 2
          || spec.clusterShift < 0
          || spec.clusterShift > 16
          || spec.bytesShift < 9
          || spec.bytesShift > 12
          || spec.clusterShift + spec.bytesShift > 20
          || spec.volumeLength <= 0
          || spec.partitionStart < 0
          || spec.fatOffset < 0
          || spec.fatLength <= 0
          || spec.heapOffset < 0) {
        throw new IOException("Métadonnées exFAT hors limites");
      }
      this.sectorsPerCluster = 1L << spec.clusterShift;
      this.clusterBytes = (1L << spec.bytesShift) * sectorsPerCluster;
      if (clusterBytes > 1024 * 1024
          || spec.heapOffset >= spec.volumeLength
          || spec.fatOffset >= spec.volumeLength) {
        throw new IOException("Géométrie exFAT non prise en charge");
      }
      // Seeds the chain so clusterAt always has a last element to extend from.
      chain.add(spec.firstCluster);
    }

    /**
     * Synchronized with close, so reads never overlap each other or a close. Returns 0 for a zero
     * length and −1 at or past the end, and never copies past fileLength. Position 70000 with
     * 32768-byte clusters gives index 2 at offset 4464, so up to 28304 bytes come from that
     * cluster before the loop moves on to index 3.
     */
    @Override
    public synchronized int readAt(long position, byte[] destination, int offset, int length)
        throws IOException {
      if (closed) {
        throw new IOException("Source USB fermée");
      }
      if (position < 0 || offset < 0 || length < 0 || offset > destination.length - length) {
        throw new IOException("Paramètres de lecture invalides");
      }
      if (length == 0) {
        return 0;
      }
      if (position >= spec.fileLength) {
        return -1;
      }
      final int wanted = (int) Math.min(length, spec.fileLength - position);
      int copied = 0;
      while (copied < wanted) {
        final long absolute = position + copied;
        try {
          final long clusterIndex = absolute / clusterBytes;
          final int clusterOffset = (int) (absolute % clusterBytes);
          final long cluster = clusterAt(clusterIndex);
          // Consecutive small reads inside the same cluster reuse the cache; any other index
          // replaces it.
          if (cachedClusterIndex != clusterIndex || cachedCluster == null) {
            cachedCluster = readCluster(cluster);
            cachedClusterIndex = clusterIndex;
          }
          final int chunk = Math.min(
              wanted - copied, cachedCluster.length - clusterOffset);
          if (chunk <= 0) {
            break;
          }
          System.arraycopy(cachedCluster, clusterOffset, destination, offset + copied, chunk);
          copied += chunk;
        } catch (Exception e) {
          if (e instanceof IOException) {
            throw (IOException) e;
          }
          throw new IOException("Lecture USB exFAT impossible : " + e.getMessage(), e);
        }
      }
      // copied is 0 only when the first chunk was empty, which is reported as end of data.
      return copied == 0 ? -1 : copied;
    }

    /**
     * Returns the cluster number at a file-relative index, extending the chain as needed. The
     * index may go up to ceil(fileLength / clusterBytes). readAt only asks for positions below
     * fileLength, so it stays below that limit.
     */
    private long clusterAt(long index) throws Exception {
      if (index < 0 || index > ((spec.fileLength + clusterBytes - 1) / clusterBytes)) {
        throw new IOException("Index cluster hors fichier");
      }
      while (chain.size() <= index) {
        final long last = chain.get(chain.size() - 1);
        // Contiguous files step by one cluster number and stop with an error past clusterCount +
        // 1.
        if (spec.noFatChain) {
          final long next = last + 1;
          if (next >= spec.clusterCount + 2) {
            throw new IOException("Chaîne contiguë exFAT hors volume");
          }
          chain.add(next);
          continue;
        }
        // Each link costs one FAT sector read, with the same 4-byte arithmetic as the probe walk.
        // Because the chain is kept, each link is read once per source, but a first seek to index
        // 1000 performs 1000 sector reads.
        final long fatEntryOffset = last * 4;
        final long fatSectorOffset = fatEntryOffset / SECTOR_BYTES;
        if (fatSectorOffset >= spec.fatLength) {
          throw new IOException("Entrée FAT hors limites");
        }
        final long fatSector = spec.partitionStart + spec.fatOffset + fatSectorOffset;
        final byte[] fat = readSector(connection, in, out, spec.lun, fatSector);
        final long next = le32(fat, (int) (fatEntryOffset % SECTOR_BYTES));
        // Unlike the probe walk, ending or leaving the cluster range before the needed index is an
        // error here, not a stop.
        if (next >= 0xFFFFFFF8L
            || next < 2
            || next >= spec.clusterCount + 2
            || next == 0xFFFFFFF7L) {
          throw new IOException("Fin ou erreur de chaîne FAT avant la fin du fichier");
        }
        chain.add(next);
      }
      return chain.get((int) index);
    }

    /**
     * Maps a cluster number to its absolute LBA through the heap offset and reads it in batches of
     * up to 32 sectors; a 1 MiB cluster takes 64 READ(10) commands.
     */
    private byte[] readCluster(long cluster) throws Exception {
      if (cluster < 2 || cluster >= spec.clusterCount + 2) {
        throw new IOException("Cluster fichier hors limites");
      }
      final long relativeLba = spec.heapOffset + ((cluster - 2) * sectorsPerCluster);
      if (relativeLba < 0 || relativeLba + sectorsPerCluster > spec.volumeLength) {
        throw new IOException("Cluster au-delà du volume exFAT");
      }
      final long lba = spec.partitionStart + relativeLba;
      final byte[] data = new byte[(int) clusterBytes];
      int copied = 0;
      while (copied < data.length) {
        final int sectors = Math.min(MAX_READ_BATCH_SECTORS, (data.length - copied) / SECTOR_BYTES);
        if (sectors <= 0) {
          break;
        }
        final byte[] part = readBlocks(
            connection, in, out, spec.lun, lba + (copied / SECTOR_BYTES), sectors);
        System.arraycopy(part, 0, data, copied, part.length);
        copied += part.length;
      }
      // Catches a cluster size that is not a multiple of 512 bytes, where the batch loop would
      // leave a tail unread.
      if (copied != data.length) {
        throw new IOException("Lecture cluster incomplète");
      }
      return data;
    }

    /**
     * Reports the exFAT data length from the spec; it does not touch the device.
     */
    @Override
    public long getSize() {
      return spec.fileLength;
    }

    /**
     * Idempotent. Later readAt calls throw. A failed release is ignored so that the connection is
     * still closed.
     */
    @Override
    public synchronized void close() {
      if (closed) {
        return;
      }
      closed = true;
      cachedCluster = null;
      chain.clear();
      try {
        connection.releaseInterface(usbInterface);
      } catch (Exception ignored) {
      }
      connection.close();
    }
  }
}
