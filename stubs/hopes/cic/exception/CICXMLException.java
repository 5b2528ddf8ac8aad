/*
 * Stand-in for the CIC model's XML binding: the error that its loaders throw.
 */
package hopes.cic.exception;

public class CICXMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public CICXMLException(String message, Throwable cause) {
		super(message, cause);
	}
}
