/**
 * Checked exception whose toString returns only the stored message.
 */
class ReadException extends Exception {
	String message;

	public ReadException(String message) {
		super();
		this.message = message;
	}

	public String toString() {
		return(message);
	}
}
