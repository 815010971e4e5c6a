package com.rsa.jcm.ec;

import com.rsa.crypto.PasswordKey;

/**
 * A password held as chars. The password is copied in, and getPassword returns a copy.
 */
public class PasswordKeyImpl extends CipherBase implements PasswordKey {

    private char[] password;

    public PasswordKeyImpl(ProviderContext module, char[] password) {
        super(module);
        this.password = CloneHelper.cloneChars(password);
    }

    public char[] getPassword() {
        return CloneHelper.cloneChars(password);
    }

    /**
     * The low 8 bits of each char, as the password-based derivations read them.
     */
    public byte[] getKeyData() {
        byte[] data = new byte[password.length];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) password[i];
        }
        return data;
    }

    public void clearSensitiveData() {
        Zeroizer.wipe(password);
    }

    public Object clone() {
        PasswordKeyImpl copy = (PasswordKeyImpl) super.clone();
        copy.password = CloneHelper.cloneChars(password);
        return copy;
    }
}
