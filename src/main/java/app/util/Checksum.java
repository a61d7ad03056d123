package app.util;

/** 校验摘要：算法名称 + 预期哈希值（小写十六进制）。 */
final class Checksum {
    /**
     * Must be a name that MessageDigest.getInstance accepts, because computeDigest passes it
     * through unchanged.
     */
    final String algorithm;     // "SHA-256" 或 "SHA-1"
    /**
     * Lowercased by fetchChecksum; compared case-insensitively in verifyJar.
     */
    final String expectedHash;  // 从仓库获取的期望哈希（小写十六进制）

    Checksum(String algorithm, String expectedHash) {
        this.algorithm    = algorithm;
        this.expectedHash = expectedHash;
    }
}
