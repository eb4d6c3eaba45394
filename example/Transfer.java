package example;

/**
 * An example view class, its accessors named by the JavaBeans conventions.
 */
public abstract class Transfer
{
    public abstract int getAcct_id();

    public abstract double getAmount();
}
