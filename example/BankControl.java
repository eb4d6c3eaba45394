/*
 * Annotated service calls that the checker can map onto the example classes, with parameter names
 * picking AccountFields constants or Transfer getters.
 */
package example;

import com.bea.tuxedo.control.TuxedoControl;
import com.bea.tuxedo.control.TuxedoControl.BufferType;
import com.bea.tuxedo.control.TuxedoControl.ServiceType;

/**
 * An example control extension, well-formed: a STRING, an FML32, a VIEW32 and a QUEUE call.
 */
public interface BankControl extends TuxedoControl
{
    @tuxedo(serviceName = "TOUPPER", bufferType = BufferType.STRING)
    String toUpper(String text);

    /**
     * ACCOUNT_ID's id shifted down by 25 gives type 1 (long), which an int fits; BRANCH gives 5
     * (string), which a String fits.
     */
    @tuxedo(serviceName = "BALANCE", bufferType = BufferType.FML32, fieldTables = "example.AccountFields")
    double balance(int ACCOUNT_ID, String BRANCH);

    /**
     * Under the default JAVABEANS convention, acct_id and amount name getAcct_id and getAmount,
     * whose return types match the parameters.
     */
    @tuxedo(serviceName = "TRANSFER", bufferType = BufferType.VIEW32, sendViewClass = "example.Transfer")
    void transfer(int acct_id, double amount);

    @tuxedo(serviceType = ServiceType.QUEUE, bufferType = BufferType.STRING, sendQueueSpace = "QSPACE", sendQueueName = "ORDERS")
    void enqueueOrder(String order);
}
