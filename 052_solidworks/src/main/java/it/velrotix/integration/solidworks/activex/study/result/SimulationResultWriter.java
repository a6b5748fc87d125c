/*
 * Exports a simulation study's node results to CSV files, one file per result type per step, under
 * processDir/<study name>/<step label>_<step>/. saveSimulationResultToFile reads the mesh node
 * coordinates once. Then, for each step and each SimulationResult the study lists, it fetches a
 * flat value array, reshapes it into a node-by-component matrix and writes a header plus one row
 * per node. If useStatistics ran first, each written file adds weighted work to a shared
 * Statistics tracker, which reports percent done and remaining time to a listener. setProcessDir
 * must be called before saving, since every output path is built from it.
 */
package it.velrotix.integration.solidworks.activex.study.result;

import it.velrotix.integration.solidworks.activex.CosmosWorks.CosmosWorks;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWMesh;
import it.velrotix.integration.solidworks.activex.CosmosWorks.study.CWStudy;
import it.velrotix.integration.solidworks.workflow.library.SolidWorksNodeManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;

public class SimulationResultWriter {

	private static final String Z_LABEL = SolidWorksNodeManager.getString("simulation.result.coordinates.z");
	private static final String Y_LABEL = SolidWorksNodeManager.getString("simulation.result.coordinates.y");
	private static final String X_LABEL = SolidWorksNodeManager.getString("simulation.result.coordinates.x");
	private static final String NODE_LABEL = SolidWorksNodeManager.getString("simulation.result.coordinates.node");
	private static final String FILE_STEP_LABEL = SolidWorksNodeManager.getString("simulation.result.file.step");
	static final String CSV_FILE_EXTENSION = SolidWorksNodeManager.getString("simulation.result.file.extension");
	/**
	 * Coordinate column order is node number, then x, y, z. It serves both as the first four
	 * header cells and as the component keys for reshaping the mesh node array, so each node takes
	 * four consecutive values there.
	 */
	static final String[] NODE_COORDINATES_COMPONENT = {NODE_LABEL, X_LABEL, Y_LABEL, Z_LABEL};
	
	
	private File processDir;
	private Statistics statistic;
	
	/**
	 * The mkdir result is ignored, so an existing study directory is reused as is.
	 */
	private File getDirectoryForStudyResults(File procDir, CWStudy study) throws Exception {
		File dir = new File(procDir,study.getName());
		dir.mkdir();
		return dir;
	}

	/**
	 * Tracks progress across all named studies. Total work sums, over studies, the study's share
	 * of all nodes times the components written per step times the step count. Each written file
	 * adds its component count times that same node share.
	 */
	private class Statistics {
		
		private final String AND = SolidWorksNodeManager.getString("simulation.result.statistics.and");
		private final String SECOND = SolidWorksNodeManager.getString("simulation.result.statistics.second");
		private final String MINUTE = SolidWorksNodeManager.getString("simulation.result.statistics.minute");
		private final String HOUR = SolidWorksNodeManager.getString("simulation.result.statistics.hour");
		private final String PLURAL = SolidWorksNodeManager.getString("simulation.result.statistics.plural");
		private final String DAY = SolidWorksNodeManager.getString("simulation.result.statistics.day");
		private final String EXTRACTING_RESULT = SolidWorksNodeManager.getString("simulation.result.statistics.extracting");
		private final String COMPLETED_ESTIMATED_REMAINING_TIME = SolidWorksNodeManager.getString("simulation.result.statistics.complete");

		private double workTotal;
		private double workProgress;
		private long startTime;
		private long nodeTotal;
		private StatisticsListener listener;
		private Set<String> studies;
		private static final long ONE_SECOND = 1000;
		private static final long ONE_MINUTE = 60 * ONE_SECOND;
		private static final long ONE_HOUR = 60 * ONE_MINUTE;
		private static final long ONE_DAY = 24 * ONE_HOUR;


		public void setStudies(Set<String> studies) {
			this.studies = studies;
		}

		public void addListener(StatisticsListener listener) {
			this.listener = listener;
		}

		/**
		 * Must run before any progress message is fired, because it sets nodeTotal, which every
		 * ratio divides by, and it starts the clock that the time estimate measures from.
		 */
		public void startStatistics(CosmosWorks cwObj) throws Exception {
			nodeTotal = 0;
			for (String studyName : studies) {
				CWStudy study = cwObj.getStudyByName(studyName);
				try {
					nodeTotal += study.getNodeCount();
					study.safeRelease();
				} finally {
					study.safeRelease();
				}
			}
			workTotal = getTotalEffort(cwObj);
			workProgress = 0;
			startTime = System.currentTimeMillis();
		}

