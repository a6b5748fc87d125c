package it.velrotix.integration.flowmaster.props;

import it.velrotix.integration.flowmaster.workflow.library.FlowMasterNodeManager;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * Contains the properties for the entire FlowMaster network.
 */
public class FlowMasterNetworkProperties implements Serializable {

    private String network;
    private String analysisType;
    private short heatTransfer;
    private short thermalExpansion;
    private short segmentationAnalysis;
    private short componentInteraction;
    private double startTime;
    private double endTime;
    private double timeStep;
    private short fluidMixing;
    private int currentUnit;

    /**
     * Keys index simulationOptionsLabels and are what the Key getters return and what equals
     * compares. Values are what the Value getters return: 1 for yes, and 0 for both no and not
     * set.
     */
    public final static short NOT_SET_STATE_KEY = 0;
    public final static short YES_STATE_KEY = 1;
    public final static short NO_STATE_KEY = 2;
    public final static short YES_STATE_VALUE = 1;
    public final static short NO_STATE_VALUE = 0;

    private final static String YES_STATE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.yes");
    private final static String NO_STATE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.no");
    private final static String NOT_SET_STATE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.not_set");
    private final static String COMPRESSIBLE_STEADY_STATE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.compressible.steady_state");
    private final static String COMPRESSIBLE_TRANSIENT_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.compressible.transient");
    private final static String COMPRESSIBLE_FLOW_BALANCING_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.compressible.flow_balancing");
    private final static String SINGLE_PHASE_STEADY_STATE_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.single_phase.steady_state");
    private final static String SINGLE_PHASE_TRANSIENT_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.single_phase.transient");
    private final static String SINGLE_PHASE_FLOW_BALANCING_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.single_phase.flow_balancing");
    private final static String SINGLE_PHASE_PRIMING_LABEL = FlowMasterNodeManager.getString("flowmaster.label.analysis.single_phase.priming");

    private final static String UNIT_AMERICAN_LABEL    = FlowMasterNodeManager.getString("flowmaster.label.unit.ame");
    private final static String UNIT_COMPANY_LABEL     = FlowMasterNodeManager.getString("flowmaster.label.unit.com");
    private final static String UNIT_IMPERIAL_LABEL    = FlowMasterNodeManager.getString("flowmaster.label.unit.imp");
    private final static String UNIT_METRIC_LABEL      = FlowMasterNodeManager.getString("flowmaster.label.unit.met");
    private final static String UNIT_OIL_GAS_LABEL     = FlowMasterNodeManager.getString("flowmaster.label.unit.oig");
    private final static String UNIT_OIL_HYDRAULIC_LABEL = FlowMasterNodeManager.getString("flowmaster.label.unit.oih");
    private final static String GENERIC_UNIT_LABEL = FlowMasterNodeManager.getString("flowmaster.label.unit.gen");

    /**
     * The position of each label must equal its state key (0 not set, 1 yes, 2 no), because the
     * Label getters index this array with the stored key and the ByLabel setters store the
     * matching index as the key.
     */
    private String[] simulationOptionsLabels = {
        NOT_SET_STATE_LABEL,
        YES_STATE_LABEL,
        NO_STATE_LABEL
    };

    /**
     * This array runs parallel to analysisKeys: the label at position i describes the key at
     * position i, so both must be reordered together.
     */
    String[] analysisLabels = {
        NOT_SET_STATE_LABEL,
        COMPRESSIBLE_STEADY_STATE_LABEL,
        COMPRESSIBLE_TRANSIENT_LABEL,
        COMPRESSIBLE_FLOW_BALANCING_LABEL,
        SINGLE_PHASE_STEADY_STATE_LABEL,
        SINGLE_PHASE_TRANSIENT_LABEL,
        SINGLE_PHASE_FLOW_BALANCING_LABEL,
        SINGLE_PHASE_PRIMING_LABEL
    };

    /**
     * Position 0 holds the not-set label itself rather than a code, so the default analysisType
     * matches here and resolves to the not-set label.
     */
    String[] analysisKeys = {
        NOT_SET_STATE_LABEL,
        "CS",
        "CT",
        "CF",
        "SS",
        "ST",
        "SF",
        "SP"
    };


