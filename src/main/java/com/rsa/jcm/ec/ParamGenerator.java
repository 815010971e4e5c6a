package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

/**
 * The parameter generator role of the curve factories: finds a CM discriminant for a field whose
 * curves have a nearly prime order. Returns the discriminant, starting after the one given (0
 * starts the search), and fills cofactor and order.
 */
interface ParamGenerator
{
    int generateParams (ECField field, BigNumber minOrder, BigNumber trialBound, int discriminant,
        BigNumberHolder trace, BigNumber cofactor, BigNumber order, SecureRandom random);
}
