package it.velrotix.somo.restclient.beans;

/** Host stand-in: WorkspaceDTO of the SOMO REST client, read from the stand-in server's description. */
public class WorkspaceDTO extends IdNamedDTO
{
}
