package it.velrotix.somo.restclient.beans;

/** Host stand-in: ProjectDTO of the SOMO REST client, read from the stand-in server's description. */
public class ProjectDTO extends IdNamedDTO
{
}
