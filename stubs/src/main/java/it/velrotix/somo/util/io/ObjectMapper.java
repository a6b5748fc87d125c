package it.velrotix.somo.util.io;

/** Host stand-in: the SOMO client's ObjectMapper, Jackson's own. */
public class ObjectMapper extends com.fasterxml.jackson.databind.ObjectMapper
{
	private static final long serialVersionUID = 1L;
}
