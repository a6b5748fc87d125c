package nxopen;

/** Stand-in for NX Open's NXObject. */
public class NXObject extends TaggedObject
{
}
