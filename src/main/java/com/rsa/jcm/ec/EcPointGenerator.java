/*
 * Finds and checks points on a prime-field curve y^2 = x^3 + a*x + b. randomPoint draws random x
 * values from the injected random source until trySqrt can produce a matching y. searchBasePoint
 * multiplies each such point by the cofactor and keeps the result only if it is finite and the
 * order sends it to infinity. createBasePoint feeds that search the curve's a, b and prime,
 * findPoint recovers y from x and a parity bit, and checkCurve tests a stored base point against
 * the curve equation.
 */
package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SecureRandom;

class EcPointGenerator extends RandomSourceBase
{
    
    EcPointGenerator( SecureRandom random )
    {
        super( random );
    }
    
    
    /**
     * Returns the prime of the curve's field; the field must be a CurveContext, or the cast throws
     * ClassCastException.
     */
    BigNumber computeOrder( ECField field )
    {
        return ( ( CurveContext ) field ).getPrime();
    }
    
    
    /**
     * Computes y^2 = x^3 + a*x + b in field arithmetic and takes its modular square root, then
     * picks between that root and its negation by the requested lowest bit.
     */
    public FieldElement findPoint( CurveDomain curveDesc, FieldElement x, int yLSB )
    {
        BigNumber p = ((CurveContext)curveDesc.getField()).getPrime();
        FieldElement xx = x.square().multiply( x );
        FieldElement ax = curveDesc.getA().multiply( x );
        FieldElement y2 = xx.add( ax ).add( curveDesc.getB());
        BigNumber y = new BigNumber();
        
        y2.toBigNumber().modSqrt( p, y );
        
        FieldElement r = curveDesc.getField().getElementFactory().newElement( y );
        
        // The root is kept when its bit 0 equals yLSB; otherwise the field negation, the other
        // root, is returned.
        return ( ( y.getBit( 0 ) == yLSB ) ? r : r.negate() );
    }
    
    
    protected ECPoint2 createBasePoint( CurveDomain curveDesc, BigNumber cofactor, BigNumber order )
    {
        // The search runs on plain BigNumbers taken from the field elements, with the field prime
        // as the modulus.
        BigNumber n = ( ( CurveContext ) curveDesc.getField() ).getPrime();
        BigNumber a = curveDesc.getA().toBigNumber();
        BigNumber b = curveDesc.getB().toBigNumber();
        
        return searchBasePoint( cofactor, order, a, b, n, curveDesc.getField() );
    }
    
    
    boolean checkCurve( CoordinateType point )
    {
        FieldElement lhs = point.getBasePoint().getY();
        
        FieldElement rhs = point.getBasePoint().getX();
        FieldElement a = point.getCurve().getA();
        FieldElement b = point.getCurve().getB();
        
        lhs = lhs.square();
        // rhs becomes x^3 + a*x + b, and the point lies on the curve exactly when this equals y^2.
        rhs = rhs.square().multiply( rhs ).add( a.multiply( rhs ) ).add( b );
        
        return lhs.equals( rhs );
    }
    
    
    /**
     * Tries at most 10000 random points. A candidate q = cofactor * P is kept only when q is finite
     * and order * q is the point at infinity. After the limit it throws CryptoException.
     */
    private ECPoint2 searchBasePoint( BigNumber cofactor, BigNumber order, BigNumber a, BigNumber b, BigNumber n, ECField field )
    {
        int searchLimit = MAX_TRIES_SMALL;
        int searchCounter = 0;
        
        do
        {
            searchCounter++;
            
            CoordinateType pt = randomPoint( a, b, n, field, cofactor, order );
            
            CurveOps curve = PointUtil.createCurveOps( pt );
            
            //
            // Compute cofactor times the random point, rejecting the point at infinity
            //
            ECPoint2 q = curve.multiply( pt.getBasePoint(), cofactor );
            
            if( q.isInfinite())
            {
                // In a do-while, continue jumps to the loop condition, so a rejected candidate
                // still counts toward searchLimit.
                continue;
            }
            
            //
            // Accept the candidate only if order times it is the point at infinity
            //
            ECPoint2 g = curve.multiply( q, order );
            
            if( !g.isInfinite())
            {
                continue;
            }
            
            // The cofactor multiple q is returned, not the random point it came from.
            return q;
        }
        while( searchCounter < searchLimit );
        
        throw new CryptoException( "Could not generate a base point." );
    }
    
    
    private CoordinateType randomPoint( BigNumber a, BigNumber b, BigNumber n, ECField field, BigNumber cofactor, BigNumber order )
    {
        BigNumber rand = new BigNumber();
        BigNumber x3 = new BigNumber();
        BigNumber rhs = new BigNumber();
        int saveSign;
        
        // Each pass draws two values: only the low bit of the first is kept, to choose the square
        // root, and the second, reduced mod n, becomes the x coordinate; passes repeat until
        // trySqrt finds a y for that x.
        do
        {
            byte[] data = new byte[ 4 * n.getLength() ];
            
            random.nextBytes( data );
            
            rand.setOctetString( data, 0, data.length );
            rand.mod( n, x3 );
            
            saveSign = x3.intValue() & 0x01;
            
            random.nextBytes( data );
            rand.setOctetString( data, 0, data.length );
            rand.mod( n, x3 );
            
            // The raw random bytes are wiped once reduced; only x3 and saveSign carry over to
            // trySqrt.
            Zeroizer.wipe( data );
        }
        while( !trySqrt( x3, saveSign, a, b, n, rhs ));
        
        // x3 and rhs are cloned before being wrapped as field elements; the point also stores the
        // order and the cofactor's int value.
        return new CoordinateType( field, 
            field.getElementFactory().newElement( a ), field.getElementFactory().newElement( b ), null, null,
            field.getElementFactory().newElement( ( BigNumber ) x3.clone() ), 
            field.getElementFactory().newElement( ( BigNumber ) rhs.clone() ), 
            order, cofactor.intValue() );
    }
    
    
    /**
     * Evaluates r^3 + a*r + b mod n step by step, reusing x and ax as scratch, and writes into
     * result the square root whose low bit equals sign; it returns false if any step throws
     * CryptoException, so the caller draws a new x.
     */
    private boolean trySqrt( BigNumber r, int sign, BigNumber a, BigNumber b, BigNumber n, BigNumber result )
    {
        BigNumber x = new BigNumber();
        BigNumber x2 = new BigNumber();
        BigNumber ax = new BigNumber();
        
        try
        {
            // x = r^2
            r.modMultiply( r, n, x );
            // x2 = r^3
            r.modMultiply( x, n, x2 );
            // ax = a * r
            a.modMultiply( r, n, ax );
            // x = r^3 + a * r
            ax.modAdd( x2, n, x );
            // ax = r^3 + a * r + b
            x.modAdd( b, n, ax );
            // x = square root of ax
            ax.modSqrt( n, x );
            
            if(( x.intValue() & 1) == sign )
            {
                result.copyFrom( x );
            }
            else
            {
                // n - x is the other square root; for odd n and nonzero x it has the opposite
                // parity, e.g. n = 23, x = 5, sign 0 gives result 18.
                n.modSubtract( x, n, result );
            }
            
            return true;
        }
        catch( CryptoException ce )
        {
            return false;
        }
    }
}