    /**
     * Insertion order is kept, so getUnitSet and getUnitLabels return matching positions. The
     * built-in order is 5, 1, 2, 3, 4, 6, followed by any units added through setUnitSet.
     */
    private LinkedHashMap<Integer,String> unitSetLabelMap = new LinkedHashMap<Integer,String>(){{
        put(new Integer(5), UNIT_AMERICAN_LABEL);
        put(new Integer(1), UNIT_COMPANY_LABEL);
        put(new Integer(2), UNIT_IMPERIAL_LABEL);
        put(new Integer(3), UNIT_METRIC_LABEL);
        put(new Integer(4), UNIT_OIL_GAS_LABEL);
        put(new Integer(6), UNIT_OIL_HYDRAULIC_LABEL);
    }};

    /**
     * Construct a default FlowMaster network properties
     */
    public FlowMasterNetworkProperties(){
        network = "";
        // This default equals analysisKeys[0], so getAnalysisTypeLabel reports it as not set.
        analysisType = NOT_SET_STATE_LABEL;
        heatTransfer = NOT_SET_STATE_KEY;
        thermalExpansion = NOT_SET_STATE_KEY;
        segmentationAnalysis = NOT_SET_STATE_KEY;
        componentInteraction = NOT_SET_STATE_KEY;
        fluidMixing = NOT_SET_STATE_KEY;
        startTime = 0.0;
        endTime = 0.0;
        timeStep = 0.0;
        currentUnit = 0;
    }

    /**
     * Gets the analysis type.<br>
     * @return The value.
     */
    public String getAnalysisType(){
        return this.analysisType;
    }

    /**
     * Gets the current selected label for the analysis type
     * @return the label
     */
    public String getAnalysisTypeLabel(){
        // The search compares against codes, not labels. An analysisType that matches no key,
        // including null, falls through to the not-set label.
        for (int i = 0; i < analysisKeys.length; i++){
            if (analysisKeys[i].equals(analysisType))
                return analysisLabels[i];
        }
        return NOT_SET_STATE_LABEL;
    }

    /**
     * Gets the component interaction.<br>
     * @return The value.
     */
    public short getComponentInteractionKey(){
        return this.componentInteraction;
    }

    /**
     * Gets the component interaction.<br>
     * @return The value.
     */
    public String getComponentInteractionLabel(){
        // The stored key must be 0, 1 or 2. The double setters store any truncated number, and any
        // other key throws ArrayIndexOutOfBoundsException here and in toString.
        return simulationOptionsLabels[componentInteraction];
    }

    /**
     * Gets the component interaction.<br>
     * @return The value.
     */
    public short getComponentInteractionValue(){
        // Only the yes key maps to 1, so a not-set option is reported the same as no.
        return (this.componentInteraction == YES_STATE_KEY) ? YES_STATE_VALUE : NO_STATE_VALUE;
    }

    /**
     * Gets the end Time.<br>
     * @return The value.
     */
    public double getEndTime(){
        return this.endTime;
    }

    /**
     * Gets the fluid mixing.<br>
     * @return The value.
     */
    public short getFluidMixingKey(){
        return this.fluidMixing;
    }

     /**
     * Gets the fluid mixing.<br>
     * @return The value.
     */
    public String getFluidMixingLabel(){
        return simulationOptionsLabels[fluidMixing];
    }

    /**
     * Gets the fluid mixing.<br>
     * @return The value.
     */
    public short getFluidMixingValue(){
        return (this.fluidMixing == YES_STATE_KEY) ? YES_STATE_VALUE : NO_STATE_VALUE;
    }

    /**
     * Gets the heat transfer.<br>
     * @return The value.
     */
    public short getHeatTransferKey(){
        return this.heatTransfer;
    }

    /**
     * Gets the heat transfer.<br>
     * @return The value.
     */
    public String getHeatTransferLabel(){
        return simulationOptionsLabels[heatTransfer];
    }

