/*
 * Holds five fixed parameter tables and hands one out by security strength. Strengths 80 and 128
 * each have a base table and an alternate table, chosen by the flag. Strength 112 has one table
 * and ignores the flag, and any other value throws CryptoException. Instances never change after
 * construction and expose their values only through getters. The tables are built once, when the
 * class is initialized, and their octet strings are decoded from hex at that time.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

/**
 * Fixed curve tables for security strengths 80, 112 and 128. Each entry holds a degree, an octet
 * string, the count of curves (b values) in it, a cofactor and the field's basis terms.
 */
public class CurveParameters
{

    /**
     * The arguments are, in order: degree 167, octet string, curve count 1, cofactor 1 and basis
     * terms 96.
     */
    private static final CurveParameters CURVE_80_BASE = new CurveParameters(
            167,
            ByteUtil.hexStringToByteArray(
            "02fe84ce28f98e24ab42f0d999c1c795cd49c0a6d61ffffffffffffffffffffcbb7d8154e6b462e6997f"),
            1,1,96); 

    /**
     * Alternate table for strength 80: degree 173, six curves, cofactor 1, 162 basis terms.
     */
    private static final CurveParameters CURVE_80_ALT = new CurveParameters(
            173,
            ByteUtil.hexStringToByteArray(
            "0aac9ce2b1735d69e7116cb4eaa01c6a58f72c5986df037f72e387732cf32fdf9aac2cbcb8563c1d9bc7a2ec05e3ac3d04e94aacaa7f06dad54054983475f12d1e7103e237b1c630d58dc61a41af23015f0c6fc325357ce30a72847281ff9a05befdc05b7832661400eddece8a0c06a2a142a6836a4aa82d14268a620680efe873db8bbf07ffffffffffffffffffffef0247d2be9460f42dd3231906871d1acaaac0f5b792e94c5fbce1b565a88861c1"),
            6,1,162);

    /**
     * Sole table for strength 112, returned whatever the alternate flag says: degree 233, two
     * curves, cofactor 1, 1184 basis terms.
     */
    private static final CurveParameters CURVE_112 = new CurveParameters(
            233,
            ByteUtil.hexStringToByteArray(
            "012c9f3028db733c1afa49c07ee4c9098b733a7258de377653da702f540f0100cc8f78ad395c6ae845b8e62b5ab49da83978c5ba50751d0013bf4cb100800000000000000000000000000005ff9c5ea81e3d7bb758349e6cc7a101f0728daec1614ff43b42b8803397c33712b2a51778920071e9789b517b"),
            2,1,1184);    

    /**
     * Base table for strength 128: degree 263, four curves, cofactor 55, 1488 basis terms.
     */
    private static final CurveParameters CURVE_128_BASE = new CurveParameters(
            263,
            ByteUtil.hexStringToByteArray(
            "5c016fe79bce4142910c27a4883b5148829875f7f3cea4c40c59310f96d3af79a5687f124510ee8de86cfc6a085b3884cf38aaf214e6cf4f96ba91b71792d183b08d30ca9f65ac1b08dbf806dee3b53e17ce8c082c940c9cfdaf4f35cd0dd8e162592f2ed728d39049afba31fc2ee48c02ba53f4e28d437e73b34834678fc30b76854e070094f2094f2094f2094f2094f2094f2094f2bf5c6c1d696c20a161cff124d9eb93"),
            4,55,1488);
    
    /**
     * Alternate table for strength 128: degree 281, one curve, cofactor 50, and the same 1488
     * basis terms as the base table.
     */
    private static final CurveParameters CURVE_128_ALT = new CurveParameters(
            281,
            ByteUtil.hexStringToByteArray(
            "00bcf467705618bc09ff363c97a497c9134339b6504f2bdc1ab7ef0fa6c6a32909563bf200028f5c28f5c28f5c28f5c28f5c28f5c28f5c4ecb1c5119c2be5efdfe34f1033e6bb793015d85713ff71bfa589a32cedefa81d11b21246bd9f4cc45703f5fe939d1a944dc2f4c24"),
            1,50,1488);

    /**
     * Degree stored by the four-argument constructor, which takes no degree; getDegree then
     * returns −1.
     */
    private static final int UNKNOWN = -1;
    
    private final int degree;
    
    private final int cofactor;
    
    private final byte[] octetString;
    
    private final int curveCount;
    
    private final int basisTerms;

    /**
     * None of the five tables uses this form; its instances report degree UNKNOWN.
     */
    CurveParameters(byte[] octetString, int curveCount,  int cofactor, int basisTerms)
    {
        this(UNKNOWN, octetString, curveCount, cofactor, basisTerms);
    }

    CurveParameters(int degree, byte[] octetString, int curveCount,  int cofactor,
            int basisTerms)
    {
        this.degree = degree;
        this.octetString = octetString;
        this.curveCount = curveCount;
        this.cofactor = cofactor;
        this.basisTerms = basisTerms;
    }
    
    /**
     * Strengths must match exactly, so a value such as 96 or 256 throws instead of being rounded
     * to a nearby table.
     */
    public static CurveParameters forSecurityStrength(int securityStrength,
            boolean alternate)
    {
        switch (securityStrength)
        {
            case 80:
                return alternate ? CURVE_80_ALT : CURVE_80_BASE;
            case 112: 
                return CURVE_112;
            case 128:
                return alternate ? CURVE_128_ALT : CURVE_128_BASE;
            default: 
                throw new CryptoException(
                        "Cannot generate curve using tables for specified security strength.");
        }
    }

    public int getDegree()
    {
        return degree;
    }
    public int getCofactor()
    {
        return cofactor;
    }

    public int getBasisTerms()
    {
        return basisTerms;
    }

    public int getCurveCount()
    {
        return curveCount;
    }
    
    /**
     * Returns the stored array itself, not a copy.
     */
    public byte [] getOctetString() {
    	return octetString;
    }
}
