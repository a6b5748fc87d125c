/*
 * Builds a SOMO server in memory from the XML description at the URL, cached per URL string by the
 * synchronized at(), so every client on one URL shares one instance and its state. The constructor
 * walks workspaces, queues and projects, and readVersion fills per version the parameter list, the
 * plan entries (kept only when plan="true") and the output formulas keyed by parameter id. login
 * hands out UUID tokens that check() then requires in getIOParameters, createSession, runDesign
 * and getDesign. runDesign evaluates each input with Rhino into one scope, then each output
 * formula in that scope, and stores the resulting name-to-text map. Sessions and designs take
 * their ids from one shared counter, so the first id given is 1001.
 */
package it.velrotix.somo.restclient.rest.client;

import it.velrotix.somo.commons.types.SessionStatus;
import it.velrotix.somo.restclient.beans.DesignValueInfo;
import it.velrotix.somo.restclient.beans.ProjectDTO;
import it.velrotix.somo.restclient.beans.ProjectVersionDTO;
import it.velrotix.somo.restclient.beans.RsmBasicInfoDTO;
import it.velrotix.somo.restclient.beans.SessionInfo;
import it.velrotix.somo.restclient.beans.WorkspaceDTO;
import it.velrotix.somo.restclient.beans.design.DesignValueDTO;
import it.velrotix.somo.restclient.beans.design.DesignValuesDTO;
import it.velrotix.somo.restclient.beans.io.DoubleParameterDTO;
import it.velrotix.somo.restclient.beans.io.FileParameterDTO;
import it.velrotix.somo.restclient.beans.io.IOParameterDTO;
import it.velrotix.somo.restclient.beans.io.MatrixParameterDTO;
import it.velrotix.somo.restclient.beans.io.VectorParameterDTO;
import it.velrotix.somo.restclient.beans.plan.io.DoublePlanIODTO;
import it.velrotix.somo.restclient.beans.plan.io.PlanIODTO;
import it.velrotix.somo.restclient.beans.plan.io.VectorPlanIODTO;
import it.velrotix.somo.restclient.exceptions.RestException;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Host stand-in: the SOMO server that the REST clients reach, kept in this JVM's memory, one per
 * URL. The URL names the server's description (an XML file), which lists what a real server holds:
 * <pre>
 * &lt;SOMO application="7"&gt;
 *   &lt;WORKSPACE id="1" name="Structures"&gt;
 *     &lt;QUEUE id="2" name="local"/&gt;
 *     &lt;PROJECT id="10" name="Beam"&gt;
 *       &lt;!-- plan="true": the version has a default plan (PlanIODTOs) --&gt;
 *       &lt;VERSION id="11" number="1" owner="me" created="2026-12-01" plan="true"&gt;
 *         &lt;RSM id="5" name="mass"/&gt;
 *         &lt;!-- type 1 scalar, 2 vector, 3 matrix, 4 string, 5 file; lb/ub/base/parameter/constant optional --&gt;
 *         &lt;PARAMETER id="101" name="length" type="1" input="true" default="2.0" lb="0.5" ub="5"/&gt;
 *         &lt;!-- an output's formula (JavaScript) computes its value from the design's inputs --&gt;
 *         &lt;PARAMETER id="103" name="mass" type="1" input="false" formula="length * 7.85"/&gt;
 * </pre>
 * The project a version stands for is its outputs' formulas: a design binds each input to the value
 * sent (else its default; a file input to its attachment's text), and each output takes its formula's
 * value (a file output: its file's text). Sessions, designs and their values are kept in memory.
 */
public class SomoServer
{
	private static final Map<String, SomoServer> SERVERS = new HashMap<String, SomoServer>();

	private final long applicationId;
	private final List<WorkspaceDTO> workspaces = new ArrayList<WorkspaceDTO>();
	private final Map<Long, Map<Long, String>> queues = new HashMap<Long, Map<Long, String>>();
	private final Map<Long, Map<ProjectDTO, List<ProjectVersionDTO>>> projects = new HashMap<Long, Map<ProjectDTO, List<ProjectVersionDTO>>>();
	private final Map<Long, List<IOParameterDTO>> parameters = new HashMap<Long, List<IOParameterDTO>>();
	private final Map<Long, List<PlanIODTO>> plans = new HashMap<Long, List<PlanIODTO>>();
	private final Map<Long, String> formulas = new HashMap<Long, String>();
	private final Set<String> tokens = new HashSet<String>();
	private final Map<Long, SessionInfo> sessions = new HashMap<Long, SessionInfo>();
	private final Map<Long, Map<Long, File>> sessionAttachments = new HashMap<Long, Map<Long, File>>();
	private final Map<Long, Map<String, String>> designs = new HashMap<Long, Map<String, String>>();
	private final AtomicLong ids = new AtomicLong(1000);

	private SomoServer(URL url) throws Exception
	{
		Element root;
		try (InputStream in = url.openStream())
		{
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
		}
		applicationId = Long.parseLong(root.getAttribute("application"));
		for (Element ws : children(root, "WORKSPACE"))
		{
			WorkspaceDTO workspace = named(new WorkspaceDTO(), ws);
			workspaces.add(workspace);
			Map<Long, String> wsQueues = new LinkedHashMap<Long, String>();
			for (Element q : children(ws, "QUEUE"))
			{
				wsQueues.put(Long.parseLong(q.getAttribute("id")), q.getAttribute("name"));
			}
			queues.put(workspace.getId(), wsQueues);
			Map<ProjectDTO, List<ProjectVersionDTO>> wsProjects = new LinkedHashMap<ProjectDTO, List<ProjectVersionDTO>>();
			for (Element p : children(ws, "PROJECT"))
			{
				List<ProjectVersionDTO> versions = new ArrayList<ProjectVersionDTO>();
				for (Element v : children(p, "VERSION"))
				{
					versions.add(readVersion(v));
				}
				wsProjects.put(named(new ProjectDTO(), p), versions);
			}
			projects.put(workspace.getId(), wsProjects);
		}
	}

	/** @return the server the URL names, read on first use */
	public static synchronized SomoServer at(URL url) throws RestException
	{
		SomoServer server = SERVERS.get(url.toString());
		if (server == null)
		{
			try
			{
				server = new SomoServer(url);
			}
			catch (Exception ex)
			{
				throw new RestException(url + ": " + ex.getMessage());
			}
			SERVERS.put(url.toString(), server);
		}
		return server;
	}

	private ProjectVersionDTO readVersion(Element v) throws Exception
	{
		ProjectVersionDTO version = new ProjectVersionDTO();
		version.setId(Long.parseLong(v.getAttribute("id")));
		version.setNumVersion(Integer.valueOf(v.getAttribute("number")));
		version.setOwner(v.getAttribute("owner"));
		version.setCreationTimestamp(new SimpleDateFormat("yyyy-MM-dd").parse(v.getAttribute("created")));
		for (Element r : children(v, "RSM"))
		{
			version.getRsmList().add(named(new RsmBasicInfoDTO(), r));
		}
		List<IOParameterDTO> params = new ArrayList<IOParameterDTO>();
		List<PlanIODTO> plan = new ArrayList<PlanIODTO>();
		for (Element e : children(v, "PARAMETER"))
		{
			IOParameterDTO p = readParameter(e);
			params.add(p);
			boolean parameter = Boolean.parseBoolean(e.getAttribute("parameter"));
			boolean constant = Boolean.parseBoolean(e.getAttribute("constant"));
			if (p instanceof DoubleParameterDTO)
			{
				plan.add(new DoublePlanIODTO(p, parameter, constant));
			}
			else if (p instanceof VectorParameterDTO)
			{
				boolean[] constants = new boolean[((VectorParameterDTO) p).getDimension()];
				java.util.Arrays.fill(constants, constant);
				plan.add(new VectorPlanIODTO(p, parameter, constants));
			}
			else
			{
				plan.add(new PlanIODTO(p, parameter));
			}
			if (e.hasAttribute("formula"))
			{
				formulas.put(p.getId(), e.getAttribute("formula"));
			}
		}
		parameters.put(version.getId(), params);
		if (Boolean.parseBoolean(v.getAttribute("plan")))
		{
			plans.put(version.getId(), plan);
		}
		return version;
	}

	private static IOParameterDTO readParameter(Element e)
	{
		int type = Integer.parseInt(e.getAttribute("type"));
		String def = e.hasAttribute("default") ? e.getAttribute("default") : null;
		IOParameterDTO p;
		Object value = null;
		switch (type)
		{
			case 1:
				DoubleParameterDTO d = new DoubleParameterDTO();
				d.setLowerBound(e.hasAttribute("lb") ? Double.valueOf(e.getAttribute("lb")) : null);
				d.setUpperBound(e.hasAttribute("ub") ? Double.valueOf(e.getAttribute("ub")) : null);
				d.setBase(e.hasAttribute("base") ? Integer.valueOf(e.getAttribute("base")) : null);
				value = def == null ? null : Double.valueOf(def);
				p = d;
				break;
			case 2:
				VectorParameterDTO vp = new VectorParameterDTO();
				vp.setDimension(Integer.parseInt(e.getAttribute("dimension")));
				if (e.hasAttribute("lb"))
				{
					vp.setBounds(doubles(e.getAttribute("lb")), doubles(e.getAttribute("ub")));
				}
				value = def == null ? null : doubles(def);
				p = vp;
				break;
			case 3:
				p = new MatrixParameterDTO();
				if (def != null)
				{
					String[] rows = def.replaceAll("^\\s*\\[|\\]\\s*$", "").split("\\]\\s*,?\\s*\\[");
					Double[][] m = new Double[rows.length][];
					for (int i = 0; i < rows.length; i++)
					{
						m[i] = doubles(rows[i]);
					}
					value = m;
				}
				break;
			case 5:
				FileParameterDTO f = new FileParameterDTO();
				f.setFileName(e.getAttribute("file"));
				f.getMetadata().put("attachment", e.getAttribute("file"));
				value = def;
				p = f;
				break;
			default:
				p = new IOParameterDTO();
				value = def;
		}
		p.setId(Long.parseLong(e.getAttribute("id")));
		p.setName(e.getAttribute("name"));
		p.setType(type);
		p.setInput(Boolean.parseBoolean(e.getAttribute("input")));
		p.setDefaultValue(value);
		return p;
	}

	private static Double[] doubles(String text)
	{
		String[] items = text.replaceAll("[\\[\\]]", "").trim().split("\\s*,\\s*");
		Double[] values = new Double[items[0].isEmpty() ? 0 : items.length];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = Double.valueOf(items[i]);
		}
		return values;
	}

	private static <T extends it.velrotix.somo.restclient.beans.IdNamedDTO> T named(T dto, Element e)
	{
		dto.setId(Long.parseLong(e.getAttribute("id")));
		dto.setName(e.getAttribute("name"));
		return dto;
	}

	private static List<Element> children(Element parent, String tag)
	{
		List<Element> list = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			if (nodes.item(i) instanceof Element && tag.equals(nodes.item(i).getNodeName()))
			{
				list.add((Element) nodes.item(i));
			}
		}
		return list;
	}

	/** @return a new token of the user signed in */
	public synchronized String login()
	{
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	public synchronized void logout(String token)
	{
		tokens.remove(token);
	}

	/** @throws RestException when the token is no signed-in user's */
	synchronized void check(String token) throws RestException
	{
		if (token == null || !tokens.contains(token))
		{
			throw new RestException("401 Unauthorized");
		}
	}

	public long getApplicationId()
	{
		return applicationId;
	}

	public List<WorkspaceDTO> getWorkspaces()
	{
		return workspaces;
	}

	/** @return the queues of the workspace, id to name */
	public Map<Long, String> getQueues(long workspaceId)
	{
		return queues.getOrDefault(workspaceId, new HashMap<Long, String>());
	}

	/** @return the projects of the workspace, each with its versions */
	public Map<ProjectDTO, List<ProjectVersionDTO>> getProjects(long workspaceId)
	{
		return projects.getOrDefault(workspaceId, new HashMap<ProjectDTO, List<ProjectVersionDTO>>());
	}

	synchronized List<IOParameterDTO> getIOParameters(String token, Long versionId) throws RestException
	{
		check(token);
		List<IOParameterDTO> params = parameters.get(versionId);
		if (params == null)
		{
			throw new RestException("404 No project version " + versionId);
		}
		return new ArrayList<IOParameterDTO>(params);
	}

	synchronized List<PlanIODTO> getDefaultIOParameters(String token, Long versionId) throws RestException
	{
		getIOParameters(token, versionId);
		return plans.containsKey(versionId) ? new ArrayList<PlanIODTO>(plans.get(versionId)) : null;
	}

	synchronized long createSession(String token, SessionInfo info, Map<Long, File> attachments, long parentId) throws RestException
	{
		getIOParameters(token, info.getProjectVersionId());
		long id = ids.incrementAndGet();
		info.setId(id);
		info.setStatus(SessionStatus.RUNNING.ordinal());
		sessions.put(id, info);
		sessionAttachments.put(id, new HashMap<Long, File>(attachments));
		return id;
	}

	/** Sets the session's status (a SessionStatus ordinal). */
	public synchronized void setSessionStatus(String token, long sessionId, int status) throws RestException
	{
		check(token);
		getSession(sessionId).setStatus(status);
	}

	/** @return the session of that id */
	public synchronized SessionInfo getSession(long sessionId) throws RestException
	{
		SessionInfo info = sessions.get(sessionId);
		if (info == null)
		{
			throw new RestException("404 No session " + sessionId);
		}
		return info;
	}

	/** Runs the design: its outputs' values are computed from its inputs' values, as described above. @return the design's id */
	synchronized long runDesign(String token, Long versionId, long sessionId, DesignValuesDTO values, Map<Long, File> attachments) throws RestException
	{
		List<IOParameterDTO> params = getIOParameters(token, versionId);
		Map<Long, File> files = new HashMap<Long, File>(sessionAttachments.getOrDefault(getSession(sessionId).getId(), new HashMap<Long, File>()));
		files.putAll(attachments);
		Map<Long, String> sent = new HashMap<Long, String>();
		for (DesignValueDTO value : values.getV())
		{
			sent.put(value.getI(), value.getV());
		}
		Map<String, String> result = new LinkedHashMap<String, String>();
		Context cx = Context.enter();
		try
		{
			Scriptable scope = cx.initStandardObjects();
			for (IOParameterDTO p : params)
			{
				if (!p.isInput())
				{
					continue;
				}
				String text = sent.get(p.getId());
				if (p.getType() == 5)
				{
					File file = files.get(p.getId());
					text = file == null ? null : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				}
				else if (text == null && p.getDefaultValue() != null)
				{
					text = p.getDefaultValueAsJSON();
				}
				if (text == null)
				{
					throw new RestException("400 No value for input " + p.getName());
				}
				result.put(p.getName(), text);
				Object value = p.getType() == 4 || p.getType() == 5 ? text
					: cx.evaluateString(scope, text.replaceAll("\\]\\s*\\[", "],["), p.getName(), 1, null);
				scope.put(p.getName(), scope, value);
			}
			for (IOParameterDTO p : params)
			{
				if (!p.isInput() && formulas.containsKey(p.getId()))
				{
					Object value = cx.evaluateString(scope, formulas.get(p.getId()), p.getName(), 1, null);
					result.put(p.getName(), value instanceof Scriptable ? (String) NativeJSON.stringify(cx, scope, value, null, null)
						: value instanceof Number ? String.valueOf(Context.toNumber(value)) : Context.toString(value));
				}
			}
		}
		catch (RhinoException | java.io.IOException ex)
		{
			throw new RestException("500 " + ex.getMessage());
		}
		finally
		{
			Context.exit();
		}
		long id = ids.incrementAndGet();
		designs.put(id, result);
		return id;
	}

	/** @return the design's values, variable name to value text */
	synchronized Map<String, String> getDesign(String token, long designId) throws RestException
	{
		check(token);
		Map<String, String> design = designs.get(designId);
		if (design == null)
		{
			throw new RestException("404 No design " + designId);
		}
		return design;
	}

	synchronized List<DesignValueInfo> getDesignValues(String token, List<Long> designIds) throws RestException
	{
		List<DesignValueInfo> values = new ArrayList<DesignValueInfo>();
		for (Long id : designIds)
		{
			for (Map.Entry<String, String> value : getDesign(token, id).entrySet())
			{
				values.add(new DesignValueInfo(value.getKey(), value.getValue()));
			}
		}
		return values;
	}

	/** @return the parameter of that id in any version */
	synchronized IOParameterDTO getParameter(Long id) throws RestException
	{
		for (List<IOParameterDTO> params : parameters.values())
		{
			for (IOParameterDTO p : params)
			{
				if (id != null && p.getId() == id)
				{
					return p;
				}
			}
		}
		throw new RestException("404 No parameter " + id);
	}
}
