/*
 * Checked exception that carries only a message, with no cause.
 */
package it.velrotix.integration.mpi.parser;

public class EndBlockParserException extends Exception {
  public EndBlockParserException(String string) {
    super(string);
  }
}
