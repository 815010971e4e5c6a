package com.rsa.jcm.ec;

import com.rsa.crypto.CryptoException;

import java.io.Serializable;

/**
 * Internal representation of a binary polynomial elliptic curve.
 */
public class BinaryCurve implements ECField
{
   private final Basis basis;
   private final int fieldSize;
   private final int wordCount;
   private final int wordRemainder;
   private final int polyTerm1;
   private final int polyTerm2;
   private final int polyTerm3;
   private final BinaryPolynomial modulus;
   private final int[] precomputed;
   private final int[][] tables;
   private final int digitCount;
   private final PointOperations reducer;
   private final FieldContext fieldCtx;
   private final FieldContext fieldCtxAlt;


   /**
    * Initializes a new BinaryCurve. Its point
    * addition implementation is determined by {@link BinaryCurve#getPointOps()}.
    * 
    * @param fieldSize
    *           the size of the field used by the curve.
    */
   BinaryCurve(int fieldSize)
   {
      this(fieldSize, true);
   }


   /**
    * Initializes a new BinaryCurve.
    * 
    * @param fieldSize
    *           the size of the field used by the curve.
    * @param useProjective
    *           <code>true</code> to create curve that can use projective coordinates
    *           for internal calculations, or <code>false</code> to create a curve that can only
    *           use affine coordinates.
    */

   BinaryCurve(int fieldSize, boolean useProjective)
   {
      // A PRIME basis with all three terms 0.
      this(Basis.PRIME, fieldSize, 0, 0, 0, useProjective);
   }


   /**
    * Initializes a new trinomial BinaryCurve. Its point
    * addition implementation is determined by {@link BinaryCurve#getPointOps()}.
    * 
    * @param fieldSize
    *           the size of the field used by the curve.
    * @see #getPolyTerm1
    */
   BinaryCurve(int fieldSize, int term1)
   {
      // Unlike the other short constructors, this trinomial one defaults to useProjective false.
      this(fieldSize, term1, false);
   }


   /**
    * Initializes a new trinomial BinaryCurve.
    * 
    * @param fieldSize
    *           the size of the field used by the curve.
    * @param term1
    *           the first polynomial term.
    * @see #getPolyTerm1
    * @param useProjective
    *           <code>true</code> to create curve that can use projective coordinates
    *           for internal calculations, or <code>false</code> to create a curve that can only
    *           use affine coordinates.
    */
   BinaryCurve(int fieldSize, int term1, boolean useProjective)
   {
      this(Basis.TRINOMIAL, fieldSize, term1, 0, 0, useProjective);
   }


   /**
    * Initializes a new pentanomial BinaryCurve. Its point
    * addition implementation is determined by {@link BinaryCurve#getPointOps()}.
    * <p>
    * The polynomial terms (which list the exponents of the X for each term in the polynomial) are
    * stored sorted.
    * 
    * @param fieldSize
    *           the size of the field used by the curve.
    * @param term1
    *           the first polynomial term.
    * @param term2
    *           the second polynomial term.
    * @param term3
    *           the third polynomial term.
    * @see #getPolyTerm1
    * @see #getPolyTerm2
    * @see #getPolyTerm3
    */
   BinaryCurve(int fieldSize, int term1, int term2, int term3)
   {
      this(fieldSize, term1, term2, term3, true);
   }


   /**
    * Initializes a new pentanomial BinaryCurve.
    * <p>
    * The polynomial terms (which list the exponents of the X for each term in the polynomial) are
    * stored sorted.
    * 
    * @param fieldSize
    *           the size of the field used by the curve.
    * @param term1
    *           the first polynomial term.
    * @param term2
    *           the second polynomial term.
    * @param term3
    *           the third polynomial term.
    * @param useProjective
    *           <code>true</code> to create curve that can use projective coordinates
    *           for internal calculations, or <code>false</code> to create a curve that can only
    *           use affine coordinates.
    * @see #getPolyTerm1
    * @see #getPolyTerm2
    * @see #getPolyTerm3
    */
   BinaryCurve(int fieldSize, int term1, int term2, int term3, boolean useProjective)
   {
      this(Basis.PENTANOMIAL, fieldSize, term1, term2, term3, useProjective);
   }


