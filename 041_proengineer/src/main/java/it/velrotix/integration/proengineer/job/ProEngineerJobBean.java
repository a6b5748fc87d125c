/*
 * Holds the settings of one job as plain mutable state: two URIs, a storeModel flag, and repeated
 * groups that each pair an on/off flag with int, double, boolean or String settings for one named
 * output. Each value lives in its own field behind a getter and a setter that store whatever they
 * are given, with no range, null or consistency checks, and no field reads another. The only logic
 * is in equals and hashCode, which both read every instance field declared here by matching rules
 * (1 or 0 for booleans, bit patterns for doubles, null-safe handling for references), so equal
 * beans always hash alike. Neither method looks at state inherited from IntegrationJobBean, and a
 * field added later must go into both methods to keep them in step.
 */
package it.velrotix.integration.proengineer.job;

import it.velrotix.jobagent.integration.IntegrationJobBean;
import it.velrotix.jobagent.integration.Introspectable;
import it.velrotix.jobagent.integration.ZipTransfer;

import java.net.URI;

/**
 * 
 * Data object for the input/output of Job Submission.
 * 
 */
public class ProEngineerJobBean extends IntegrationJobBean {

	@Introspectable
	@ZipTransfer
	private URI modelProperty;

	@ZipTransfer
	private URI macroProperty;

	/**
	 * Plain flag with the Java default false. It takes part in equality, so flipping it alone
	 * makes two otherwise identical beans unequal and changes the hash.
	 */
	private boolean storeModel;

	/**
	 * Static, so equals and hashCode skip it. If instances go through Java serialization, this
	 * number is checked against the one stored in the stream, and a changed value makes older
	 * streams fail to load as this class.
	 */
	private static final long serialVersionUID = 1L;

	// IGES
	private boolean exportIGES;
	/**
	 * An int rather than a boolean like the six attributes after it, so it can carry more than two
	 * states. The setter stores it unchecked and hashCode adds it straight into the running sum.
	 */
	private int igesAssemblyAttr;
	/**
	 * The six boolean attributes of this block default to false and are set one by one; no code
	 * here makes one imply another.
	 */
	private boolean igesWireFrameAttr;
	private boolean igesSolidsAttr;
	private boolean igesSurfaceAttr;
	private boolean igesDatumAttr;
	private boolean igesBlankedAttr;
	private boolean igesFacetedAttr;

	/**
	 * The SET block repeats the IGES shape: a private flag, an int assembly attribute and six
	 * booleans. Nothing links its values to the IGES block.
	 */
	private boolean exportSET;
	/**
	 * Held apart from igesAssemblyAttr, so the two blocks can carry different numbers; equals
	 * compares each on its own.
	 */
	private int setAssemblyAttr;
	private boolean setWireFrameAttr;
	/**
	 * Spelled setsSolidAttr instead of following the setXxxAttr pattern of its neighbours, and its
	 * accessors keep that spelling; renaming it also means changing both methods' references to
	 * it.
	 */
	private boolean setsSolidAttr;
	private boolean setSurfaceAttr;
	private boolean setDatumAttr;
	private boolean setBlankedAttr;
	private boolean setFacetedAttr;

	/**
	 * Third block with the same eight-field layout; all eight fields take part in equals and
	 * hashCode.
	 */
	private boolean exportVDA;
	private int vdaAssemblyAttr;
	private boolean vdaWireFrameAttr;
	private boolean vdaSolidAttr;
	private boolean vdaSurfaceAttr;
	private boolean vdaDatumAttr;
	private boolean vdaBlankedAttr;
	private boolean vdaFacetedAttr;

	// STEP
	private boolean exportSTEP;
	/**
	 * STEP extends the eight-field layout with the String stepSysName; the ACIS and the four CATIA
	 * blocks use the same nine-field layout.
	 */
	private int stepAssemblyAttr;
	private boolean stepWireFrameAttr;
	private boolean stepSolidAttr;
	private boolean stepSurfaceAttr;
	private boolean stepDatumAttr;
	private boolean stepBlankedAttr;
	private boolean stepFacetedAttr;
	/**
	 * Defaults to null. equals treats two nulls as equal and hashCode adds 0 for null; non-null
	 * names go through String.equals, so case and whitespace differences count.
	 */
	private String stepSysName;

	// ACIS
	private boolean exportACIS;
	/**
	 * These ACIS attributes have no access modifier, so other classes in package
	 * it.velrotix.integration.proengineer.job can read and write them directly, bypassing the
	 * setters; exportACIS and acisSysName stay private.
	 */
	int acisAssemblyAttr;
	boolean acisWireFrameAttr;
	boolean acisSolidAttr;
	boolean acisSurfaceAttr;
	boolean acisDatumAttr;
	boolean acisBlankedAttr;
	boolean acisFacetedAttr;
	/**
	 * Private, unlike the package-visible ACIS attributes above it; compared and hashed
	 * null-safely like stepSysName.
	 */
	private String acisSysName;

	// CATIA
	private boolean exportCATIA;
	/**
	 * The four CATIA blocks (plain, Part, Product and 4model) each have their own flag, attributes
	 * and name; setting exportCATIA leaves the Part, Product and 4model fields untouched.
	 */
	private int catiaAssemblyAttr;
	private boolean catiaWireFrameAttr;
	private boolean catiaSolidAttr;
	private boolean catiaSurfaceAttr;
	private boolean catiaDatumAttr;
	private boolean catiaBlankedAttr;
	private boolean catiaFacetedAttr;
	/**
	 * Null until set, like every String field in this class.
	 */
	private String catiaSysName;

	//CATIA PART
	private boolean exportCATIAPart;
	/**
	 * Part block, same nine-field layout as the plain CATIA block; none of its values are copied
	 * from or to it.
	 */
	private int catiaPartAssemblyAttr;
	private boolean catiaPartWireFrameAttr;
	private boolean catiaPartSolidAttr;
	private boolean catiaPartSurfaceAttr;
	private boolean catiaPartDatumAttr;
	private boolean catiaPartBlankedAttr;
	private boolean catiaPartFacetedAttr;
	/**
	 * Compared with the same null-safe rule as the other system names.
	 */
	private String catiaPartSysName;

	//CATIA PRODUCT
	private boolean exportCATIAProduct;
	/**
	 * Product block; its assembly attribute is an independent int with default 0.
	 */
	private int catiaProductAssemblyAttr;
	private boolean catiaProductWireFrameAttr;
	private boolean catiaProductSolidAttr;
	private boolean catiaProductSurfaceAttr;
	private boolean catiaProductDatumAttr;
	private boolean catiaProductBlankedAttr;
	private boolean catiaProductFacetedAttr;
	/**
	 * Kept separate from catiaPartSysName, so the two blocks can name different values.
	 */
	private String catiaProductSysName;

	//CATIA MODEL
	private boolean exportCATIA4MODEL;
	/**
	 * The 4model block uses lowercase model in its field names, while its flag exportCATIA4MODEL
	 * is all caps; accessors follow each field's own spelling.
	 */
	private int catia4modelAssemblyAttr;
	private boolean catia4modelWireFrameAttr;
	private boolean catia4modelSolidAttr;
	private boolean catia4modelSurfaceAttr;
	private boolean catia4modelDatumAttr;
	private boolean catia4modelBlankedAttr;
	private boolean catia4modelFacetedAttr;
	/**
	 * Last of the name-carrying blocks; from here on the groups hold numbers and flags only.
	 */
	private String catia4modelSysName;

	//CATIA FACET
	private boolean exportCATIAFACET;
	/**
	 * The faceted groups (CATIA facet, Inventor, render and both STL variants) swap the assembly
	 * and boolean attributes for an int quality and two doubles.
	 */
	private int catiaFacetQuality;
	/**
	 * Doubles are compared with Double.compare in equals and hashed through
	 * Double.doubleToLongBits, so NaN matches NaN while 0.0 and -0.0 count as different values.
	 */
	private double catiaFacetMaxChordHeight;
	private double catiaFacetAngleControl;

	//INVENTOR
	private boolean exportINVENTOR;
	/**
	 * Same quality, chord height and angle triple as the CATIA facet group, stored separately;
	 * setting one group never changes another.
	 */
	private int inventorQuality;
	private double inventorMaxChordHeight;
	private double inventorAngleControl;

	//RENDER
	private boolean exportRENDER;
	/**
	 * Render group, third copy of the triple; defaults are 0 for quality and 0.0 for both doubles.
	 */
	private int renderQuality;	
	/**
	 * No range check: a negative or NaN chord height is stored and later compared as any other
	 * value.
	 */
	private double renderMaxChordHeight;
	private double renderAngleControl;

	//STL
	private boolean exportSTLBinary;
	/**
	 * Binary STL triple; it is independent of the ASCII triple below, so both flags may be true
	 * with different settings.
	 */
	private int stlBinaryQuality;
	private double stlBinaryMaxChordHeight;
	private double stlBinaryAngleControl;

	/**
	 * ASCII STL group with its own flag and triple; hashCode folds it right after the binary
	 * group.
	 */
	private boolean exportSTLASCII;
	private int stlASCIIQuality;
	private double stlASCIIMaxChordHeight;
	private double stlASCIIAngleControl;

	//SHRINKWRAP
	private boolean shrinkwrapSurfaces;
	/**
	 * Each of the five shrinkwrap groups pairs a private flag and private int quality with seven
	 * package-visible settings: five booleans, one double percentage, then a lightweight boolean.
	 */
	private int swSurfacesQuality;
	/**
	 * Package-visible like the other six settings of this group, so same-package code can set it
	 * without going through setSwSurfacesAutoHoleFilling.
	 */
	boolean swSurfacesAutoHoleFilling;
	boolean swSurfacesIgnoreSkeleton;
	boolean swSurfacesIgnoreQuilts;
	boolean swSurfacesAssignMassProps;
	boolean swSurfacesIgnoreSmallSurf;
	/**
	 * Plain double with no range check; values such as 150.0 or -1.0 are stored as given, and
	 * within this class only equals and hashCode read it.
	 */
	double swSurfacesSmallSurfPerc;
	boolean swSurfacesLightWeight;
	/**
	 * Part group, same nine-field layout as the surfaces group above.
	 */
	private boolean shrinkwrapPart;
	private int swPartQuality;
	boolean swPartAutoHoleFilling;
	boolean swPartIgnoreSkeleton;
	boolean swPartIgnoreQuilts;
	boolean swPartAssignMassProps;
	boolean swPartIgnoreSmallSurf;
	/**
	 * Separate percentage per group; changing the part value leaves swSurfacesSmallSurfPerc as it
	 * was.
	 */
	double swPartSmallSurfPerc;
	boolean swPartLightWeight;
	/**
	 * STL shrinkwrap group; its flag is unrelated to exportSTLBinary and exportSTLASCII.
	 */
	private boolean shrinkwrapSTL;
	private int swSTLQuality;
	boolean swSTLAutoHoleFilling;
	boolean swSTLIgnoreSkeleton;
	boolean swSTLIgnoreQuilts;
	boolean swSTLAssignMassProps;
	boolean swSTLIgnoreSmallSurf;
	double swSTLSmallSurfPerc;
	boolean swSTLLightWeight;
	/**
	 * VRML shrinkwrap group; its flag is unrelated to exportVRML further down.
	 */
	private boolean shrinkwrapVRML;
	private int swVRMLQuality;
	boolean swVRMLAutoHoleFilling;
	boolean swVRMLIgnoreSkeleton;
	boolean swVRMLIgnoreQuilts;
	boolean swVRMLAssignMassProps;
	boolean swVRMLIgnoreSmallSurf;
	double swVRMLSmallSurfPerc;
	boolean swVRMLLightWeight;
	/**
	 * Merged group, last of the five shrinkwrap groups.
	 */
	private boolean shrinkwrapMerged;
	private int swMergedQuality;
	boolean swMergedAutoHoleFilling;
	boolean swMergedIgnoreSkeleton;
	boolean swMergedIgnoreQuilts;
	boolean swMergedAssignMassProps;
	boolean swMergedIgnoreSmallSurf;
	double swMergedSmallSurfPerc;
	/**
	 * Spelled swMergedtLightWeight, with an extra t the other four lightweight fields lack; its
	 * accessors keep the same spelling, so they are isSwMergedtLightWeight and
	 * setSwMergedtLightWeight.
	 */
	boolean swMergedtLightWeight;

