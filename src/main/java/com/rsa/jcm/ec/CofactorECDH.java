/*
 * Computes the shared point for an ECDH variant that also multiplies by the domain cofactor, and
 * reports ECDHC as its algorithm name.
 */
package com.rsa.jcm.ec;

public class CofactorECDH extends AgreementBase {

	public CofactorECDH(ProviderContext context) {
		super(context);
	}

	protected ECPoint2 applyCofactor(ECPoint2 peerPoint) {
		final ECPoint2 Qc = peerPoint.multiply(keyScalar);
		// A cofactor of 1 skips the second multiplication; with a cofactor of 4 the result is
		// (peer times keyScalar) times 4.
		if (domain.getCofactor() == 1) {
			return Qc;
		} else {
			final BigNumber cofactor = new BigNumber(domain.getCofactor());
			return Qc.multiply(cofactor);
		}
	}

	@Override
	public String getAlg() {
		return "ECDHC";
	}
}
