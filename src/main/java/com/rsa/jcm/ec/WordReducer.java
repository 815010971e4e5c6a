/*
 * Reduces a number of up to twelve 32-bit words modulo the parent's modulus, in place and without
 * division. A value of six words or fewer is handled with at most one compare and subtraction. A
 * longer value is copied to a scratch buffer, and each high word h0 to h5 (words 6 to 11) is added
 * into fixed low words: word 0 takes h0+h4, word 1 h1+h5, word 2 h0+h2+h4, word 3 h1+h3+h5, word 4
 * h2+h4 and word 5 h3+h5. The carry out of word 5 is then added back, and a final compare
 * subtracts the modulus if needed.
 */
package com.rsa.jcm.ec;

/**
 * This class implements a reducer for a 192-bit modulus.  The upper
 * six 32-bit words of a number of up to twelve words are folded into
 * the lower six words.
 */

public class WordReducer extends ModularOperation
{
	/**
	 * Twelve words is twice the six-word result, enough for a product of two six-word values.
	 */
	private static final int BUFFER_WORDS = 12;
	private static final int HALF_WORDS = BUFFER_WORDS >> 1;
	/**
	 * Masking an int into a long gives its unsigned value, which round 2 uses to detect a wrapped
	 * add.
	 */
	private static final long WORD_MASK = 0xFFFFFFFFl;

	WordReducer( ECField field )
	{
		super( field );
	}
	
	WordReducer( ECField field, BigNumber standard )
	{
		super( field, standard );
	}
    
