/*
 * Splits a text description of a VI panel into a tree of parameter blocks and turns that tree into
 * DOM elements for either controls or indicators. The public constructor builds the root from the
 * whole text. Each nested block reads its own chunk for label, control or indicator kind,
 * dimension, data type and dotted index, then decides whether it must be ignored or is broken. It
 * then recursively splits its text into child chunks at a deeper index depth. All text matching
 * goes through the patterns of the shared LabViewParser, and every element is created from the
 * shared introDoc. correctNames rewrites top-level activex names, so it has to run on the root
 * before getControlsTree or getIndicatorsTree if their output should carry the rewritten names.
 */
package it.velrotix.integration.labview.parser;

import it.velrotix.integration.labview.workflow.library.LabViewNodeManager;
import it.velrotix.util.XMLUtils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.rmi.RemoteException;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>
 * Parse a VI data into a XML format
 * </p>
 * 
 */

public class LabViewParameterDataBlock
{
	/*
	 * *******************************************************************
	 * I18N *******************************************************************
	 */

	private static final String ERROR_PARSER_CANNOT_FIXED_POINT = LabViewNodeManager
			.getString("labview.parser.error.cannot.fixedpoint");
	/**
	 * Each message is looked up once, at class initialisation, through
	 * LabViewNodeManager.getString. The messages prefix the warnings written to standard error and
	 * the ParseException texts thrown below.
	 */
	private static final String ERROR_PARSER_PARAMETER_NAME = LabViewNodeManager
			.getString("labview.parser.error.parameter.name");
	private static final String ERROR_PARSER_PARAMETER_DIMENSION = LabViewNodeManager
			.getString("labview.parser.error.parameter.dimension");
	private static final String ERROR_PARSER_PARAMETER_INDEX = LabViewNodeManager
			.getString("labview.parser.error.parameter.index");
	private static final String ERROR_PARSER_PARAMETER_TYPE = LabViewNodeManager
			.getString("labview.parser.error.parameter.type");

	private static final String PARSER_PARAMETER_NAME_WARNING = LabViewNodeManager
			.getString("labview.parser.warning.parameter.name");
	private static final String PARSER_PARAMETER_COMPLEX_TYPE_WARNING = LabViewNodeManager
			.getString("labview.parser.warning.parameter.complex_type");
	private static final String IGNORED_PARAMETER_WARNING = LabViewNodeManager
			.getString("labview.parser.warning.parameter.ignored");
	private static final String UNKNOWN_DATA_TYPE_WARNING = LabViewNodeManager
			.getString("labview.parser.warning.parameter.unknown_data_type");
	private static final String ARRAY_OF_CLUSTER_WARNING = LabViewNodeManager
			.getString("labview.parser.warning.parameter.cluster_array");
	private static final String DATA_DIMENSION_EXCEEDED_WARNING = LabViewNodeManager
			.getString("labview.parser.warning.parameter.dimension_exeeded");
	private static final String DATA_TYPE_NOT_ALLOWED_WARNING = LabViewNodeManager
			.getString("labview.parser.warning.parameter.data_type");
	private static final String BROKEN_SUBBLOCK_WARNING = LabViewNodeManager
			.getString("labview.parser.warning.parameter.subblock_broken");

	/**
	 * Kind codes returned by getParameterType and compared in createTree; they also form the first
	 * part of the icon key, e.g. "ctrl.scalar.dbl".
	 */
	public static final String PARAMETER_TYPE_CONTROL = "ctrl";
	public static final String PARAMETER_TYPE_INDICATOR = "indc";

	// Data types
	public static final String DATA_TYPE_BOOLEAN = "boolean";
	/**
	 * These codes are returned by getDataType. They end up in the icon key and in the slash-joined
	 * datatypepath attribute.
	 */
	public static final String DATA_TYPE_COMPLEX_DOUBLE = "cdb";
	public static final String DATA_TYPE_CLUSTER = "cluster";
	public static final String DATA_TYPE_COMPLEX_FLOAT = "csg";
	public static final String DATA_TYPE_COMPLEX_EXTENDED = "cxt";
	public static final String DATA_TYPE_FLOAT = "single";
	public static final String DATA_TYPE_DOUBLE = "dbl";
	public static final String DATA_TYPE_EXTENDED = "ext";
	public static final String DATA_TYPE_FIXEDPOINT = "fxp";
	public static final String DATA_TYPE_BYTE = "i8";
	public static final String DATA_TYPE_SHORT = "i16";
	public static final String DATA_TYPE_INT = "i32";
	public static final String DATA_TYPE_LONG = "i64";
	public static final String DATA_TYPE_PATH = "path";
	public static final String DATA_TYPE_STRING = "string";
	public static final String DATA_TYPE_UNSIGNED_BYTE = "u8";
	public static final String DATA_TYPE_UNSIGNED_SHORT = "u16";
	public static final String DATA_TYPE_UNSIGNED_INT = "u32";
	public static final String DATA_TYPE_UNSIGNED_LONG = "u64";
	public static final String DATA_TYPE_UNKNOWN = "unknown";

