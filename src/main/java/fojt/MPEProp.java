package fojt;

import blog.Term;

import common.Util;

import fove.ElimTester;
import fove.GroundQuery;
import fove.LiftedMaxElim;
import fove.Parfactor;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Message calculation that eliminates by maximisation through LiftedMaxElim instead of summation.
 */
public class MPEProp extends Propagation {

    /**
     * Calculate the message sent by Parcluster rcvr to model when they are
     * joined in the clustering alg.
     * 
     * @param rcvr
     * @param separator
     * @return the message.
     */
    @Override
    public Message calculate(Parcluster rcvr, Set<Term> separator) {
        Set<Parfactor> set = new HashSet<Parfactor>();
        // liftedMax works on this set, so each model parfactor is copied to keep the model itself
        // unchanged.
        for (Parfactor p : model) {
            set.add(new Parfactor(p));
        }
        set.addAll(messages(rcvr));
        ElimTester query = new GroundQuery(separator);
        
        LiftedMaxElim.liftedMax(set, query, separator,
                    false, Util.verbose());

        Set<Parfactor> ms = new LinkedHashSet<Parfactor>();
        for (Parfactor p : set){
            ms.add(new Parfactor(p));
        }
        return new Message(ms);
    }
    
    /**
     * Eliminates everything from the model except the separator terms.
     *
     * @param separator
     * @return the interface message
     */
    @Override
    public Message calculateInterfaceMessage(Set<Term> separator){
        // The set is new but holds the model's own parfactor objects, unlike calculate.
        Set<Parfactor> set = new LinkedHashSet<>(getModel());
        ElimTester query = new GroundQuery(separator);
        
        LiftedMaxElim.liftedMax(set, query, separator, false, Util.verbose());
        
        Set<Parfactor> ms = new LinkedHashSet<Parfactor>();
        for (Parfactor p : set)
            ms.add(new Parfactor(p));
        return new Message(ms);
        
    }
}
