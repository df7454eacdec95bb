/*
 * Computes a calorie estimate by running a PMML model, loaded from a serialized app asset, over
 * eight body and activity inputs. calculateCalorie packs the inputs into a map keyed by name.
 * getFieldMap turns each input field the model declares into a prepared PMML value. evaluate runs
 * the model and unwraps each target result into a plain object, and outPrint picks out the
 * "_target" entry. The model is loaded anew on every call, and nothing is cached between calls.
 */
package com.alberia.pmmllibrary;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dmg.pmml.FieldName;
import org.jpmml.android.EvaluatorUtil;
import org.jpmml.evaluator.Computable;
import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.FieldValue;
import org.jpmml.evaluator.InputField;
import org.jpmml.evaluator.TargetField;

public class PmmlUtils {

    public static Double calculateCalorie(Context context, Object HR, Object Candence, Object Sex, Object Height,
                                         Object Waistline, Object Age, Object Weight, Object PBF) {
        // Stays null if loading the model, preparing an input, evaluating, or the Double cast
        // throws, because the catch below discards the exception.
        Double calories=null;
        try {
            Evaluator evaluator = createEvaluator(context);
            Map<String, Object> argMap = new HashMap<>();
            // Keys must match the model's input field names exactly, including this spelling,
            // because getFieldMap looks values up by those names. A key that matches no field is
            // never read.
            argMap.put("HR",HR);

            argMap.put("Candence",Candence);
            argMap.put("Sex",Sex);
            argMap.put("Height",Height);
            argMap.put("Waistline",Waistline);
            argMap.put("Age",Age);
            argMap.put("Weight",Weight);
            argMap.put("PBF",PBF);
            calories= outPrint(argMap, evaluator);
        }catch (Exception e){

        }
         return calories;
    }

    // 取出预测结果中的 _target 值
    private static Double outPrint(Map<String, Object> argMap, Evaluator evaluator) {
        // Returns 0.0 rather than null when either argument is null. If the model produces no
        // "_target" entry, the result is null.
        Double calories=0.0;
        if (evaluator != null && argMap != null) {
            Map<String, Object> predict = predict(evaluator, argMap);
            calories= (Double) predict.get("_target");
        }
        return calories;
    }

    private static Evaluator createEvaluator(Context context) throws Exception {
        return EvaluatorUtil.createEvaluator(context.getAssets().open("model.pmml.ser"));
    }

    // 预测
    private static Map<String, Object> predict(Evaluator evaluator, Map<String, Object> argMap) {
        return evaluate(evaluator, getFieldMap(evaluator, argMap));
    }

    private static Map<FieldName, FieldValue> getFieldMap(Evaluator evaluator, Map<String, Object> argMap) {
        List<InputField> inputFields = evaluator.getInputFields();
        Map<FieldName, FieldValue> valuableMap = new LinkedHashMap<FieldName, FieldValue>();
        for (InputField inputField : inputFields) {
            FieldName inputName = inputField.getName();
            // Only fields the model declares are read, so extra map entries are ignored. A
            // declared field absent from the map passes null to prepare.
            Object rawValue = argMap.get(inputName.getValue());
            // Transforming an arbitrary user input value to a valid PMML value
            FieldValue inputValue = inputField.prepare(rawValue);
            valuableMap.put(inputName, inputValue);
        }
        return valuableMap;
    }

    private static Map<String, Object> evaluate(Evaluator evaluator, Map<FieldName, FieldValue> valuableMap) {
        Map<FieldName, ?> evaluateMap = evaluator.evaluate(valuableMap);
        List<TargetField> targetFields = evaluator.getTargetFields();
        Map<String, Object> outMap = new LinkedHashMap<String, Object>();
        for (int i = 0; i < targetFields.size(); i++) {
            TargetField target = targetFields.get(i);
            FieldName targetName = target.getName();
            Object targetValue = evaluateMap.get(targetName);
            // Model results can come wrapped in a Computable. getResult unwraps them so the output
            // map holds the raw value, which outPrint then casts to Double.
            if (targetValue instanceof Computable) {
                Computable computable = (Computable) targetValue;
                targetValue = computable.getResult();
            }
            Log.w("输出", targetName.getValue() + "::" + targetValue);
            outMap.put(targetName.getValue(), targetValue);
        }

        return outMap;
    }
}
