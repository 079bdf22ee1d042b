package com.borland.datastore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the pages of an encrypted store. The key is taken from the password;
 * each 16 byte piece of a page is combined with a key stream made from the page number and the
 * piece's position (counter mode), so both directions are the same operation and the length does
 * not change. The 16 byte work buffer holds the counter block.
 */
class BlockTransform {
  private final Cipher cipher;

  BlockTransform(char[] password) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The key is the SHA-256 digest of the password's UTF-8 bytes; only its first 16 bytes are
      // used, giving an AES-128 key.
      byte[] key = digest.digest(new String(password).getBytes(StandardCharsets.UTF_8));
      // ECB without padding only ever processes single 16-byte counter blocks, and the cipher
      // stays in encrypt mode in both directions.
      cipher = Cipher.getInstance("AES/ECB/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  void encrypt(int page, byte[] work, int workOffset, byte[] src, int srcOffset, byte[] dst,
               int dstOffset, int length) {
    apply(page, work, workOffset, src, srcOffset, dst, dstOffset, length);
  }

  void decrypt(int page, byte[] work, int workOffset, byte[] src, int srcOffset, byte[] dst,
               int dstOffset, int length) {
    apply(page, work, workOffset, src, srcOffset, dst, dstOffset, length);
  }

  /**
   * Every call shares the one Cipher and uses the work buffer as its input and output.
   */
  private synchronized void apply(int page, byte[] work, int workOffset, byte[] src,
                                  int srcOffset, byte[] dst, int dstOffset, int length) {
    try {
      for (int done = 0, piece = 0; done < length; done += 16, piece++) {
        Packer.packInt(work, workOffset, page);
        Packer.packInt(work, workOffset + 4, piece);
        // The counter block is the page number, then the piece number, then 8 zero bytes.
        for (int i = 8; i < 16; i++) {
          work[workOffset + i] = 0;
        }
        cipher.doFinal(work, workOffset, 16, work, workOffset);
        // A final short piece uses only part of the key stream: a length of 40 gives pieces of 16,
        // 16 and 8 bytes.
        int n = Math.min(16, length - done);
        for (int i = 0; i < n; i++) {
          dst[dstOffset + done + i] = (byte) (src[srcOffset + done + i] ^ work[workOffset + i]);
        }
      }
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }
}
