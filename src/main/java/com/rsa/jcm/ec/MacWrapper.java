package com.rsa.jcm.ec;

import com.rsa.crypto.MAC;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SensitiveData;

public class MacWrapper extends MacBase
{
   private MAC mac;


   public MacWrapper(ProviderContext ctx, MAC m)
   {
      super(ctx);
      this.mac = m;
   }


   /**
    * Keys the wrapped MAC with key, then fills all of output with P_hash over label and
    * seed. The output argument must not be null.
    */
   @Override
   void deriveKey(SecretKey key, byte[] label, byte[] seed, byte[] output)
   {
      mac.init(key);
      fillMacOutput(mac, label, seed, output, 0, output.length);
   }


   /**
    * Implements the {@link SensitiveData#clearSensitiveData()} method.
    */
   public void clearSensitiveData()
   {
      ((SensitiveData) mac).clearSensitiveData();
   }


   public Object clone()
   {
      // The clone gets its own MAC from CloneHelper.cloneObject, replacing the reference that
      // super.clone() copied.
      MacWrapper c = (MacWrapper) super.clone();
      c.mac = (MAC) CloneHelper.cloneObject(mac);
      return c;
   }
}
