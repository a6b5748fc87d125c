/*
 * Each object's invoke answers COM calls by lower-cased member name and passes unknown names to
 * Dispatch's own invoke. The server's document list is shared: Documents.Open appends to it, Close
 * removes from it, a document refuses every call once removed, and the viewer draws the last
 * document in it. Each document splits its lines with LINE into parameters. Update then evaluates
 * every formula with a recursive-descent Formula that sees only the parameters before it, so a
 * formula can refer only to earlier lines.
 */
package standin.com;

import it.velrotix.activex.ActiveXException;
import it.velrotix.activex.Dispatch;
import it.velrotix.activex.SafeArray;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for CATIA V5's COM automation server (ProgID Catia.Application): the application keeps its open documents
 * in memory, with no window of its own. A stand-in CATIA document (.CATPart, .CATProduct, .CATAnalysis) is the text
 * file that stubs/bin/CNEXT reads too, one parameter a line: <code>TYPE NAME = VALUE</code> (a number, a "text", True
 * or False) or <code>TYPE NAME = FORMULA</code> (arithmetic of numbers and the parameters above it: + - * / ^ and
 * parentheses), an optional <code>' comment</code> after it; TYPE is the parameter's CATIA type name (Real, Length,
 * StrParam...). Formulas are computed on Open and by Update (a case's Compute for an analysis); a parameter computed by
 * a formula is read-only, its OptionalRelation the formula. Documents: Open, Count, Item(index or name); a document:
 * Name, FullName, Part, Product or Analysis (by its extension: Parameters, Update; an analysis: LinkedDocuments, none,
 * and AnalysisModels, one model of one case), SaveAs (the text with the current values), ExportData(path, format) (the
 * parameters as NAME=value lines in path.format), Close. SystemConfiguration: Version, Release, ServicePack;
 * SystemService: Evaluate of a function returning TypeName of its argument, no other macro (ExecuteScript fails: no
 * script engine here). Windows.Item(1).Viewers.Item(1).CaptureToFile(format, path) draws the numeric parameters of the
 * last document opened as bars (TIFF 2 and 3, BMP 4, JPEG 5; no CGM or EMF writer here).
 */
public class CatiaServer extends Dispatch
{
	/**
	 * The version, release and service pack are fixed here, whereas CATIA reports those of its
	 * installation.
	 */
	private static final int[] VERSION = { 5, 21, 3 };
	private static final Pattern LINE = Pattern.compile("\\s*(\\w+)\\s+(\\w+)\\s*=\\s*(.+?)\\s*");

	private final List<Document> documents = new ArrayList<>();
	private boolean visible;
	private boolean running = true;

	public CatiaServer(String progId)
	{
		super(progId);
	}

	@Override
	public Object invoke(String name, Object[] args) throws ActiveXException
	{
		if (!running)
			throw new ActiveXException(getProgId() + " has quit");
		switch (name.toLowerCase())
		{
		case "application":
			return this;
		case "visible":
			return visible;
		case "documents":
			return new Collection<>("Documents", documents)
			{
				@Override
				public Object invoke(String method, Object[] arguments) throws ActiveXException
				{
					if (!"open".equalsIgnoreCase(method))
						return super.invoke(method, arguments);
					Document document = new Document(new File((String) arguments[0]));
					documents.add(document);
					return document;
				}
			};
		case "systemconfiguration":
			return new Properties("SystemConfiguration", "version", VERSION[0], "release", VERSION[1], "servicepack", VERSION[2]);
		case "systemservice":
			return new SystemService();
		case "windows":
			return new Collection<>("Windows", List.of(new Properties("Window", "viewers",
				new Collection<>("Viewers", List.of(new Viewer())))));
		case "quit":
			documents.clear();
			running = false;
			return null;
		default:
			return super.invoke(name, args);
		}
	}

	@Override
	public void put(String name, Object value) throws ActiveXException
	{
		switch (name.toLowerCase())
		{
		case "visible":
			visible = (Boolean) value;
			break;
		// Interactive and DisplayFileAlerts are accepted and ignored here, while in CATIA setting
		// them changes whether the application shows dialogs and file alerts.
		case "interactive":
		case "displayfilealerts":
			break;
		default:
			super.put(name, value);
		}
	}

	/** A collection: Count, Item(index from 1, or name). */
	private static class Collection<T extends Dispatch> extends Dispatch
	{
		private final List<T> items;

		Collection(String name, List<T> items)
		{
			super(name);
			this.items = items;
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			switch (name.toLowerCase())
			{
			case "count":
				return items.size();
			case "item":
				if (args[0] instanceof Number)
				{
					int index = ((Number) args[0]).intValue();
					if (index < 1 || index > items.size())
						throw new ActiveXException(getProgId() + ": no item " + index);
					return items.get(index - 1);
				}
				for (T item : items)
					if (item.getStringProperty("Name").equalsIgnoreCase((String) args[0]))
						return item;
				throw new ActiveXException(getProgId() + ": no item " + args[0]);
			default:
				return super.invoke(name, args);
			}
		}
	}

	/** An object of read-only properties, given as name, value pairs. */
	private static class Properties extends Dispatch
	{
		private final Object[] pairs;

		Properties(String name, Object... pairs)
		{
			super(name);
			this.pairs = pairs;
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			for (int i = 0; i < pairs.length; i += 2)
				if (pairs[i].equals(name.toLowerCase()))
					return pairs[i + 1];
			return super.invoke(name, args);
		}
	}

	/** An open document, its parameters in the order of its file. */
	private class Document extends Dispatch
	{
		private final File file;
		private final String kind;
		private final List<Parameter> parameters = new ArrayList<>();

		Document(File file) throws ActiveXException
		{
			super("Document");
			this.file = file.getAbsoluteFile();
			String name = file.getName().toLowerCase();
			kind = name.endsWith(".catpart") ? "part" : name.endsWith(".catproduct") ? "product" : name.endsWith(".catanalysis") ? "analysis" : null;
			if (kind == null)
				throw new ActiveXException("Not a CATIA document: " + file);
			List<String> lines;
			try
			{
				lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
			}
			catch (IOException ex)
			{
				throw new ActiveXException("Cannot open the document " + file + ": " + ex);
			}
			for (int i = 0; i < lines.size(); i++)
			{
				String line = lines.get(i);
				int quote = line.indexOf('\'');
				String body = quote < 0 ? line : line.substring(0, quote);
				if (body.isBlank())
					continue;
				Matcher m = LINE.matcher(body);
				if (!m.matches())
					throw new ActiveXException(file.getName() + ", line " + (i + 1) + ": not a parameter TYPE NAME = VALUE");
				parameters.add(new Parameter(m.group(1), m.group(2), m.group(3), quote < 0 ? "" : line.substring(quote + 1).trim()));
			}
			update();
		}

		/** Computes the formulas in order. */
		void update() throws ActiveXException
		{
			for (int i = 0; i < parameters.size(); i++)
			{
				Parameter parameter = parameters.get(i);
				if (parameter.formula != null || parameter.value == null)
					parameter.value = new Formula(parameter.expression, parameters.subList(0, i)).value();
			}
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			if (!documents.contains(this))
				throw new ActiveXException("The document " + file.getName() + " is closed");
			String member = name.toLowerCase();
			switch (member)
			{
			case "name":
				return file.getName();
			case "fullname":
				return file.getPath();
			case "part":
			case "product":
			case "analysis":
				if (!member.equals(kind))
					throw new ActiveXException("The document " + file.getName() + " has no " + name);
				return new Item();
			case "saveas":
				write(new File((String) args[0]), true);
				return null;
			case "exportdata":
				write(new File(args[0] + "." + args[1]), false);
				return null;
			case "close":
				documents.remove(this);
				return null;
			default:
				return super.invoke(name, args);
			}
		}

		private void write(File target, boolean document) throws ActiveXException
		{
			StringBuilder text = new StringBuilder();
			for (Parameter p : parameters)
			{
				if (!document)
					text.append(p.name).append('=').append(p.value).append('\n');
				else
					text.append(p.type).append(' ').append(p.name).append(" = ").append(p.formula != null ? p.formula
						: p.value instanceof String ? "\"" + p.value + "\"" : Formula.text(p.value))
						.append(p.comment.isEmpty() ? "" : " ' " + p.comment).append('\n');
			}
			try
			{
				Files.write(target.toPath(), text.toString().getBytes(StandardCharsets.ISO_8859_1));
			}
			catch (IOException ex)
			{
				throw new ActiveXException("Cannot write " + target + ": " + ex);
			}
		}

		/** The part, product or analysis of the document. */
		private class Item extends Dispatch
		{
			Item()
			{
				super(kind);
			}

			@Override
			public Object invoke(String name, Object[] args) throws ActiveXException
			{
				switch (name.toLowerCase())
				{
				case "parameters":
					return new Collection<>("Parameters", parameters);
				case "update":
					update();
					return null;
				case "linkeddocuments":
					return new Collection<>("LinkedDocuments", new ArrayList<Dispatch>());
				case "analysismodels":
					Dispatch compute = new Dispatch("AnalysisCase")
					{
						@Override
						public Object invoke(String method, Object[] arguments) throws ActiveXException
						{
							if (!"compute".equalsIgnoreCase(method))
								return super.invoke(method, arguments);
							update();
							return null;
						}
					};
					return new Collection<>("AnalysisModels", List.of(new Properties("AnalysisModel", "analysiscases",
						new Collection<>("AnalysisCases", List.of(compute)))));
				default:
					return super.invoke(name, args);
				}
			}
		}
	}

	/** A parameter: a literal value, or a formula of the parameters before it. */
	private static class Parameter extends Dispatch
	{
		private final String type;
		private final String name;
		private final String expression;
		private final String formula;
		private final String comment;
		private Object value;

		Parameter(String type, String name, String expression, String comment)
		{
			super("Parameter");
			this.type = type;
			this.name = name;
			this.expression = expression;
			this.formula = Formula.isLiteral(expression) ? null : expression;
			this.comment = comment;
		}

		@Override
		public Object invoke(String member, Object[] args) throws ActiveXException
		{
			switch (member.toLowerCase())
			{
			case "name":
				return name;
			case "value":
				return value;
			case "valueasstring":
				return Formula.text(value);
			case "comment":
				return comment;
			// Hidden is always false here, whereas a CATIA parameter can be hidden.
			case "hidden":
				return false;
			case "readonly":
				return formula != null;
			case "optionalrelation":
				return formula == null ? null : new Properties("Relation", "value", formula);
			default:
				return super.invoke(member, args);
			}
		}

		@Override
		public void put(String member, Object newValue) throws ActiveXException
		{
			if (!"value".equalsIgnoreCase(member))
				super.put(member, newValue);
			else if (formula != null)
				throw new ActiveXException("The parameter " + name + " is computed by a formula: it can't be set");
			else
				value = newValue instanceof Number ? ((Number) newValue).doubleValue() : newValue;
		}
	}

	/** The application's system service: Evaluate of a TypeName function only. */
	private static class SystemService extends Dispatch
	{
		SystemService()
		{
			super("SystemService");
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			if ("evaluate".equalsIgnoreCase(name) && String.valueOf(args[0]).contains("TypeName(")
				&& ((SafeArray) args[3]).getVariant(0).getValue() instanceof Parameter)
				return ((Parameter) ((SafeArray) args[3]).getVariant(0).getValue()).type;
			if ("executescript".equalsIgnoreCase(name))
				throw new ActiveXException("The stand-in CATIA has no script engine: it runs no macro " + args[2]);
			return super.invoke(name, args);
		}
	}

	/** The viewer of the window: captures the numeric parameters of the last document opened as bars. */
	private class Viewer extends Dispatch
	{
		Viewer()
		{
			super("Viewer");
		}

		@Override
		public Object invoke(String name, Object[] args) throws ActiveXException
		{
			if (!"capturetofile".equalsIgnoreCase(name))
				return super.invoke(name, args);
			int format = ((Number) args[0]).intValue();
			String type = format == 2 || format == 3 ? "tiff" : format == 4 ? "bmp" : format == 5 ? "jpeg" : null;
			if (type == null || documents.isEmpty())
				throw new ActiveXException("The stand-in viewer cannot capture in format " + format);
			List<Double> values = new ArrayList<>();
			for (Parameter p : documents.get(documents.size() - 1).parameters)
				if (p.value instanceof Double)
					values.add(Math.abs((Double) p.value));
			double top = values.stream().mapToDouble(Double::doubleValue).max().orElse(1);
			BufferedImage image = new BufferedImage(Math.max(10, 10 * values.size()), 60, format == 3 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, image.getWidth(), 60);
			g.setColor(new Color(40, 90, 200));
			for (int i = 0; i < values.size(); i++)
			{
				int height = top == 0 ? 0 : (int) Math.round(60 * values.get(i) / top);
				g.fillRect(10 * i, 60 - height, 9, height);
			}
			g.dispose();
			try
			{
				if (!ImageIO.write(image, type, new File((String) args[1])))
					throw new ActiveXException("No " + type + " writer");
			}
			catch (IOException ex)
			{
				throw new ActiveXException("Cannot write " + args[1] + ": " + ex);
			}
			return null;
		}
	}

	/** A formula: arithmetic of numbers and parameters (+ - * / ^, parentheses), or a literal number, text or boolean. */
	private static class Formula
	{
		private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+\\.?\\d*(?:[eE][-+]?\\d+)?|\\.\\d+|\\w+|\"[^\"]*\"|.)");

		private final List<String> tokens = new ArrayList<>();
		private final List<Parameter> known;
		private int at;

		Formula(String expression, List<Parameter> known)
		{
			Matcher m = TOKEN.matcher(expression);
			while (m.find() && !m.group(1).isBlank())
				tokens.add(m.group(1));
			this.known = known;
		}

		static boolean isLiteral(String expression)
		{
			String e = expression.trim();
			return e.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?|\"[^\"]*\"|(?i:true|false)");
		}

		static String text(Object value)
		{
			if (value instanceof Double && (Double) value == Math.rint((Double) value) && Math.abs((Double) value) < 1e15)
				return String.valueOf(((Double) value).longValue());
			return String.valueOf(value);
		}

		Object value() throws ActiveXException
		{
			if (tokens.size() == 1 && tokens.get(0).startsWith("\""))
				return tokens.get(0).substring(1, tokens.get(0).length() - 1);
			if (tokens.size() == 1 && tokens.get(0).matches("(?i:true|false)"))
				return Boolean.valueOf(tokens.get(0).toLowerCase());
			double value = sum();
			if (at < tokens.size())
				throw new ActiveXException("Syntax error in the formula at " + tokens.get(at));
			return value;
		}

		private double sum() throws ActiveXException
		{
			double value = product();
			while (at < tokens.size() && (tokens.get(at).equals("+") || tokens.get(at).equals("-")))
				value = tokens.get(at++).equals("+") ? value + product() : value - product();
			return value;
		}

		private double product() throws ActiveXException
		{
			double value = power();
			while (at < tokens.size() && (tokens.get(at).equals("*") || tokens.get(at).equals("/")))
				value = tokens.get(at++).equals("*") ? value * power() : value / power();
			return value;
		}

		private double power() throws ActiveXException
		{
			double value = unary();
			if (at < tokens.size() && tokens.get(at).equals("^"))
			{
				at++;
				value = Math.pow(value, power());
			}
			return value;
		}

		private double unary() throws ActiveXException
		{
			if (at >= tokens.size())
				throw new ActiveXException("The formula ends too soon");
			String token = tokens.get(at++);
			if (token.equals("-"))
				return -unary();
			if (token.equals("("))
			{
				double value = sum();
				if (at >= tokens.size() || !tokens.get(at++).equals(")"))
					throw new ActiveXException("A ) is missing in the formula");
				return value;
			}
			if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '.')
				return Double.parseDouble(token);
			for (Parameter p : known)
				if (p.name.equalsIgnoreCase(token))
				{
					if (!(p.value instanceof Number))
						throw new ActiveXException("The parameter " + p.name + " is not a number");
					return ((Number) p.value).doubleValue();
				}
			throw new ActiveXException("Unknown parameter in a formula: " + token);
		}
	}
}
