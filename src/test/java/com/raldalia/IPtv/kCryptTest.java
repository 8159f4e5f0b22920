/*
 * Checks that toHex writes two lowercase digits per byte, and that encrypt returns the same output
 * for the same input, does not contain its input, and changes when one letter changes.
 */
package com.raldalia.IPtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class kCryptTest {

	@Test
	public void hexAndEncryption() {
		assertEquals("00ff10ab", kCrypt.toHex(new byte[] { 0, (byte) 0xff, 0x10, (byte) 0xab }));
		String secret = kCrypt.encrypt("secret");
		assertFalse(secret.contains("secret"));
		assertEquals(secret, kCrypt.encrypt("secret"));
		assertNotEquals(secret, kCrypt.encrypt("secreu"));
	}
}