    public void reduce( BigNumber jnum )
    {
        int[] num_buf = jnum.getWords();
        int num_size = jnum.getSize();

        // is num <= 192 bits?
        if( num_size <= HALF_WORDS )  {
            if( num_size == HALF_WORDS )  {
            	// With exactly six words the value can still reach or exceed the modulus. compare
            	// must return -1 for less, since any other nonzero result falls to the subtracting
            	// branch.
            	int cmp = jnum.compare( super.modulus );
                switch( cmp )  {
                    // num < mod
                	case -1:  return;

                	// num == mod
                	case 0:  jnum.subtractValue( jnum ); return;
                    
                    // num > mod
                    default: jnum.subtract( super.modulus ); return;
                }
            }
            // num is less than the modulus
            return;
        }

        // num > 192 bits

        //---- get a temporary buffer and copy into it
        // this prevents us from needlessly trashing the input
        int[] jtmp_buf = new int[BUFFER_WORDS];
        // An input longer than twelve words makes this copy throw IndexOutOfBoundsException. A
        // shorter input leaves the rest of the buffer zero, so absent high words add nothing.
        System.arraycopy( num_buf, 0, jtmp_buf, 0, num_size );
        
        //---- round #1
        
        // word 0
        int carry = jtmp_buf[HALF_WORDS] + jtmp_buf[HALF_WORDS+4];
        // Branch-free unsigned carry test for s = a + b: bit 31 is set when a has its top bit and
        // s lacks it, or when both top bits match and the low 31 bits of s are below those of a.
        // Example: a = 0xFFFFFFFF and b = 2 give s = 1, with the top bit set in a only, so the
        // carry is 1.
        int carry_msb = (((jtmp_buf[HALF_WORDS] & (carry ^  jtmp_buf[HALF_WORDS])) |
                          (((carry & 0x7FFFFFFF) - (jtmp_buf[HALF_WORDS] & 0x7FFFFFFF)) & ~(jtmp_buf[HALF_WORDS] ^ carry)))) >>> 31;
        jtmp_buf[0] += carry;
        // The same test is applied to the add into word 0, so carry_msb counts both wraps, from 0
        // to 2.
        carry_msb += (((carry & (carry ^ jtmp_buf[0])) | 
                       (((jtmp_buf[0] & 0x7FFFFFFF) - (carry & 0x7FFFFFFF)) & ~(carry ^ jtmp_buf[0])))) >>> 31;

        // word 1
        carry = jtmp_buf[HALF_WORDS+1] + carry_msb;
        // Adding the incoming carry can wrap too. carry_msb is replaced by that wrap, then grows
        // with each later add in this word and becomes the carry into the next word.
        carry_msb = (((carry_msb & (carry_msb ^ carry)) | 
                      (((carry & 0x7FFFFFFF) - (carry_msb & 0x7FFFFFFF)) & ~(carry_msb ^ carry)))) >>> 31;
        carry = carry + jtmp_buf[HALF_WORDS+5];
        carry_msb += (((jtmp_buf[HALF_WORDS+5] & (jtmp_buf[HALF_WORDS+5] ^ carry)) | 
                         (((carry & 0x7FFFFFFF) - (jtmp_buf[HALF_WORDS+5] & 0x7FFFFFFF)) & ~(jtmp_buf[HALF_WORDS+5] ^ carry)))) >>> 31;
        jtmp_buf[1] += carry;
        carry_msb += (((carry & (carry ^ jtmp_buf[1])) | 
                       (((jtmp_buf[1] & 0x7FFFFFFF) - (carry & 0x7FFFFFFF)) & ~(carry ^ jtmp_buf[1])))) >>> 31;

        // word 2
        carry = jtmp_buf[HALF_WORDS] + carry_msb;
        carry_msb = (((carry_msb & (carry_msb ^ carry)) |
                      (((carry & 0x7FFFFFFF) - (carry_msb & 0x7FFFFFFF)) & ~(carry_msb ^ carry)))) >>> 31;
        carry = carry + jtmp_buf[HALF_WORDS+2];
        carry_msb += (((jtmp_buf[HALF_WORDS+2] & (jtmp_buf[HALF_WORDS+2] ^ carry)) |
                         (((carry & 0x7FFFFFFF) - (jtmp_buf[HALF_WORDS+2] & 0x7FFFFFFF)) & ~(jtmp_buf[HALF_WORDS+2] ^ carry)))) >>> 31;                          

        carry = carry + jtmp_buf[HALF_WORDS+4];
        carry_msb += (((jtmp_buf[HALF_WORDS+4] & (jtmp_buf[HALF_WORDS+4] ^ carry)) |
                          (((carry & 0x7FFFFFFF) - (jtmp_buf[HALF_WORDS+4] & 0x7FFFFFFF)) & ~(jtmp_buf[HALF_WORDS+4] ^ carry)))) >>> 31;                                                    
        jtmp_buf[2] += carry;
        carry_msb += (((carry & (carry ^ jtmp_buf[2])) |
                       (((jtmp_buf[2] & 0x7FFFFFFF) - (carry & 0x7FFFFFFF)) & ~(carry ^ jtmp_buf[2])))) >>> 31;

        // word 3
        carry = jtmp_buf[HALF_WORDS+1] + carry_msb;
        carry_msb = (((carry_msb & (carry_msb ^ carry)) |
                      (((carry & 0x7FFFFFFF) - (carry_msb & 0x7FFFFFFF)) & ~(carry_msb ^ carry)))) >>> 31;
        
        carry = carry + jtmp_buf[HALF_WORDS+3];
        carry_msb += (((jtmp_buf[HALF_WORDS+3] & (jtmp_buf[HALF_WORDS+3] ^ carry)) |
                         (((carry & 0x7FFFFFFF) - (jtmp_buf[HALF_WORDS+3] & 0x7FFFFFFF)) & ~(jtmp_buf[HALF_WORDS+3] ^ carry)))) >>> 31;                          

        carry = carry + jtmp_buf[HALF_WORDS+5];
        carry_msb += (((jtmp_buf[HALF_WORDS+5] & (jtmp_buf[HALF_WORDS+5] ^ carry)) |
                         (((carry & 0x7FFFFFFF) - (jtmp_buf[HALF_WORDS+5] & 0x7FFFFFFF)) & ~(jtmp_buf[HALF_WORDS+5] ^ carry)))) >>> 31;                          
        jtmp_buf[3] += carry;
        carry_msb += (((carry & (carry ^ jtmp_buf[3])) | 
                       (((jtmp_buf[3] & 0x7FFFFFFF) - (carry & 0x7FFFFFFF)) & ~(carry ^ jtmp_buf[3])))) >>> 31;

        // word 4
        carry = jtmp_buf[HALF_WORDS+2] + carry_msb;
        carry_msb = (((carry_msb & (carry_msb ^ carry)) | 
                     (((carry & 0x7FFFFFFF) - (carry_msb & 0x7FFFFFFF)) & ~(carry_msb ^ carry)))) >>> 31;

        carry = carry + jtmp_buf[HALF_WORDS+4];
        carry_msb += (((jtmp_buf[HALF_WORDS+4] & (jtmp_buf[HALF_WORDS+4] ^ carry)) |
                      (((carry & 0x7FFFFFFF) - (jtmp_buf[HALF_WORDS+4] & 0x7FFFFFFF)) & ~(jtmp_buf[HALF_WORDS+4] ^ carry)))) >>> 31;                                               
        jtmp_buf[4] += carry;
        carry_msb += (((carry & (carry ^ jtmp_buf[4])) |
                       (((jtmp_buf[4] & 0x7FFFFFFF) - (carry & 0x7FFFFFFF)) & ~(carry ^ jtmp_buf[4])))) >>> 31;

        // word 5
        carry = jtmp_buf[HALF_WORDS+3] + carry_msb;
        carry_msb = (((carry_msb & (carry_msb ^ carry)) |
                     (((carry & 0x7FFFFFFF) - (carry_msb & 0x7FFFFFFF)) & ~(carry_msb ^ carry)))) >>> 31;

        carry = carry + jtmp_buf[HALF_WORDS+5];
        carry_msb += (((jtmp_buf[HALF_WORDS+5] & (jtmp_buf[HALF_WORDS+5] ^ carry)) |
                      (((carry & 0x7FFFFFFF) - (jtmp_buf[HALF_WORDS+5] & 0x7FFFFFFF)) & ~(jtmp_buf[HALF_WORDS+5] ^ carry)))) >>> 31;                                               
        jtmp_buf[5] += carry;
        carry_msb += (((carry & (carry ^ jtmp_buf[5])) |
                       (((jtmp_buf[5] & 0x7FFFFFFF) - (carry & 0x7FFFFFFF)) & ~(carry ^ jtmp_buf[5])))) >>> 31;

        // clear the word above the result
        jtmp_buf[6] = 0;
        
        //---- round #2
        // add the final carry back into the result
        if( carry_msb != 0 )  {
            // The carry out of word 5 has the weight of word 6, so, like h0, it is added at word 0
            // and again at word 2.
            jtmp_buf[0]+=carry_msb;
            // Compared as unsigned longs, the sum is below the carry only if the add wrapped. For
            // example, 0xFFFFFFFF + 1 gives 0 < 1, so word 1 is incremented, and the increment
            // keeps rippling while a word rolls over to zero.
            if ((jtmp_buf[0] & WORD_MASK) < (carry_msb & WORD_MASK)){
                    int c=1;
                    jtmp_buf[c]++;
                    while( jtmp_buf[c] == 0)
                            jtmp_buf[++c]++;
            }
            jtmp_buf[2] += carry_msb;
            if ((jtmp_buf[2] & WORD_MASK) < (carry_msb & WORD_MASK)){
                    int c=3;
                    jtmp_buf[c]++;
                    while( jtmp_buf[c] == 0)
                            jtmp_buf[++c]++;
            }
        }
        
        //---- finish up by setting value of 'num' to calculated result
        jnum.setWords( jtmp_buf, HALF_WORDS );
        // Folding leaves six words that may still be at or above the modulus, so the modulus is
        // subtracted when compare shows that.
        if( jnum.compare( super.modulus ) >= 0 ) {
        	jnum.subtract( super.modulus );
        }
    }
}