    /**
     * Gets the heat transfer.<br>
     * @return The value.
     */
    public short getHeatTransferValue(){
        return (this.heatTransfer == YES_STATE_KEY) ? YES_STATE_VALUE : NO_STATE_VALUE;
    }

    /**
     * Gets the FlowMaster network name.<br>
     * @return The name.
     */
    public String getNetwork(){
        return network;
    }

    /**
     * Gets the length of a single output result vector
     * for the source component.<br>
     * @return The length.
     */
    public int getOutputVectorLength(){
        // The count includes both end points, and any fractional step is truncated. For example,
        // start 0, end 10 and step 0.5 give 1 + 20 = 21, while step 3 gives 1 + 3.33, which
        // becomes 4. With the defaults, 0/0 is NaN, which casts to 0. A zero step with end after
        // start casts to Integer.MAX_VALUE.
        return (int) (1.0 + (endTime - startTime)/timeStep);
    }

    /**
     * Gets the segmentation analysis.<br>
     * @return The value.
     */
    public short getSegmentationAnalysisKey(){
        return this.segmentationAnalysis;
    }

    /**
     * Gets the segmentation analysis.<br>
     * @return The value.
     */
    public String getSegmentationAnalysisLabel(){
        return simulationOptionsLabels[segmentationAnalysis];
    }

    /**
     * Gets the segmentation analysis.<br>
     * @return The value.
     */
    public short getSegmentationAnalysisValue(){
        return (this.segmentationAnalysis == YES_STATE_KEY) ? YES_STATE_VALUE : NO_STATE_VALUE;
    }

    /**
     * Gets the start Time.<br>
     * @return The value.
     */
    public double getStartTime(){
        return this.startTime;
    }

    /**
     * Gets the thermal expansion.<br>
     * @return The value.
     */
    public short getThermalExpansionKey(){
        return this.thermalExpansion;
    }

    /**
     * Gets the thermal expansion.<br>
     * @return The value.
     */
    public String getThermalExpansionLabel(){
        return simulationOptionsLabels[thermalExpansion];
    }

    /**
     * Gets the thermal expansion.<br>
     * @return The value.
     */
    public short getThermalExpansionValue(){
        return (this.thermalExpansion == YES_STATE_KEY) ? YES_STATE_VALUE : NO_STATE_VALUE;
    }

    /**
     * Gets the time step.<br>
     * @return The value.
     */
    public double getTimeStep(){
        return this.timeStep;
    }

    /**
     * Sets the analysis type.<br>
     * @param value The value.
     */
    public void setAnalysisType(double value){
        // The double is truncated toward zero, so 2.9 selects case 2. Codes 1 to 11 overwrite
        // heatTransfer as well as the type, so calling this after setHeatTransfer discards that
        // setting. Only codes 2 and 4 turn heat transfer on. Codes 1 and 5 give the same result,
        // as do 8 and 11. Any other code leaves both fields unchanged.
        int analysisTypeNumber = (int)value;
        switch(analysisTypeNumber){
            case 1:
                this.analysisType = "SS";
                this.heatTransfer = NO_STATE_KEY;
                break;
            case 2:
                this.analysisType = "SS";
                this.heatTransfer = YES_STATE_KEY;
                break;
            case 3:
                this.analysisType = "ST";
                this.heatTransfer = NO_STATE_KEY;
                break;
            case 4:
                this.analysisType = "ST";
                this.heatTransfer = YES_STATE_KEY;
                break;
            case 5:
                this.analysisType = "SS";
                this.heatTransfer = NO_STATE_KEY;
                break;
            case 6:
                this.analysisType = "SF";
                this.heatTransfer = NO_STATE_KEY;
                break;
            case 7:
                this.analysisType = "SP";
                this.heatTransfer = NO_STATE_KEY;
                break;
            case 8:
                this.analysisType = "CS";
                this.heatTransfer = NO_STATE_KEY;
                break;
            case 9:
                this.analysisType = "CT";
                this.heatTransfer = NO_STATE_KEY;
                break;
            case 10:
                this.analysisType = "CF";
                this.heatTransfer = NO_STATE_KEY;
                break;
            case 11:
                this.analysisType = "CS";
                this.heatTransfer = NO_STATE_KEY;
                break;
            default:
                break;
        }
    }
    /**
     * Sets the analysis type.<br>
     * @param value The value.
     */
    public void setAnalysisType(String value){
        // The string is stored as given. Only the codes in analysisKeys resolve to a specific
        // label in getAnalysisTypeLabel.
        this.analysisType = value;
    }