	public static final String DATA_DIMENSION_SCALAR = "scalar";
	public static final String DATA_DIMENSION_VECTOR = "vector";
	public static final String DATA_DIMENSION_MATRIX = "matrix";
	/**
	 * Marks nesting deeper than two dimensions: a 1D array inside a matrix, a 2D array inside any
	 * array, or any N-D array. Such blocks are always ignored, so this value never reaches
	 * createTree.
	 */
	public static final String DATA_DIMENSION_EXCEEDED = "exceeded";

	/**
	 * Child blocks at the next index depth. The list stays empty for ignored or broken blocks,
	 * because their text is never split further.
	 */
	private ArrayList<LabViewParameterDataBlock> subBlocks;
	private String parameterType;
	private String dataType;
	private String dataDimension;
	/**
	 * Dotted index taken from the parameter line, e.g. "3.1"; the same text decides which level a
	 * line belongs to.
	 */
	private String index;
	private String label;
	/**
	 * For a top-level block this is its own label; every nested block copies it from its parent at
	 * construction.
	 */
	private String activexName;
	private String iconKey;
	/**
	 * Nesting depth: 0 for the panel root and 1 for top-level parameters. Cluster members add one
	 * level, and array members add two.
	 */
	private int level;
	/**
	 * Set for blocks skipped with a warning: unsupported type or dimension, a blank top-level
	 * name, or a cluster whose members are all skipped or one of them broken. Such blocks and
	 * their whole subtree produce no XML.
	 */
	private boolean ignoreDataBlock;
	/**
	 * Set only for fixed-point data, and checked by an enclosing cluster, which is then ignored.
	 */
	private boolean isDataBlockBroken;
	private Document introDoc;
	/**
	 * Raw text of this block's chunk, returned unchanged by toString.
	 */
	private String buffer;
	private LabViewParser parser;
	/**
	 * Prefix joined with "/" in front of the name and pathlabel attributes when not null.
	 */
	private String parentPath;
	/**
	 * Slash-joined labels from the top-level parameter down to this block, e.g. "Settings/Gain".
	 */
	private String parentLabel;
	/**
	 * Slash-joined data type codes along the same path, e.g. "cluster/dbl".
	 */
	private String parentDataTypePath;

	/**
	 * Constructor of the root (panel) data block
	 * 
	 * @param parser
	 * @param blockStreamReader
	 * @param introDoc
	 * @param parentPath
	 * @param parentLabel
	 * @throws Exception
	 */
	public LabViewParameterDataBlock(final LabViewParser parser,
			final String blockStreamReader, final Document introDoc,
			final String parentPath, final String parentLabel) throws Exception
	{
		this.parser = parser;
		this.buffer = blockStreamReader;

		// The root has no parameter line of its own, so its label, kind and dimension stay null.
		// createTree relies on the null parameterType to pass straight through to the children.
		this.level = 0;
		this.introDoc = introDoc;
		this.ignoreDataBlock = false;
		this.isDataBlockBroken = false;
		this.parentPath = parentPath;
		this.parentLabel = parentLabel;

		// Level 0 picks lines whose index has one part, so each chunk is one top-level parameter
		// together with all its nested lines.
		ArrayList<String> subBuffers = getParameterBlocksOfSameLevel(
				blockStreamReader, this.level);
		subBlocks = new ArrayList<LabViewParameterDataBlock>();
		for (String subBuffer : subBuffers)
		{
			// Children start at level 1 with no parent dimension and no parent activex name. Each
			// therefore uses its own label as activex name and begins empty label and data type
			// paths.
			subBlocks.add(new LabViewParameterDataBlock(parser, subBuffer,
					this.level + 1, null, null, introDoc, parentPath, "", ""));
		}

	}

	/**
	 * Gives the raw chunk, which correctNames prints when a block cannot be matched.
	 */
	@Override
	public String toString()
	{
		return this.buffer;
	}