   private BinaryCurve(Basis basis, int fieldSize, int term1, int term2, int term3,
         boolean useProjective)
   {
      this.fieldSize = fieldSize;

      this.wordCount = WordUtil.wordCount(this.fieldSize);
      this.wordRemainder = WordUtil.wordRemainder(this.fieldSize);
      this.basis = basis;

      if (this.basis == Basis.PENTANOMIAL)
      {
         // Pentanomial polynomial terms are stored sorted.
         int[] terms = {term1, term2, term3};
         // Terms are sorted ascending so that equals and hashCode ignore argument order; for
         // example, (7, 3, 6) is stored as 3, 6, 7.
         ByteUtil.sort(terms, 0, 3);
         this.polyTerm1 = terms[0];
         this.polyTerm2 = terms[1];
         this.polyTerm3 = terms[2];
      }
      else
      {
         this.polyTerm1 = term1;
         this.polyTerm2 = term2;
         this.polyTerm3 = term3;
      }

      // The contexts and reducer are set before the helpers below receive this. The irreducibility
      // check runs last because it uses getFieldCtx().
      this.fieldCtxAlt = new FieldContext(this, true);
      this.fieldCtx = new FieldContext(this);
      // A true useProjective selects ECPointOperations; false selects AffinePointOps2.
      this.reducer = useProjective ? new ECPointOperations(this) : new AffinePointOps2(this);
      this.modulus = buildModulus();
      this.digitCount = computeDigitCount();
      this.tables = WindowTableBuilder.buildCombTable(this);
      // Only the PRIME basis gets precomputed values; for other bases getPrecomputed() returns
      // null.
      this.precomputed = (this.basis == Basis.PRIME) ? PrecomputeUtil.precompute(this) : null;
      // A rejected polynomial throws from the constructor, so no instance is returned.
      if (!this.basis.equals(BinaryCurve.Basis.PRIME) && !isIrreducible())
         throw new CryptoException("Using an invalid Elliptic Curve: reduction polynomial is not irreducible."); //$NON-NLS-1$
   }


   /**
    * The listed parameter sets return true at once; all others fall through to the squaring test.
    */
   private boolean isIrreducible()
   {
      if (basis.equals(Basis.TRINOMIAL))
      {
         // Known irreducible polynomials:
         if ((fieldSize == 233 && polyTerm1 == 74)
               || (fieldSize == 409 && polyTerm1 == 87)
               || (fieldSize == 113 && polyTerm1 == 9)
               || (fieldSize == 193 && polyTerm1 == 15)
               || (fieldSize == 239 && polyTerm1 == 36)
               || (fieldSize == 239 && polyTerm1 == 158))
            return true;
      }
      else if (basis.equals(Basis.PENTANOMIAL))
      {
         // Known irreducible polynomials:
         if ((fieldSize == 163 && polyTerm1 == 3 && polyTerm2 == 6 && polyTerm3 == 7)
               || (fieldSize == 283 && polyTerm1 == 5 && polyTerm2 == 7 && polyTerm3 == 12)
               || (fieldSize == 571 && polyTerm1 == 2 && polyTerm2 == 5 && polyTerm3 == 10)
               || (fieldSize == 131 && polyTerm1 == 2 && polyTerm2 == 3 && polyTerm3 == 8))
            return true;
      }

      // Starts from the element x and squares it fieldSize / 2 times (5 times for fieldSize
      // 10). Any result failing checkSolvable rejects the polynomial.
      BinaryPolynomial poly1 = BinaryPolynomial.create();
      poly1.setTerm(1, 1);

      BinaryFieldElement elem1 = (BinaryFieldElement) getFieldCtx().createElement(poly1);

      for (int i = 1; i <= fieldSize / 2; i++)
      {
         elem1 = (BinaryFieldElement) elem1.square();
         if (!elem1.checkSolvable())
            return false;
      }

      return true;
   }


