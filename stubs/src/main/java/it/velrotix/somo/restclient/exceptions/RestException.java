package it.velrotix.somo.restclient.exceptions;

/** Host stand-in: RestException, a SOMO REST call the server refused. */
public class RestException extends Exception
{
	public RestException(String message)
	{
		super(message);
	}
}