	//2D EXPORT
	//TIFF
	private boolean exportTIFF;
	/**
	 * The four image groups (TIFF, JPEG, EPS, bitmap) each hold a private flag plus
	 * package-visible double height and width and int dpi and depth.
	 */
	double tiffHeight;
	double tiffWidth;
	/**
	 * Int fields with no bounds; 0 is the default and remains a legal stored value.
	 */
	int tiffDpi;
	int tiffDepth;

	//JPEG
	private boolean exportJPEG;
	/**
	 * JPEG fields start with a capital J, so their setters can assign them without this, because
	 * the lowercase parameter names do not hide them. In equals they are checked first, since
	 * uppercase names sort before lowercase ones.
	 */
	double JpegHeight;
	double JpegWidth;
	int JpegDpi;
	int JpegDepth;

	//EPS
	private boolean exportEPS;
	/**
	 * EPS group; same four size fields as TIFF, compared and hashed by the same rules.
	 */
	double epsHeight;
	double epsWidth;
	int epsDpi;
	int epsDepth;

	//BITMAP
	private boolean exportBITMAP;
	/**
	 * Bitmap group, last of the four image groups.
	 */
	double bitmapHeight;
	double bitmapWidth;
	int bitmapDpi;
	int bitmapDepth;

	//CGM
	private boolean exportCGM;
	/**
	 * CGM has two int attributes and no size fields; hashCode adds both values directly.
	 */
	int cgmTypeAttr;
	int cgmScaleAttr;

	//NEUTRAL
	private boolean exportNEUTRAL;

	//VRML
	private boolean exportVRML;

	//Other
	private boolean exportRelations;
	/**
	 * exportNEUTRAL, exportVRML, exportRelations and this flag stand alone with no settings of
	 * their own, and close both the equality and hash sequences.
	 */
	private boolean exportModelInfo;

	/**
	 * Leaves every field at its Java default: false, 0, 0.0 or null. Two freshly built beans are
	 * therefore equal and share a hash, whatever the superclass constructor sets, since neither
	 * method reads inherited state.
	 */
	public ProEngineerJobBean() {
		super();
	}

