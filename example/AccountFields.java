package example;

/**
 * An example FML32 field table: each id holds the field's type above bit 25 (1 long, 5 string).
 */
public class AccountFields
{
    public static final int ACCOUNT_ID = (1 << 25) | 101;
    public static final int BRANCH = (5 << 25) | 102;
}