	/**
	 * Builds a nested block from its chunk. parentDataDimension and parentActivexName come from
	 * the enclosing block and are null for top-level parameters.
	 */
	private LabViewParameterDataBlock(final LabViewParser parser,
			final String blockStreamReader, int level,
			final String parentDataDimension, final String parentActivexName,
			final Document introDoc, final String parentPath,
			final String parentDataTypePath, final String parentLabel)
			throws Exception
	{
		this.buffer = blockStreamReader;
		this.parser = parser;

		this.subBlocks = new ArrayList<LabViewParameterDataBlock>();
		this.level = level;
		this.introDoc = introDoc;
		this.dataDimension = parentDataDimension;
		this.ignoreDataBlock = false;
		this.isDataBlockBroken = false;
		this.parentPath = parentPath;

		if (level != 0)
		{
			// at level 0 the DataBlock is simply the panel blockStreamReader
			
			this.label = getParameterName(blockStreamReader);
			// Must follow getParameterName, because a block without a parent activex name falls
			// back to its own label.
			this.activexName = getActiveXName(parentActivexName);
			this.parameterType = getParameterType(blockStreamReader);
			// The dimension is worked out relative to the parent, so a 1D array inside a vector
			// becomes a matrix.
			this.dataDimension = getDataDimension(blockStreamReader,
					parentDataDimension);
			this.dataType = getDataType(blockStreamReader);
			this.index = getParameterIndex(blockStreamReader);
			// The icon key is built before the ignore check. A complex scalar or vector therefore
			// keeps its original dimension in the icon, although the check below switches
			// dataDimension to matrix.
			this.iconKey = getIconKey();

			// The ignore check runs before the broken check and may change dataDimension. Both run
			// before children are built, so children receive the adjusted dimension.
			this.ignoreDataBlock = checkIfDataBlockHasToBeIngnored();
			this.isDataBlockBroken = checkIfDataBlockIsBroken();
		}

		if (!this.ignoreDataBlock && !this.isDataBlockBroken)
		{
			// For arrays the split looks one index depth further down. A scalar cluster at level 1
			// collects lines with two-part indices. A vector at level 1 collects lines with
			// three-part indices, and its children are built at level 3.
			if (!dataDimension.equals(DATA_DIMENSION_SCALAR))
				level++;

			// The own label is added before children are built, so each child extends it, e.g.
			// "Settings" then "Settings/Gain".
			this.parentLabel = (parentLabel.isEmpty() ? "" : parentLabel + "/")
					+ this.label;
			this.parentDataTypePath = (parentDataTypePath.isEmpty() ? ""
					: parentDataTypePath + "/") + this.dataType;

			// Lines before the first line at the searched depth are dropped, which keeps this
			// block's own parameter line out of its children.
			ArrayList<String> subBuffers = getParameterBlocksOfSameLevel(
					blockStreamReader, level);

			for (String subBuffer : subBuffers)
			{
				subBlocks.add(new LabViewParameterDataBlock(parser, subBuffer,
						level + 1, this.dataDimension, this.activexName,
						introDoc, parentPath, this.parentDataTypePath,
						this.parentLabel));
			}

			boolean skipSubDataBlock;

			// A cluster is ignored when every member is ignored. With no members the flag stays
			// true, so an empty cluster is ignored too.
			if (this.dataType.equals(DATA_TYPE_CLUSTER))
			{
				skipSubDataBlock = true;
				for (LabViewParameterDataBlock subBlock : subBlocks)
				{
					// haveToSkipDataBlock reports only the member's ignore flag; broken members
					// are handled by the next check.
					skipSubDataBlock = skipSubDataBlock
							&& subBlock.haveToSkipDataBlock();
				}
				this.ignoreDataBlock = skipSubDataBlock;
				if (this.ignoreDataBlock)
				{
					System.err.println(IGNORED_PARAMETER_WARNING + " \""
							+ this.label + "\"" + " <" + this.dataType + ">"
							+ "\n");
				}
			}

			// Any broken member ignores the whole cluster, with one warning printed per broken
			// member.
			if (this.dataType.equals(DATA_TYPE_CLUSTER))
			{
				for (LabViewParameterDataBlock subBlock : subBlocks)
				{
					if (subBlock.isBroken())
					{
						System.err.println(IGNORED_PARAMETER_WARNING + " \""
								+ this.label + "\"" + " <" + this.dataType
								+ ">  " + ": " + BROKEN_SUBBLOCK_WARNING + "\""
								+ subBlock.label + "\"");
						this.ignoreDataBlock = true;
					}
				}
			}

		} // if (!this.ignoreDataBlock && !this.isDataBlockBroken)

	}

	private boolean isBroken()
	{
		return this.isDataBlockBroken;
	}

	private String getActiveXName(final String parentActivexName)
	{
		// Nested blocks inherit the top-level block's activex name. Only top-level blocks, which
		// receive null, use their own label.
		if (parentActivexName != null)
			return parentActivexName;
		return this.label;
	}

	/**
	 * Joins kind, dimension and data type with dots, e.g. "indc.vector.i32".
	 */
	private String getIconKey()
	{
		return this.parameterType + "." + this.dataDimension + "."
				+ this.dataType;
	}

	/**
	 * Fixed-point data is marked broken rather than ignored. A broken member makes its enclosing
	 * cluster ignored, whereas ignored members do so only when all members are ignored.
	 */
	private boolean checkIfDataBlockIsBroken() throws RemoteException
	{
		// Cannot parse fixed point
		if (this.dataType.equals(DATA_TYPE_FIXEDPOINT))
		{
			System.err.println(IGNORED_PARAMETER_WARNING + " \"" + this.label
					+ "\" :" + ERROR_PARSER_CANNOT_FIXED_POINT + "\n");
			return true;
		}
		return false;
	}

