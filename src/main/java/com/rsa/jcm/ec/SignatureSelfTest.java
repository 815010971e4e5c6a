package com.rsa.jcm.ec;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.Signature;

/**
 * Base for signature self-tests: signs a fixed message and verifies the
 * result with the matching public key.
 */
public abstract class SignatureSelfTest extends SelfTest3 {
	protected PublicKey publicKey;
	protected PrivateKey privateKey;

	public SignatureSelfTest(int len) {
		super(len);
	}

	protected abstract Signature newSignature(int index) throws Exception;

	protected abstract void configure(int index) throws Exception;

	protected abstract String getAlgName();

	protected AlgInputParams getAlgInputParams(int index) {
		return null;
	}

	/**
	 * The signature of the message expected with key index, where signing is deterministic; null
	 * otherwise.
	 */
	protected byte[] getReference(int index) {
		return null;
	}

	/**
	 * A signature of the message made elsewhere with key index, which must verify; null if none.
	 */
	protected byte[] getKnownSignature(int index) {
		return null;
	}

	public boolean test(int i) throws Exception {
		try {
			configure(i);
			byte[] message = "This is the message to sign".getBytes();
			// With no reference value, only verification decides the result.
			boolean r = signAndVerify(i, message, getReference(i));
			byte[] known = getKnownSignature(i);
			if (known != null)
				r &= verifyOnly(i, message, known);
			return r;
		} finally {
			// Keys are wiped after every test, even on failure, so configure must set them again
			// for each index.
			Zeroizer.wipe(publicKey);
			Zeroizer.wipe(privateKey);
		}
	}

	boolean signAndVerify(int i, byte[] sign, byte[] ref) throws Exception {
		Signature sig = null, vs = null;
		boolean b = true;
		try {
			sig = newSignature(i);
			sig.initSign(privateKey, secureRandom);
			sig.update(sign, 0, sign.length);
			byte[] signature = sig.sign();
			// With a reference, the result needs both an exact signature match and a successful
			// verification.
			if (ref != null)
				b = ByteUtil.equals(signature, ref);
			// A separate instance verifies, so no signing state carries over.
			vs = newSignature(i);
			vs.initVerify(publicKey);
			vs.update(sign, 0, sign.length);
			b &= vs.verify(signature, 0, signature.length);
		} finally {
			Zeroizer.wipe(sig);
			Zeroizer.wipe(vs);
		}
		return b;
	}

	boolean verifyOnly(int i, byte[] message, byte[] signature) throws Exception {
		Signature vs = null;
		try {
			vs = newSignature(i);
			vs.initVerify(publicKey);
			vs.update(message, 0, message.length);
			return vs.verify(signature, 0, signature.length);
		} finally {
			Zeroizer.wipe(vs);
		}
	}
}
