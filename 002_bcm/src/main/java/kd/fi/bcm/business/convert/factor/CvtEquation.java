package kd.fi.bcm.business.convert.factor;

/**
 * A conversion equation: the factor (cube point) to write, and the expression of factors whose
 * value it gets; a null expression writes nothing (clears the point).
 */
public class CvtEquation {

    private final CvtFactor leftEquation;
    /**
     * May be null. toString then prints "name=null".
     */
    private final CvtFactorExpress rightEquation;

    public CvtEquation(CvtFactor leftEquation, CvtFactorExpress rightEquation) {
        this.leftEquation = leftEquation;
        this.rightEquation = rightEquation;
    }

    public CvtFactor getLeftEquation() {
        return leftEquation;
    }

    public CvtFactorExpress getRightEquation() {
        return rightEquation;
    }

    @Override
    public String toString() {
        return leftEquation.getName() + "=" + rightEquation;
    }
}
