/*
 * A checked exception whose message is the reason passed to its constructor.
 */
package com.pelnoro.network_manager.tests;

public class ValidationException extends Exception
{
	public ValidationException(String reason)
	{
		super(reason);
	}
}
