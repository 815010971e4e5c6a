/*
 * Derives one key by PBKDF2: the password becomes the MAC key, and each output block XORs chained
 * MAC results over the salt and a big-endian block counter. Salt and iterCount come from the base
 * class, and the caller's password array is wiped afterwards.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.MAC;

/**
 * PBKDF2 key derivation as in PKCS #5 v2, using the given MAC as the
 * pseudorandom function.
 */
public final class Pbkdf2Params extends PbeKeyParams {

	private MAC mac;

	public Pbkdf2Params(MAC mac) {
		this.mac = mac;
	}

	public byte[][] deriveKeys(DigestBase2 digest, char[] password, int bitLen, int n) {
		if (salt == null)
			throw new InvalidAlgorithmParameterException("Expected salt parameter not present.");
		byte[] bytePass = null, t = null, u = null;
		ByteParams kp = null;
		try {
			int len = password.length;
			// remove trailing NULL if it exists
			while (len > 0) {
				if (password[len - 1] == 0)
					len--;
				else
					break;
			}
			bytePass = new byte[len];
			for (int i = 0; i < bytePass.length; i++)
				bytePass[i] = (byte) password[i];
			kp = new ByteParams(null, bytePass, 0, bytePass.length);
			mac.init(kp);

			int keyByteLen = (bitLen + 7) / 8;
			byte[] key = new byte[keyByteLen];
			int ki = 0;
			int hLen = mac.getMacLength();
			t = new byte[hLen];
			u = new byte[hLen];
			// Block count is ceiling division: a 40-byte key with a 32-byte MAC gives 2 blocks.
			int l = (keyByteLen + hLen - 1) / hLen;
			byte[] integer = new byte[4];
			for (int i = 1; i <= l; i++) {
				mac.init(kp);
				mac.update(salt, 0, salt.length);
				// The counter is incremented before use, so the first block uses 00 00 00 01.
				increment(integer);
				mac.update(integer, 0, 4);
				mac.mac(u, 0);
				System.arraycopy(u, 0, t, 0, u.length);

				// U1 is already in t, so an iterCount of 1 or less leaves t as U1.
				for (int j = 1; j < iterCount; j++) {
					mac.init(kp);
					mac.update(u, 0, u.length);
					mac.mac(u, 0);

					for (int k = 0; k < t.length; k++) {
						t[k] ^= u[k];
					}
				}
				int dataLen = keyByteLen;
				if (keyByteLen > hLen) {
					dataLen = hLen;
				}
				System.arraycopy(t, 0, key, ki, dataLen);
				ki += dataLen;
				keyByteLen -= dataLen;
			}
			// For bitLen 20, the key has 3 bytes, diff is 4, and key[0] is masked with 0x0F.
			int diff = key.length * 8 - bitLen;
			if (diff > 0) {
				key[0] &= 0xFF >>> diff;
			}
			return new byte[][] { key };
		} catch (InvalidKeyException e) {
			throw new CryptoException("Could not complete operation.");
		} finally {
			Zeroizer.wipeBytes(bytePass);
			Zeroizer.wipe(password);
			Zeroizer.wipeBytes(u);
			Zeroizer.wipeBytes(t);
			Zeroizer.wipe(kp);
		}
	}

	/**
	 * Big-endian increment: a byte that wraps to 0 carries into the next higher byte.
	 */
	private void increment(byte[] i) {
		for (int j = 3; j >= 0; j--) {
			i[j]++;

			if (i[j] != 0) {
				break;
			}
		}
	}

	public void clearSensitiveData() {
		super.clearSensitiveData();
		Zeroizer.wipe(mac);
	}

	public Object clone() {
		Pbkdf2Params p = (Pbkdf2Params) super.clone();
		copyTo(p);
		p.mac = (MAC) CloneHelper.cloneObject(mac);
		return p;
	}

	public String getAlg() {
		return "PKCS5V2";
	}
}
