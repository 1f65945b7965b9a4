/*
 * Unchecked exception raised when a policy expression fails structural validation.
 */
package eu.rensaza.special;

@SuppressWarnings("serial")
public class MalformedPolicyException extends RuntimeException {
    
    public MalformedPolicyException() {
    }

    public MalformedPolicyException(String msg) {
        super(msg);
    }
}
