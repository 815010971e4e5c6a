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
    * Keys the wrapped MAC with intKey, then fills all of other with P_hash over label data and
    * seed extra. The other argument must not be null.
    */
   @Override
   void deriveKey(SecretKey intKey, byte[] data, byte[] extra, byte[] other)
   {
      mac.init(intKey);
      fillMacOutput(mac, data, extra, other, 0, other.length);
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