	/**
	 * @return true if the whole block has to be ignored
	 * @throws RemoteException
	 */
	private boolean checkIfDataBlockHasToBeIngnored() throws RemoteException
	{
		// If the data type is unknown the whole block will be ignored
		if (this.dataType.equals(DATA_TYPE_UNKNOWN))
		{
			// The rules form an else-if chain, so the first match decides and is the only one
			// reported. For example, an unknown type inside a vector is reported as unknown, not
			// as a dimension problem.
			System.err.println(IGNORED_PARAMETER_WARNING + " \"" + this.label
					+ "\": " + UNKNOWN_DATA_TYPE_WARNING + "\n");
			return true;
			// Arrays of strings or paths -> the whole block will be ignored
		} else if (!this.dataDimension.equals(DATA_DIMENSION_SCALAR)
				&& (this.dataType.equals(DATA_TYPE_STRING) || this.dataType
						.equals(DATA_TYPE_PATH)))
		{
			System.err.println(IGNORED_PARAMETER_WARNING + " \"" + this.label
					+ "\": " + DATA_DIMENSION_EXCEEDED_WARNING + ": "
					+ this.dataType + "\n");
			return true;
			// Array of cluster -> the whole block will be ignored
		} else if (!this.dataDimension.equals(DATA_DIMENSION_SCALAR)
				&& this.dataType.equals(DATA_TYPE_CLUSTER))
		{
			System.err.println(IGNORED_PARAMETER_WARNING + " \"" + this.label
					+ "\": " + ARRAY_OF_CLUSTER_WARNING + "\n");
			return true;
			// If data dimension is more than 2 the whole block will be ignored
		} else if (this.dataDimension.equals(DATA_DIMENSION_EXCEEDED))
		{
			System.err.println(IGNORED_PARAMETER_WARNING + " \"" + this.label
					+ "\": " + DATA_DIMENSION_EXCEEDED_WARNING + "\n");
			return true;
			// Name not found
		} else if (this.level == 1
				&& (this.label == null || this.label.isEmpty() || this.label
						.trim().isEmpty()))
		{
			// The blank-name rule applies only at level 1, so nested members with blank labels are
			// kept.
			System.err.println(IGNORED_PARAMETER_WARNING + " \"" + this.label
					+ "\": " + PARSER_PARAMETER_NAME_WARNING + "\n");
			return true;
			// Unsigned int, short and long -> the whole block will be ignored
		} else if (this.dataType.equals(DATA_TYPE_UNSIGNED_INT)
				|| this.dataType.equals(DATA_TYPE_UNSIGNED_SHORT)
				|| this.dataType.equals(DATA_TYPE_UNSIGNED_LONG))
		{
			System.err.println(IGNORED_PARAMETER_WARNING + " \"" + this.label
					+ "\": " + DATA_TYPE_NOT_ALLOWED_WARNING + " "
					+ this.dataType + "\n");
			return true;
		}
		// Complex matrices are ignored; other complex values are handled as
		// matrices
		else if (this.dataType.equals(DATA_TYPE_COMPLEX_FLOAT)
				|| this.dataType.equals(DATA_TYPE_COMPLEX_DOUBLE)
				|| this.dataType.equals(DATA_TYPE_COMPLEX_EXTENDED))
		{
			// A complex matrix is dropped, while a complex scalar or vector is kept and relabelled
			// as a matrix.
			if (this.dataDimension.equals(DATA_DIMENSION_MATRIX))
			{
				System.err.println(IGNORED_PARAMETER_WARNING + " \""
						+ this.label + "\", "
						+ PARSER_PARAMETER_COMPLEX_TYPE_WARNING + "\n");
				return true;
			} else
			{
				// This change is seen by the children built afterwards and by the datatype
				// attribute in createTree, but not by the icon key already built.
				this.dataDimension = DATA_DIMENSION_MATRIX;
			}
		}
		// Signed integers, floating types, booleans, unsigned bytes, scalar strings, scalar paths
		// and scalar clusters reach here and are kept.
		return false;
	}