    /**
     * Sets the component interaction.<br>
     * @param value The value.
     */
    public void setComponentInteraction(double value){
        // The double is truncated to a short. It should be a state key from 0 to 2, or the Label
        // getter fails.
        this.componentInteraction = (short) value;
    }

    /**
     * Sets the component interaction by label.<br>
     * @param value The label.
     */
    public void setComponentInteractionByLabel(String value){
        // Matching is exact and case-sensitive. The loop does not stop at the first hit, so if
        // labels repeat, the last matching index wins. With no match the field keeps its value,
        // and a null label throws NullPointerException. The other ByLabel setters follow the same
        // rules.
        for (short i = 0; i < simulationOptionsLabels.length; i++){
            if (value.equals(simulationOptionsLabels[i]))
                componentInteraction = i;
        }
    }

    /**
     * Sets the end time.<br>
     * @param value The value.
     */
    public void setEndTime(double value){
        this.endTime = value;
    }

    /**
     * Sets the fluid mixing.<br>
     * @param value The value.
     */
    public void setFluidMixing(double value){
        this.fluidMixing = (short) value;
    }

    /**
     * Sets the fluid mixing by label.<br>
     * @param value The label.
     */
    public void setFluidMixingByLabel(String value){
        for (short i = 0; i < simulationOptionsLabels.length; i++){
            if (value.equals(simulationOptionsLabels[i]))
                fluidMixing = i;
        }
    }

    /**
     * Sets the heat transfer.<br>
     * @param value The value.
     */
    public void setHeatTransfer(double value){
        this.heatTransfer = (short) value;
    }

    /**
     * Sets the heat transfer by label.<br>
     * @param value The label.
     */
    public void setHeatTransferByLabel(String value){
        for (short i = 0; i < simulationOptionsLabels.length; i++){
            if (value.equals(simulationOptionsLabels[i]))
                heatTransfer = i;
        }
    }

    /**
     * Sets the FlowMaster network name.<br>
     * @param name The name.
     */
    public void setNetwork(String name){
        this.network = name;
    }

    /**
     *  Sets the segmentation analysis.<br>
     * @param value The value.
     */
    public void setSegmentationAnalysis(double value){
        this.segmentationAnalysis = (short) value;
    }

    /**
     * Sets the segmentation analysis by label.<br>
     * @param value The label.
     */
    public void setSegmentationAnalysisByLabel(String value){
        for (short i = 0; i < simulationOptionsLabels.length; i++){
            if (value.equals(simulationOptionsLabels[i]))
                segmentationAnalysis = i;
        }
    }

    /**
     * Sets the start time.<br>
     * @param value The value.
     */
    public void setStartTime(double value){
        this.startTime = value;
    }

    /**
     * Sets the thermal expansion.<br>
     * @param value The value.
     */
    public void setThermalExpansion(double value){
        this.thermalExpansion = (short) value;
    }

    /**
     * Sets the thermal expansion by label.<br>
     * @param value The label.
     */
    public void setThermalExpansionByLabel(String value){
        for (short i = 0; i < simulationOptionsLabels.length; i++){
            if (value.equals(simulationOptionsLabels[i]))
                thermalExpansion = i;
        }
    }

    /**
     * Sets the time step.<br>
     * @param value The value.
     */
    public void setTimeStep(double value){
        this.timeStep = value;
    }

    /**
     * Sets the current unit.<br>
     * @param unitsValue The value.
     */
    public void setUnitValue(int unitsValue){
        currentUnit = unitsValue;
    }

    public int getUnitValue(){
        return this.currentUnit;
    }

