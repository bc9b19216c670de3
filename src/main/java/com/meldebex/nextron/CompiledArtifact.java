/*
 * Checks that a compiled firmware binary and its JSON manifest belong together and suit the
 * selected device. image parses the binary's own layout, and validate ties the manifest's hashes,
 * sizes, compiler and target to the bytes. binding compares that target with the current service
 * binding. Every check goes through require, which throws one IOException, though malformed JSON
 * can instead surface as an exception from org.json getters.
 */
package com.meldebex.nextron;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class CompiledArtifact {
    static final String ABI = "coderon-service-121-esp32-3.3.0";

    /**
     * Produces lowercase hex SHA-256, always 64 characters, which is the form the manifest fields
     * are compared against.
     */
    static String sha(byte[] bytes) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return out.toString();
    }

    /**
     * Reads four bytes little-endian as an unsigned value in a long; bytes 01 00 00 80 give
     * 0x80000001 without sign extension.
     */
    static long u32(byte[] bytes, int offset) {
        return (bytes[offset] & 0xffL)
                | ((bytes[offset + 1] & 0xffL) << 8)
                | ((bytes[offset + 2] & 0xffL) << 16)
                | ((bytes[offset + 3] & 0xffL) << 24);
    }

    static void require(boolean condition) throws IOException {
        if (!condition) throw new IOException("Derlenmis dosya dogrulanamadi.");
    }

    // Checks the firmware image layout: header, segments, XOR checksum and trailing SHA-256 digest.
    static void image(byte[] bytes) throws Exception {
        // Byte 1 is the segment count, 1 to 16, which drives the loop below; the other listed byte
        // positions must hold fixed values.
        require(bytes.length >= 256 && bytes.length <= 1_966_080
                && (bytes[0] & 0xff) == 0xE9
                && (bytes[1] & 0xff) >= 1 && (bytes[1] & 0xff) <= 16
                && bytes[12] == 0 && bytes[13] == 0 && bytes[23] == 1);
        int offset = 24;
        int checksum = 0xEF;
        for (int index = 0; index < (bytes[1] & 0xff); index++) {
            require(offset <= bytes.length - 8);
            long address = u32(bytes, offset);
            long length = u32(bytes, offset + 4);
            offset += 8;
            // Comparing offset against bytes.length - length keeps the bounds check free of int
            // overflow; segment lengths must also be multiples of four.
            require(length <= 1_966_080 && length % 4 == 0 && offset <= bytes.length - length);
            int size = (int) length;
            // Only the first segment has extra rules: a fixed load address, at least 256 bytes,
            // and a fixed leading word.
            require(index != 0 || (address == 0x3F400020L && size >= 256
                    && u32(bytes, offset) == 0xABCD5432L));
            for (int position = offset; position < offset + size; position++) {
                checksum ^= bytes[position] & 0xff;
            }
            offset += size;
        }
        // Setting the low four bits gives the last byte of the current 16-byte block, so offset
        // 0x123 becomes 0x12F and 0x130 becomes 0x13F. The gap before it must be zero padding, the
        // checksum sits at that byte, and exactly 32 digest bytes follow.
        int checksumOffset = (offset | 15);
        require(checksumOffset + 33 == bytes.length);
        for (int position = offset; position < checksumOffset; position++) {
            require(bytes[position] == 0);
        }
        require((bytes[checksumOffset] & 0xff) == checksum);
        // The trailing 32 bytes must equal the SHA-256 of everything up to and including the
        // checksum byte.
        require(MessageDigest.isEqual(
                MessageDigest.getInstance("SHA-256").digest(
                        Arrays.copyOf(bytes, checksumOffset + 1)),
                Arrays.copyOfRange(bytes, checksumOffset + 1, bytes.length)));
    }

    static JSONObject target(String model, String serviceName, int maximumBytes) throws Exception {
        require(Arrays.asList("NEXTRON", "SPEEDRON").contains(model)
                && ServiceReadiness.validAlias(serviceName)
                && maximumBytes >= 256 && maximumBytes <= 1_966_080);
        return new JSONObject().put("schema", 1).put("model", model)
                .put("serviceName", serviceName).put("maximumBytes", maximumBytes)
                .put("serviceAbi", ABI);
    }

    static void validate(byte[] binary, JSONObject manifest, String model) throws Exception {
        image(binary);
        JSONObject compiledTarget = manifest.getJSONObject("target");
        String runtimeId = manifest.getString("runtimeId");
        String derivedProfile = sha(runtimeId.getBytes(StandardCharsets.UTF_8));
        require(manifest.optInt("schema") == 1
                && manifest.optString("sourceSha256").matches("[a-f0-9]{64}")
                && runtimeId.matches("[A-Za-z0-9_-]{1,120}")
                && !runtimeId.startsWith("synthetic-")
                && derivedProfile.equals(manifest.optString("runtimeProfile"))
                && sha(binary).equals(manifest.optString("binarySha256"))
                && manifest.optInt("byteSize") == binary.length
                && Arrays.asList("coderon-pc-esp32-3.3.0",
                        "coderon-android-arm64-esp32-3.3.0")
                        .contains(manifest.optString("compilerId")));
        // Called only for its checks on the manifest's target; the returned object is discarded.
        target(compiledTarget.optString("model"), compiledTarget.optString("serviceName"),
                compiledTarget.optInt("maximumBytes"));
        require(compiledTarget.optInt("schema") == 1 && ABI.equals(compiledTarget.optString("serviceAbi"))
                && model.equals(compiledTarget.optString("model"))
                && binary.length <= compiledTarget.optInt("maximumBytes"));
        String program = new String(binary, StandardCharsets.ISO_8859_1);
        String proof = ServiceReadiness.aliasProof(compiledTarget.getString("serviceName"));
        int proofOffset = program.indexOf(proof);
        // The alias proof must occur exactly once, with the second indexOf returning -1, and the
        // model marker and profile hash must both appear in the bytes.
        require(proofOffset >= 0 && program.indexOf(proof, proofOffset + 1) < 0
                && program.contains("CODERON_SERVICE_" + model + "_121")
                && program.contains(derivedProfile));
    }

    static void binding(JSONObject manifest, ServiceReadiness.Binding current, byte[] binary)
            throws Exception {
        JSONObject compiledTarget = manifest.getJSONObject("target");
        // The device's reported maxFirmware must equal the manifest limit, so an image built for
        // another limit is refused even if it would fit.
        require(current != null && current.name.equals(compiledTarget.optString("serviceName"))
                && current.model.equals(compiledTarget.optString("model"))
                && current.owner.cachedInfo != null
                && current.owner.cachedInfo.optInt("maxFirmware")
                        == compiledTarget.optInt("maximumBytes")
                && binary.length <= compiledTarget.optInt("maximumBytes"));
    }
}
