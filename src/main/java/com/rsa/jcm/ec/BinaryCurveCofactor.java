/*
 * Specializes the binary-curve search by supplying a fixed starting value chosen by field size,
 * passing the validator and random source straight to the parent.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

class BinaryCurveCofactor extends BinaryCurveSearch
{
    BinaryCurveCofactor( KeyValidator validator, SecureRandom srand )
    {
        super(validator,srand);
    }

    int startDiscriminant( ECField field )
    {
        int c;
        switch(field.getFieldSize()) {
            case 173: c = 209735; break;
            case 233: c = 464527; break;
            case 281: c = 305543; break;
            case 419: c = 1495383; break;
            case 593: c = 1873151; break;
            // Field sizes other than the five listed give 0.
            default: c = 0; break;
        }
        return c;
    }
}
