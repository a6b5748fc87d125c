/*
 * Turns a Pro/ENGINEER workflow node into a freshly built job bean. It first resolves the model
 * file path, then the optional macro file path, through the inherited `uriHandler`. It then walks
 * a fixed series of optional export and shrinkwrap settings, each held on the node as an XML
 * element. Whenever an element is present, the matching export flag is switched on and its
 * attributes are copied, with per-group defaults filling in any attribute that is missing. Five
 * plain boolean options are copied last, and the bean is returned to the caller.
 */
package it.velrotix.integration.proengineer.job;

import it.velrotix.integration.proengineer.workflow.ProEngineerNode;
import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.procint.engine.IntegrationHelper;
import it.velrotix.workflow.fileurihandler.resolvers.BasicFileURIResolver;
import it.velrotix.workflow.fileurihandler.resolvers.RelativeFileURIResolver;

import nanoxml.XMLElement;

/**
 * Specialises the generic integration helper for `ProEngineerNode`, so the inherited
 * `applicationNode` field is typed to that node and `newBean` can call its export getters
 * directly.
 */
public class ProEngineerIntrospectionHelper extends IntegrationHelper<ProEngineerNode> {

	/**
	 * The node given here is handed to the superclass and becomes the inherited `applicationNode`
	 * that `newBean` reads from on every call.
	 */
	public ProEngineerIntrospectionHelper(final ProEngineerNode applicationNode) {
		super(applicationNode);
	}