	/**
	 * Compares every instance field declared in this class and nothing inherited, returning false
	 * at the first mismatch. Check order affects only how soon a mismatch is found, not the
	 * result.
	 */
	@Override
	public boolean equals(Object o) {
		// Identity shortcut: a bean equals itself without walking the field list.
		if (this == o)
			return true;
		// instanceof is false for null, so equals(null) returns false without a separate check. It
		// is true for subclasses as well, and such a pair is compared only on the fields declared
		// here.
		if (!(o instanceof ProEngineerJobBean))
			return false;

		// The cast cannot fail after the instanceof test; private fields of that are reachable
		// because Java access is per class, not per instance.
		ProEngineerJobBean that = (ProEngineerJobBean) o;

		// Primitive fields come first, in name order with the capitalized Jpeg names ahead of
		// lowercase ones; the nullable String and URI fields follow in their own name-ordered run
		// starting at acisSysName.
		if (JpegDepth != that.JpegDepth)
			return false;
		if (JpegDpi != that.JpegDpi)
			return false;
		// Double.compare instead of != for every double: it reports NaN equal to NaN and 0.0
		// unequal to -0.0, which matches the bit patterns hashCode folds. Plain != would make two
		// beans that both hold NaN here compare unequal.
		if (Double.compare(that.JpegHeight, JpegHeight) != 0)
			return false;
		if (Double.compare(that.JpegWidth, JpegWidth) != 0)
			return false;
		// Package-visible ACIS fields are compared exactly like private ones; access level makes
		// no difference inside equals.
		if (acisAssemblyAttr != that.acisAssemblyAttr)
			return false;
		if (acisBlankedAttr != that.acisBlankedAttr)
			return false;
		if (acisDatumAttr != that.acisDatumAttr)
			return false;
		if (acisFacetedAttr != that.acisFacetedAttr)
			return false;
		if (acisSolidAttr != that.acisSolidAttr)
			return false;
		if (acisSurfaceAttr != that.acisSurfaceAttr)
			return false;
		if (acisWireFrameAttr != that.acisWireFrameAttr)
			return false;
		// The bitmap ints and doubles are checked together, but each can end the walk on its own.
		if (bitmapDepth != that.bitmapDepth)
			return false;
		if (bitmapDpi != that.bitmapDpi)
			return false;
		if (Double.compare(that.bitmapHeight, bitmapHeight) != 0)
			return false;
		if (Double.compare(that.bitmapWidth, bitmapWidth) != 0)
			return false;
		// catia4model sorts ahead of catiaAssemblyAttr because the digit 4 sorts before letters.
		if (catia4modelAssemblyAttr != that.catia4modelAssemblyAttr)
			return false;
		if (catia4modelBlankedAttr != that.catia4modelBlankedAttr)
			return false;
		if (catia4modelDatumAttr != that.catia4modelDatumAttr)
			return false;
		if (catia4modelFacetedAttr != that.catia4modelFacetedAttr)
			return false;
		if (catia4modelSolidAttr != that.catia4modelSolidAttr)
			return false;
		if (catia4modelSurfaceAttr != that.catia4modelSurfaceAttr)
			return false;
		if (catia4modelWireFrameAttr != that.catia4modelWireFrameAttr)
			return false;
		if (catiaAssemblyAttr != that.catiaAssemblyAttr)
			return false;
		if (catiaBlankedAttr != that.catiaBlankedAttr)
			return false;
		if (catiaDatumAttr != that.catiaDatumAttr)
			return false;
		// CATIA facet doubles use the same rule: chord heights 0.5 and 0.5 give 0 and pass, while
		// 0.0 and -0.0 give a nonzero result and make equals return false.
		if (Double.compare(that.catiaFacetAngleControl, catiaFacetAngleControl) != 0)
			return false;
		if (Double.compare(that.catiaFacetMaxChordHeight, catiaFacetMaxChordHeight) != 0)
			return false;
		if (catiaFacetQuality != that.catiaFacetQuality)
			return false;
		if (catiaFacetedAttr != that.catiaFacetedAttr)
			return false;
		if (catiaPartAssemblyAttr != that.catiaPartAssemblyAttr)
			return false;
		if (catiaPartBlankedAttr != that.catiaPartBlankedAttr)
			return false;
		if (catiaPartDatumAttr != that.catiaPartDatumAttr)
			return false;
		if (catiaPartFacetedAttr != that.catiaPartFacetedAttr)
			return false;
		if (catiaPartSolidAttr != that.catiaPartSolidAttr)
			return false;
		if (catiaPartSurfaceAttr != that.catiaPartSurfaceAttr)
			return false;
		if (catiaPartWireFrameAttr != that.catiaPartWireFrameAttr)
			return false;
		if (catiaProductAssemblyAttr != that.catiaProductAssemblyAttr)
			return false;
		if (catiaProductBlankedAttr != that.catiaProductBlankedAttr)
			return false;
		if (catiaProductDatumAttr != that.catiaProductDatumAttr)
			return false;
		if (catiaProductFacetedAttr != that.catiaProductFacetedAttr)
			return false;
		if (catiaProductSolidAttr != that.catiaProductSolidAttr)
			return false;
		if (catiaProductSurfaceAttr != that.catiaProductSurfaceAttr)
			return false;
		if (catiaProductWireFrameAttr != that.catiaProductWireFrameAttr)
			return false;
		if (catiaSolidAttr != that.catiaSolidAttr)
			return false;
		if (catiaSurfaceAttr != that.catiaSurfaceAttr)
			return false;
		if (catiaWireFrameAttr != that.catiaWireFrameAttr)
			return false;
		// CGM ints compare by value; 2 and 2 pass, 2 and 3 end the walk.
		if (cgmScaleAttr != that.cgmScaleAttr)
			return false;
		if (cgmTypeAttr != that.cgmTypeAttr)
			return false;
		if (epsDepth != that.epsDepth)
			return false;
		if (epsDpi != that.epsDpi)
			return false;
		if (Double.compare(that.epsHeight, epsHeight) != 0)
			return false;
		if (Double.compare(that.epsWidth, epsWidth) != 0)
			return false;
		// The export flags form one run here; beans differing only in, for example, exportVRML are
		// still unequal.
		if (exportACIS != that.exportACIS)
			return false;
		if (exportBITMAP != that.exportBITMAP)
			return false;
		if (exportCATIA != that.exportCATIA)
			return false;
		if (exportCATIA4MODEL != that.exportCATIA4MODEL)
			return false;
		if (exportCATIAFACET != that.exportCATIAFACET)
			return false;
		if (exportCATIAPart != that.exportCATIAPart)
			return false;
		if (exportCATIAProduct != that.exportCATIAProduct)
			return false;
		if (exportCGM != that.exportCGM)
			return false;
		if (exportEPS != that.exportEPS)
			return false;
		if (exportIGES != that.exportIGES)
			return false;
		if (exportINVENTOR != that.exportINVENTOR)
			return false;
		if (exportJPEG != that.exportJPEG)
			return false;
		if (exportModelInfo != that.exportModelInfo)
			return false;
		if (exportNEUTRAL != that.exportNEUTRAL)
			return false;
		if (exportRENDER != that.exportRENDER)
			return false;
		if (exportRelations != that.exportRelations)
			return false;
		if (exportSET != that.exportSET)
			return false;
		if (exportSTEP != that.exportSTEP)
			return false;
		if (exportSTLASCII != that.exportSTLASCII)
			return false;
		if (exportSTLBinary != that.exportSTLBinary)
			return false;
		if (exportTIFF != that.exportTIFF)
			return false;
		if (exportVDA != that.exportVDA)
			return false;
		if (exportVRML != that.exportVRML)
			return false;
		// IGES attributes sort after the export flags because export comes before iges in name
		// order.
		if (igesAssemblyAttr != that.igesAssemblyAttr)
			return false;
		if (igesBlankedAttr != that.igesBlankedAttr)
			return false;
		if (igesDatumAttr != that.igesDatumAttr)
			return false;
		if (igesFacetedAttr != that.igesFacetedAttr)
			return false;
		if (igesSolidsAttr != that.igesSolidsAttr)
			return false;
		if (igesSurfaceAttr != that.igesSurfaceAttr)
			return false;
		if (igesWireFrameAttr != that.igesWireFrameAttr)
			return false;
		// Inventor doubles use Double.compare like every other double field.
		if (Double.compare(that.inventorAngleControl, inventorAngleControl) != 0)
			return false;
		if (Double.compare(that.inventorMaxChordHeight, inventorMaxChordHeight) != 0)
			return false;
		if (inventorQuality != that.inventorQuality)
			return false;
		if (Double.compare(that.renderAngleControl, renderAngleControl) != 0)
			return false;
		if (Double.compare(that.renderMaxChordHeight, renderMaxChordHeight) != 0)
			return false;
		if (renderQuality != that.renderQuality)
			return false;
		if (setAssemblyAttr != that.setAssemblyAttr)
			return false;
		if (setBlankedAttr != that.setBlankedAttr)
			return false;
		if (setDatumAttr != that.setDatumAttr)
			return false;
		if (setFacetedAttr != that.setFacetedAttr)
			return false;
		if (setSurfaceAttr != that.setSurfaceAttr)
			return false;
		if (setWireFrameAttr != that.setWireFrameAttr)
			return false;
		// setsSolidAttr sorts after setWireFrameAttr because of its extra s, so it sits apart from
		// the other SET checks.
		if (setsSolidAttr != that.setsSolidAttr)
			return false;
		// Shrinkwrap flags are compared before any sw setting, but all are reached when earlier
		// checks pass.
		if (shrinkwrapMerged != that.shrinkwrapMerged)
			return false;
		if (shrinkwrapPart != that.shrinkwrapPart)
			return false;
		if (shrinkwrapSTL != that.shrinkwrapSTL)
			return false;
		if (shrinkwrapSurfaces != that.shrinkwrapSurfaces)
			return false;
		if (shrinkwrapVRML != that.shrinkwrapVRML)
			return false;
		if (stepAssemblyAttr != that.stepAssemblyAttr)
			return false;
		if (stepBlankedAttr != that.stepBlankedAttr)
			return false;
		if (stepDatumAttr != that.stepDatumAttr)
			return false;
		if (stepFacetedAttr != that.stepFacetedAttr)
			return false;
		if (stepSolidAttr != that.stepSolidAttr)
			return false;
		if (stepSurfaceAttr != that.stepSurfaceAttr)
			return false;
		if (stepWireFrameAttr != that.stepWireFrameAttr)
			return false;
		// STL ASCII precedes STL Binary in name order, the reverse of their declaration order.
		if (Double.compare(that.stlASCIIAngleControl, stlASCIIAngleControl) != 0)
			return false;
		if (Double.compare(that.stlASCIIMaxChordHeight, stlASCIIMaxChordHeight) != 0)
			return false;
		if (stlASCIIQuality != that.stlASCIIQuality)
			return false;
		if (Double.compare(that.stlBinaryAngleControl, stlBinaryAngleControl) != 0)
			return false;
		if (Double.compare(that.stlBinaryMaxChordHeight, stlBinaryMaxChordHeight) != 0)
			return false;
		if (stlBinaryQuality != that.stlBinaryQuality)
			return false;
		// storeModel falls between the STL and shrinkwrap-setting checks only because of name
		// order.
		if (storeModel != that.storeModel)
			return false;
		// The swMerged settings sort ahead of swPart, swSTL, swSurfaces and swVRML, each group
		// being checked as a contiguous run.
		if (swMergedAssignMassProps != that.swMergedAssignMassProps)
			return false;
		if (swMergedAutoHoleFilling != that.swMergedAutoHoleFilling)
			return false;
		if (swMergedIgnoreQuilts != that.swMergedIgnoreQuilts)
			return false;
		if (swMergedIgnoreSkeleton != that.swMergedIgnoreSkeleton)
			return false;
		if (swMergedIgnoreSmallSurf != that.swMergedIgnoreSmallSurf)
			return false;
		if (swMergedQuality != that.swMergedQuality)
			return false;
		if (Double.compare(that.swMergedSmallSurfPerc, swMergedSmallSurfPerc) != 0)
			return false;
		// Checked last in its group, since the extra t in swMergedtLightWeight sorts after the
		// other names.
		if (swMergedtLightWeight != that.swMergedtLightWeight)
			return false;
		if (swPartAssignMassProps != that.swPartAssignMassProps)
			return false;
		if (swPartAutoHoleFilling != that.swPartAutoHoleFilling)
			return false;
		if (swPartIgnoreQuilts != that.swPartIgnoreQuilts)
			return false;
		if (swPartIgnoreSkeleton != that.swPartIgnoreSkeleton)
			return false;
		if (swPartIgnoreSmallSurf != that.swPartIgnoreSmallSurf)
			return false;
		if (swPartLightWeight != that.swPartLightWeight)
			return false;
		if (swPartQuality != that.swPartQuality)
			return false;
		if (Double.compare(that.swPartSmallSurfPerc, swPartSmallSurfPerc) != 0)
			return false;
		if (swSTLAssignMassProps != that.swSTLAssignMassProps)
			return false;
		if (swSTLAutoHoleFilling != that.swSTLAutoHoleFilling)
			return false;
		if (swSTLIgnoreQuilts != that.swSTLIgnoreQuilts)
			return false;
		if (swSTLIgnoreSkeleton != that.swSTLIgnoreSkeleton)
			return false;
		if (swSTLIgnoreSmallSurf != that.swSTLIgnoreSmallSurf)
			return false;
		if (swSTLLightWeight != that.swSTLLightWeight)
			return false;
		if (swSTLQuality != that.swSTLQuality)
			return false;
		if (Double.compare(that.swSTLSmallSurfPerc, swSTLSmallSurfPerc) != 0)
			return false;
		if (swSurfacesAssignMassProps != that.swSurfacesAssignMassProps)
			return false;
		if (swSurfacesAutoHoleFilling != that.swSurfacesAutoHoleFilling)
			return false;
		if (swSurfacesIgnoreQuilts != that.swSurfacesIgnoreQuilts)
			return false;
		if (swSurfacesIgnoreSkeleton != that.swSurfacesIgnoreSkeleton)
			return false;
		if (swSurfacesIgnoreSmallSurf != that.swSurfacesIgnoreSmallSurf)
			return false;
		if (swSurfacesLightWeight != that.swSurfacesLightWeight)
			return false;
		if (swSurfacesQuality != that.swSurfacesQuality)
			return false;
		if (Double.compare(that.swSurfacesSmallSurfPerc, swSurfacesSmallSurfPerc) != 0)
			return false;
		if (swVRMLAssignMassProps != that.swVRMLAssignMassProps)
			return false;
		if (swVRMLAutoHoleFilling != that.swVRMLAutoHoleFilling)
			return false;
		if (swVRMLIgnoreQuilts != that.swVRMLIgnoreQuilts)
			return false;
		if (swVRMLIgnoreSkeleton != that.swVRMLIgnoreSkeleton)
			return false;
		if (swVRMLIgnoreSmallSurf != that.swVRMLIgnoreSmallSurf)
			return false;
		if (swVRMLLightWeight != that.swVRMLLightWeight)
			return false;
		if (swVRMLQuality != that.swVRMLQuality)
			return false;
		if (Double.compare(that.swVRMLSmallSurfPerc, swVRMLSmallSurfPerc) != 0)
			return false;
		// TIFF ints are checked before its doubles, again by name order.
		if (tiffDepth != that.tiffDepth)
			return false;
		if (tiffDpi != that.tiffDpi)
			return false;
		if (Double.compare(that.tiffHeight, tiffHeight) != 0)
			return false;
		if (Double.compare(that.tiffWidth, tiffWidth) != 0)
			return false;
		if (vdaAssemblyAttr != that.vdaAssemblyAttr)
			return false;
		if (vdaBlankedAttr != that.vdaBlankedAttr)
			return false;
		if (vdaDatumAttr != that.vdaDatumAttr)
			return false;
		if (vdaFacetedAttr != that.vdaFacetedAttr)
			return false;
		if (vdaSolidAttr != that.vdaSolidAttr)
			return false;
		if (vdaSurfaceAttr != that.vdaSurfaceAttr)
			return false;
		if (vdaWireFrameAttr != that.vdaWireFrameAttr)
			return false;
		// Null-safe check: if this side is null the other must be null too; otherwise
		// String.equals decides. null against null passes, null against a name fails, and two
		// equal names pass.
		if (acisSysName != null ? !acisSysName.equals(that.acisSysName) : that.acisSysName != null)
			return false;
		if (catia4modelSysName != null ? !catia4modelSysName.equals(that.catia4modelSysName) : that.catia4modelSysName != null)
			return false;
		if (catiaPartSysName != null ? !catiaPartSysName.equals(that.catiaPartSysName) : that.catiaPartSysName != null)
			return false;
		if (catiaProductSysName != null ? !catiaProductSysName.equals(that.catiaProductSysName) : that.catiaProductSysName != null)
			return false;
		if (catiaSysName != null ? !catiaSysName.equals(that.catiaSysName) : that.catiaSysName != null)
			return false;
		// URI.equals compares parsed components rather than object identity, so two separately
		// created URIs built from the same text match.
		if (macroProperty != null ? !macroProperty.equals(that.macroProperty) : that.macroProperty != null)
			return false;
		if (modelProperty != null ? !modelProperty.equals(that.modelProperty) : that.modelProperty != null)
			return false;
		// Last reference check; stepSysName sorts after the two URI fields.
		if (stepSysName != null ? !stepSysName.equals(that.stepSysName) : that.stepSysName != null)
			return false;

		// Reached only when every field matched; because hashCode reads the same fields with
		// matching rules, beans that reach this line also get the same hash.
		return true;
	}

