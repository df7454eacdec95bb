/*
 * Stand-in for JPMML-Android's EvaluatorUtil (not a published artifact): reads a PMML object
 * serialized with org.jpmml.model.SerializationUtil (pmml-model 1.4.15) and builds its
 * evaluator on pmml-evaluator 1.4.15.
 */
package org.jpmml.android;

import org.dmg.pmml.PMML;
import org.jpmml.evaluator.Evaluator;
import org.jpmml.evaluator.ModelEvaluatorFactory;
import org.jpmml.model.SerializationUtil;

import java.io.InputStream;

public class EvaluatorUtil {

    /** Closes the stream. */
    public static Evaluator createEvaluator(InputStream is) throws Exception {
        PMML pmml;
        try {
            pmml = SerializationUtil.deserializePMML(is);
        } finally {
            is.close();
        }
        return ModelEvaluatorFactory.newInstance().newModelEvaluator(pmml);
    }
}
