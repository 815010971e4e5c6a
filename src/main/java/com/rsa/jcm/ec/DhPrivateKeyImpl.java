package com.rsa.jcm.ec;

import com.rsa.crypto.BigNum;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.PQGParams;

/**
 * This is the Diffie-Hellman (D/H) private key implementation.
 *
 */

public class DhPrivateKeyImpl extends CipherBase implements DHPrivateKey
{

  /**
   * The private (secret) exponent value.
   */
    private final BigNum privateValue;

    /**
     * Not final, because clearSensitiveData sets it to null.
     */
    private PQGParams params;

  /**
   * Constructor requires:  private exponent value, PQG parameters.
   * @param jprovider the ProviderContext object from which this
   * cipher was instantiated.
   * @param jx the private value
   * @param params the PQG parameters
   */
    public DhPrivateKeyImpl( ProviderContext jprovider, BigNum jx, PQGParams params )
    {
        super( jprovider );
        privateValue = jx;
        this.params = params;
    }

    /**
     * Constructor that takes the private value as bytes and converts
     * it to a BigNum.
     * @param jprovider the ProviderContext object from which this
     * instance was instantiated.
     * @param b the private value as bytes.
     * @param params the PQG parameters
     */
    public DhPrivateKeyImpl( ProviderContext jprovider, byte[] b, PQGParams params )
    {
        this( jprovider, new BigNumber(b), params );
    }

   /**
    * Returns the PQG parameters.
    * @return the established PQG parameters.
    */
    public PQGParams getParams()
    {
        return params;
    }

  /**
   * Returns the value of the private exponent (x).
   * @return the private value.
   */
    public BigNum getX()
    {
        return privateValue;
    }

  /**
   * Zeroizes this D/H private key instance.
   */
    public void clearSensitiveData()
    {
        // The private value must be a BigNumber here, or the cast throws ClassCastException.
        Zeroizer.clear((BigNumber)privateValue);
        // After clearing, getParams returns null.
        params = null;
    }

   /**
    * Returns the text name of this algorithm.
    * @return the algorithm name
    */
    public String getAlg()
    {
        return "DH";
    }
    
    public Object clone() {
    	// The private value goes through CloneHelper, while params is passed by reference.
    	// clearSensitiveData on either instance nulls only its own params field.
    	return new DhPrivateKeyImpl(module,
    			(BigNumber)CloneHelper.cloneObject((BigNumber)privateValue),
    			params); //we need a refernce to the same P,Q,G!
    }
}
