/*
 * Defines a known-answer self-test for DESede in ECB mode without padding, using one vector with a
 * 192-bit key. CipherSelfTest receives this vector list, and getName reports the test as
 * TripleDES.
 */
package com.rsa.jcm.ec;

public class TripleDesCipher extends CipherSelfTest {
  private static final CipherVector[] algorithmSpecs = {new CipherVector("DESede/ECB/NoPad", 192, new byte[][]{ByteUtil.hexStringToByteArray("46a138e91cabb9e080d63425a7da076246a138e91cabb9e0"), new byte[8], ByteUtil.hexStringToByteArray("959c24e21cbddbb5f86666b741de4971"), ByteUtil.hexStringToByteArray("271010a16061b94ce7457dc8d52dde88")})};
  public TripleDesCipher() {
      super(algorithmSpecs);
   }
  public String getName()
   {
      return "TripleDES";
   }
   /**
    * The self-test applies only while FipsState.isEnabled() returns true.
    */
   public boolean isApplicable()
   {
      return FipsState.isEnabled();
   }
}
