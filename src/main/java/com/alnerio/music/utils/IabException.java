package com.alnerio.music.utils;

/**
 * Exception carrying an IabResult.
 * 
 */
public class IabException extends Exception {

	IabResult result;

	public IabException(IabResult r) {
		this(r, null);
	}

	public IabException(int response, String message) {
		this(new IabResult(response, message));
	}

	/**
	 * Every constructor ends here. The exception message comes from the IabResult, so r must not
	 * be null.
	 */
	public IabException(IabResult r, Exception cause) {
		super(r.getMessage(), cause);
		result = r;
	}

	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IabResult that led to this exception. */
	public IabResult getResult() {
		return result;
	}
}
