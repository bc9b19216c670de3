/*
 * Turns an ESP32 ELF file into a flashable application image. It validates the ELF header,
 * collects loadable segments, merges contiguous ones of the same kind, puts flash segments first,
 * and writes each segment with an address and length header, padding so that flash payloads keep
 * their 64 KB page offset. The ELF's SHA-256 is placed in a reserved zero field. An XOR checksum
 * and the segment count are then set, a SHA-256 of the whole image is appended, and the result
 * must fit in 1920 KB.
 */
package com.meldebex.nextron;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

final class Esp32Image {
    /**
     * Reads a little-endian unsigned 32-bit value into a long, so values above 0x7FFFFFFF stay
     * positive. An offset that would read past the end throws.
     */
    static long u32(byte[] b, int o) throws IOException {
        if (o < 0 || o > b.length - 4) throw new IOException("Kesik ELF dosyas\u0131.");
        return (long) b[o] & 255 | ((long) b[o + 1] & 255) << 8 |
                ((long) b[o + 2] & 255) << 16 | ((long) b[o + 3] & 255) << 24;
    }
    static int u16(byte[] b, int o) throws IOException {
        if (o < 0 || o > b.length - 2) throw new IOException("Kesik ELF ba\u015fl\u0131\u011f\u0131.");
        return b[o] & 255 | (b[o + 1] & 255) << 8;
    }
    /**
     * Writes the low four bytes of v in little-endian order.
     */
    static void le(ByteArrayOutputStream out, long v) {
        for (int i = 0; i < 4; i++) out.write((int) (v >> (8 * i)) & 255);
    }
    /**
     * Merging, ordering and padding all depend on which side of this two-range test an address
     * falls.
     */
    static boolean flash(long a) {
        return (a >= 0x3F400000L && a < 0x3F800000L) || (a >= 0x400D0000L && a < 0x40400000L);
    }
    static final class Segment { long addr; byte[] bytes; Segment(long a, byte[] b) { addr = a; bytes = b; } }
    static byte[] create(byte[] source) throws Exception {
        // Requires a full 52-byte ELF32 header, class and data bytes equal to 1, and a machine
        // field of 94.
        if (source.length < 52 || source[0] != 0x7F || source[1] != 'E' || source[2] != 'L' || source[3] != 'F' ||
                source[4] != 1 || source[5] != 1 || u16(source, 18) != 94)
            throw new IOException("ESP32 ELF dosyas\u0131 ge\u00e7ersiz.");
        // The section header table offset and entry count come from ELF offsets 32 and 48. Each
        // entry must be 40 bytes, and the whole table must lie inside the file.
        int table = (int) u32(source, 32), num = u16(source, 48);
        if (u16(source, 46) != 40 || num < 1 || table + 40L * num > source.length)
            throw new IOException("ELF b\u00f6l\u00fcmleri ge\u00e7ersiz.");
        List<Segment> segments = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            int o = table + i * 40;
            long type = u32(source, o + 4), flags = u32(source, o + 8),
                    addr = u32(source, o + 12), off = u32(source, o + 16), size = u32(source, o + 20);
            // Skips entries of other types, entries without flag bit 2, and entries at address 0
            // or of size 0.
            if ((type != 1 && type != 14 && type != 15) || (flags & 2) == 0 || addr == 0 || size == 0) continue;
            // Caps each segment at 4 MB. off + size is computed in long, so the bounds test cannot
            // overflow.
            if (size > 4 * 1024 * 1024 || off + size > source.length) throw new IOException("ELF b\u00f6l\u00fcm boyutu ge\u00e7ersiz.");
            segments.add(new Segment(addr, Arrays.copyOfRange(source, (int) off, (int) (off + size))));
        }
        Collections.sort(segments, (x, y) -> Long.compare(x.addr, y.addr));
        List<Segment> merged = new ArrayList<>();
        for (Segment segment : segments) {
            if (!merged.isEmpty()) {
                Segment last = merged.get(merged.size() - 1);
                // Merges only segments that are exactly contiguous and on the same side of
                // flash(). For example, 0x100 bytes at 0x3F400020 merge with a segment at
                // 0x3F400120.
                if (last.addr + last.bytes.length == segment.addr && flash(last.addr) == flash(segment.addr)) {
                    byte[] combined = Arrays.copyOf(last.bytes, last.bytes.length + segment.bytes.length);
                    System.arraycopy(segment.bytes, 0, combined, last.bytes.length, segment.bytes.length);
                    last.bytes = combined;
                    continue;
                }
            }
            merged.add(segment);
        }
        List<Segment> ordered = new ArrayList<>();
        for (Segment segment : merged) if (flash(segment.addr)) ordered.add(segment);
        for (Segment segment : merged) if (!flash(segment.addr)) ordered.add(segment);
        // The first segment written must start at 0x3F400020.
        if (ordered.isEmpty() || ordered.get(0).addr != 0x3F400020L)
            throw new IOException("Beklenmeyen ESP32 uygulama yerle\u015fimi.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0xE9, 0, 2, 0x20});
        // The entry point is copied from ELF offset 24.
        le(out, u32(source, 24));
        out.write(new byte[]{(byte) 0xEE, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, (byte) 0xFF, 0, 0, 0, 0, 1});
        // The checksum starts at 0xEF and XORs every payload byte. Headers are not included, and
        // the zero padding segments leave it unchanged.
        int checksum = 0xEF, count = 0;
        // The digest covers the whole ELF file and is taken before any image bytes are written.
        byte[] appDigest = MessageDigest.getInstance("SHA-256").digest(source);
        for (Segment segment : ordered) {
            if (isFlashPadNeeded(out, segment)) {
                // Worked example: with out.size() at 0x1234 and a segment at 0x3F410000, the gap
                // is (0x3F410000 - 0x1234 - 16) & 0xFFFF = 0xEDBC. The two 8-byte headers plus the
                // gap then put the payload at offset 0x10000, whose page offset matches the
                // segment address.
                int gap = (int) ((segment.addr - out.size() - 16) & 0xFFFF);
                le(out, 0); le(out, gap); out.write(new byte[gap]); count++;
            }
            // Rounds the length up to a multiple of 4 with zero fill, e.g. 13 bytes become 16.
            byte[] bytes = Arrays.copyOf(segment.bytes, (segment.bytes.length + 3) & ~3);
            if (flash(segment.addr)) {
                // If a flash payload would end within the first 0x24 bytes of a 64 KB page, zeros
                // extend it to page offset 0x24.
                int rem = (out.size() + 8 + bytes.length) & 0xFFFF;
                if (rem < 0x24) bytes = Arrays.copyOf(bytes, bytes.length + (0x24 - rem));
            }
            // The ELF's SHA-256 is written into the empty 32-byte field at
            // image offset 0xB0; every other byte stays as in the ELF.
            int payloadOffset = out.size() + 8;
            // Only a payload that fully covers image offsets 0xB0 through 0xCF receives the
            // digest, and those 32 bytes must all be zero.
            if (payloadOffset <= 0xB0 && payloadOffset + bytes.length >= 0xD0) {
                int digestOffset = 0xB0 - payloadOffset;
                for (int i = 0; i < 32; i++) if (bytes[digestOffset + i] != 0)
                    throw new IOException("ELF kimli\u011fi alan\u0131 bo\u015f de\u011fil.");
                System.arraycopy(appDigest, 0, bytes, digestOffset, 32);
            }
            le(out, segment.addr);
            le(out, bytes.length);
            out.write(bytes);
            for (byte value : bytes) checksum ^= value & 255;
            count++;
        }
        // The count includes padding segments, and more than 16 segments are rejected.
        if (count > 16) throw new IOException("ESP32 b\u00f6l\u00fcm s\u0131n\u0131r\u0131 a\u015f\u0131ld\u0131.");
        while ((out.size() & 15) != 15) out.write(0);
        out.write(checksum);
        byte[] image = out.toByteArray();
        // The segment count is patched into byte 1 afterwards because padding segments are only
        // known once they are written.
        image[1] = (byte) count;
        // This SHA-256 covers the finished image, including the checksum and count, and is
        // appended last.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(image);
        out.reset(); out.write(image); out.write(digest);
        if (out.size() > 1920 * 1024) throw new IOException("Kod OTA alan\u0131na s\u0131\u011fm\u0131yor (1920 KB).");
        return out.toByteArray();
    }
    // A flash segment must start at the same 64 KB page offset as its address.
    private static boolean isFlashPadNeeded(ByteArrayOutputStream out, Segment segment) {
        // The +8 accounts for the segment header written before the payload.
        return flash(segment.addr) && (out.size() + 8 & 0xFFFF) != (segment.addr & 0xFFFF);
    }
}