    /**
     * Sets the unit set.<br>
     * Units not yet known get a generic label.
     * @param unitSet The value.
     */
    public void setUnitSet(Integer unitSet[]){
        // The size is taken once before the loop, so every generic number in this call is offset
        // by the same amount. On a fresh object the size is 6, so unit 8 is labelled as the
        // generic label followed by " 2".
        int mapSize = unitSetLabelMap.size();
        for(Integer unit : unitSet){
            // Units already present, including duplicates within the array, keep their first
            // label. Entries are only ever added, never removed.
            if (!unitSetLabelMap.containsKey(unit))
                unitSetLabelMap.put(unit, GENERIC_UNIT_LABEL + " " + (unit.intValue() - mapSize));
        }
    }

    public Integer[] getUnitSet(){
        // This order matches getUnitLabels because both read the same LinkedHashMap.
        return unitSetLabelMap.keySet().toArray(new Integer[0]);
    }

    public String[] getUnitLabels(){
        return unitSetLabelMap.values().toArray(new String[0]);
    }

    /**
     * The unit label map is not compared. Times are compared with ==, so NaN never matches and 0.0
     * matches -0.0.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof FlowMasterNetworkProperties){
            FlowMasterNetworkProperties objNet = (FlowMasterNetworkProperties) obj;
            boolean equalNetworkProperties = true;
            equalNetworkProperties &= this.network.equals(objNet.getNetwork());
            equalNetworkProperties &= this.analysisType.equals(objNet.getAnalysisType());
            equalNetworkProperties &= this.heatTransfer == objNet.getHeatTransferKey();
            equalNetworkProperties &= this.thermalExpansion == objNet.getThermalExpansionKey();
            equalNetworkProperties &= this.segmentationAnalysis == objNet.getSegmentationAnalysisKey();
            equalNetworkProperties &= this.componentInteraction == objNet.getComponentInteractionKey();
            equalNetworkProperties &= this.startTime == objNet.getStartTime();
            equalNetworkProperties &= this.endTime == objNet.getEndTime();
            equalNetworkProperties &= this.timeStep == objNet.getTimeStep();
            equalNetworkProperties &= this.fluidMixing == objNet.getFluidMixingKey();
            equalNetworkProperties &= this.currentUnit == objNet.getUnitValue();
            return equalNetworkProperties;
        }
        else return false;
    }

    @Override
    public int hashCode() {
        int result = (network == null) ? 0 : network.hashCode();
        result = 31 * result + ((analysisType == null) ? 0 : analysisType.hashCode());
        result = 31 * result + heatTransfer;
        result = 31 * result + thermalExpansion;
        result = 31 * result + segmentationAnalysis;
        result = 31 * result + componentInteraction;
        result = 31 * result + hashOfTime(startTime);
        result = 31 * result + hashOfTime(endTime);
        result = 31 * result + hashOfTime(timeStep);
        result = 31 * result + fluidMixing;
        result = 31 * result + currentUnit;
        return result;
    }

    private static int hashOfTime(double value){
        // 0.0 and -0.0 compare equal with ==, so they share one hash.
        long bits = Double.doubleToLongBits(value == 0.0 ? 0.0 : value);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        String result = "NetworkProperties: \n";
        result += "...name: " + this.getNetwork() + "\n";
        result += "...analysisType: " + this.getAnalysisTypeLabel() + "\n";
        result += "...heatTransfer: " + this.getHeatTransferLabel() + "\n";
        result += "...thermalExpansion: " + this.getThermalExpansionLabel() + "\n";
        result += "...segmentationAnalysis: " + this.getSegmentationAnalysisLabel() + "\n";
        result += "...componentInteraction: " + this.getComponentInteractionLabel() + "\n";
        result += "...startTime: " + this.getStartTime() + "\n";
        result += "...endTime: " + this.getEndTime() + "\n";
        result += "...timeStep: " + this.getTimeStep() + "\n";
        result += "...fluidMixing: " + this.getFluidMixingLabel() + "\n";
        result += "...currentUnit: " + this.getUnitValue() + "\n";
        return result;
    }
}