	/**
	 * Builds a new `ProEngineerJobBean` on each call, reading everything from `applicationNode`
	 * and touching no state of its own beyond the inherited fields `introspection`,
	 * `applicationNode` and `uriHandler`. Settings are applied in a fixed order, but each block
	 * writes only its own group of bean properties, so blocks don't depend on one another.
	 * Exceptions from URI handling or attribute reading propagate through the declared `throws
	 * Exception`.
	 */
	@Override
	public IntegrationJobBean newBean() throws Exception {
		// A new bean is created per call, so values set by an earlier call never leak into this
		// one. Any property whose block below is skipped keeps whatever value the bean starts
		// with.
		final ProEngineerJobBean bean = new ProEngineerJobBean();

		// Two paths for the model file. When `introspection` is true and the model URI is
		// relative, it is first turned into an absolute form and only then relativized by
		// `uriHandler`. Because `&&` short-circuits, `isRelativeURI` is not evaluated at all when
		// `introspection` is false.
		if (introspection
				&& RelativeFileURIResolver.isRelativeURI(applicationNode.getModelFile()))
		{
			bean.setModelProperty(uriHandler.relativize(BasicFileURIResolver
					.toAbsolute(applicationNode.getModelFile())));
		} else {

			// Reached when `introspection` is false or the model URI is not relative. The node's
			// model file is then relativized by `uriHandler` as it stands, without the absolute
			// conversion step.
			bean.setModelProperty(uriHandler.relativize(applicationNode.getModelFile()));
		}

		// The macro file is optional. When the node returns null, `setMacroProperty` is never
		// called and the bean keeps its initial macro value, unlike the model property, which is
		// always set.
		if (applicationNode.getMacroFile() != null) {
			bean.setMacroProperty(uriHandler.relativize(applicationNode
					.getMacroFile()));
		}
		// The presence of the IGES element alone enables the export; its attributes only tune it.
		// Missing attributes fall back to `assemblyconfig` 0 and false for all six booleans. For
		// example, an element carrying only `solids="true"` yields an assembly value of 0, solids
		// true, and wireframe, surfaces, datums, blanked and faceted all false.
		if (applicationNode.getExportIGES() != null) {
			XMLElement xml = applicationNode.getExportIGES();
			int assemblyAttr = xml.getIntAttribute("assemblyconfig", 0);
			boolean wireFrameAttr = xml.getBooleanAttribute("wireframe", false);
			boolean solidsAttr = xml.getBooleanAttribute("solids", false);
			boolean surfaceAttr = xml.getBooleanAttribute("surfaces", false);
			boolean datumAttr = xml.getBooleanAttribute("includedatums", false);
			boolean blankedAttr = xml.getBooleanAttribute("includeblanked", false);
			boolean facetedAttr = xml.getBooleanAttribute("includefaceted", false);
			bean.setExportIGES(true);
			bean.setIgesAssemblyAttr(assemblyAttr);
			bean.setIgesWireFrameAttr(wireFrameAttr);
			bean.setIgesSolidsAttr(solidsAttr);
			bean.setIgesSurfaceAttr (surfaceAttr);
			bean.setIgesDatumAttr(datumAttr);
			bean.setIgesBlankedAttr(blankedAttr);
			bean.setIgesFacetedAttr(facetedAttr);
		}
		// Same attribute set and defaults as the IGES block, with no `systemName`. Note that the
		// solids value goes through `setSetsSolidAttr`, which is named differently from the other
		// setters in this group.
		if (applicationNode.getExportSET() != null) {
			XMLElement xml = applicationNode.getExportSET();
			int assemblyAttr = xml.getIntAttribute("assemblyconfig", 0);
			boolean wireFrameAttr = xml.getBooleanAttribute("wireframe", false);
			boolean solidsAttr = xml.getBooleanAttribute("solids", false);
			boolean surfaceAttr = xml.getBooleanAttribute("surfaces", false);
			boolean datumAttr = xml.getBooleanAttribute("includedatums", false);
			boolean blankedAttr = xml.getBooleanAttribute("includeblanked", false);
			boolean facetedAttr = xml.getBooleanAttribute("includefaceted", false);
			bean.setExportSET(true);
			bean.setSetAssemblyAttr(assemblyAttr);
			bean.setSetWireFrameAttr(wireFrameAttr);
			bean.setSetsSolidAttr(solidsAttr);
			bean.setSetSurfaceAttr(surfaceAttr);
			bean.setSetDatumAttr(datumAttr);
			bean.setSetBlankedAttr(blankedAttr);
			bean.setSetFacetedAttr(facetedAttr);
		}
		// Same geometry attributes and defaults as IGES, plus a `systemName` string. `systemName`
		// is read without a default, so it stays null when the attribute is absent.
		if (applicationNode.getExportCATIA() != null) {
			XMLElement xml = applicationNode.getExportCATIA();
			int assemblyAttr = xml.getIntAttribute("assemblyconfig", 0);
			boolean wireFrameAttr = xml.getBooleanAttribute("wireframe", false);
			boolean solidsAttr = xml.getBooleanAttribute("solids", false);
			boolean surfaceAttr = xml.getBooleanAttribute("surfaces", false);
			boolean datumAttr = xml.getBooleanAttribute("includedatums", false);
			boolean blankedAttr = xml.getBooleanAttribute("includeblanked", false);
			boolean facetedAttr = xml.getBooleanAttribute("includefaceted", false);
			String sysName = xml.getStringAttribute("systemName");
			bean.setExportCATIA(true);
			bean.setCatiaAssemblyAttr(assemblyAttr);
			bean.setCatiaWireFrameAttr(wireFrameAttr);
			bean.setCatiaSolidAttr(solidsAttr);
			bean.setCatiaSurfaceAttr(surfaceAttr);
			bean.setCatiaDatumAttr(datumAttr);
			bean.setCatiaBlankedAttr(blankedAttr);
			bean.setCatiaFacetedAttr(facetedAttr);
			bean.setCatiaSysName(sysName);
		}
		// Mirrors the CATIA block attribute for attribute but writes the `CatiaPart` properties.
		// It is independent of that block, so both can be enabled together.
		if (applicationNode.getExportCATIAPart() != null) {
			XMLElement xml = applicationNode.getExportCATIAPart();
			int assemblyAttr = xml.getIntAttribute("assemblyconfig", 0);
			boolean wireFrameAttr = xml.getBooleanAttribute("wireframe", false);
			boolean solidsAttr = xml.getBooleanAttribute("solids", false);
			boolean surfaceAttr = xml.getBooleanAttribute("surfaces", false);
			boolean datumAttr = xml.getBooleanAttribute("includedatums", false);
			boolean blankedAttr = xml.getBooleanAttribute("includeblanked", false);
			boolean facetedAttr = xml.getBooleanAttribute("includefaceted", false);
			String sysName = xml.getStringAttribute("systemName");
			bean.setExportCATIAPart(true);
			bean.setCatiaPartAssemblyAttr(assemblyAttr);
			bean.setCatiaPartWireFrameAttr(wireFrameAttr);
			bean.setCatiaPartSolidAttr(solidsAttr);
			bean.setCatiaPartSurfaceAttr(surfaceAttr);
			bean.setCatiaPartDatumAttr(datumAttr);
			bean.setCatiaPartBlankedAttr(blankedAttr);
			bean.setCatiaPartFacetedAttr(facetedAttr);
			bean.setCatiaPartSysName(sysName);
		}
		// Mirrors the CATIA block but writes the `CatiaProduct` properties, including its own
		// `systemName`, which is null when absent.
		if (applicationNode.getExportCATIAProduct() != null) {
			XMLElement xml = applicationNode.getExportCATIAProduct();
			int assemblyAttr = xml.getIntAttribute("assemblyconfig", 0);
			boolean wireFrameAttr = xml.getBooleanAttribute("wireframe", false);
			boolean solidsAttr = xml.getBooleanAttribute("solids", false);
			boolean surfaceAttr = xml.getBooleanAttribute("surfaces", false);
			boolean datumAttr = xml.getBooleanAttribute("includedatums", false);
			boolean blankedAttr = xml.getBooleanAttribute("includeblanked", false);
			boolean facetedAttr = xml.getBooleanAttribute("includefaceted", false);
			String sysName = xml.getStringAttribute("systemName");
			bean.setExportCATIAProduct(true);
			bean.setCatiaProductAssemblyAttr(assemblyAttr);
			bean.setCatiaProductWireFrameAttr(wireFrameAttr);
			bean.setCatiaProductSolidAttr(solidsAttr);
			bean.setCatiaProductSurfaceAttr(surfaceAttr);
			bean.setCatiaProductDatumAttr(datumAttr);
			bean.setCatiaProductBlankedAttr(blankedAttr);
			bean.setCatiaProductFacetedAttr(facetedAttr);
			bean.setCatiaProductSysName(sysName);
		}
		// VDA uses the same seven geometry attributes and defaults as IGES and reads no
		// `systemName`.
		if (applicationNode.getExportVDA() != null) {
			XMLElement xml = applicationNode.getExportVDA();
			int assemblyAttr = xml.getIntAttribute("assemblyconfig", 0);
			boolean wireFrameAttr = xml.getBooleanAttribute("wireframe", false);
			boolean solidsAttr = xml.getBooleanAttribute("solids", false);
			boolean surfaceAttr = xml.getBooleanAttribute("surfaces", false);
			boolean datumAttr = xml.getBooleanAttribute("includedatums", false);
			boolean blankedAttr = xml.getBooleanAttribute("includeblanked", false);
			boolean facetedAttr = xml.getBooleanAttribute("includefaceted", false);
			bean.setExportVDA(true);
			bean.setVdaAssemblyAttr(assemblyAttr);
			bean.setVdaWireFrameAttr(wireFrameAttr);
			bean.setVdaSolidAttr(solidsAttr);
			bean.setVdaSurfaceAttr(surfaceAttr);
			bean.setVdaDatumAttr(datumAttr);
			bean.setVdaBlankedAttr(blankedAttr);
			bean.setVdaFacetedAttr(facetedAttr);
		}
		// STEP reads the seven geometry attributes with the usual defaults (0 and false), plus a
		// `systemName` with no default.
		if (applicationNode.getExportSTEP() != null) {
			XMLElement xml = applicationNode.getExportSTEP();
			int assemblyAttr = xml.getIntAttribute("assemblyconfig", 0);
			boolean wireFrameAttr = xml.getBooleanAttribute("wireframe", false);
			boolean solidsAttr = xml.getBooleanAttribute("solids", false);
			boolean surfaceAttr = xml.getBooleanAttribute("surfaces", false);
			boolean datumAttr = xml.getBooleanAttribute("includedatums", false);
			boolean blankedAttr = xml.getBooleanAttribute("includeblanked", false);
			boolean facetedAttr = xml.getBooleanAttribute("includefaceted", false);
			String sysName = xml.getStringAttribute("systemName");
			bean.setExportSTEP(true);
			bean.setStepAssemblyAttr(assemblyAttr);
			bean.setStepWireFrameAttr(wireFrameAttr);
			bean.setStepSolidAttr(solidsAttr);
			bean.setStepSurfaceAttr(surfaceAttr);
			bean.setStepDatumAttr(datumAttr);
			bean.setStepBlankedAttr(blankedAttr);
			bean.setStepFacetedAttr(facetedAttr);
			bean.setStepSysName(sysName);
		}
		// Begins the tessellated-output group. These blocks read `quality` with default 3, and
		// `maxchordheight` and `anglecontrol` as doubles with default 0. An element with only
		// `quality="5"` therefore gives quality 5, chord height 0.0 and angle control 0.0.
		if (applicationNode.getExportCATIAFACET() != null) {
			XMLElement xml = applicationNode.getExportCATIAFACET();
			int quality = xml.getIntAttribute("quality", 3);
			double maxChordHeight = xml.getDoubleAttribute("maxchordheight", 0);
			double angleControl = xml.getDoubleAttribute("anglecontrol", 0);
			bean.setExportCATIAFACET(true);
			bean.setCatiaFacetQuality(quality);
			bean.setCatiaFacetMaxChordHeight(maxChordHeight);
			bean.setCatiaFacetAngleControl(angleControl);
		}
		// Same three attributes and defaults as the CATIA facet block, stored in the STL ASCII
		// properties.
		if (applicationNode.getExportSTLASCII() != null) {
			XMLElement xml = applicationNode.getExportSTLASCII();
			int quality = xml.getIntAttribute("quality", 3);
			double maxChordHeight = xml.getDoubleAttribute("maxchordheight", 0);
			double angleControl = xml.getDoubleAttribute("anglecontrol", 0);
			bean.setExportSTLASCII(true);
			bean.setStlASCIIQuality(quality);
			bean.setStlASCIIMaxChordHeight(maxChordHeight);
			bean.setStlASCIIAngleControl(angleControl);
		}
		// Same pattern again, for the binary STL properties. It is independent of the ASCII block,
		// so both STL variants can be requested at once.
		if (applicationNode.getExportSTLBinary() != null) {
			XMLElement xml = applicationNode.getExportSTLBinary();
			int quality = xml.getIntAttribute("quality", 3);
			double maxChordHeight = xml.getDoubleAttribute("maxchordheight", 0);
			double angleControl = xml.getDoubleAttribute("anglecontrol", 0);
			bean.setExportSTLBinary(true);
			bean.setStlBinaryQuality(quality);
			bean.setStlBinaryMaxChordHeight (maxChordHeight);
			bean.setStlBinaryAngleControl(angleControl);
		}
		// Same quality, chord-height and angle-control reading, with defaults 3, 0 and 0, stored
		// in the Inventor properties.
		if (applicationNode.getExportINVENTOR() != null) {
			XMLElement xml = applicationNode.getExportINVENTOR();
			int quality = xml.getIntAttribute("quality", 3);
			double maxChordHeight = xml.getDoubleAttribute("maxchordheight", 0);
			double angleControl = xml.getDoubleAttribute("anglecontrol", 0);
			bean.setExportINVENTOR(true);
			bean.setInventorQuality(quality);
			bean.setInventorMaxChordHeight(maxChordHeight);
			bean.setInventorAngleControl(angleControl);
		}
		// Last block of the tessellated group: the render properties, with the same defaults.
		if (applicationNode.getExportRENDER() != null) {
			XMLElement xml = applicationNode.getExportRENDER();
			int quality = xml.getIntAttribute("quality", 3);
			double maxChordHeight = xml.getDoubleAttribute("maxchordheight", 0);
			double angleControl = xml.getDoubleAttribute("anglecontrol", 0);
			bean.setExportRENDER(true);
			bean.setRenderQuality(quality);
			bean.setRenderMaxChordHeight(maxChordHeight);
			bean.setRenderAngleControl(angleControl);
		}
		// Begins the shrinkwrap group, whose defaults differ from the export groups. `quality`
		// defaults to 1. The attributes `autoholefitting`, `ignoreskeleton`, `ignorequilts` and
		// `lightweight` default to true, while `assignmassprops` and `ignoresmallsurf` default to
		// false and `smallsurfperc` defaults to 0. An empty element therefore turns those four
		// options on.
		if (applicationNode.getShrinkwrapSurfaces() != null) {
			XMLElement xml = applicationNode.getShrinkwrapSurfaces();
			int quality = xml.getIntAttribute("quality", 1);
			boolean autoHoleFilling = xml.getBooleanAttribute("autoholefitting", true);
			boolean ignoreSkeleton = xml.getBooleanAttribute("ignoreskeleton", true);
			boolean ignoreQuilts = xml.getBooleanAttribute("ignorequilts", true);
			boolean assignMassProps = xml.getBooleanAttribute("assignmassprops", false);
			boolean ignoreSmallSurf = xml.getBooleanAttribute("ignoresmallsurf", false);
			double smallSurfPerc = xml.getDoubleAttribute("smallsurfperc", 0);
			boolean lightWeight = xml.getBooleanAttribute("lightweight", true);
			bean.setShrinkwrapSurfaces(true);
			bean.setSwSurfacesQuality(quality);
			bean.setSwSurfacesAutoHoleFilling(autoHoleFilling);
			bean.setSwSurfacesIgnoreSkeleton(ignoreSkeleton);
			bean.setSwSurfacesIgnoreQuilts(ignoreQuilts);
			bean.setSwSurfacesAssignMassProps(assignMassProps);
			bean.setSwSurfacesIgnoreSmallSurf(ignoreSmallSurf);
			bean.setSwSurfacesSmallSurfPerc(smallSurfPerc);
			bean.setSwSurfacesLightWeight(lightWeight);
		}
		// Same shrinkwrap attribute set and defaults as the surfaces block, stored in the `SwPart`
		// properties.
		if (applicationNode.getShrinkwrapPart() != null) {
			XMLElement xml = applicationNode.getShrinkwrapPart();
			int quality = xml.getIntAttribute("quality", 1);
			boolean autoHoleFilling = xml.getBooleanAttribute("autoholefitting", true);
			boolean ignoreSkeleton = xml.getBooleanAttribute("ignoreskeleton", true);
			boolean ignoreQuilts = xml.getBooleanAttribute("ignorequilts", true);
			boolean assignMassProps = xml.getBooleanAttribute("assignmassprops", false);
			boolean ignoreSmallSurf = xml.getBooleanAttribute("ignoresmallsurf", false);
			double smallSurfPerc = xml.getDoubleAttribute("smallsurfperc", 0);
			boolean lightWeight = xml.getBooleanAttribute("lightweight", true);
			bean.setShrinkwrapPart(true);
			bean.setSwPartQuality(quality);
			bean.setSwPartAutoHoleFilling(autoHoleFilling);
			bean.setSwPartIgnoreSkeleton(ignoreSkeleton);
			bean.setSwPartIgnoreQuilts(ignoreQuilts);
			bean.setSwPartAssignMassProps(assignMassProps);
			bean.setSwPartIgnoreSmallSurf(ignoreSmallSurf);
			bean.setSwPartSmallSurfPerc(smallSurfPerc);
			bean.setSwPartLightWeight(lightWeight);
		}
		// Same shrinkwrap attributes and defaults, written to the `SwSTL` properties.
		if (applicationNode.getShrinkwrapSTL() != null) {
			XMLElement xml = applicationNode.getShrinkwrapSTL();
			int quality = xml.getIntAttribute("quality", 1);
			boolean autoHoleFilling = xml.getBooleanAttribute("autoholefitting", true);
			boolean ignoreSkeleton = xml.getBooleanAttribute("ignoreskeleton", true);
			boolean ignoreQuilts = xml.getBooleanAttribute("ignorequilts", true);
			boolean assignMassProps = xml.getBooleanAttribute("assignmassprops", false);
			boolean ignoreSmallSurf = xml.getBooleanAttribute("ignoresmallsurf", false);
			double smallSurfPerc = xml.getDoubleAttribute("smallsurfperc", 0);
			boolean lightWeight = xml.getBooleanAttribute("lightweight", true);
			bean.setShrinkwrapSTL(true);
			bean.setSwSTLQuality(quality);
			bean.setSwSTLAutoHoleFilling(autoHoleFilling);
			bean.setSwSTLIgnoreSkeleton(ignoreSkeleton);
			bean.setSwSTLIgnoreQuilts(ignoreQuilts);
			bean.setSwSTLAssignMassProps(assignMassProps);
			bean.setSwSTLIgnoreSmallSurf(ignoreSmallSurf);
			bean.setSwSTLSmallSurfPerc(smallSurfPerc);
			bean.setSwSTLLightWeight(lightWeight);
		}
		// Same shrinkwrap attributes and defaults, written to the `SwVRML` properties.
		if (applicationNode.getShrinkwrapVRML() != null) {
			XMLElement xml = applicationNode.getShrinkwrapVRML();
			int quality = xml.getIntAttribute("quality", 1);
			boolean autoHoleFilling = xml.getBooleanAttribute("autoholefitting", true);
			boolean ignoreSkeleton = xml.getBooleanAttribute("ignoreskeleton", true);
			boolean ignoreQuilts = xml.getBooleanAttribute("ignorequilts", true);
			boolean assignMassProps = xml.getBooleanAttribute("assignmassprops", false);
			boolean ignoreSmallSurf = xml.getBooleanAttribute("ignoresmallsurf", false);
			double smallSurfPerc = xml.getDoubleAttribute("smallsurfperc", 0);
			boolean lightWeight = xml.getBooleanAttribute("lightweight", true);
			bean.setShrinkwrapVRML(true);
			bean.setSwVRMLQuality(quality);
			bean.setSwVRMLAutoHoleFilling(autoHoleFilling);
			bean.setSwVRMLIgnoreSkeleton(ignoreSkeleton);
			bean.setSwVRMLIgnoreQuilts(ignoreQuilts);
			bean.setSwVRMLAssignMassProps(assignMassProps);
			bean.setSwVRMLIgnoreSmallSurf(ignoreSmallSurf);
			bean.setSwVRMLSmallSurfPerc(smallSurfPerc);
			bean.setSwVRMLLightWeight(lightWeight);
		}
		// Last shrinkwrap block. The lightweight value is passed to `setSwMergedtLightWeight`,
		// named as it stands on the bean.
		if (applicationNode.getShrinkwrapMerged() != null) {
			XMLElement xml = applicationNode.getShrinkwrapMerged();
			int quality = xml.getIntAttribute("quality", 1);
			boolean autoHoleFilling = xml.getBooleanAttribute("autoholefitting", true);
			boolean ignoreSkeleton = xml.getBooleanAttribute("ignoreskeleton", true);
			boolean ignoreQuilts = xml.getBooleanAttribute("ignorequilts", true);
			boolean assignMassProps = xml.getBooleanAttribute("assignmassprops", false);
			boolean ignoreSmallSurf = xml.getBooleanAttribute("ignoresmallsurf", false);
			double smallSurfPerc = xml.getDoubleAttribute("smallsurfperc", 0);
			boolean lightWeight = xml.getBooleanAttribute("lightweight", true);
			bean.setShrinkwrapMerged(true);
			bean.setSwMergedQuality(quality);
			bean.setSwMergedAutoHoleFilling(autoHoleFilling);
			bean.setSwMergedIgnoreSkeleton(ignoreSkeleton);
			bean.setSwMergedIgnoreQuilts(ignoreQuilts);
			bean.setSwMergedAssignMassProps(assignMassProps);
			bean.setSwMergedIgnoreSmallSurf(ignoreSmallSurf);
			bean.setSwMergedSmallSurfPerc(smallSurfPerc);
			bean.setSwMergedtLightWeight(lightWeight);
		}
		// ACIS follows the CATIA-style pattern: seven geometry attributes with defaults 0 and
		// false, plus a `systemName`.
		if (applicationNode.getExportACIS() != null) {
			XMLElement xml = applicationNode.getExportACIS();
			int assemblyAttr = xml.getIntAttribute("assemblyconfig", 0);
			boolean wireFrameAttr = xml.getBooleanAttribute("wireframe", false);
			boolean solidsAttr = xml.getBooleanAttribute("solids", false);
			boolean surfaceAttr = xml.getBooleanAttribute("surfaces", false);
			boolean datumAttr = xml.getBooleanAttribute("includedatums", false);
			boolean blankedAttr = xml.getBooleanAttribute("includeblanked", false);
			boolean facetedAttr = xml.getBooleanAttribute("includefaceted", false);
			// getStringAttribute is called without a default, so a missing attribute yields null
			// and that null is stored as is.
			String sysName = xml.getStringAttribute("systemName");
			bean.setExportACIS(true);
			bean.setAcisAssemblyAttr(assemblyAttr);
			bean.setAcisWireFrameAttr(wireFrameAttr);
			bean.setAcisSolidAttr(solidsAttr);
			bean.setAcisSurfaceAttr(surfaceAttr);
			bean.setAcisDatumAttr(datumAttr);
			bean.setAcisBlankedAttr(blankedAttr);
			bean.setAcisFacetedAttr(facetedAttr);
			bean.setAcisSysName(sysName);
		}
		// Same CATIA-style pattern, stored in the `Catia4model` properties, with `systemName` left
		// null when absent.
		if (applicationNode.getExportCATIA4MODEL() != null) {
			XMLElement xml = applicationNode.getExportCATIA4MODEL();
			int assemblyAttr = xml.getIntAttribute("assemblyconfig", 0);
			boolean wireFrameAttr = xml.getBooleanAttribute("wireframe", false);
			boolean solidsAttr = xml.getBooleanAttribute("solids", false);
			boolean surfaceAttr = xml.getBooleanAttribute("surfaces", false);
			boolean datumAttr = xml.getBooleanAttribute("includedatums", false);
			boolean blankedAttr = xml.getBooleanAttribute("includeblanked", false);
			boolean facetedAttr = xml.getBooleanAttribute("includefaceted", false);
			String sysName = xml.getStringAttribute("systemName");
			bean.setExportCATIA4MODEL(true);
			bean.setCatia4modelAssemblyAttr(assemblyAttr);
			bean.setCatia4modelWireFrameAttr(wireFrameAttr);
			bean.setCatia4modelSolidAttr(solidsAttr);
			bean.setCatia4modelSurfaceAttr(surfaceAttr);
			bean.setCatia4modelDatumAttr(datumAttr);
			bean.setCatia4modelBlankedAttr(blankedAttr);
			bean.setCatia4modelFacetedAttr(facetedAttr);
			bean.setCatia4modelSysName(sysName);
		}
		// Begins the raster/print group. `height` defaults to 8.5 and `width` to 11.0 as doubles,
		// `dpi` defaults to 0 and `depth` to 1. An element giving only `dpi="300"` yields 8.5 by
		// 11.0 at 300 dpi with depth 1.
		if (applicationNode.getExportJPEG() != null) {
			XMLElement xmlExport = applicationNode.getExportJPEG();
			double height = xmlExport.getDoubleAttribute("height", 8.5);
			double width = xmlExport.getDoubleAttribute("width", 11.0);
			int dpi = xmlExport.getIntAttribute("dpi", 0);
			int depth = xmlExport.getIntAttribute("depth", 1);
			bean.setExportJPEG(true);
			bean.setJpegHeight(height);
			bean.setJpegWidth(width);
			bean.setJpegDpi(dpi);
			bean.setJpegDepth(depth);
		}
		// Same four attributes and defaults as the JPEG block, stored in the EPS properties.
		if (applicationNode.getExportEPS() != null) {
			XMLElement xml = applicationNode.getExportEPS();
			double height = xml.getDoubleAttribute("height", 8.5);
			double width = xml.getDoubleAttribute("width", 11.0);
			int dpi = xml.getIntAttribute("dpi", 0);
			int depth = xml.getIntAttribute("depth", 1);
			bean.setExportEPS(true);
			bean.setEpsHeight(height);
			bean.setEpsWidth(width);
			bean.setEpsDpi(dpi);
			bean.setEpsDepth(depth);
		}
		// Same size, dpi and depth reading, with defaults 8.5, 11.0, 0 and 1, for the bitmap
		// properties.
		if (applicationNode.getExportBITMAP() != null) {
			XMLElement xml = applicationNode.getExportBITMAP();
			double height = xml.getDoubleAttribute("height", 8.5);
			double width = xml.getDoubleAttribute("width", 11.0);
			int dpi = xml.getIntAttribute("dpi", 0);
			int depth = xml.getIntAttribute("depth", 1);
			bean.setExportBITMAP(true);
			bean.setBitmapHeight(height);
			bean.setBitmapWidth(width);
			bean.setBitmapDpi(dpi);
			bean.setBitmapDepth(depth);
		}
		// Same pattern for TIFF output.
		if (applicationNode.getExportTIFF() != null) {
			XMLElement xml = applicationNode.getExportTIFF();
			double height = xml.getDoubleAttribute("height", 8.5);
			double width = xml.getDoubleAttribute("width", 11.0);
			int dpi = xml.getIntAttribute("dpi", 0);
			int depth = xml.getIntAttribute("depth", 1);
			bean.setExportTIFF(true);
			bean.setTiffHeight(height);
			bean.setTiffWidth(width);
			bean.setTiffDpi(dpi);
			bean.setTiffDepth(depth);
		}
		// CGM reads only two integers, `type` and `scale`, both defaulting to 0, so an empty CGM
		// element enables the export with type 0 and scale 0.
		if (applicationNode.getExportCGM() != null) {
			XMLElement xml = applicationNode.getExportCGM();
			int typeAttr = xml.getIntAttribute("type", 0);
			int scaleAttr = xml.getIntAttribute("scale", 0);
			bean.setExportCGM(true);
			bean.setCgmScaleAttr(scaleAttr);
			bean.setCgmTypeAttr(typeAttr);
		}
		// Unlike the element-driven blocks above, these five options are plain booleans copied on
		// every call. A false value on the node is therefore written explicitly rather than
		// leaving the bean's initial value in place.
		bean.setExportModelInfo(applicationNode.isExportModelInfo());
		bean.setExportNEUTRAL(applicationNode.isExportNEUTRAL());
		bean.setExportRelations(applicationNode.isExportRelations());
		bean.setExportVRML(applicationNode.isExportVRML());
		bean.setStoreModel(applicationNode.isStoreModel());
		// Each block is tested on its own, so any number of exports and shrinkwrap outputs can be
		// enabled in the same returned bean, along with the model, macro and boolean settings.
		return bean;
	}
}
