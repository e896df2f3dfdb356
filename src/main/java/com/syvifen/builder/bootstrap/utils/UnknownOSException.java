/*
 * Unchecked exception carrying the unrecognized os.name and os.arch text.
 */
package com.syvifen.builder.bootstrap.utils;

public class UnknownOSException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	UnknownOSException(String os)
	{
		super(os);
	}
}