		/**
		 * Example: two studies with 300 and 100 nodes give nodeTotal 400. Suppose the first writes
		 * one result with 5 components over 2 steps: 0.75×5×2 = 7.5. Suppose the second writes one
		 * result with 4 components over 1 step: 0.25×4×1 = 1. The total is then 8.5.
		 */
		private double getTotalEffort(CosmosWorks cwObj) throws Exception {
			double total = 0;
			for (String studyName : studies) {
				CWStudy study = cwObj.getStudyByName(studyName);
				try {
					double progressive = 0;
					double ratio = (double) study.getNodeCount() / nodeTotal;
					for (SimulationResult result: study.getComponentsToWrite()){
						progressive += ratio*result.getResultComponents().length;
					}
					progressive *= study.getStepNumber();
					total += progressive;
				} finally {
					study.safeRelease();
				}
			}
			return total;
		}

		/**
		 * progress is the component count of the file just written. Elapsed time per unit of work,
		 * times the work left, gives the estimate. Example: after 2000 ms with workProgress 2.5 of
		 * workTotal 10, the rate is 800 ms per unit, so 7.5 units remain as 6000 ms, and the
		 * message reports 25 percent.
		 */
		private void fireStatisticsMessage(CWStudy study, int progress) throws Exception {
			double ratio = (double) study.getNodeCount() / nodeTotal;
			workProgress += progress * ratio;
			double elapsedTimeRatio = (System.currentTimeMillis() - startTime) / workProgress;
			int timeRemains = (int) (elapsedTimeRatio * (workTotal - workProgress));
			String estimatedTime = COMPLETED_ESTIMATED_REMAINING_TIME + millisToLongDHMS(timeRemains);
			String completedPercent = String.valueOf((int) (workProgress / workTotal * 100));
			listener.handleStatisticMessage(EXTRACTING_RESULT + completedPercent + estimatedTime);
		}
		
		/**
		 * Durations under one second return "0 " plus the second label. Otherwise zero-count units
		 * are skipped and the plural suffix is added when a count exceeds one. Example: 3,725,000
		 * ms gives 1 hour, then ", " because 125,000 ms remain, then 2 minutes, then the "and"
		 * label, then 5 seconds.
		 */
		public String millisToLongDHMS(long duration) {
			StringBuffer res = new StringBuffer();
			long count = 0;
			if (duration >= ONE_SECOND) {
				count = duration / ONE_DAY;
				if (count > 0) {
					duration -= count * ONE_DAY;
					res.append(count).append(" " + DAY).append(count > 1 ? PLURAL : "")
							.append(duration >= ONE_MINUTE ? ", " : "");
				}
				count = duration / ONE_HOUR;
				if (count > 0) {
					duration -= count * ONE_HOUR;
					res.append(count).append(" " + HOUR).append(count > 1 ? PLURAL : "")
							.append(duration >= ONE_MINUTE ? ", " : "");
				}
				count = duration / ONE_MINUTE;
				if (count > 0) {
					duration -= count * ONE_MINUTE;
					res.append(count).append(" " + MINUTE).append(count > 1 ? PLURAL : "");
				}
				// The "and" label goes in only when a larger unit was already written and at least
				// one whole second remains.
				if (!res.toString().equals("") && duration >= ONE_SECOND) {
					res.append(" " + AND + " ");
				}
				count = duration / ONE_SECOND;
				if (count > 0) {
					res.append(count).append(" " + SECOND).append(count > 1 ? PLURAL : "");
				}
				return res.toString();
			} else {
				return "0 " + SECOND;
			}
		}
		
	}
	
	/** Utility class to fill an csv file with data. 
	 */
	public static class CSVUtils {

		private static final String CSV_SEPARATOR = ",";
		
		/**
		 * Every cell is followed by a comma, the last one included, so each row ends with a
		 * trailing separator.
		 */
		public static String getRowFromArray(String[] array) {
			return getRowFromArray(0,array);
		}

		public static String getRowFromArray(double[] array) {
			return getRowFromArray(0,array);
		}

		public static String getRowFromArray(int startingIndex, double[] array) {
			String row ="";
			for (int i = startingIndex; i < array.length; i++) {
				row += array[i] +CSV_SEPARATOR;
			}
			return row;
		}

		public static String getRowFromArray(int startingIndex, String[] array) {
			String row ="";
			for (int i = startingIndex; i < array.length; i++) {
				row += array[i] +CSV_SEPARATOR;
			}
			return row;
		}
		
		/**
		 * Covers indices from startingIndex up to but not including endIndex, formatting each
		 * value as classToWrite asks.
		 */
		public static String getRowFromArray(int startingIndex, int endIndex, double[] array, Class<?> classToWrite) throws Exception {
			String row ="";
			for (int i = startingIndex; i < endIndex; i++) {
				row += getStringValue(array[i],classToWrite) + CSV_SEPARATOR;
			}
			return row;
		}

		/**
		 * For Integer, intValue truncates toward zero, so 12.9 becomes "12". For Double,
		 * Double.toString is used. Any other class throws.
		 */
		private static String getStringValue(double d, Class<?> classToWrite) throws Exception {
			if (classToWrite.equals(Integer.class)){
				return Integer.valueOf(Double.valueOf(d).intValue()).toString();
			}
			if (classToWrite.equals(Double.class)){
				return Double.valueOf(d).toString();
			}
			throw new Exception("cannot write result "+d+" to "+classToWrite.getSimpleName());
		}