	/**
	 * Folds every instance field in declaration order with the usual 31 multiplier; int overflow
	 * simply wraps and still yields a usable hash. Booleans add 1 or 0, ints their value, doubles
	 * a 32-bit fold of their bit pattern, and references their own hashCode or 0 for null.
	 */
	@Override
	public int hashCode() {
		// result is the running hash; temp holds each double's 64-bit pattern in turn and is
		// reused for every double.
		int result;
		long temp;
		// The fold is seeded from modelProperty, so a null model URI starts at 0.
		result = modelProperty != null ? modelProperty.hashCode() : 0;
		// Every later step multiplies the sum so far by 31 before adding, so the same values in a
		// different order give a different hash.
		result = 31 * result + (macroProperty != null ? macroProperty.hashCode() : 0);
		// Booleans map to 1 or 0 here rather than Boolean.hashCode's 1231 or 1237; either choice
		// stays consistent with equals.
		result = 31 * result + (storeModel ? 1 : 0);
		result = 31 * result + (exportIGES ? 1 : 0);
		// Worked start: both URIs null gives 0, then 0; storeModel true gives 31*0+1 = 1;
		// exportIGES false gives 31*1+0 = 31; igesAssemblyAttr 2 gives 31*31+2 = 963.
		result = 31 * result + igesAssemblyAttr;
		result = 31 * result + (igesWireFrameAttr ? 1 : 0);
		result = 31 * result + (igesSolidsAttr ? 1 : 0);
		result = 31 * result + (igesSurfaceAttr ? 1 : 0);
		result = 31 * result + (igesDatumAttr ? 1 : 0);
		result = 31 * result + (igesBlankedAttr ? 1 : 0);
		result = 31 * result + (igesFacetedAttr ? 1 : 0);
		result = 31 * result + (exportSET ? 1 : 0);
		result = 31 * result + setAssemblyAttr;
		result = 31 * result + (setWireFrameAttr ? 1 : 0);
		result = 31 * result + (setsSolidAttr ? 1 : 0);
		result = 31 * result + (setSurfaceAttr ? 1 : 0);
		result = 31 * result + (setDatumAttr ? 1 : 0);
		result = 31 * result + (setBlankedAttr ? 1 : 0);
		result = 31 * result + (setFacetedAttr ? 1 : 0);
		result = 31 * result + (exportVDA ? 1 : 0);
		result = 31 * result + vdaAssemblyAttr;
		result = 31 * result + (vdaWireFrameAttr ? 1 : 0);
		result = 31 * result + (vdaSolidAttr ? 1 : 0);
		result = 31 * result + (vdaSurfaceAttr ? 1 : 0);
		result = 31 * result + (vdaDatumAttr ? 1 : 0);
		result = 31 * result + (vdaBlankedAttr ? 1 : 0);
		result = 31 * result + (vdaFacetedAttr ? 1 : 0);
		result = 31 * result + (exportSTEP ? 1 : 0);
		result = 31 * result + stepAssemblyAttr;
		result = 31 * result + (stepWireFrameAttr ? 1 : 0);
		result = 31 * result + (stepSolidAttr ? 1 : 0);
		result = 31 * result + (stepSurfaceAttr ? 1 : 0);
		result = 31 * result + (stepDatumAttr ? 1 : 0);
		result = 31 * result + (stepBlankedAttr ? 1 : 0);
		result = 31 * result + (stepFacetedAttr ? 1 : 0);
		// String.hashCode depends only on content, so names that equals accepts as equal also hash
		// alike; null adds 0.
		result = 31 * result + (stepSysName != null ? stepSysName.hashCode() : 0);
		result = 31 * result + (exportACIS ? 1 : 0);
		result = 31 * result + acisAssemblyAttr;
		result = 31 * result + (acisWireFrameAttr ? 1 : 0);
		result = 31 * result + (acisSolidAttr ? 1 : 0);
		result = 31 * result + (acisSurfaceAttr ? 1 : 0);
		result = 31 * result + (acisDatumAttr ? 1 : 0);
		result = 31 * result + (acisBlankedAttr ? 1 : 0);
		result = 31 * result + (acisFacetedAttr ? 1 : 0);
		// ACIS attributes are folded in declaration order, unlike equals, which checks them by
		// name.
		result = 31 * result + (acisSysName != null ? acisSysName.hashCode() : 0);
		result = 31 * result + (exportCATIA ? 1 : 0);
		result = 31 * result + catiaAssemblyAttr;
		result = 31 * result + (catiaWireFrameAttr ? 1 : 0);
		result = 31 * result + (catiaSolidAttr ? 1 : 0);
		result = 31 * result + (catiaSurfaceAttr ? 1 : 0);
		result = 31 * result + (catiaDatumAttr ? 1 : 0);
		result = 31 * result + (catiaBlankedAttr ? 1 : 0);
		result = 31 * result + (catiaFacetedAttr ? 1 : 0);
		result = 31 * result + (catiaSysName != null ? catiaSysName.hashCode() : 0);
		result = 31 * result + (exportCATIAPart ? 1 : 0);
		result = 31 * result + catiaPartAssemblyAttr;
		result = 31 * result + (catiaPartWireFrameAttr ? 1 : 0);
		result = 31 * result + (catiaPartSolidAttr ? 1 : 0);
		result = 31 * result + (catiaPartSurfaceAttr ? 1 : 0);
		result = 31 * result + (catiaPartDatumAttr ? 1 : 0);
		result = 31 * result + (catiaPartBlankedAttr ? 1 : 0);
		result = 31 * result + (catiaPartFacetedAttr ? 1 : 0);
		result = 31 * result + (catiaPartSysName != null ? catiaPartSysName.hashCode() : 0);
		result = 31 * result + (exportCATIAProduct ? 1 : 0);
		result = 31 * result + catiaProductAssemblyAttr;
		result = 31 * result + (catiaProductWireFrameAttr ? 1 : 0);
		result = 31 * result + (catiaProductSolidAttr ? 1 : 0);
		result = 31 * result + (catiaProductSurfaceAttr ? 1 : 0);
		result = 31 * result + (catiaProductDatumAttr ? 1 : 0);
		result = 31 * result + (catiaProductBlankedAttr ? 1 : 0);
		result = 31 * result + (catiaProductFacetedAttr ? 1 : 0);
		result = 31 * result + (catiaProductSysName != null ? catiaProductSysName.hashCode() : 0);
		result = 31 * result + (exportCATIA4MODEL ? 1 : 0);
		result = 31 * result + catia4modelAssemblyAttr;
		result = 31 * result + (catia4modelWireFrameAttr ? 1 : 0);
		result = 31 * result + (catia4modelSolidAttr ? 1 : 0);
		result = 31 * result + (catia4modelSurfaceAttr ? 1 : 0);
		result = 31 * result + (catia4modelDatumAttr ? 1 : 0);
		result = 31 * result + (catia4modelBlankedAttr ? 1 : 0);
		result = 31 * result + (catia4modelFacetedAttr ? 1 : 0);
		result = 31 * result + (catia4modelSysName != null ? catia4modelSysName.hashCode() : 0);
		// The faceted groups start here: flag, then quality, then the two folded doubles.
		result = 31 * result + (exportCATIAFACET ? 1 : 0);
		result = 31 * result + catiaFacetQuality;
		// doubleToLongBits returns the 64-bit IEEE pattern and maps every NaN to one canonical
		// pattern, so NaN values that Double.compare calls equal also hash alike.
		temp = Double.doubleToLongBits(catiaFacetMaxChordHeight);
		// Folds 64 bits to 32 by xoring the high half into the low half before the cast. Example:
		// -0.0 has bits 0x8000000000000000; the shift gives 0x80000000, the xor gives
		// 0x8000000080000000, and the cast keeps 0x80000000, while 0.0 contributes 0.
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(catiaFacetAngleControl);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		// Inventor follows the CATIA facet group, matching field order; temp is overwritten, so no
		// earlier double leaks into this step.
		result = 31 * result + (exportINVENTOR ? 1 : 0);
		result = 31 * result + inventorQuality;
		temp = Double.doubleToLongBits(inventorMaxChordHeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(inventorAngleControl);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (exportRENDER ? 1 : 0);
		result = 31 * result + renderQuality;
		temp = Double.doubleToLongBits(renderMaxChordHeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(renderAngleControl);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		// Binary STL is folded before ASCII STL here, the reverse of their order in equals.
		result = 31 * result + (exportSTLBinary ? 1 : 0);
		result = 31 * result + stlBinaryQuality;
		temp = Double.doubleToLongBits(stlBinaryMaxChordHeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(stlBinaryAngleControl);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (exportSTLASCII ? 1 : 0);
		result = 31 * result + stlASCIIQuality;
		temp = Double.doubleToLongBits(stlASCIIMaxChordHeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(stlASCIIAngleControl);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		// Shrinkwrap groups follow: flag, quality, five booleans, the folded percentage and the
		// lightweight flag, matching the field order above.
		result = 31 * result + (shrinkwrapSurfaces ? 1 : 0);
		result = 31 * result + swSurfacesQuality;
		result = 31 * result + (swSurfacesAutoHoleFilling ? 1 : 0);
		result = 31 * result + (swSurfacesIgnoreSkeleton ? 1 : 0);
		result = 31 * result + (swSurfacesIgnoreQuilts ? 1 : 0);
		result = 31 * result + (swSurfacesAssignMassProps ? 1 : 0);
		result = 31 * result + (swSurfacesIgnoreSmallSurf ? 1 : 0);
		temp = Double.doubleToLongBits(swSurfacesSmallSurfPerc);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (swSurfacesLightWeight ? 1 : 0);
		// Part group; same nine steps as the surfaces group.
		result = 31 * result + (shrinkwrapPart ? 1 : 0);
		result = 31 * result + swPartQuality;
		result = 31 * result + (swPartAutoHoleFilling ? 1 : 0);
		result = 31 * result + (swPartIgnoreSkeleton ? 1 : 0);
		result = 31 * result + (swPartIgnoreQuilts ? 1 : 0);
		result = 31 * result + (swPartAssignMassProps ? 1 : 0);
		result = 31 * result + (swPartIgnoreSmallSurf ? 1 : 0);
		temp = Double.doubleToLongBits(swPartSmallSurfPerc);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (swPartLightWeight ? 1 : 0);
		result = 31 * result + (shrinkwrapSTL ? 1 : 0);
		result = 31 * result + swSTLQuality;
		result = 31 * result + (swSTLAutoHoleFilling ? 1 : 0);
		result = 31 * result + (swSTLIgnoreSkeleton ? 1 : 0);
		result = 31 * result + (swSTLIgnoreQuilts ? 1 : 0);
		result = 31 * result + (swSTLAssignMassProps ? 1 : 0);
		result = 31 * result + (swSTLIgnoreSmallSurf ? 1 : 0);
		temp = Double.doubleToLongBits(swSTLSmallSurfPerc);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (swSTLLightWeight ? 1 : 0);
		result = 31 * result + (shrinkwrapVRML ? 1 : 0);
		result = 31 * result + swVRMLQuality;
		result = 31 * result + (swVRMLAutoHoleFilling ? 1 : 0);
		result = 31 * result + (swVRMLIgnoreSkeleton ? 1 : 0);
		result = 31 * result + (swVRMLIgnoreQuilts ? 1 : 0);
		result = 31 * result + (swVRMLAssignMassProps ? 1 : 0);
		result = 31 * result + (swVRMLIgnoreSmallSurf ? 1 : 0);
		temp = Double.doubleToLongBits(swVRMLSmallSurfPerc);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (swVRMLLightWeight ? 1 : 0);
		// Merged group, ending with the extra-t lightweight field.
		result = 31 * result + (shrinkwrapMerged ? 1 : 0);
		result = 31 * result + swMergedQuality;
		result = 31 * result + (swMergedAutoHoleFilling ? 1 : 0);
		result = 31 * result + (swMergedIgnoreSkeleton ? 1 : 0);
		result = 31 * result + (swMergedIgnoreQuilts ? 1 : 0);
		result = 31 * result + (swMergedAssignMassProps ? 1 : 0);
		result = 31 * result + (swMergedIgnoreSmallSurf ? 1 : 0);
		temp = Double.doubleToLongBits(swMergedSmallSurfPerc);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + (swMergedtLightWeight ? 1 : 0);
		// Image groups fold height and width as doubles and add dpi and depth directly; a dpi of
		// 300 adds 300 after the multiply.
		result = 31 * result + (exportTIFF ? 1 : 0);
		temp = Double.doubleToLongBits(tiffHeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(tiffWidth);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + tiffDpi;
		result = 31 * result + tiffDepth;
		result = 31 * result + (exportJPEG ? 1 : 0);
		temp = Double.doubleToLongBits(JpegHeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(JpegWidth);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + JpegDpi;
		result = 31 * result + JpegDepth;
		result = 31 * result + (exportEPS ? 1 : 0);
		temp = Double.doubleToLongBits(epsHeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(epsWidth);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + epsDpi;
		result = 31 * result + epsDepth;
		result = 31 * result + (exportBITMAP ? 1 : 0);
		temp = Double.doubleToLongBits(bitmapHeight);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(bitmapWidth);
		result = 31 * result + (int) (temp ^ (temp >>> 32));
		result = 31 * result + bitmapDpi;
		result = 31 * result + bitmapDepth;
		// CGM adds its flag and both ints with no folding.
		result = 31 * result + (exportCGM ? 1 : 0);
		result = 31 * result + cgmTypeAttr;
		result = 31 * result + cgmScaleAttr;
		// The four standalone flags end the fold, each adding 1 or 0.
		result = 31 * result + (exportNEUTRAL ? 1 : 0);
		result = 31 * result + (exportVRML ? 1 : 0);
		result = 31 * result + (exportRelations ? 1 : 0);
		result = 31 * result + (exportModelInfo ? 1 : 0);
		// Reordering the lines above changes the numbers produced but not their agreement with
		// equals.
		return result;
	}

	/**
	 * Returns the stored reference itself; URI objects are immutable, so callers cannot change the
	 * bean through the returned value.
	 */
	public URI getModelProperty() {
		return modelProperty;
	}

	/**
	 * Accepts null; the value is stored unchecked and changes what equals and hashCode return.
	 */
	public void setModelProperty(URI argModelProperty) {
		modelProperty = argModelProperty;
	}

	/**
	 * Null until set, like the model URI.
	 */
	public URI getMacroProperty() {
		return macroProperty;
	}

	public void setMacroProperty(URI argMacroProperty) {
		macroProperty = argMacroProperty;
	}

	/**
	 * Boolean getters use the is prefix and setters the set prefix, following JavaBeans naming for
	 * every field in this class.
	 */
	public boolean isStoreModel() {
		return storeModel;
	}

	public void setStoreModel(boolean storeModel) {
		this.storeModel = storeModel;
	}

	public boolean isExportIGES() {
		return exportIGES;
	}

	public void setExportIGES(boolean exportIGES) {
		this.exportIGES = exportIGES;
	}

	/**
	 * Int getters use the get prefix; no range is enforced, so negative values come back
	 * unchanged.
	 */
	public int getIgesAssemblyAttr() {
		return igesAssemblyAttr;
	}

	/**
	 * Stores any int as passed, including negative values and 0.
	 */
	public void setIgesAssemblyAttr(int igesAssemblyAttr) {
		this.igesAssemblyAttr = igesAssemblyAttr;
	}

	public boolean isIgesWireFrameAttr() {
		return igesWireFrameAttr;
	}

	public void setIgesWireFrameAttr(boolean igesWireFrameAttr) {
		this.igesWireFrameAttr = igesWireFrameAttr;
	}

	public boolean isIgesSolidsAttr() {
		return igesSolidsAttr;
	}

	public void setIgesSolidsAttr(boolean igesSolidsAttr) {
		this.igesSolidsAttr = igesSolidsAttr;
	}

	public boolean isIgesSurfaceAttr() {
		return igesSurfaceAttr;
	}

	public void setIgesSurfaceAttr(boolean igesSurfaceAttr) {
		this.igesSurfaceAttr = igesSurfaceAttr;
	}

	public boolean isIgesDatumAttr() {
		return igesDatumAttr;
	}

	public void setIgesDatumAttr(boolean igesDatumAttr) {
		this.igesDatumAttr = igesDatumAttr;
	}

	public boolean isIgesBlankedAttr() {
		return igesBlankedAttr;
	}

	public void setIgesBlankedAttr(boolean igesBlankedAttr) {
		this.igesBlankedAttr = igesBlankedAttr;
	}

	public boolean isIgesFacetedAttr() {
		return igesFacetedAttr;
	}

	public void setIgesFacetedAttr(boolean igesFacetedAttr) {
		this.igesFacetedAttr = igesFacetedAttr;
	}

	public boolean isExportSET() {
		return exportSET;
	}

	public void setExportSET(boolean exportSET) {
		this.exportSET = exportSET;
	}

	public int getSetAssemblyAttr() {
		return setAssemblyAttr;
	}

	public void setSetAssemblyAttr(int setAssemblyAttr) {
		this.setAssemblyAttr = setAssemblyAttr;
	}

	public boolean isSetWireFrameAttr() {
		return setWireFrameAttr;
	}

	public void setSetWireFrameAttr(boolean setWireFrameAttr) {
		this.setWireFrameAttr = setWireFrameAttr;
	}

	/**
	 * Accessor names keep the setsSolidAttr spelling, so the setter reads setSetsSolidAttr.
	 */
	public boolean isSetsSolidAttr() {
		return setsSolidAttr;
	}

	public void setSetsSolidAttr(boolean setsSolidAttr) {
		this.setsSolidAttr = setsSolidAttr;
	}

	public boolean isSetSurfaceAttr() {
		return setSurfaceAttr;
	}

	public void setSetSurfaceAttr(boolean setSurfaceAttr) {
		this.setSurfaceAttr = setSurfaceAttr;
	}

	public boolean isSetDatumAttr() {
		return setDatumAttr;
	}

	public void setSetDatumAttr(boolean setDatumAttr) {
		this.setDatumAttr = setDatumAttr;
	}

	public boolean isSetBlankedAttr() {
		return setBlankedAttr;
	}

	public void setSetBlankedAttr(boolean setBlankedAttr) {
		this.setBlankedAttr = setBlankedAttr;
	}

	public boolean isSetFacetedAttr() {
		return setFacetedAttr;
	}

	public void setSetFacetedAttr(boolean setFacetedAttr) {
		this.setFacetedAttr = setFacetedAttr;
	}

	public boolean isExportVDA() {
		return exportVDA;
	}

	public void setExportVDA(boolean exportVDA) {
		this.exportVDA = exportVDA;
	}

	public int getVdaAssemblyAttr() {
		return vdaAssemblyAttr;
	}

	public void setVdaAssemblyAttr(int vdaAssemblyAttr) {
		this.vdaAssemblyAttr = vdaAssemblyAttr;
	}

	public boolean isVdaWireFrameAttr() {
		return vdaWireFrameAttr;
	}

	public void setVdaWireFrameAttr(boolean vdaWireFrameAttr) {
		this.vdaWireFrameAttr = vdaWireFrameAttr;
	}

	public boolean isVdaSolidAttr() {
		return vdaSolidAttr;
	}

	public void setVdaSolidAttr(boolean vdaSolidAttr) {
		this.vdaSolidAttr = vdaSolidAttr;
	}

	public boolean isVdaSurfaceAttr() {
		return vdaSurfaceAttr;
	}

	public void setVdaSurfaceAttr(boolean vdaSurfaceAttr) {
		this.vdaSurfaceAttr = vdaSurfaceAttr;
	}

	public boolean isVdaDatumAttr() {
		return vdaDatumAttr;
	}

	public void setVdaDatumAttr(boolean vdaDatumAttr) {
		this.vdaDatumAttr = vdaDatumAttr;
	}

	public boolean isVdaBlankedAttr() {
		return vdaBlankedAttr;
	}

	public void setVdaBlankedAttr(boolean vdaBlankedAttr) {
		this.vdaBlankedAttr = vdaBlankedAttr;
	}

	public boolean isVdaFacetedAttr() {
		return vdaFacetedAttr;
	}

	public void setVdaFacetedAttr(boolean vdaFacetedAttr) {
		this.vdaFacetedAttr = vdaFacetedAttr;
	}

	public boolean isExportSTEP() {
		return exportSTEP;
	}

	public void setExportSTEP(boolean exportSTEP) {
		this.exportSTEP = exportSTEP;
	}

	public int getStepAssemblyAttr() {
		return stepAssemblyAttr;
	}

	public void setStepAssemblyAttr(int stepAssemblyAttr) {
		this.stepAssemblyAttr = stepAssemblyAttr;
	}

	public boolean isStepWireFrameAttr() {
		return stepWireFrameAttr;
	}

	public void setStepWireFrameAttr(boolean stepWireFrameAttr) {
		this.stepWireFrameAttr = stepWireFrameAttr;
	}

	public boolean isStepSolidAttr() {
		return stepSolidAttr;
	}

	public void setStepSolidAttr(boolean stepSolidAttr) {
		this.stepSolidAttr = stepSolidAttr;
	}

	public boolean isStepSurfaceAttr() {
		return stepSurfaceAttr;
	}

	public void setStepSurfaceAttr(boolean stepSurfaceAttr) {
		this.stepSurfaceAttr = stepSurfaceAttr;
	}

	public boolean isStepDatumAttr() {
		return stepDatumAttr;
	}

	public void setStepDatumAttr(boolean stepDatumAttr) {
		this.stepDatumAttr = stepDatumAttr;
	}

	public boolean isStepBlankedAttr() {
		return stepBlankedAttr;
	}

	public void setStepBlankedAttr(boolean stepBlankedAttr) {
		this.stepBlankedAttr = stepBlankedAttr;
	}

	public boolean isStepFacetedAttr() {
		return stepFacetedAttr;
	}

	public void setStepFacetedAttr(boolean stepFacetedAttr) {
		this.stepFacetedAttr = stepFacetedAttr;
	}

	/**
	 * Returns null when no name was set.
	 */
	public String getStepSysName() {
		return stepSysName;
	}

	/**
	 * Null or any string is stored as given; String values cannot be changed after storing because
	 * String is immutable.
	 */
	public void setStepSysName(String stepSysName) {
		this.stepSysName = stepSysName;
	}

	public boolean isExportACIS() {
		return exportACIS;
	}

	public void setExportACIS(boolean exportACIS) {
		this.exportACIS = exportACIS;
	}

	/**
	 * Public accessors for the package-visible ACIS fields; code in the same package can also read
	 * and write those fields directly.
	 */
	public int getAcisAssemblyAttr() {
		return acisAssemblyAttr;
	}

	public void setAcisAssemblyAttr(int acisAssemblyAttr) {
		this.acisAssemblyAttr = acisAssemblyAttr;
	}

	public boolean isAcisWireFrameAttr() {
		return acisWireFrameAttr;
	}

	public void setAcisWireFrameAttr(boolean acisWireFrameAttr) {
		this.acisWireFrameAttr = acisWireFrameAttr;
	}

	public boolean isAcisSolidAttr() {
		return acisSolidAttr;
	}

	public void setAcisSolidAttr(boolean acisSolidAttr) {
		this.acisSolidAttr = acisSolidAttr;
	}

	public boolean isAcisSurfaceAttr() {
		return acisSurfaceAttr;
	}

	public void setAcisSurfaceAttr(boolean acisSurfaceAttr) {
		this.acisSurfaceAttr = acisSurfaceAttr;
	}

	public boolean isAcisDatumAttr() {
		return acisDatumAttr;
	}

	public void setAcisDatumAttr(boolean acisDatumAttr) {
		this.acisDatumAttr = acisDatumAttr;
	}

	public boolean isAcisBlankedAttr() {
		return acisBlankedAttr;
	}

	public void setAcisBlankedAttr(boolean acisBlankedAttr) {
		this.acisBlankedAttr = acisBlankedAttr;
	}

	public boolean isAcisFacetedAttr() {
		return acisFacetedAttr;
	}

	public void setAcisFacetedAttr(boolean acisFacetedAttr) {
		this.acisFacetedAttr = acisFacetedAttr;
	}

	public String getAcisSysName() {
		return acisSysName;
	}

	public void setAcisSysName(String acisSysName) {
		this.acisSysName = acisSysName;
	}

	public boolean isExportCATIA() {
		return exportCATIA;
	}

	public void setExportCATIA(boolean exportCATIA) {
		this.exportCATIA = exportCATIA;
	}

	public int getCatiaAssemblyAttr() {
		return catiaAssemblyAttr;
	}

	public void setCatiaAssemblyAttr(int catiaAssemblyAttr) {
		this.catiaAssemblyAttr = catiaAssemblyAttr;
	}

	public boolean isCatiaWireFrameAttr() {
		return catiaWireFrameAttr;
	}

	public void setCatiaWireFrameAttr(boolean catiaWireFrameAttr) {
		this.catiaWireFrameAttr = catiaWireFrameAttr;
	}

	public boolean isCatiaSolidAttr() {
		return catiaSolidAttr;
	}

	public void setCatiaSolidAttr(boolean catiaSolidAttr) {
		this.catiaSolidAttr = catiaSolidAttr;
	}

	public boolean isCatiaSurfaceAttr() {
		return catiaSurfaceAttr;
	}

	public void setCatiaSurfaceAttr(boolean catiaSurfaceAttr) {
		this.catiaSurfaceAttr = catiaSurfaceAttr;
	}

	public boolean isCatiaDatumAttr() {
		return catiaDatumAttr;
	}

	public void setCatiaDatumAttr(boolean catiaDatumAttr) {
		this.catiaDatumAttr = catiaDatumAttr;
	}

	public boolean isCatiaBlankedAttr() {
		return catiaBlankedAttr;
	}

	public void setCatiaBlankedAttr(boolean catiaBlankedAttr) {
		this.catiaBlankedAttr = catiaBlankedAttr;
	}

	public boolean isCatiaFacetedAttr() {
		return catiaFacetedAttr;
	}

	public void setCatiaFacetedAttr(boolean catiaFacetedAttr) {
		this.catiaFacetedAttr = catiaFacetedAttr;
	}

	/**
	 * Null until set; the plain CATIA name is separate from the Part, Product and 4model names.
	 */
	public String getCatiaSysName() {
		return catiaSysName;
	}

	public void setCatiaSysName(String catiaSysName) {
		this.catiaSysName = catiaSysName;
	}

	public boolean isExportCATIAPart() {
		return exportCATIAPart;
	}

	public void setExportCATIAPart(boolean exportCATIAPart) {
		this.exportCATIAPart = exportCATIAPart;
	}

	public int getCatiaPartAssemblyAttr() {
		return catiaPartAssemblyAttr;
	}

	public void setCatiaPartAssemblyAttr(int catiaPartAssemblyAttr) {
		this.catiaPartAssemblyAttr = catiaPartAssemblyAttr;
	}

	public boolean isCatiaPartWireFrameAttr() {
		return catiaPartWireFrameAttr;
	}

	public void setCatiaPartWireFrameAttr(boolean catiaPartWireFrameAttr) {
		this.catiaPartWireFrameAttr = catiaPartWireFrameAttr;
	}

	public boolean isCatiaPartSolidAttr() {
		return catiaPartSolidAttr;
	}

	public void setCatiaPartSolidAttr(boolean catiaPartSolidAttr) {
		this.catiaPartSolidAttr = catiaPartSolidAttr;
	}

	public boolean isCatiaPartSurfaceAttr() {
		return catiaPartSurfaceAttr;
	}

	public void setCatiaPartSurfaceAttr(boolean catiaPartSurfaceAttr) {
		this.catiaPartSurfaceAttr = catiaPartSurfaceAttr;
	}

	public boolean isCatiaPartDatumAttr() {
		return catiaPartDatumAttr;
	}

	public void setCatiaPartDatumAttr(boolean catiaPartDatumAttr) {
		this.catiaPartDatumAttr = catiaPartDatumAttr;
	}

	public boolean isCatiaPartBlankedAttr() {
		return catiaPartBlankedAttr;
	}

	public void setCatiaPartBlankedAttr(boolean catiaPartBlankedAttr) {
		this.catiaPartBlankedAttr = catiaPartBlankedAttr;
	}

	public boolean isCatiaPartFacetedAttr() {
		return catiaPartFacetedAttr;
	}

	public void setCatiaPartFacetedAttr(boolean catiaPartFacetedAttr) {
		this.catiaPartFacetedAttr = catiaPartFacetedAttr;
	}

	public String getCatiaPartSysName() {
		return catiaPartSysName;
	}

	public void setCatiaPartSysName(String catiaPartSysName) {
		this.catiaPartSysName = catiaPartSysName;
	}

	public boolean isExportCATIAProduct() {
		return exportCATIAProduct;
	}

	public void setExportCATIAProduct(boolean exportCATIAProduct) {
		this.exportCATIAProduct = exportCATIAProduct;
	}

	public int getCatiaProductAssemblyAttr() {
		return catiaProductAssemblyAttr;
	}

	public void setCatiaProductAssemblyAttr(int catiaProductAssemblyAttr) {
		this.catiaProductAssemblyAttr = catiaProductAssemblyAttr;
	}

	public boolean isCatiaProductWireFrameAttr() {
		return catiaProductWireFrameAttr;
	}

	public void setCatiaProductWireFrameAttr(boolean catiaProductWireFrameAttr) {
		this.catiaProductWireFrameAttr = catiaProductWireFrameAttr;
	}

	public boolean isCatiaProductSolidAttr() {
		return catiaProductSolidAttr;
	}

	public void setCatiaProductSolidAttr(boolean catiaProductSolidAttr) {
		this.catiaProductSolidAttr = catiaProductSolidAttr;
	}

	public boolean isCatiaProductSurfaceAttr() {
		return catiaProductSurfaceAttr;
	}

	public void setCatiaProductSurfaceAttr(boolean catiaProductSurfaceAttr) {
		this.catiaProductSurfaceAttr = catiaProductSurfaceAttr;
	}

	public boolean isCatiaProductDatumAttr() {
		return catiaProductDatumAttr;
	}

	public void setCatiaProductDatumAttr(boolean catiaProductDatumAttr) {
		this.catiaProductDatumAttr = catiaProductDatumAttr;
	}

	public boolean isCatiaProductBlankedAttr() {
		return catiaProductBlankedAttr;
	}

	public void setCatiaProductBlankedAttr(boolean catiaProductBlankedAttr) {
		this.catiaProductBlankedAttr = catiaProductBlankedAttr;
	}

	public boolean isCatiaProductFacetedAttr() {
		return catiaProductFacetedAttr;
	}

	public void setCatiaProductFacetedAttr(boolean catiaProductFacetedAttr) {
		this.catiaProductFacetedAttr = catiaProductFacetedAttr;
	}

	public String getCatiaProductSysName() {
		return catiaProductSysName;
	}

	public void setCatiaProductSysName(String catiaProductSysName) {
		this.catiaProductSysName = catiaProductSysName;
	}

	public boolean isExportCATIA4MODEL() {
		return exportCATIA4MODEL;
	}

	public void setExportCATIA4MODEL(boolean exportCATIA4MODEL) {
		this.exportCATIA4MODEL = exportCATIA4MODEL;
	}

	/**
	 * Accessor names follow the lowercase 4model field spelling, not the all-caps flag.
	 */
	public int getCatia4modelAssemblyAttr() {
		return catia4modelAssemblyAttr;
	}

	public void setCatia4modelAssemblyAttr(int catia4modelAssemblyAttr) {
		this.catia4modelAssemblyAttr = catia4modelAssemblyAttr;
	}

	public boolean isCatia4modelWireFrameAttr() {
		return catia4modelWireFrameAttr;
	}

	public void setCatia4modelWireFrameAttr(boolean catia4modelWireFrameAttr) {
		this.catia4modelWireFrameAttr = catia4modelWireFrameAttr;
	}

	public boolean isCatia4modelSolidAttr() {
		return catia4modelSolidAttr;
	}

	public void setCatia4modelSolidAttr(boolean catia4modelSolidAttr) {
		this.catia4modelSolidAttr = catia4modelSolidAttr;
	}

	public boolean isCatia4modelSurfaceAttr() {
		return catia4modelSurfaceAttr;
	}

	public void setCatia4modelSurfaceAttr(boolean catia4modelSurfaceAttr) {
		this.catia4modelSurfaceAttr = catia4modelSurfaceAttr;
	}

	public boolean isCatia4modelDatumAttr() {
		return catia4modelDatumAttr;
	}

	public void setCatia4modelDatumAttr(boolean catia4modelDatumAttr) {
		this.catia4modelDatumAttr = catia4modelDatumAttr;
	}

	public boolean isCatia4modelBlankedAttr() {
		return catia4modelBlankedAttr;
	}

	public void setCatia4modelBlankedAttr(boolean catia4modelBlankedAttr) {
		this.catia4modelBlankedAttr = catia4modelBlankedAttr;
	}

	public boolean isCatia4modelFacetedAttr() {
		return catia4modelFacetedAttr;
	}

	public void setCatia4modelFacetedAttr(boolean catia4modelFacetedAttr) {
		this.catia4modelFacetedAttr = catia4modelFacetedAttr;
	}

	public String getCatia4modelSysName() {
		return catia4modelSysName;
	}

	public void setCatia4modelSysName(String catia4modelSysName) {
		this.catia4modelSysName = catia4modelSysName;
	}

	public boolean isExportCATIAFACET() {
		return exportCATIAFACET;
	}

	public void setExportCATIAFACET(boolean exportCATIAFACET) {
		this.exportCATIAFACET = exportCATIAFACET;
	}

	public int getCatiaFacetQuality() {
		return catiaFacetQuality;
	}

	public void setCatiaFacetQuality(int catiaFacetQuality) {
		this.catiaFacetQuality = catiaFacetQuality;
	}

	/**
	 * Returns the raw double, which may be NaN or negative, since the setter does not filter it.
	 */
	public double getCatiaFacetMaxChordHeight() {
		return catiaFacetMaxChordHeight;
	}

	/**
	 * NaN is accepted; two beans both holding NaN here still compare equal because equals uses
	 * Double.compare.
	 */
	public void setCatiaFacetMaxChordHeight(double catiaFacetMaxChordHeight) {
		this.catiaFacetMaxChordHeight = catiaFacetMaxChordHeight;
	}

	public double getCatiaFacetAngleControl() {
		return catiaFacetAngleControl;
	}

	public void setCatiaFacetAngleControl(double catiaFacetAngleControl) {
		this.catiaFacetAngleControl = catiaFacetAngleControl;
	}

	public boolean isExportINVENTOR() {
		return exportINVENTOR;
	}

	public void setExportINVENTOR(boolean exportINVENTOR) {
		this.exportINVENTOR = exportINVENTOR;
	}

	public int getInventorQuality() {
		return inventorQuality;
	}

	public void setInventorQuality(int inventorQuality) {
		this.inventorQuality = inventorQuality;
	}

	public double getInventorMaxChordHeight() {
		return inventorMaxChordHeight;
	}

	public void setInventorMaxChordHeight(double inventorMaxChordHeight) {
		this.inventorMaxChordHeight = inventorMaxChordHeight;
	}

	public double getInventorAngleControl() {
		return inventorAngleControl;
	}

	public void setInventorAngleControl(double inventorAngleControl) {
		this.inventorAngleControl = inventorAngleControl;
	}

	public boolean isExportRENDER() {
		return exportRENDER;
	}

	public void setExportRENDER(boolean exportRENDER) {
		this.exportRENDER = exportRENDER;
	}

	public int getRenderQuality() {
		return renderQuality;
	}

	public void setRenderQuality(int renderQuality) {
		this.renderQuality = renderQuality;
	}

	public double getRenderMaxChordHeight() {
		return renderMaxChordHeight;
	}

	public void setRenderMaxChordHeight(double renderMaxChordHeight) {
		this.renderMaxChordHeight = renderMaxChordHeight;
	}

	public double getRenderAngleControl() {
		return renderAngleControl;
	}

	public void setRenderAngleControl(double renderAngleControl) {
		this.renderAngleControl = renderAngleControl;
	}

	public boolean isExportSTLBinary() {
		return exportSTLBinary;
	}

	public void setExportSTLBinary(boolean exportSTLBinary) {
		this.exportSTLBinary = exportSTLBinary;
	}

	public int getStlBinaryQuality() {
		return stlBinaryQuality;
	}

	public void setStlBinaryQuality(int stlBinaryQuality) {
		this.stlBinaryQuality = stlBinaryQuality;
	}

	public double getStlBinaryMaxChordHeight() {
		return stlBinaryMaxChordHeight;
	}

	public void setStlBinaryMaxChordHeight(double stlBinaryMaxChordHeight) {
		this.stlBinaryMaxChordHeight = stlBinaryMaxChordHeight;
	}

	public double getStlBinaryAngleControl() {
		return stlBinaryAngleControl;
	}

	public void setStlBinaryAngleControl(double stlBinaryAngleControl) {
		this.stlBinaryAngleControl = stlBinaryAngleControl;
	}

	public boolean isExportSTLASCII() {
		return exportSTLASCII;
	}

	public void setExportSTLASCII(boolean exportSTLASCII) {
		this.exportSTLASCII = exportSTLASCII;
	}

	public int getStlASCIIQuality() {
		return stlASCIIQuality;
	}

	public void setStlASCIIQuality(int stlASCIIQuality) {
		this.stlASCIIQuality = stlASCIIQuality;
	}

	public double getStlASCIIMaxChordHeight() {
		return stlASCIIMaxChordHeight;
	}

	public void setStlASCIIMaxChordHeight(double stlASCIIMaxChordHeight) {
		this.stlASCIIMaxChordHeight = stlASCIIMaxChordHeight;
	}

	public double getStlASCIIAngleControl() {
		return stlASCIIAngleControl;
	}

	public void setStlASCIIAngleControl(double stlASCIIAngleControl) {
		this.stlASCIIAngleControl = stlASCIIAngleControl;
	}

	/**
	 * Separate from every export flag; setting it true leaves the sw settings at whatever they
	 * already hold, including their defaults of 0 and false.
	 */
	public boolean isShrinkwrapSurfaces() {
		return shrinkwrapSurfaces;
	}

	public void setShrinkwrapSurfaces(boolean shrinkwrapSurfaces) {
		this.shrinkwrapSurfaces = shrinkwrapSurfaces;
	}

	public int getSwSurfacesQuality() {
		return swSurfacesQuality;
	}

	public void setSwSurfacesQuality(int swSurfacesQuality) {
		this.swSurfacesQuality = swSurfacesQuality;
	}

	public boolean isSwSurfacesAutoHoleFilling() {
		return swSurfacesAutoHoleFilling;
	}

	public void setSwSurfacesAutoHoleFilling(boolean swSurfacesAutoHoleFilling) {
		this.swSurfacesAutoHoleFilling = swSurfacesAutoHoleFilling;
	}

	public boolean isSwSurfacesIgnoreSkeleton() {
		return swSurfacesIgnoreSkeleton;
	}

	public void setSwSurfacesIgnoreSkeleton(boolean swSurfacesIgnoreSkeleton) {
		this.swSurfacesIgnoreSkeleton = swSurfacesIgnoreSkeleton;
	}

	public boolean isSwSurfacesIgnoreQuilts() {
		return swSurfacesIgnoreQuilts;
	}

	public void setSwSurfacesIgnoreQuilts(boolean swSurfacesIgnoreQuilts) {
		this.swSurfacesIgnoreQuilts = swSurfacesIgnoreQuilts;
	}

	public boolean isSwSurfacesAssignMassProps() {
		return swSurfacesAssignMassProps;
	}

	public void setSwSurfacesAssignMassProps(boolean swSurfacesAssignMassProps) {
		this.swSurfacesAssignMassProps = swSurfacesAssignMassProps;
	}

	public boolean isSwSurfacesIgnoreSmallSurf() {
		return swSurfacesIgnoreSmallSurf;
	}

	public void setSwSurfacesIgnoreSmallSurf(boolean swSurfacesIgnoreSmallSurf) {
		this.swSurfacesIgnoreSmallSurf = swSurfacesIgnoreSmallSurf;
	}

	public double getSwSurfacesSmallSurfPerc() {
		return swSurfacesSmallSurfPerc;
	}

	/**
	 * No clamp on the percentage; 0.0 and -0.0 are stored as different values and make equals
	 * differ.
	 */
	public void setSwSurfacesSmallSurfPerc(double swSurfacesSmallSurfPerc) {
		this.swSurfacesSmallSurfPerc = swSurfacesSmallSurfPerc;
	}

	public boolean isSwSurfacesLightWeight() {
		return swSurfacesLightWeight;
	}

	public void setSwSurfacesLightWeight(boolean swSurfacesLightWeight) {
		this.swSurfacesLightWeight = swSurfacesLightWeight;
	}

	public boolean isShrinkwrapPart() {
		return shrinkwrapPart;
	}

	public void setShrinkwrapPart(boolean shrinkwrapPart) {
		this.shrinkwrapPart = shrinkwrapPart;
	}

	public int getSwPartQuality() {
		return swPartQuality;
	}

	public void setSwPartQuality(int swPartQuality) {
		this.swPartQuality = swPartQuality;
	}

	public boolean isSwPartAutoHoleFilling() {
		return swPartAutoHoleFilling;
	}

	public void setSwPartAutoHoleFilling(boolean swPartAutoHoleFilling) {
		this.swPartAutoHoleFilling = swPartAutoHoleFilling;
	}

	public boolean isSwPartIgnoreSkeleton() {
		return swPartIgnoreSkeleton;
	}

	public void setSwPartIgnoreSkeleton(boolean swPartIgnoreSkeleton) {
		this.swPartIgnoreSkeleton = swPartIgnoreSkeleton;
	}

	public boolean isSwPartIgnoreQuilts() {
		return swPartIgnoreQuilts;
	}

	public void setSwPartIgnoreQuilts(boolean swPartIgnoreQuilts) {
		this.swPartIgnoreQuilts = swPartIgnoreQuilts;
	}

	public boolean isSwPartAssignMassProps() {
		return swPartAssignMassProps;
	}

	public void setSwPartAssignMassProps(boolean swPartAssignMassProps) {
		this.swPartAssignMassProps = swPartAssignMassProps;
	}

	public boolean isSwPartIgnoreSmallSurf() {
		return swPartIgnoreSmallSurf;
	}

	public void setSwPartIgnoreSmallSurf(boolean swPartIgnoreSmallSurf) {
		this.swPartIgnoreSmallSurf = swPartIgnoreSmallSurf;
	}

	public double getSwPartSmallSurfPerc() {
		return swPartSmallSurfPerc;
	}

	public void setSwPartSmallSurfPerc(double swPartSmallSurfPerc) {
		this.swPartSmallSurfPerc = swPartSmallSurfPerc;
	}

	public boolean isSwPartLightWeight() {
		return swPartLightWeight;
	}

	public void setSwPartLightWeight(boolean swPartLightWeight) {
		this.swPartLightWeight = swPartLightWeight;
	}

	public boolean isShrinkwrapSTL() {
		return shrinkwrapSTL;
	}

	public void setShrinkwrapSTL(boolean shrinkwrapSTL) {
		this.shrinkwrapSTL = shrinkwrapSTL;
	}

	public int getSwSTLQuality() {
		return swSTLQuality;
	}

	public void setSwSTLQuality(int swSTLQuality) {
		this.swSTLQuality = swSTLQuality;
	}

	public boolean isSwSTLAutoHoleFilling() {
		return swSTLAutoHoleFilling;
	}

	public void setSwSTLAutoHoleFilling(boolean swSTLAutoHoleFilling) {
		this.swSTLAutoHoleFilling = swSTLAutoHoleFilling;
	}

	public boolean isSwSTLIgnoreSkeleton() {
		return swSTLIgnoreSkeleton;
	}

	public void setSwSTLIgnoreSkeleton(boolean swSTLIgnoreSkeleton) {
		this.swSTLIgnoreSkeleton = swSTLIgnoreSkeleton;
	}

	public boolean isSwSTLIgnoreQuilts() {
		return swSTLIgnoreQuilts;
	}

	public void setSwSTLIgnoreQuilts(boolean swSTLIgnoreQuilts) {
		this.swSTLIgnoreQuilts = swSTLIgnoreQuilts;
	}

	public boolean isSwSTLAssignMassProps() {
		return swSTLAssignMassProps;
	}

	public void setSwSTLAssignMassProps(boolean swSTLAssignMassProps) {
		this.swSTLAssignMassProps = swSTLAssignMassProps;
	}

	public boolean isSwSTLIgnoreSmallSurf() {
		return swSTLIgnoreSmallSurf;
	}

	public void setSwSTLIgnoreSmallSurf(boolean swSTLIgnoreSmallSurf) {
		this.swSTLIgnoreSmallSurf = swSTLIgnoreSmallSurf;
	}

	public double getSwSTLSmallSurfPerc() {
		return swSTLSmallSurfPerc;
	}

	public void setSwSTLSmallSurfPerc(double swSTLSmallSurfPerc) {
		this.swSTLSmallSurfPerc = swSTLSmallSurfPerc;
	}

	public boolean isSwSTLLightWeight() {
		return swSTLLightWeight;
	}

	public void setSwSTLLightWeight(boolean swSTLLightWeight) {
		this.swSTLLightWeight = swSTLLightWeight;
	}

	public boolean isShrinkwrapVRML() {
		return shrinkwrapVRML;
	}

	public void setShrinkwrapVRML(boolean shrinkwrapVRML) {
		this.shrinkwrapVRML = shrinkwrapVRML;
	}

	public int getSwVRMLQuality() {
		return swVRMLQuality;
	}

	public void setSwVRMLQuality(int swVRMLQuality) {
		this.swVRMLQuality = swVRMLQuality;
	}

	public boolean isSwVRMLAutoHoleFilling() {
		return swVRMLAutoHoleFilling;
	}

	public void setSwVRMLAutoHoleFilling(boolean swVRMLAutoHoleFilling) {
		this.swVRMLAutoHoleFilling = swVRMLAutoHoleFilling;
	}

	public boolean isSwVRMLIgnoreSkeleton() {
		return swVRMLIgnoreSkeleton;
	}

	public void setSwVRMLIgnoreSkeleton(boolean swVRMLIgnoreSkeleton) {
		this.swVRMLIgnoreSkeleton = swVRMLIgnoreSkeleton;
	}

	public boolean isSwVRMLIgnoreQuilts() {
		return swVRMLIgnoreQuilts;
	}

	public void setSwVRMLIgnoreQuilts(boolean swVRMLIgnoreQuilts) {
		this.swVRMLIgnoreQuilts = swVRMLIgnoreQuilts;
	}

	public boolean isSwVRMLAssignMassProps() {
		return swVRMLAssignMassProps;
	}

	public void setSwVRMLAssignMassProps(boolean swVRMLAssignMassProps) {
		this.swVRMLAssignMassProps = swVRMLAssignMassProps;
	}

	public boolean isSwVRMLIgnoreSmallSurf() {
		return swVRMLIgnoreSmallSurf;
	}

	public void setSwVRMLIgnoreSmallSurf(boolean swVRMLIgnoreSmallSurf) {
		this.swVRMLIgnoreSmallSurf = swVRMLIgnoreSmallSurf;
	}

	public double getSwVRMLSmallSurfPerc() {
		return swVRMLSmallSurfPerc;
	}

	public void setSwVRMLSmallSurfPerc(double swVRMLSmallSurfPerc) {
		this.swVRMLSmallSurfPerc = swVRMLSmallSurfPerc;
	}

	public boolean isSwVRMLLightWeight() {
		return swVRMLLightWeight;
	}

	public void setSwVRMLLightWeight(boolean swVRMLLightWeight) {
		this.swVRMLLightWeight = swVRMLLightWeight;
	}

	public boolean isShrinkwrapMerged() {
		return shrinkwrapMerged;
	}

	public void setShrinkwrapMerged(boolean shrinkwrapMerged) {
		this.shrinkwrapMerged = shrinkwrapMerged;
	}

	public int getSwMergedQuality() {
		return swMergedQuality;
	}

	public void setSwMergedQuality(int swMergedQuality) {
		this.swMergedQuality = swMergedQuality;
	}

	public boolean isSwMergedAutoHoleFilling() {
		return swMergedAutoHoleFilling;
	}

	public void setSwMergedAutoHoleFilling(boolean swMergedAutoHoleFilling) {
		this.swMergedAutoHoleFilling = swMergedAutoHoleFilling;
	}

	public boolean isSwMergedIgnoreSkeleton() {
		return swMergedIgnoreSkeleton;
	}

	public void setSwMergedIgnoreSkeleton(boolean swMergedIgnoreSkeleton) {
		this.swMergedIgnoreSkeleton = swMergedIgnoreSkeleton;
	}

	public boolean isSwMergedIgnoreQuilts() {
		return swMergedIgnoreQuilts;
	}

	public void setSwMergedIgnoreQuilts(boolean swMergedIgnoreQuilts) {
		this.swMergedIgnoreQuilts = swMergedIgnoreQuilts;
	}

	public boolean isSwMergedAssignMassProps() {
		return swMergedAssignMassProps;
	}

	public void setSwMergedAssignMassProps(boolean swMergedAssignMassProps) {
		this.swMergedAssignMassProps = swMergedAssignMassProps;
	}

	public boolean isSwMergedIgnoreSmallSurf() {
		return swMergedIgnoreSmallSurf;
	}

	public void setSwMergedIgnoreSmallSurf(boolean swMergedIgnoreSmallSurf) {
		this.swMergedIgnoreSmallSurf = swMergedIgnoreSmallSurf;
	}

	public double getSwMergedSmallSurfPerc() {
		return swMergedSmallSurfPerc;
	}

	public void setSwMergedSmallSurfPerc(double swMergedSmallSurfPerc) {
		this.swMergedSmallSurfPerc = swMergedSmallSurfPerc;
	}

	/**
	 * Keeps the extra t from the swMergedtLightWeight field, so bean property names derived from
	 * it carry that spelling too.
	 */
	public boolean isSwMergedtLightWeight() {
		return swMergedtLightWeight;
	}

	public void setSwMergedtLightWeight(boolean swMergedtLightWeight) {
		this.swMergedtLightWeight = swMergedtLightWeight;
	}

	public boolean isExportTIFF() {
		return exportTIFF;
	}

	public void setExportTIFF(boolean exportTIFF) {
		this.exportTIFF = exportTIFF;
	}

	/**
	 * Height and width are doubles while dpi and depth are ints; all four stay at 0.0 and 0 until
	 * set.
	 */
	public double getTiffHeight() {
		return tiffHeight;
	}

	public void setTiffHeight(double tiffHeight) {
		this.tiffHeight = tiffHeight;
	}

	public double getTiffWidth() {
		return tiffWidth;
	}

	public void setTiffWidth(double tiffWidth) {
		this.tiffWidth = tiffWidth;
	}

	public int getTiffDpi() {
		return tiffDpi;
	}

	public void setTiffDpi(int tiffDpi) {
		this.tiffDpi = tiffDpi;
	}

	public int getTiffDepth() {
		return tiffDepth;
	}

	public void setTiffDepth(int tiffDepth) {
		this.tiffDepth = tiffDepth;
	}

	public boolean isExportJPEG() {
		return exportJPEG;
	}

	public void setExportJPEG(boolean exportJPEG) {
		this.exportJPEG = exportJPEG;
	}

	/**
	 * The getter is named getJpegHeight while the field starts with a capital J; JavaBeans naming
	 * derives the property jpegHeight from the method name, not from the field.
	 */
	public double getJpegHeight() {
		return JpegHeight;
	}

	/**
	 * Assigns without this. because the parameter jpegHeight and the field JpegHeight differ in
	 * case and so do not hide each other.
	 */
	public void setJpegHeight(double jpegHeight) {
		JpegHeight = jpegHeight;
	}

	public double getJpegWidth() {
		return JpegWidth;
	}

	public void setJpegWidth(double jpegWidth) {
		JpegWidth = jpegWidth;
	}

	public int getJpegDpi() {
		return JpegDpi;
	}

	public void setJpegDpi(int jpegDpi) {
		JpegDpi = jpegDpi;
	}

	public int getJpegDepth() {
		return JpegDepth;
	}

	public void setJpegDepth(int jpegDepth) {
		JpegDepth = jpegDepth;
	}

	public boolean isExportEPS() {
		return exportEPS;
	}

	public void setExportEPS(boolean exportEPS) {
		this.exportEPS = exportEPS;
	}

	public double getEpsHeight() {
		return epsHeight;
	}

	public void setEpsHeight(double epsHeight) {
		this.epsHeight = epsHeight;
	}

	public double getEpsWidth() {
		return epsWidth;
	}

	public void setEpsWidth(double epsWidth) {
		this.epsWidth = epsWidth;
	}

	public int getEpsDpi() {
		return epsDpi;
	}

	public void setEpsDpi(int epsDpi) {
		this.epsDpi = epsDpi;
	}

	public int getEpsDepth() {
		return epsDepth;
	}

	public void setEpsDepth(int epsDepth) {
		this.epsDepth = epsDepth;
	}

	public boolean isExportBITMAP() {
		return exportBITMAP;
	}

	public void setExportBITMAP(boolean exportBITMAP) {
		this.exportBITMAP = exportBITMAP;
	}

	public double getBitmapHeight() {
		return bitmapHeight;
	}

	public void setBitmapHeight(double bitmapHeight) {
		this.bitmapHeight = bitmapHeight;
	}

	public double getBitmapWidth() {
		return bitmapWidth;
	}

	public void setBitmapWidth(double bitmapWidth) {
		this.bitmapWidth = bitmapWidth;
	}

	public int getBitmapDpi() {
		return bitmapDpi;
	}

	public void setBitmapDpi(int bitmapDpi) {
		this.bitmapDpi = bitmapDpi;
	}

	public int getBitmapDepth() {
		return bitmapDepth;
	}

	public void setBitmapDepth(int bitmapDepth) {
		this.bitmapDepth = bitmapDepth;
	}

	public boolean isExportCGM() {
		return exportCGM;
	}

	public void setExportCGM(boolean exportCGM) {
		this.exportCGM = exportCGM;
	}

	public int getCgmTypeAttr() {
		return cgmTypeAttr;
	}

	/**
	 * Stores the CGM type as an int without checks.
	 */
	public void setCgmTypeAttr(int cgmTypeAttr) {
		this.cgmTypeAttr = cgmTypeAttr;
	}

	public int getCgmScaleAttr() {
		return cgmScaleAttr;
	}

	public void setCgmScaleAttr(int cgmScaleAttr) {
		this.cgmScaleAttr = cgmScaleAttr;
	}

	public boolean isExportNEUTRAL() {
		return exportNEUTRAL;
	}

	public void setExportNEUTRAL(boolean exportNEUTRAL) {
		this.exportNEUTRAL = exportNEUTRAL;
	}

	/**
	 * This flag is separate from shrinkwrapVRML and its sw settings.
	 */
	public boolean isExportVRML() {
		return exportVRML;
	}

	public void setExportVRML(boolean exportVRML) {
		this.exportVRML = exportVRML;
	}

	public boolean isExportRelations() {
		return exportRelations;
	}

	public void setExportRelations(boolean exportRelations) {
		this.exportRelations = exportRelations;
	}

	/**
	 * Last accessor pair; a field added after exportModelInfo needs its own pair plus a line in
	 * equals and in hashCode.
	 */
	public boolean isExportModelInfo() {
		return exportModelInfo;
	}

	public void setExportModelInfo(boolean exportModelInfo) {
		this.exportModelInfo = exportModelInfo;
	}
}
