/*
 * Reads a numeric result file into a matrix of doubles, one row per text line or per XML point or
 * element. Callers open the reader with open, call parse, then close. parse takes the XML path for
 * names ending in .xml and the text path otherwise; both append rows to rowsValues, which parse
 * then copies into matrixValues. Every number goes through the same fallback chain: an unsigned
 * engineering format, then a signed one, then a plain US-locale format. In frame mode the text
 * header also supplies the value returned by getFrameValue.
 */
package it.velrotix.integration.mpi.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import nanoxml.XMLElement;

public class MPIResultParser {
  private static final String DATASET_TAG = "Dataset";
  private static final String BLOCKS_TAG = "Blocks";
  private static final String BLOCK_TAG = "Block";
  private static final String GROUPS_TAG = "Groups";
  private static final String GROUP_TAG = "Group";
  private static final String POINT_TAG = "Point";
  private static final String LOC_TAG = "LOC";
  private static final String DATA_TAG = "Data";
  private static final String ELEMENT_DATA_TAG = "ElementData";
  private static final String DEPTVALUES_TAG = "DeptValues";
  private static final String INDEX_ATTR = "Index";
  private static final String ID_ATTR = "ID";
  private File resultFile;
  /**
   * Must be opened by open before parse, since both parse paths read from it.
   */
  private BufferedReader resultFileStream;
  /**
   * Kept so that ParseException can report the last text line read when parsing fails.
   */
  private String lastLineRead;
  private ArrayList<double[]> rowsValues;
  private double[][] matrixValues;
  private double frameValue;

  /**
   * US symbols fix '.' as the decimal separator regardless of the default locale.
   */
  private static final DecimalFormatSymbols US_DFS = new DecimalFormatSymbols(Locale.US);
  public static final DecimalFormat format = new DecimalFormat("", US_DFS);
  /**
   * Engineering forms with an exponent; engFormat requires a literal '+' before positive numbers,
   * while engFormatNoSign takes them bare.
   */
  public static final DecimalFormat engFormatNoSign = new DecimalFormat("0.#E0;'-'0.#E0", US_DFS);
  public static final DecimalFormat engFormat = new DecimalFormat("'+'0.#E0;'-'0.#E0", US_DFS);

  public MPIResultParser(File resultFile) {
    this.resultFile = resultFile;
  }

  /**
   * If no rows were read, rowsValues.get(0) throws IndexOutOfBoundsException, which escapes
   * without ParseException wrapping. Each stored row array is placed into the matrix as is, so
   * every row keeps its own length.
   */
  public void parse(boolean isFrame) throws ParseException {
    if (resultFile.getName().endsWith(".xml")) {
      parseXML();
    } else {
      parseText(isFrame);
    }
    int colNum = (isFrame ? rowsValues.get(0).length + 1 : rowsValues.get(0).length);
    matrixValues = new double[rowsValues.size()][colNum];
    int i = 0;
    for (double[] rowValues : rowsValues) {
      matrixValues[i++] = rowValues;
    }
  }

  private void parseText(boolean isFrame) throws ParseException {
    try {
      lastLineRead = resultFileStream.readLine();// prima linea d'intestazione
      // The last whitespace token of the header is cut at '[' and parsed, e.g. "0.75[s]" yields
      // 0.75; a token without '[' makes substring throw, which is reported as ParseException.
      if (isFrame) {
        String[] lastLineStrings = lastLineRead.trim().split(" +");
        String frameValueString = lastLineStrings[lastLineStrings.length - 1];
        frameValueString = frameValueString.substring(0, frameValueString.indexOf('['));
        frameValue = format.parse(frameValueString).doubleValue();
      }
      lastLineRead = resultFileStream.readLine();// salta una linea
      // Names ending in .txt have one header line fewer, so two lines precede the data instead of
      // three.
      if (!resultFile.getName().endsWith(".txt")) {
        lastLineRead = resultFileStream.readLine();
      }// salta un'altra linea se non è .txt

      rowsValues = new ArrayList<double[]>();
      // ready() serves as the end-of-data test; each remaining line becomes one row as wide as its
      // token count.
      while (resultFileStream.ready()) {
        lastLineRead = resultFileStream.readLine();
        parseValues();
      }

    } catch (Exception e) {
      throw new ParseException(e, lastLineRead);
    }
  }