		/**
		 * The flat input holds node after node, each with components.length consecutive values.
		 * Integer division drops a trailing partial node. Example: 4 components and 8 values give
		 * 2 rows, and row 1 reads from offset 4.
		 */
		public static double[][] componentsVectorToComponentsMatrix(String[] components, double[] outputArray) throws Exception {
			int rows = outputArray.length/components.length;
			int columns = components.length;
			double[][] result = new double[rows][columns];
			for (int column = 0; column < columns; column++) {
				for (int row = 0; row < rows; row++) {
					int componentIndex = CWStudy.getComponentIndexFromKey(components[column], components);
					result[row][column] = outputArray[row * columns + componentIndex];
				}
			}
			return result;
		}
	}

	/**
	 * The mesh object is released in finally, even when reading or reshaping throws.
	 */
	private double[][] getNodeCoordinates(CWStudy study) throws Exception {
		CWMesh meshProcess = study.getMesh();
		try {
			double[] outputArray = meshProcess.getNodes();
			return CSVUtils.componentsVectorToComponentsMatrix(NODE_COORDINATES_COMPONENT, outputArray);
		} finally {
			if (meshProcess!=null) meshProcess.safeRelease();
		}
	}
	
	/**
	 * FileWriter truncates any existing file of the same name in the step directory.
	 */
	private BufferedWriter getWriterFromComponentType(CWStudy study, int step, SimulationResult result) throws Exception {
		File studyDirectory = getDirectoryForStudyResults(processDir, study);
		File stepDirectory = new File(studyDirectory, FILE_STEP_LABEL+"_"+step);
		stepDirectory.mkdir();
		File file = new File(stepDirectory,result.getFileNameFromComponentType()+"."+CSV_FILE_EXTENSION);
		return new BufferedWriter(new FileWriter(file));
	}

	/**
	 * Values are fetched before the file is opened, so a failed fetch creates no new file for that
	 * result. The returned component count feeds the progress statistics.
	 */
	private int writeFileForComponentsType(CWStudy study, int step, double[][] coordinates, SimulationResult result) throws Exception {
		double[] outputArray = result.getComponentsValues(study,step);
		BufferedWriter writer = getWriterFromComponentType(study, step, result);
		try {
			return writeResultValuesToFile(writer, coordinates,outputArray,result);
		} finally {
			writer.close();
		}
	}

	/**
	 * Each row holds coordinate column 0 as an integer node number, then coordinates 1 to 3 as
	 * doubles, then the result columns from index 1. Result column 0 is skipped because the node
	 * number was already written. The row count comes from the result matrix, so coordinates must
	 * have at least as many rows.
	 */
	private int writeResultValuesToFile(BufferedWriter writer, double[][] coordinates, double[] outputArray, SimulationResult result) throws Exception, IOException {
		double[][] outputMatrix = CSVUtils.componentsVectorToComponentsMatrix(result.getResultComponents(), outputArray);
		writer.write(getHeader(result)+"\n");
		for (int node = 0; node < outputMatrix.length; node++) {
			String row = CSVUtils.getRowFromArray(0,1,coordinates[node],Integer.class);//first element is int
			row += CSVUtils.getRowFromArray(1, coordinates[node]);
			row += CSVUtils.getRowFromArray(1, outputMatrix[node]);
			writer.write(row+"\n");
		}
		writer.close();
		return result.getResultComponents().length;
	}

	/**
	 * The result labels start at index 1, dropping the result's own node label so the header lines
	 * up with the row layout.
	 */
	private String getHeader(SimulationResult result) {
		String header =  CSVUtils.getRowFromArray(NODE_COORDINATES_COMPONENT);
		header +=CSVUtils.getRowFromArray(1, result.getResultComponentsLabels());
		return header;
	}

	public void setProcessDir(File processDir) {
		this.processDir = processDir;
	}

	public void saveSimulationResultToFile(CWStudy study) throws Exception {
		double[][] coordinates = getNodeCoordinates(study);
		// Steps are numbered from 1 up to and including the study's step count.
		for (int step=1;step<=study.getStepNumber();step++) {
			for (SimulationResult outputResult: study.getComponentsToWrite()){
				int progress = writeFileForComponentsType(study,step,coordinates,outputResult);
				if (statistic!=null) statistic.fireStatisticsMessage(study, progress);
			}
		}
	}

	/**
	 * Replaces any earlier tracker. startStatistics queries every named study for its counts
	 * before any file is written.
	 */
	public void useStatistics(StatisticsListener listener, CosmosWorks cwObj, Set<String> studies) throws Exception {
		statistic = new Statistics();
		statistic.addListener(listener);
		statistic.setStudies(studies);
		statistic.startStatistics(cwObj);
	}
	
}
