/*
 * Answers queries with a first-order junction tree built once, in the constructor, from the
 * model's parfactors after shattering and redefining their domains. answerQueries enters pending
 * evidence parfactors, passes messages and records an answer for each conjunctive query. Further
 * public methods expose reset, interface cliques, alpha and beta messages and explicit message
 * passing, so a caller can drive the tree step by step.
 */
package fojt;

import blog.FuncAppTerm;
import blog.LogicalVar;
import blog.Model;
import blog.Query;
import blog.Term;

import common.Util;

import fove.Constraint;
import fove.LiftedVarElim;
import fove.Parfactor;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import test.Statistics;

public class LiftedJTEngine extends LiftedVarElim {
    
    /**
     * Built by createFOJT in the constructor; setFOJT can replace it.
     */
    private FOJT                jt = null;
    private int                 archType;
    /**
     * Kept so answer-time settings such as archClass, parameterised and ondemand are read when
     * used.
     */
    private Properties          properties;
    
    public LiftedJTEngine(Model model, Properties props){
        super(model, props);
        properties = props;
        // Time to build the tree is added to the statistics split time.
        long start = System.nanoTime();
        createFOJT();
        Statistics stats = Statistics.getInstance();
        stats.addSplitTime(System.nanoTime()-start);
    }
    @Override
    public void answerQueries() {
        // archClass is read, but the pass below always uses architecture 0, with a notice for any
        // other value.
        archType = Integer.parseUnsignedInt(properties.getProperty("archClass", "0"));
        if (archType != 0)
            System.out.println("Architecture " + archType + " currently not supported." + " Switching to Shafer-Shenoy inspired architecture.");
        archType = 0;
        // Evidence goes into the tree before messages are passed, so the answers reflect it.
        transferEvidence();
        jt.passMsgs(archType);
        getAnswers();
    }
    
    private void transferEvidence() {
        // An empty evidence set leaves the tree untouched.
        if (!evidenceParfactors.isEmpty()) {
            System.out.println("transfering evidence");
            jt.addEvidence(evidenceParfactors);
        }
    }
    public void resetJTree(){
        jt.reset();
    }
    private void createFOJT() {
            // The parfactors are copied into a new set that shattering and redefineDomains
            // rewrite, leaving pmn's own set as it was.
            Set<Parfactor> factors = new LinkedHashSet<>(pmn.getParfactors());
            jt = new FOJT(enforceFODTNormForm(factors));
    }
    
    /**
     * Shatters the given parfactors and redefines their domains.
     *
     * @param factors the parfactors to transform
     * @return the transformed parfactors
     */
    private Set<Parfactor> enforceFODTNormForm(Set<Parfactor> factors) {
        
        /* Use methods implemented in LiftedVarElim. */
        /* ***************************************** */
        shatter(factors, new HashSet());
        // shatter changes the passed set in place, and the printout shows its new content.
        if (Util.verbose()) {
            System.out.println("\n After shattering: \n");
            System.out.println("----------------------");
            for (Parfactor pf : factors) {
                pf.print(System.out);
                System.out.println("*");
            }
            System.out.println("----------------------");
        }        
        redefineDomains(factors);
        if (Util.verbose()) {
            System.out.println("\n After redefining domains: \n");
            System.out.println("----------------------");
            for (Parfactor pf : factors) {
                pf.print(System.out);
                System.out.println("*");
            }
            System.out.println("----------------------");
        }
        return factors;
    }

    /**
     *
     * The parfactors in a FODT-norm form must have their domains redefined for
     * every logical variable in its constraint.
     *
     * Replaces every parfactor by the parfactors with redefined domains and,
     * in verbose mode, warns about excluded terms that are not logical
     * variables.
     *
     * @param factors
     */
    private void redefineDomains(Set<Parfactor> factors) {
        // Replacement parfactors are gathered apart and swapped in at the end, since the loop
        // cannot add to the set it walks; the resulting HashSet keeps no insertion order.
        Set<Parfactor> newFactors = new HashSet<>();
        for (Parfactor pf : factors) {
            Constraint constr = pf.constraint();
            for (LogicalVar cl : constr.logicalVars()) {
                for (Term t : constr.excluded(cl)) {
                    // A non-variable excluded term only triggers a warning in verbose mode; the
                    // parfactor is still redefined.
                    if (!(t instanceof LogicalVar)) {
                        if (Util.verbose()) {
                            System.out.println("Warning: Excluded term " + t.toString() + " is not a logvar.\n"
                                    + "GC-FOVE does not handle constraints correctly.");
                        }
                    }
                }
            }
            newFactors.addAll(pf.redefineDomain());
        }
        factors.clear();
        factors.addAll(newFactors);
    }
    
    private void getAnswers() {
        for (Map.Entry<Query, Set<FuncAppTerm>> entry : conjQueries.entrySet()) {
            // Boolean.valueOf gives false for a missing property, so both flags default to false.
            jt.recordAnswer(entry.getKey(), entry.getValue(), Boolean.valueOf(properties.getProperty("parameterised")) , Boolean.valueOf(properties.getProperty("ondemand")));
        }
    }

    public void setInClique(Parfactor in) {
        jt.setInClique(in);
    }
    
    public void setOutClique(Parfactor out) {
        jt.setOutClique(out);
    }
    
    public Message calculateAlphaT(Parfactor out){        
        return jt.calculateAlphaT(out);
    }
    
    @Override
    public void storeStats() {
        
        Statistics stats = Statistics.getInstance();                
        stats.setJtreeValues(jt.size(),jt.width());
    }

    /**
     * Unlike answerQueries, the architecture number is passed through unchanged. Evidence set since
     * the last pass is entered first.
     */
    public void passMessages(int archType){
        transferEvidence();
        jt.passMsgs(archType);
    }

    public void addAlphaT(Message alphaT){
        jt.addAlphaT(alphaT);
    }

    public Message calculateBetaT(Parfactor in, Message alphaT) {
        return jt.calculateBetaT(in, alphaT);
    }

    public void addBetaT(Message betaT) {
        jt.addBetaT(betaT);    
    }

    public void printFOJT() {
        jt.print(System.out);
    }
    public void printFODT() {
        jt.printFODT(System.out);
    }
    /**
     * @param fojt the jt to set
     */
    public void setFOJT(FOJT fojt) {
        this.jt = fojt;
    }

    public FOJT getFOJT() {
        return jt;
    }
}
