package ru.ralvavio.iam.serverapi;

/**
 * Represents ServerApi result callback data
 * One model `result` is coming with codes, two for now --
 * http (also known as serverCode) and
 * json (also knows as jsonCode)
 * Both codes should be checked
 */
public class ServerApiResult<T> {

    public final int serverCode;

    public final int jsonCode;
    public final String message;

    public final T result;
	
	/**
	 * All fields are final, so a result is fixed once built. result is stored as given.
	 */
	public ServerApiResult(int serverCode, int jsonCode, String message, T result) {
		this.serverCode = serverCode;
		this.jsonCode = jsonCode;
		this.message = message;
		this.result = result;
	}
	
}
