package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

class BinaryCurveCofactor extends BinaryCurveValidator
{
    BinaryCurveCofactor( KeyValidator r, SecureRandom srand )
    {
        super(r,srand);
    }

    /**
     * Gives a fixed value for five field sizes and 0 for any other size.
     */
    int getCofactor( ECField r )
    {
        int c;
        switch(r.getFieldSize()) {
            case 173: c = 209735; break;
            case 233: c = 464527; break;
            case 281: c = 305543; break;
            case 419: c = 1495383; break;
            case 593: c = 1873151; break;
            default: c = 0; break;
        }
        return c;
    }
}
