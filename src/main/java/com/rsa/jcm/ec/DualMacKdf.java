/*
 * Derives output bytes by splitting a secret key into two halves, keying one MAC with each half,
 * and filling an output-sized buffer from each MAC over the same label and seed. The two buffers
 * are XORed into output. Each deriveKey call re-inits both MACs, so between derivations the
 * instance holds nothing but the two MAC objects.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.MAC;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SensitiveData;

public class DualMacKdf
  extends MacBase {
  private MAC macA;
  private MAC macB;

  public DualMacKdf(ProviderContext context, MAC macA, MAC macB) {
    super(context);
    this.macA = macA;
    this.macB = macB;
  }

  void deriveKey(SecretKey key, byte[] label, byte[] seed, byte[] output) {
    byte[] keyData = key.getKeyData();

    // Both halves share the middle byte when the key length is odd.
    int halfLength = keyData.length + 1 >> 1;

    // For a 5-byte key halfLength is (5+1)>>1 = 3, so firstHalf takes bytes 0..2 and secondHalf
    // bytes 2..4; a 4-byte key splits cleanly into bytes 0..1 and 2..3.
    byte[] firstHalf = new byte[halfLength];
    System.arraycopy(keyData, 0, firstHalf, 0, halfLength);
    byte[] secondHalf = new byte[halfLength];
    System.arraycopy(keyData, keyData.length - halfLength, secondHalf, 0, halfLength);

    byte[] firstOutput = new byte[output.length];
    byte[] secondOutput = new byte[output.length];

    this.macA.init(new ByteParams(this.module, firstHalf, 0, firstHalf.length));
    MacBase.fillMacOutput(this.macA, label, seed, firstOutput, 0, firstOutput.length);

    this.macB.init(new ByteParams(this.module, secondHalf, 0, secondHalf.length));

    MacBase.fillMacOutput(this.macB, label, seed, secondOutput, 0, secondOutput.length);

    // Each output byte is the XOR of the same position in both MAC outputs, so output length sets
    // how much each MAC must produce.
    for (int i = 0; i < output.length; i++) {
      output[i] = (byte)(firstOutput[i] ^ secondOutput[i]);
    }
  }

  public void clearSensitiveData() {
    ((SensitiveData)this.macA).clearSensitiveData();
    ((SensitiveData)this.macB).clearSensitiveData();
  }

  public Object clone() {
    DualMacKdf dualMacKdf = (DualMacKdf)super.clone();
    dualMacKdf.macA = (MAC)CloneHelper.cloneObject(this.macA);
    dualMacKdf.macB = (MAC)CloneHelper.cloneObject(this.macB);
    return dualMacKdf;
  }
}