   /**
    * Returns the curve type.
    */
   public int getType()
   {
      // The type code is always 1, whatever the basis.
      return 1;
   }


   /**
    * Returns the size in bits of the curves field.
    */
   public int getFieldSize()
   {
      return fieldSize;
   }


   /**
    * Returns the size as a number of words of the curves field.
    */
   public int getWordCount()
   {
      return wordCount;
   }


   /**
    * Returns the word remainder of the curves field size.
    */
   public int getWordRemainder()
   {
      return wordRemainder;
   }


   /**
    * Returns an array of one or three polynomial terms, depending on whether the field is defined
    * with a trinomial or pentanomial, respectively, or <code>null</code> for any other basis.
    * The terms are returned in stored order.
    * <p>
    * @see #getPolyTermsReversed()
    */
   public int[] getPolyTerms()
   {
      if (basis == Basis.TRINOMIAL)
      {
         return new int[] {polyTerm1};
      }
      else if (basis == Basis.PENTANOMIAL)
      {
         return new int[] {polyTerm1, polyTerm2, polyTerm3};
      }

      return null;
   }


   /**
    * Returns an array of one or three polynomial terms, depending on whether the field is defined
    * with a trinomial or pentanomial, respectively, or <code>null</code> for any other basis.
    * The terms are returned in reverse of the order of {@link #getPolyTerms()}.
    * 
    * @see #getPolyTerms()
    */
   public int[] getPolyTermsReversed()
   {

      // A trinomial has one term, so reversing it changes nothing.
      if (basis == Basis.TRINOMIAL)
      {
         return new int[] {polyTerm1};
      }
      else if (basis == Basis.PENTANOMIAL)
      {
         return new int[] {polyTerm3, polyTerm2, polyTerm1};
      }

      return null;
   }


   /**
    * Returns the first polynomial term, if the field is defined with a trinomial or pentanomial,
    * or 0 if it is not.
    */
   public int getPolyTerm1()
   {
      return polyTerm1;
   }


   /**
    * Returns the second polynomial term, if the field is defined with a pentanomial, or
    * 0 if all other bases.
    * <p>
    * See the description of {@link #getPolyTerm1}.
    */
   public int getPolyTerm2()
   {
      return polyTerm2;
   }


   /**
    * Returns the third polynomial term, if the field is defined with a pentanomial, or
    * 0 if it is not.
    * <p>
    * See the description of {@link #getPolyTerm1}.
    */
   public int getPolyTerm3()
   {
      return polyTerm3;
   }


   /**
    * Returns the point operations implementation for this curve.
    */
   public PointOperations getPointOps()
   {
      return this.reducer;
   }


   /**
    * Returns the field base this curve uses.
    */
   public Basis getBasis()
   {
      return this.basis;
   }


   /**
    * Returns the field context for this curve.
    */
   public ECFieldFactory getFieldCtx()
   {
      return this.fieldCtx;
   }


   /**
    * Returns the alternate field context for this curve.
    */
   public ECFieldFactory getFieldCtxAlt()
   {
      return this.fieldCtxAlt;
   }


   /**
    * Returns a copy of the reduction polynomial.
    */
   public BinaryPolynomial getModulus()
   {
      // Callers get modulus.clone(), not the stored field.
      return (BinaryPolynomial) this.modulus.clone();
   }