	/**
	 * @param stringBuffer
	 * @param parentDataDimension
	 * @return the data dimension of the parameter
	 * @throws Exception
	 */
	private String getDataDimension(final String stringBuffer,
			final String parentDataDimension) throws Exception
	{
		// Only the first data type line is classified; the method returns from inside the loop as
		// soon as it finds one.
		BufferedReader blockStreamReader = new BufferedReader(
				new StringReader(stringBuffer));
		String readline;
		while ((readline = blockStreamReader.readLine()) != null)
		{
			// A line matching DATA_TYPE_TO_FIX_PATTERN is joined with the next line before being
			// tested. At the end of the input, the text "null" is appended instead.
			if (LabViewParser.matchPattern(readline,
					parser.DATA_TYPE_TO_FIX_PATTERN))
			{
				// the data type continues on the next line
				readline = readline + " " + blockStreamReader.readLine();
			}
			if (LabViewParser.matchPattern(readline,
					parser.DATA_TYPE_PATTERN))
			{
				if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_1D_ARRAY_PATTERN))
				{
					// A 1D array nests on its parent: no parent or a scalar parent gives vector, a
					// vector parent gives matrix, and a matrix parent gives exceeded.
					if (parentDataDimension != null
							&& !parentDataDimension
									.equals(DATA_DIMENSION_SCALAR))
					{
						if (parentDataDimension.equals(DATA_DIMENSION_VECTOR))
						{
							return DATA_DIMENSION_MATRIX;
						} else
						{
							return DATA_DIMENSION_EXCEEDED;
						}
					}
					return DATA_DIMENSION_VECTOR;

				}
				if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_2D_ARRAY_PATTERN))
				{
					// A 2D array is allowed only when no array encloses it; inside any array it
					// would exceed two dimensions.
					if (parentDataDimension != null
							&& !parentDataDimension
									.equals(DATA_DIMENSION_SCALAR))
						return DATA_DIMENSION_EXCEEDED;
					return DATA_DIMENSION_MATRIX;
				}
				if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_ND_ARRAY_PATTERN))
					return DATA_DIMENSION_EXCEEDED;
				// A line that is not an array inherits the enclosing dimension, so a member below
				// a vector is itself treated as a vector.
				if (parentDataDimension == null)
					return DATA_DIMENSION_SCALAR;
				return parentDataDimension;
			}
		}
		// Reached only when no line matches the data type pattern.
		throw new ParseException(ERROR_PARSER_PARAMETER_DIMENSION + " \""
				+ this.label + "\"");
	}

	/**
	 * @param stringBuffer
	 * @param level
	 * @return the parameter blocks of the given level
	 * @throws Exception
	 */
	private ArrayList<String> getParameterBlocksOfSameLevel(
			final String stringBuffer, final int level) throws Exception
	{
		// Each parameter line at the requested depth starts a new chunk, which runs up to the next
		// such line; deeper lines stay in the current chunk. For example, at level 0 with indices
		// "1", "1.1", "2" the chunks are "1"+"1.1" and "2". Empty input, or input with no matching
		// line, gives an empty list.
		BufferedReader blockStreamReader = new BufferedReader(
				new StringReader(stringBuffer));
		ArrayList<String> result = new ArrayList<String>();
		StringBuffer blockBuffer = new StringBuffer();
		boolean isBuffering = false;

		String readline;
		while ((readline = blockStreamReader.readLine()) != null)
		{
			if (LabViewParser.matchPattern(readline,
					parser.PARAMETER_LINE_PATTERN)
					&& isTheSameParameterLevel(readline, level))
			{
				if (isBuffering)
				{
					result.add(blockBuffer.toString());
					blockBuffer = new StringBuffer();
				} else
				{
					isBuffering = true;
				}
			}
			if (isBuffering)
			{
				blockBuffer.append(readline + "\n");
			}
		}
		// Flushes the last chunk, which has no following start line to close it.
		if (isBuffering)
			result.add(blockBuffer.toString());

		return result;
	}

	/**
	 * @param readline
	 * @param level
	 * @throws Exception
	 */
	private boolean isTheSameParameterLevel(final String readline,
			final int level) throws Exception
	{
		// Group 3 is the dotted index, and the depth is its part count minus one; "3.1.2" has
		// three parts and so matches level 2.
		String parameterNumber = LabViewParser.getMatchPatternKeyAtIndex(
				readline, parser.PARAMETER_LINE_PATTERN, 3);
		return ((level == (parameterNumber.split("\\.").length - 1)));
	}

	/**
	 * @param stringBuffer
	 * @return the parameter type (control or indicator)
	 * @throws Exception
	 */
	private String getParameterType(final String stringBuffer) throws Exception
	{
		// Only the first parameter line is examined. Its group 0 must equal the parser's control
		// or indicator key; otherwise a ParseException is thrown, as it also is when no parameter
		// line exists.
		BufferedReader blockStreamReader = new BufferedReader(
				new StringReader(stringBuffer));

		if (blockStreamReader.ready())
		{
			do
			{
				String readline = blockStreamReader.readLine();
				if (readline == null)
				{
					throw new ParseException(ERROR_PARSER_PARAMETER_TYPE);
				} else
				{
					if (LabViewParser.matchPattern(readline,
							parser.PARAMETER_LINE_PATTERN))
					{
						String parameterTypeString = LabViewParser
								.getMatchPatternKeyAtIndex(readline,
										parser.PARAMETER_LINE_PATTERN, 0);
						if (parameterTypeString.equals(parser.CONTROL_KEY))
							return PARAMETER_TYPE_CONTROL;
						else if (parameterTypeString
								.equals(parser.INDICATOR_KEY))
							return PARAMETER_TYPE_INDICATOR;
						else
							throw new ParseException(ERROR_PARSER_PARAMETER_TYPE
									+ " " + parameterTypeString);
					}
				}
			} while (blockStreamReader.ready());
		}
		throw new ParseException(ERROR_PARSER_PARAMETER_TYPE);
	}

	/**
	 * @param stringBuffer
	 * @return the parameter name
	 * @throws Exception
	 */
	private String getParameterName(final String stringBuffer) throws Exception
	{
		// The label is group 5 of the first parameter line. The failure message includes the whole
		// chunk, so the bad input can be seen.
		BufferedReader blockStreamReader = new BufferedReader(
				new StringReader(stringBuffer));
		String readline;
		while ((readline = blockStreamReader.readLine()) != null)
		{
			if (LabViewParser.matchPattern(readline,
					parser.PARAMETER_LINE_PATTERN))
			{
				return LabViewParser.getMatchPatternKeyAtIndex(readline,
						parser.PARAMETER_LINE_PATTERN, 5);
			}
		}
		throw new ParseException(ERROR_PARSER_PARAMETER_NAME + " ("
				+ stringBuffer.toString() + ")");
	}

	/**
	 * @param stringBuffer
	 * @return the parameter index
	 * @throws Exception
	 */
	private String getParameterIndex(final String stringBuffer)
			throws Exception
	{
		// Group 3 of the first parameter line, the same group that isTheSameParameterLevel uses
		// for depth.
		BufferedReader blockStreamReader = new BufferedReader(
				new StringReader(stringBuffer));
		String readline;
		while ((readline = blockStreamReader.readLine()) != null)
		{
			if (LabViewParser.matchPattern(readline,
					parser.PARAMETER_LINE_PATTERN))
			{
				return LabViewParser.getMatchPatternKeyAtIndex(readline,
						parser.PARAMETER_LINE_PATTERN, 3);
			}
		}
		throw new ParseException(ERROR_PARSER_PARAMETER_INDEX);
	}

	/**
	 * @param stringBuffer
	 * @return the data type of the parameter
	 * @throws Exception
	 */
	private String getDataType(final String stringBuffer) throws Exception
	{
		// Only the first data type line is classified. The test order matters because the first
		// matching pattern wins. Each test accepts both the element pattern and its N-D array
		// form, so the type does not depend on the dimension. The quad, long and word patterns
		// give i64, i32 and i16, and their unsigned forms give u64, u32 and u16.
		BufferedReader blockStreamReader = new BufferedReader(
				new StringReader(stringBuffer));
		String readline;
		while ((readline = blockStreamReader.readLine()) != null)
		{
			if (LabViewParser.matchPattern(readline,
					parser.DATA_TYPE_TO_FIX_PATTERN))
			{
				// the data type continues on the next line
				readline = readline + " " + blockStreamReader.readLine();
			}

			if (LabViewParser.matchPattern(readline,
					parser.DATA_TYPE_PATTERN))
			{
				if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_BOOLEAN_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_BOOLEAN_PATTERN))
					return DATA_TYPE_BOOLEAN;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_QUAD_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_QUAD_PATTERN))
					return DATA_TYPE_LONG;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_LONG_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_LONG_PATTERN))
					return DATA_TYPE_INT;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_WORD_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_WORD_PATTERN))
					return DATA_TYPE_SHORT;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_BYTE_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_BYTE_PATTERN))
					return DATA_TYPE_BYTE;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_UNSIGNED_QUAD_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_UNSIGNED_QUAD_PATTERN))
					return DATA_TYPE_UNSIGNED_LONG;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_UNSIGNED_LONG_PATTERN)
						|| LabViewParser
								.matchPattern(readline,
										parser.DATA_TYPE_ND_ARRAY_UNSIGNED_LONG_PATTERN))
					return DATA_TYPE_UNSIGNED_INT;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_UNSIGNED_WORD_PATTERN)
						|| LabViewParser
								.matchPattern(readline,
										parser.DATA_TYPE_ND_ARRAY_UNSIGNED_WORD_PATTERN))
					return DATA_TYPE_UNSIGNED_SHORT;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_UNSIGNED_BYTE_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_UNSIGNED_BYTE_PATTERN))
					return DATA_TYPE_UNSIGNED_BYTE;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_SINGLE_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_SINGLE_PATTERN))
					return DATA_TYPE_FLOAT;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_DOUBLE_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_DOUBLE_PATTERN))
					return DATA_TYPE_DOUBLE;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_EXTENDED_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_EXTENDED_PATTERN))
					return DATA_TYPE_EXTENDED;
				else if (LabViewParser
						.matchPattern(readline,
								parser.DATA_TYPE_COMPLEX_SINGLE_PATTERN)
						|| LabViewParser
								.matchPattern(readline,
										parser.DATA_TYPE_ND_ARRAY_COMPLEX_SINGLE_PATTERN))
					return DATA_TYPE_COMPLEX_FLOAT;
				else if (LabViewParser
						.matchPattern(readline,
								parser.DATA_TYPE_COMPLEX_DOUBLE_PATTERN)
						|| LabViewParser
								.matchPattern(readline,
										parser.DATA_TYPE_ND_ARRAY_COMPLEX_DOUBLE_PATTERN))
					return DATA_TYPE_COMPLEX_DOUBLE;
				else if (LabViewParser
						.matchPattern(readline,
								parser.DATA_TYPE_COMPLEX_EXTENDED_PATTERN)
						|| LabViewParser
								.matchPattern(readline,
										parser.DATA_TYPE_ND_ARRAY_COMPLEX_EXTENDED_PATTERN))
					return DATA_TYPE_COMPLEX_EXTENDED;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_CLUSTER_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_CLUSTER_PATTERN))
					return DATA_TYPE_CLUSTER;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_STRING_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_STRING_PATTERN))
					return DATA_TYPE_STRING;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_PATH_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_PATH_PATTERN))
					return DATA_TYPE_PATH;
				else if (LabViewParser.matchPattern(readline,
						parser.DATA_TYPE_FIXEDPOINT_PATTERN)
						|| LabViewParser.matchPattern(readline,
								parser.DATA_TYPE_ND_ARRAY_FIXEDPOINT_PATTERN))
					return DATA_TYPE_FIXEDPOINT;
				else
				{
					// A data type line matching none of the known patterns is logged and reported
					// as unknown, which later makes the block ignored.
					System.err.println("data unknown readline " + readline);
					return DATA_TYPE_UNKNOWN;
				}
			}
		}

		// A chunk with no data type line also yields unknown, but without any output.
		return DATA_TYPE_UNKNOWN;
	}

	/**
	 * @return the XML elements of the controls
	 * @throws Exception
	 */
	public ArrayList<Element> getControlsTree() throws Exception
	{
		// On the root this returns the top-level control elements, each holding its kept members
		// as child elements.
		return createTree(PARAMETER_TYPE_CONTROL);
	}

	/**
	 * @param parameterTypeKey
	 * @return the XML elements of the parameters of the given type
	 * @throws Exception
	 */
	private ArrayList<Element> createTree(final String parameterTypeKey)
			throws Exception
	{
		// Blocks of the requested kind become one element. Blocks of another kind, and the root
		// with its null kind, add no element but return their matching descendants in a flat list.
		ArrayList<Element> resultList = new ArrayList<Element>();
		if (!this.ignoreDataBlock && !this.isDataBlockBroken)
		{
			Element tree = null;
			if (this.parameterType != null
					&& this.parameterType.equals(parameterTypeKey))
			{
				// Leaves become PARAMETER and blocks with members become ELEMENT; for example, a
				// scalar cluster with two numeric members gives one ELEMENT holding two PARAMETER
				// children.
				tree = introDoc
						.createElement(this.subBlocks.isEmpty() ? "PARAMETER"
								: "ELEMENT");
				// The name joins the optional prefix, the activex name and the index, e.g. prefix
				// "P", activex "Gain" and index "2" give "P/Gain:2".
				XMLUtils.setStringAttribute(tree, "name",
						(this.parentPath != null ? this.parentPath + "/" : "")
								+ this.activexName + ":" + this.index);
				XMLUtils.setStringAttribute(tree,
						"label", this.label);
				XMLUtils.setStringAttribute(tree,
						"activex", this.activexName);
				XMLUtils.setStringAttribute(tree, "icon",
						this.iconKey);
				XMLUtils.setStringAttribute(tree,
						"index", this.index);
				XMLUtils.setStringAttribute(tree,
						"datatypepath",
						this.parentDataTypePath);
				XMLUtils.setStringAttribute(tree,
						"pathlabel",
						(this.parentPath != null ? this.parentPath + "/" : "")
								+ this.parentLabel);
				XMLUtils.setStringAttribute(tree,
						"version",
						"2.0");

				if (this.parentPath != null && !this.parentPath.isEmpty())
					XMLUtils.setStringAttribute(tree,
							"parentpath",
							this.parentPath);

				// Strings and paths are written as "string" whatever their dimension; other types
				// write their dimension.
				if (this.dataType.equals(DATA_TYPE_STRING)
						|| this.dataType.equals(DATA_TYPE_PATH))
				{
					XMLUtils.setStringAttribute(tree,
							"datatype",
							"string");

				} else
				{
					if (this.dataDimension.equals(DATA_DIMENSION_SCALAR))
					{
						XMLUtils.setStringAttribute(tree,
								"datatype",
								"scalar");
					} else if (this.dataDimension.equals(DATA_DIMENSION_VECTOR))
					{
						XMLUtils.setStringAttribute(tree,
								"datatype",
								"vector");
					} else if (this.dataDimension.equals(DATA_DIMENSION_MATRIX))
					{
						XMLUtils.setStringAttribute(tree,
								"datatype",
								"matrix");
					}
				}

				// Members are built with the same kind filter, so members of the other kind are
				// left out of this element.
				for (Element subBlockElement : appendSubBlocks(parameterTypeKey))
				{
					tree.appendChild(subBlockElement);
				}
				resultList.add(tree);

			} else
			{
				for (Element subBlockElement : appendSubBlocks(parameterTypeKey))
				{
					resultList.add(subBlockElement);
				}
			}
			return resultList;
		}
		// Ignored or broken blocks return an empty list, dropping their whole subtree from the
		// output.
		return resultList;

	}

	/**
	 * @param parameterTypeKey
	 * @return the XML elements of the sub blocks
	 * @throws Exception
	 */
	private ArrayList<Element> appendSubBlocks(final String parameterTypeKey)
			throws Exception
	{
		// Concatenates the createTree results of the members in member order.
		ArrayList<Element> subBlockElementList = new ArrayList<Element>();
		for (LabViewParameterDataBlock subBlock : this.subBlocks)
		{
			ArrayList<Element> children = subBlock.createTree(parameterTypeKey);
			for (Element child : children)
			{
				subBlockElementList.add(child);
			}
		}
		return subBlockElementList;
	}

	/**
	 * @return the XML elements of the indicators
	 * @throws Exception
	 */
	public ArrayList<Element> getIndicatorsTree() throws Exception
	{
		return createTree(PARAMETER_TYPE_INDICATOR);
	}

	public void correctNames(final ArrayList<String> xmlNamesArray)
			throws Exception
	{
		// Only the root with at least one member does anything. Each entry of xmlNamesArray is
		// turned into a label form, where <LF> markers become spaces, and an activex form, where
		// they become newlines. Top-level blocks are matched on the label form and then take the
		// activex form.
		if (!this.ignoreDataBlock && !this.isDataBlockBroken)
		{
			boolean found = false;
			ArrayList<String> xmlNamesTranslated = new ArrayList<String>();
			ArrayList<String> xmlActivexNamesTranslated = new ArrayList<String>();
			String acapo = "\n";

			if (this.level == 0 && !this.subBlocks.isEmpty())
			{
				// remove the tag <LF> from the xml variable list.
				// LF indicate line feed, which is replaced by a single space
				// into the label and by an acapo into the activex name

				for (String xmlName : xmlNamesArray)
				{
					String activexName = xmlName;
					// these instructions handle some special cases:
					// var at the begin / var at the end / totally empty var

					if (xmlName.matches("<LF>"))
					{
						xmlName = " ";
						activexName = acapo;
					}

					// A trailing marker is removed from the label and becomes a trailing newline
					// in the activex form, e.g. "Gain<LF>" gives "Gain" and "Gain\n".
					if (xmlName.endsWith("<LF>"))
					{
						xmlName = xmlName.substring(0, xmlName.length()
								- "<LF>".length());
						activexName = xmlName + acapo;
					}

					// A leading marker becomes a leading space in the label and a leading newline
					// in the activex form; activexName here may already carry the change made for
					// a trailing marker.
					if (xmlName.startsWith("<LF>"))
					{
						xmlName = " "
								+ xmlName.substring("<LF>".length(),
										xmlName.length());
						activexName = acapo
								+ activexName.substring("<LF>".length(),
										activexName.length());
					}

					// Slides a six-character window and replaces an inner marker only when it is
					// flanked by ordinary characters, so "a<LF>b" becomes "a b". The flank checks
					// skip "<<LF>>", which the replacements below collapse into a literal "<LF>".
					// The bound is re-read on each pass because xmlName shrinks as markers are
					// removed.
					for (int i = 0; i < (xmlName.length() - "<<LF>>".length()) + 1; i++)
					{
						String window = xmlName.substring(i, i + "<<LF>>".length());
						if (window.charAt(0) != '<'
								&& (window.matches(".<LF>.")
										|| window.matches("\\s<LF>."))
								&& window.charAt(window.length() - 1) != '>')
						{
							String firstPart = xmlName.substring(0, i + 1);
							String secondPart = xmlName.substring(i
									+ "<<LF>>".length() - 1, xmlName.length());
							xmlName = firstPart + " " + secondPart;
						}
					}
					// fix the insertion of the LF tags and remove the
					// doubled characters
					xmlName = xmlName.replace("\"\"", "\"").replace("<<", "<")
							.replace(">>", ">");
					xmlNamesTranslated.add(xmlName);
					// acapo in activex name
					for (int i = 0; i < (activexName.length() - "<<LF>>"
							.length()) + 1; i++)
					{
						// Same window pass over the activex form, except that each inner marker
						// becomes a newline instead of a space.
						String window = activexName.substring(i, i
								+ "<<LF>>".length());
						if (window.charAt(0) != '<'
								&& (window.matches(".<LF>.") || window
										.matches("\\s<LF>."))
								&& window.charAt(window.length() - 1) != '>')
						{
							String firstPart = activexName.substring(0, i + 1);
							String secondPart = activexName.substring(i
									+ "<<LF>>".length() - 1, activexName
									.length());
							activexName = firstPart + acapo + secondPart;
						}
					}
					// fix the insertion of the LF tags and remove the
					// doubled characters
					activexName = activexName.replace("\"\"", "\"")
							.replace("<<", "<").replace(">>", ">");
					xmlActivexNamesTranslated.add(activexName);
				}

				// foundIndex is read only right after a match, because found is reset after every
				// matched block.
				int foundIndex = -1;
				for (LabViewParameterDataBlock subBlock : this.subBlocks)
				{
					// The first entry that equals the block's activex name, or appears in square
					// brackets inside it, wins.
					for (int i = 0; i < xmlNamesTranslated.size(); i++)
					{
						// standard case
							if (subBlock.getActivexName().equals(
									xmlNamesTranslated.get(i)))
							{
								found = true;
								foundIndex = i;
								break;
							} else if (subBlock.getActivexName().contains(
									"[" + xmlNamesTranslated.get(i) + "]"))
							{
								found = true;
								foundIndex = i;
								break;
							}
					}
					if (!found)
					{
						// An unmatched block keeps its current activex name, and its source text
						// is printed on one line.
						System.err.println(ERROR_PARSER_PARAMETER_NAME + ": "
								+ subBlock.toString().replace("\n", " ") + "\n");
					} else
					{
						// Only this top-level block is updated; its members copied the old activex
						// name during construction and keep it.
						subBlock.setActivexName(xmlActivexNamesTranslated.get(foundIndex));
						found = false;
					}
				}
			}
		}
	}

	/**
	 * Returns only the ignore flag, not the broken flag, which the cluster checks read separately
	 * through isBroken.
	 */
	private boolean haveToSkipDataBlock()
	{
		return this.ignoreDataBlock;
	}

	public String getActivexName()
	{
		return activexName;
	}

	public void setActivexName(String activexName)
	{
		this.activexName = activexName;
	}

	
	
}
