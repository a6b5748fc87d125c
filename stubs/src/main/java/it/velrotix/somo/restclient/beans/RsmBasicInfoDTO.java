package it.velrotix.somo.restclient.beans;

/** Host stand-in: RsmBasicInfoDTO of the SOMO REST client, read from the stand-in server's description. */
public class RsmBasicInfoDTO extends IdNamedDTO
{
}
