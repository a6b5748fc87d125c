/*
 * Checked exception raised when block text or fields cannot be parsed.
 */
package it.velrotix.integration.mpi.parser;

public class BlockParserException extends Exception 
{
	public  BlockParserException(String msg)
	{
		super(msg);
	}
}
