/*
 * Turns model.pmml (beside this file) into the asset model.pmml.ser: the PMML object serialized
 * with org.jpmml.model.SerializationUtil of pmml-model 1.4.15, the version the app's
 * pmml-evaluator 1.4.15 reads. JAXB, which PMMLUtil.unmarshal needs, is neither in the JDK nor
 * served here, so this reads the XML with the JDK's DOM parser and builds the few PMML elements
 * the model uses. Then it evaluates the model for a few inputs as a check.
 * Run by make-model.sh; not part of the app.
 */

import org.dmg.pmml.Apply;
import org.dmg.pmml.Constant;
import org.dmg.pmml.DataDictionary;
import org.dmg.pmml.DataField;
import org.dmg.pmml.DataType;
import org.dmg.pmml.DerivedField;
import org.dmg.pmml.Expression;
import org.dmg.pmml.FieldName;
import org.dmg.pmml.FieldRef;
import org.dmg.pmml.Header;
import org.dmg.pmml.MiningField;
import org.dmg.pmml.MiningFunction;
import org.dmg.pmml.MiningSchema;
import org.dmg.pmml.OpType;
import org.dmg.pmml.PMML;
import org.dmg.pmml.Target;
import org.dmg.pmml.Targets;
import org.dmg.pmml.TransformationDictionary;
import org.dmg.pmml.regression.NumericPredictor;
import org.dmg.pmml.regression.PredictorTerm;
import org.dmg.pmml.regression.RegressionModel;
import org.dmg.pmml.regression.RegressionTable;
import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.FieldValue;
import org.jpmml.evaluator.InputField;
import org.jpmml.evaluator.ModelEvaluatorFactory;
import org.jpmml.model.SerializationUtil;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the element names handled in the switches below are converted. Any other name ends the run
 * with an IllegalArgumentException naming it, so a model that gains new element kinds fails here
 * rather than being serialized with parts missing.
 */
public class PmmlToSer {

