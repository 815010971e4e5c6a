package com.rsa.jcm.ec;

import com.rsa.crypto.SecureRandom;

/**
 * Domain validation. Both forms report the outcome as a boolean result.
 */
interface KeyValidator
{
    
    
    /**
     * Validates the given curve domain.
     * @param domain the domain to be validated.
     * @return <code>true</code> if the domain passes validation; 
     *   <code>false</code> otherwise.
     */
    boolean validate( CurveDomain domain );
    
    
    /**
     * Validates the given curve domain using a random source.
     * @param domain the domain to be validated.
     * @param rand a random source
     * @return <code>true</code> if the domain passes validation; 
     *   <code>false</code> otherwise.
     */
    boolean validateWithRandom( CurveDomain domain, SecureRandom rand );
}
