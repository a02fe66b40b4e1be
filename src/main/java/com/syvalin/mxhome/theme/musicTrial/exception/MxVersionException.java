/*
 * Checked exception carrying a message, a cause, or both, passed straight to Exception; it adds no
 * state or behaviour of its own.
 */
package com.syvalin.mxhome.theme.musicTrial.exception;

public class MxVersionException extends Exception {
	private static final long serialVersionUID = -7269751158786675442L;
	public MxVersionException(String detailMessage) {
		super(detailMessage);
	}
	public MxVersionException(Throwable throwable) {
		super(throwable);
	}
	public MxVersionException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
