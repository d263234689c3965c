package org.torvebex.activerecord;

/**
 * Any failure of the active-record layer: SQL errors, unknown tables, model reflection.
 */
public class ActiveRecordException extends Exception {

	private static final long serialVersionUID = 1L;

	public ActiveRecordException(String message) {
		super(message);
	}

	public ActiveRecordException(Throwable cause) {
		super(cause);
	}
}
