package it.velrotix.jobagent.dispatcher;

import it.velrotix.integration.utils.OSUtils;
import it.velrotix.util.system.ShellEnvironment;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;

/** Host stand-in: HostInfo of the workflow platform, facts about the host that runs a job. */
public class HostInfo
{
	private final OSUtils.OSFamily osType;
	private final boolean os64bit;
	private final String hostName;
	private final String ipAddress;
	private final String macAddress;

	private HostInfo(OSUtils.OSFamily osType, boolean os64bit, String hostName, String ipAddress, String macAddress)
	{
		this.osType = osType;
		this.os64bit = os64bit;
		this.hostName = hostName;
		this.ipAddress = ipAddress;
		this.macAddress = macAddress;
	}

	/** @return the facts about this host (the loopback address when the host name does not resolve) */
	public static HostInfo localInfo()
	{
		InetAddress address;
		try
		{
			address = InetAddress.getLocalHost();
		}
		catch (UnknownHostException e)
		{
			address = InetAddress.getLoopbackAddress();
		}
		String mac = null;
		try
		{
			NetworkInterface ni = NetworkInterface.getByInetAddress(address);
			byte[] hw = ni == null ? null : ni.getHardwareAddress();
			if (hw != null)
			{
				StringBuilder sb = new StringBuilder();
				for (byte b : hw)
				{
					sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
				}
				mac = sb.toString();
			}
		}
		catch (Exception e)
		{
			// no MAC address known
		}
		return new HostInfo(OSUtils.getCurrentOS(), ShellEnvironment.isJRE64bit(), address.getHostName(),
			address.getHostAddress(), mac);
	}

	public OSUtils.OSFamily getOsType()
	{
		return osType;
	}

	public boolean isOs64bit()
	{
		return os64bit;
	}

	public String getHostName()
	{
		return hostName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public String getMacAddress()
	{
		return macAddress;
	}
}