  private void parseXML() throws ParseException {
    try {
      rowsValues = new ArrayList<double[]>();
      XMLElement xml = new XMLElement();
      xml.parseFromReader(resultFileStream);

      XMLElement xmlDataset = xml.getChildByTagName(DATASET_TAG);
      XMLElement xmlBlocks = xmlDataset.getChildByTagName(BLOCKS_TAG);

      ArrayList<XMLElement> xmlBlockArray = xmlBlocks.getChildrenByTagName(BLOCK_TAG);
      for (XMLElement xmlBlock : xmlBlockArray) {
        ArrayList<XMLElement> xmlGroupArray = null;
        if (xmlBlock.getChildByTagName(GROUPS_TAG) != null)
        {
          xmlGroupArray = xmlBlock.getChildByTagName(GROUPS_TAG).getChildrenByTagName(GROUP_TAG);
        } else if (xmlBlock.getChildByTagName(DATA_TAG) != null)
        {
          xmlGroupArray = xmlBlock.getChildByTagName(DATA_TAG).getChildrenByTagName(ELEMENT_DATA_TAG);
        } else {
          throw new Exception("Parsing error: no DATA or GROUPS tag");
        }

        int blockIndex = xmlBlock.getIntAttribute(INDEX_ATTR);
        // Advances only for groups that contain Point elements, so a group without points does not
        // consume a number.
        int groupIndex = 0;// contatore progressivo dei gruppi
        for (XMLElement xmlGroup : xmlGroupArray) {
          if (xmlGroup.getChildrenByTagName(POINT_TAG).size() != 0)// non c'è necessariamente sempre un tag point
          {
            ArrayList<XMLElement> xmlPointArray = xmlGroup.getChildrenByTagName(POINT_TAG);
            for (XMLElement xmlPoint : xmlPointArray) {
              int pointIndex = xmlPoint.getIntAttribute(INDEX_ATTR);
              XMLElement xmlLOC = xmlPoint.getChildByTagName(LOC_TAG);
              String[] valuesString = xmlLOC.getContent().trim().split("[ \t]{1,}");
              // Point rows are laid out as block index, group counter, point index, then the LOC
              // values, e.g. three LOC numbers give a row of six.
              double[] values = new double[valuesString.length + 3];
              values[0] = blockIndex;
              values[1] = groupIndex;
              values[2] = pointIndex;
              for (int i = 0; i < valuesString.length; i++) {
                double value;
                try {
                  try {
                    // The '+' is removed before the first attempt, so "1.5e+03" becomes "1.5E03"
                    // and parses as 1500; the signed engineering form and then the plain format
                    // are tried only if that fails.
                    value = engFormatNoSign.parse(valuesString[i].replace("+", "").toUpperCase()).doubleValue();
                  } catch (java.text.ParseException pe) {
                    value = engFormat.parse(valuesString[i].toUpperCase()).doubleValue();
                  }
                } catch (java.text.ParseException pe) {
                  value = format.parse(valuesString[i]).doubleValue();
                }
                values[i + 3] = value;
              }
              rowsValues.add(values);
            }
            groupIndex++;
          } else if (xmlGroup.getChildByTagName(DEPTVALUES_TAG) != null)
          {

            // Element rows start with the block index and the element's ID attribute instead of a
            // group and point index, so they are one column shorter than point rows with the same
            // number of values.
            int elementIndex = xmlGroup.getIntAttribute(ID_ATTR);
            XMLElement xmlDeptValues = xmlGroup.getChildByTagName(DEPTVALUES_TAG);
            String[] valuesString = xmlDeptValues.getContent().trim().split("[ \t]{1,}");
            double[] values = new double[valuesString.length + 2];// il primo è il counter di block, il secondo è l'elemento
            values[0] = blockIndex;
            values[1] = elementIndex;
            for (int i = 0; i < valuesString.length; i++) {
              double value;
              try {
                // As in the Point branch, '+' is stripped before the first attempt, so "1.5E+03"
                // becomes "1.5E03".
                try {
                  value = engFormatNoSign.parse(valuesString[i].replace("+", "").toUpperCase()).doubleValue();
                } catch (java.text.ParseException pe) {
                  value = engFormat.parse(valuesString[i].toUpperCase()).doubleValue();
                }
              } catch (java.text.ParseException pe) {
                System.err.println(pe.getMessage());
                value = format.parse(valuesString[i]).doubleValue();
              }
              values[i + 2] = value;
            }
            rowsValues.add(values);
          } else {
            throw new Exception("Parsing error: no DEPTVALUES or POINT tag");
          }
        }
      }
    } catch (Exception e) {
      // Every exception in the XML path, including the structural ones thrown above, is rethrown
      // as ParseException.
      throw new ParseException(e, lastLineRead);
    }
  }

  private void parseValues() throws Exception {
    // Splitting on runs of spaces or tabs after trimming means leading, trailing and repeated
    // separators create no empty tokens.
    String[] valuesString = lastLineRead.trim().split("[ \t]{1,}");
    double[] values = new double[valuesString.length];
    for (int i = 0; i < valuesString.length; i++) {
      try {
        try {
          values[i] = engFormatNoSign.parse(valuesString[i].replace("+", "").toUpperCase()).doubleValue();
        } catch (java.text.ParseException pe) {
          values[i] = engFormat.parse(valuesString[i].toUpperCase()).doubleValue();
        }
      } catch (java.text.ParseException pe) {
        System.err.println(pe.getMessage());
        values[i] = format.parse(valuesString[i]).doubleValue();
      }
    }
    rowsValues.add(values);

  }

  public void open() throws IOException {
    resultFileStream = new BufferedReader(new FileReader(resultFile));
  }

  /**
   * Does nothing if open was never called, and ignores errors raised while closing.
   */
  public void close() {
    if (resultFileStream != null) {
      try {
        resultFileStream.close();
      } catch (IOException e) {
      }
    }
  }

  public double getFrameValue() {
    return frameValue;
  }

  public double[][] getMatrixValues() {
    return matrixValues;
  }

  public File getResultFile() {
    return resultFile;
  }

  /**
   * Demonstration entry point: parses one result file in non-frame mode and prints the matrix to
   * standard error row by row.
   */
  public static void main(String[] args) throws Exception {
    MPIResultParser parser = new MPIResultParser(new File(
        "C:\\Documents and Settings\\user1\\Desktop\\MPI\\test_EN_00000\\proc\\00000-00999\\proc\\00000\\proc\\MPI1_00000\\proc\\output\\Fill time\\Fill time.nod"));
    parser.open();
    parser.parse(false);
    parser.close();
    double[][] matrix = parser.getMatrixValues();
    for (int i = 0; i < matrix.length; i++) {
      for (int j = 0; j < matrix[0].length; j++) {
        System.err.print(matrix[i][j] + " ");
      }
      System.err.println();
    }

  }
}
