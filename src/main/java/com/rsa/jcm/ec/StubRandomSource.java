/*
 * Ignores the SecureRandom given to its constructor, and every init call throws CryptoException
 * without using its arguments.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

class StubRandomSource extends PrimalityTester implements RandomSetup
{
   public StubRandomSource(SecureRandom random)
   {
      super();
   }


   public void init(CurveDomain curveDomain, BigNumber seed, BigNumber constant,
         BigNumber e, BigNumber g)
   {
      throw new CryptoException("Not implemented");
   }
}
