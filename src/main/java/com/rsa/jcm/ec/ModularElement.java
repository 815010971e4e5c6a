/*
 * Holds a field element in up to two forms: a standard form kept by the superclass and a reduced
 * form kept here. Whichever form is missing is computed on first request and then kept. Addition
 * and subtraction use reduced values when either operand already has one, and otherwise defer to
 * the superclass. Multiplication and squaring always use reduced values and the field's reduction
 * constant, and each result is wrapped by the field's factory.
 */
package com.rsa.jcm.ec;

public class ModularElement extends ModularOperation
{
    // value in reduced form; the standard form is kept by the superclass
    private BigNumber reduced;

    ModularElement(ECField field)
    {
        super(field);
    }

    ModularElement(ECField field, BigNumber standard)
    {
        super(field, standard);
    }

    /**
     * When reduce is true, the number becomes the reduced form and the standard form starts as
     * null, so getStandard derives it later; when false, it is the standard form.
     */
    ModularElement(ECField field, BigNumber reduced, boolean reduce)
    {
        super(field, reduce ? null : reduced);

        if(reduce)
            this.reduced = reduced;
    }

    BigNumber getStandard()
    {
        if(standard == null)
            computeStandard();

        return standard;
    }

    BigNumber getReduced()
    {
        if(reduced == null)
            computeReduced();

        return reduced;
    }

    BigNumber reducedOf(FieldElement v)
    {
        return( (ModularElement) v).getReduced();
    }

    /**
     * Requires reduced to be set, and fills a fresh number from it using the modulus and the
     * reduction constant.
     */
    private void computeStandard()
    {
        standard = new BigNumber();

        reduced.fromReduced(modulus, field.getReductionConstant(), standard);
    }

    /**
     * Requires standard to be set: reduce(standard) alters it in place first, then reduceTo fills
     * reduced using t as scratch, which is wiped even if the call throws.
     */
    private void computeReduced()
    {
        reduced = new BigNumber();

        BigNumber t = new BigNumber();

        reduce(standard);

        try
        {
            standard.reduceTo(modulus, t, reduced);
        }
        finally
        {
            Zeroizer.wipe(t);
        }
    }	

    @Override
    public FieldElement add(FieldElement v)
    {
        // An operand without a reduced value gets one computed and kept through getReduced or
        // reducedOf.
        if(hasReduced(this) || hasReduced(v))
        {
            return wrap(addModulo(getReduced(),
                                  reducedOf(v)));
        }

        return super.add(v);
    }

    @Override
    public FieldElement subtract(FieldElement v)
    {
        if(hasReduced(this) || hasReduced(v))
        {
            return wrap(subtractModulo(getReduced(),
                                       reducedOf(v)));
        }

        return super.subtract(v);
    }


    @Override
    public FieldElement multiply(FieldElement v)
    {
        BigNumber result = new BigNumber();

        getReduced().multiplyMod(reducedOf(v), modulus, field.getReductionConstant(), result);

        return wrap(result);
    }

    @Override
    public FieldElement square()
    {
        BigNumber result = new BigNumber();

        getReduced().squareMod(modulus, field.getReductionConstant(), result);

        return wrap(result);
    }


    /**
     * Wrap BigNumber v in an element
     */

    private FieldElement wrap(BigNumber v)
    {
        return ( (ECFieldFactoryImpl) field.getFactory()).newUnreducedElement(v);
    }

    /**
     * The cast throws ClassCastException for any element that is not a ModularElement.
     */
    boolean hasReduced(FieldElement v)
    {
        return hasReduced( (ModularElement) v);
    }

    boolean hasReduced(ModularElement v)
    {
        return v.reduced != null;
    }

    @Override
    public void clearSensitiveData()
    {
        super.clearSensitiveData();
        Zeroizer.wipe(reduced);
    }

    /**
     * Leaves both forms present, each derived from the other if absent.
     */
    @Override
    public void reduce()
    {
        if(reduced == null)
            computeReduced();

        if(standard == null)
            computeStandard();
    }

    /**
     * super.clone copies the reduced reference, which is then replaced with the result of
     * CloneHelper.cloneObject.
     */
    public Object clone()
    {
        ModularElement copy = (ModularElement) super.clone();

        copy.reduced = (BigNumber) CloneHelper.cloneObject(reduced);

        return copy;
    }

}