   /**
    * Computes the value to use as the modulus.
    */
   private BinaryPolynomial buildModulus()
   {
      if (getBasis() == Basis.PRIME)
      {
         return ECFieldUtil.modulusFor(this);
      }

      // Sets bit 0, bit fieldSize and each term. For example, 163 with terms 3, 6, 7 sets bits 0,
      // 3, 6, 7 and 163.
      BinaryPolynomial modulus = BinaryPolynomial.create();

      modulus.setTerm(0, 1);
      modulus.setTerm(getFieldSize(), 1);

      if (getBasis() == Basis.TRINOMIAL)
      {
         modulus.setTerm(getPolyTerm1(), 1);
      }
      else if (getBasis() == Basis.PENTANOMIAL)
      {
         modulus.setTerm(getPolyTerm1(), 1);
         modulus.setTerm(getPolyTerm2(), 1);
         modulus.setTerm(getPolyTerm3(), 1);
      }

      return modulus;
   }


   public int[] getPrecomputed()
   {
      return precomputed;
   }


   public int[][] getTables()
   {
      return tables;
   }


   public int getDigitCount()
   {
      return digitCount;
   }


   private int computeDigitCount()
   {
      // x is fieldSize rounded down to a multiple of 4. For 163: x = 160, and (325 - 160) / 4 =
      // 41. For 233: (465 - 232) / 4 = 58.
      int x = (fieldSize / 4) * 4;
      return (((2 * fieldSize) - 1) - x) / 4;
   }


   /**
    * Returns a new {@link EngineFactory} for the requested coordinate type.
    */
   public EngineFactory createPoint(CoordinateType coordinates)
   {
      return new EngineFactory(coordinates);
   }


   /**
    * Comparing basis with == relies on readResolve returning the shared constants for the three
    * known codes.
    */
   public boolean equals(Object o)
   {
      if (!(o instanceof BinaryCurve))
         return false;

      BinaryCurve other = (BinaryCurve) o;

      return (fieldSize == other.fieldSize &&
            polyTerm1 == other.polyTerm1 &&
            polyTerm2 == other.polyTerm2 &&
            polyTerm3 == other.polyTerm3 &&
            basis == other.basis);
   }


   /**
    * Uses the same fields as equals. XOR lets different term sets collide, which only costs hash
    * spread.
    */
   public int hashCode()
   {
      return (polyTerm1 ^ polyTerm2 ^ polyTerm3 ^ fieldSize ^ basis.hashCode());
   }


   /**
    * A null array, or a length other than 1 or 3, gives a PRIME-basis curve. A single term gives a
    * trinomial that is affine-only by default.
    */
   public static BinaryCurve create(int fieldSize, int[] polyTerms)
   {
      if (polyTerms == null)
         return new BinaryCurve(fieldSize);
      else if (polyTerms.length == 1)
         return new BinaryCurve(fieldSize, polyTerms[0]);
      else if (polyTerms.length == 3)
         return new BinaryCurve(fieldSize, polyTerms[0], polyTerms[1], polyTerms[2]);
      else
         return new BinaryCurve(fieldSize);
   }

   /**
    * A type for the available field bases.
    */
   public static class Basis implements Serializable
   {
      /**
       * The codes only identify a basis across serialization; readResolve maps them back to the
       * constants.
       */
      private static final int PRIME_CODE = 6;
      private static final int TRINOMIAL_CODE = 1;
      private static final int PENTANOMIAL_CODE = 8;

      /**
       * The basis defined without trinomial or pentanomial terms.
       */
      public static final Basis PRIME = new Basis(PRIME_CODE);
      /**
       * The trinomial binary field basis.
       */
      public static final Basis TRINOMIAL = new Basis(TRINOMIAL_CODE);
      /**
       * The pentanomial binary field basis.
       */
      public static final Basis PENTANOMIAL = new Basis(PENTANOMIAL_CODE);

      private final int value;


      Basis(int value)
      {
         this.value = value;
      }


      /**
       * Returns the shared constant so that == checks hold after deserialization. An unknown code
       * keeps the object as read.
       */
      Object readResolve()
      {
         switch (value)
         {
            case PRIME_CODE:
               return PRIME;
            case TRINOMIAL_CODE:
               return TRINOMIAL;
            case PENTANOMIAL_CODE:
               return PENTANOMIAL;
            default:
               return this;
         }
      }
   }

}
