/*
 * Picks an inference engine class from the engineClass property, accepting only the five class
 * names listed in constructEngine, and builds it by reflection through its public (Model,
 * Properties) constructor. Failures are printed and reported as a null result.
 */
package fojt;

import blog.InferenceEngine;
import blog.Model;

import common.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Properties;

public abstract class JTInferenceEngine extends InferenceEngine {
    
    public JTInferenceEngine(Model m) {
        super(m);
    }

    /**
     * Construct an inference engine based on a {@link Properties} object's
     * values.
     * @return the constructed inference engine, or null if the data doesn't
     * make sense.
     */
     public static InferenceEngine constructEngine(Model m, Properties prop) {
        // Only these fully qualified names pass the check below.
        ArrayList<String> engines = new ArrayList<>();
        engines.add("fojt.LiftedDynamicJTEngine");
        engines.add("fojt.LiftedJTEngine");
        engines.add("jt.JTEngine");
        engines.add("ve.VarElimEngine");
        engines.add("fove.LiftedVarElim");
        String prop_engine = prop.getProperty("engineClass", "blog.SamplingEngine");
        if (!engines.contains(prop_engine)) {
            Util.fatalError("Invalid inference engine " + prop_engine);
        }
        System.out.println("Constructing inference engine of class " + prop_engine);
        try {
            // The class must have a public constructor taking exactly (Model, Properties), or
            // getConstructor throws.
            Class<?> c = Class.forName(prop_engine);
            Class<?>[] params = {Model.class, Properties.class};
            Constructor<?> constructor = c.getConstructor(params);
            Object[] initargs = {m, prop};
            Object engine = constructor.newInstance(initargs);
            // An object of a class that is not an InferenceEngine gives null instead of a cast
            // failure.
            if (!(InferenceEngine.class.isInstance(engine))) {
                return null;
            }
            return (InferenceEngine) engine;
        }
        catch (Exception e) {
            System.err.println("Something went wrong for inference engine "
                               + prop_engine);
            e.printStackTrace();
            return null;
        }
        
        
    }
    
}
