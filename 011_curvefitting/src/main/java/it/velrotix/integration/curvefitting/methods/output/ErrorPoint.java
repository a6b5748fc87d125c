package it.velrotix.integration.curvefitting.methods.output;

/**
 * A point of the input curve together with its error against the target: x is the sample index,
 * y the input value there.
 */
public class ErrorPoint
{
    private final double x;
    private final double y;
    private final double error;

    public ErrorPoint(double x, double y, double error)
    {
        this.x = x;
        this.y = y;
        this.error = error;
    }

    public double getX()
    {
        return x;
    }

    public double getY()
    {
        return y;
    }

    public double getError()
    {
        return error;
    }
}