    /**
     * args[0] is the PMML file to read and args[1] the .ser file to write, and both must be given.
     * The file is written before the check runs, so a failing check still leaves it behind.
     */
    public static void main(String[] args) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because every dispatch below switches on getLocalName. A
        // parser without it leaves that null, and a switch on a null string throws
        // NullPointerException.
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new File(args[0])).getDocumentElement();
        PMML pmml = pmml(root);
        try (OutputStream out = new FileOutputStream(args[1])) {
            SerializationUtil.serializePMML(pmml, out);
        }
        // The check reads the written file back instead of reusing the in-memory object, so it
        // proves that the serialized bytes deserialize into a model that evaluates.
        try (InputStream in = new FileInputStream(args[1])) {
            Evaluator evaluator = ModelEvaluatorFactory.newInstance()
                    .newModelEvaluator(SerializationUtil.deserializePMML(in));
            // Each row holds Sex, Age, Weight and HR in that order. The rows come in pairs that
            // differ only in HR (100 then 150), so the printout shows how the prediction moves
            // with heart rate.
            for (double[] row : new double[][]{{1, 30, 70, 100}, {1, 30, 70, 150}, {2, 30, 60, 100}, {2, 30, 60, 150}}) {
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("Sex", row[0]);
                values.put("Age", row[1]);
                values.put("Weight", row[2]);
                values.put("HR", row[3]);
                Map<FieldName, FieldValue> arguments = new LinkedHashMap<>();
                // Arguments are built from the evaluator's own input fields and matched to values
                // by the text of the field name; a field with no entry in values is prepared from
                // null.
                for (InputField field : evaluator.getInputFields()) {
                    arguments.put(field.getName(), field.prepare(values.get(field.getName().getValue())));
                }
                // The printed result is the map that evaluate returns, keyed by result field.
                System.out.println(values + " -> " + evaluator.evaluate(arguments) + " kcal/min");
            }
        }
    }

    private static PMML pmml(Element e) {
        // Only the version attribute is copied from the root. The header, data dictionary and the
        // rest start unset and are filled from the children in document order.
        PMML pmml = new PMML(e.getAttribute("version"), null, null);
        for (Element c : children(e)) {
            switch (c.getLocalName()) {
                case "Header":
                    pmml.setHeader(new Header().setDescription(c.getAttribute("description")));
                    break;
                case "DataDictionary":
                    DataDictionary dictionary = new DataDictionary();
                    for (Element f : children(c)) {
                        // Every child of DataDictionary is read as a DataField from its name,
                        // optype and dataType attributes; an optype or dataType the enums do not
                        // know makes fromValue throw.
                        dictionary.addDataFields(new DataField(name(f, "name"), opType(f), dataType(f)));
                    }
                    pmml.setDataDictionary(dictionary);
                    break;
                case "TransformationDictionary":
                    TransformationDictionary transformations = new TransformationDictionary();
                    for (Element f : children(c)) {
                        // A DerivedField's expression is its first element child; any later
                        // children are ignored.
                        transformations.addDerivedFields(new DerivedField(name(f, "name"), opType(f), dataType(f),
                                expression(children(f).get(0))));
                    }
                    pmml.setTransformationDictionary(transformations);
                    break;
                case "RegressionModel":
                    pmml.addModels(regressionModel(c));
                    break;
                default:
                    throw new IllegalArgumentException("not handled: " + c.getLocalName());
            }
        }
        return pmml;
    }

    private static RegressionModel regressionModel(Element e) {
        // The model's name, mining function and normalization method come from attributes of the
        // RegressionModel element itself, and its children are then read in document order.
        RegressionModel model = new RegressionModel()
                .setModelName(e.getAttribute("modelName"))
                .setMiningFunction(MiningFunction.fromValue(e.getAttribute("functionName")))
                .setNormalizationMethod(RegressionModel.NormalizationMethod.fromValue(e.getAttribute("normalizationMethod")));
        for (Element c : children(e)) {
            switch (c.getLocalName()) {
                case "MiningSchema":
                    MiningSchema schema = new MiningSchema();
                    for (Element f : children(c)) {
                        MiningField field = new MiningField(name(f, "name"));
                        // usageType is optional; without it the field keeps the library's default
                        // usage.
                        if (f.hasAttribute("usageType")) {
                            field.setUsageType(MiningField.UsageType.fromValue(f.getAttribute("usageType")));
                        }
                        schema.addMiningFields(field);
                    }
                    model.setMiningSchema(schema);
                    break;
                case "Targets":
                    Targets targets = new Targets();
                    for (Element t : children(c)) {
                        Target target = new Target().setField(name(t, "field"));
                        // Of a Target's attributes only rescaleFactor and min are copied, each
                        // only when present.
                        if (t.hasAttribute("rescaleFactor")) {
                            target.setRescaleFactor(Double.valueOf(t.getAttribute("rescaleFactor")));
                        }
                        if (t.hasAttribute("min")) {
                            target.setMin(Double.valueOf(t.getAttribute("min")));
                        }
                        targets.addTargets(target);
                    }
                    model.setTargets(targets);
                    break;
                case "RegressionTable":
                    // The intercept is parsed with Double.valueOf, so a non-numeric value stops
                    // the run with NumberFormatException.
                    RegressionTable table = new RegressionTable(Double.valueOf(c.getAttribute("intercept")));
                    for (Element p : children(c)) {
                        // The coefficient is read before the element kind is checked, so every
                        // child of a RegressionTable must carry one.
                        Double coefficient = Double.valueOf(p.getAttribute("coefficient"));
                        if (p.getLocalName().equals("NumericPredictor")) {
                            table.addNumericPredictors(new NumericPredictor(name(p, "name"), coefficient));
                        } else if (p.getLocalName().equals("PredictorTerm")) {
                            List<FieldRef> refs = new ArrayList<>();
                            // Each FieldRef child becomes one factor of the term, so a term over
                            // fields A and B adds coefficient × A × B to the table's sum.
                            for (Element r : children(p)) {
                                refs.add(new FieldRef(name(r, "field")));
                            }
                            table.addPredictorTerms(new PredictorTerm(coefficient, refs));
                        } else {
                            throw new IllegalArgumentException("not handled: " + p.getLocalName());
                        }
                    }
                    model.addRegressionTables(table);
                    break;
                default:
                    throw new IllegalArgumentException("not handled: " + c.getLocalName());
            }
        }
        return model;
    }

    /**
     * Builds the expression tree recursively. An Apply takes its element children, in document
     * order, as its arguments, so an Apply with function "*" over a FieldRef and a Constant yields
     * field × constant.
     */
    private static Expression expression(Element e) {
        switch (e.getLocalName()) {
            case "Apply":
                Apply apply = new Apply(e.getAttribute("function"));
                for (Element c : children(e)) {
                    apply.addExpressions(expression(c));
                }
                return apply;
            case "FieldRef":
                return new FieldRef(name(e, "field"));
            case "Constant":
                // A Constant's value is its trimmed text, and its type is the dataType attribute.
                return new Constant(e.getTextContent().trim()).setDataType(dataType(e));
            default:
                throw new IllegalArgumentException("not handled: " + e.getLocalName());
        }
    }

    /**
     * Keeps only element nodes and drops the whitespace text and comments between tags, so
     * indentation in the XML does not shift indexes such as the get(0) used for a DerivedField's
     * expression.
     */
    private static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * Field names are taken exactly as they appear in the given attribute.
     */
    private static FieldName name(Element e, String attribute) {
        return FieldName.create(e.getAttribute(attribute));
    }

    private static OpType opType(Element e) {
        return OpType.fromValue(e.getAttribute("optype"));
    }

    private static DataType dataType(Element e) {
        return DataType.fromValue(e.getAttribute("dataType"));
    }
}
