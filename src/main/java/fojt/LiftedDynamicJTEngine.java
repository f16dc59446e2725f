/*
 * Runs lifted junction-tree inference over a model unrolled in time, using two LiftedJTEngine
 * instances: one for the first slice and one reused for every later slice, joined by an
 * in-interface parfactor i1 and an out-interface parfactor i2. setEvidence and setQueries strip a
 * time-step term from each statement and store it per step, and setQueries also raises maxTime.
 * answerQueries then walks t from its current value to maxTime. At each step it enters the
 * previous step's forward message, answers filtering queries and records a new forward message.
 * Smoothing queries walk backward with beta messages, and prediction queries walk forward past t.
 */
package fojt;

import blog.ArgSpecQuery;
import blog.Evidence;
import blog.FuncAppTerm;
import blog.LogicalVar;
import blog.Model;
import blog.Query;
import blog.Term;
import blog.ValueEvidenceStatement;

import fove.Constraint;
import fove.Parfactor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import test.Statistics;

public class LiftedDynamicJTEngine extends LiftedJTEngine {
    
    /**
     * Current step of the forward walk; it is kept between answerQueries calls, so a later call
     * continues after the last step handled.
     */
    private int                     t;
    /**
     * Highest step that holds a query, raised by setQueries or setMaxTime; it bounds the forward
     * loop and sets the length of alpha.
     */
    private int                     maxTime;
    /**
     * Architecture number from the archClass property, handed to passMessages of both slice
     * engines.
     */
    private int                     archType;
    /**
     * Engine for step 1, built on m1 with i1 as its out-clique.
     */
    private LiftedJTEngine          ljt0;
    /**
     * Engine for every step above 1, built on mt with i1 as in-clique and i2 as out-clique; it is
     * reset and refilled whenever it moves to another step.
     */
    private LiftedJTEngine          ljtt;
    /**
     * i1 spans the slice-1 terms used by intra-slice parfactors, and i2 spans the matching slice-2
     * terms.
     */
    private Parfactor               i1, i2;
    private Model                   m1, mt;
    /**
     * Evidence keyed by time step; statements without a time-step term are stored under key 0.
     */
    private HashMap<Integer, Evidence> evidences = new HashMap<>();
    /**
     * Queries keyed by the step at which they are answered, not by the step they ask about.
     */
    private HashMap<Integer, List<Query>> queries = new HashMap<>();
    /**
     * Backward message of the latest backwardPass, read by reinstantiateJTree.
     */
    private Message                 betaT;
    /**
     * alpha[k-1] holds the forward message leaving step k, so step t reads alpha[t-2].
     */
    private Message[]               alpha;
    /**
     * Accumulated nanoseconds spent on per-step work, added to the statistics at the end of
     * answerQueries.
     */
    private long                    queryTime = 0;
    
    
    public LiftedDynamicJTEngine(Model model, Properties properties) {
        super(model, properties);       
        // Two separate copies are trimmed below, one to the first slice and one to the generic
        // slice, while the passed model keeps all parfactors.
        m1 = model.deepCopy();
        mt = model.deepCopy();
        Statistics stats = Statistics.getInstance();
        long start = System.nanoTime();
        Set<Parfactor> firstSlice = new LinkedHashSet<>();
        Set<Parfactor> secondSlice = new LinkedHashSet<>();
        Set<Parfactor> intraSlice = new LinkedHashSet<>();
        
        /**** split off intraSlice ****/
        
        HashMap<Integer, Set<Parfactor>> slices = model.detectSlices();
        // Keys 1, 2 and 3 of detectSlices give the first-slice, intra-slice and second-slice
        // parfactors.
        firstSlice = slices.get(1);
        intraSlice = slices.get(2);
        secondSlice = slices.get(3);
        
        /**** create in and out Parfactor ****/
        
        createInterfaceParfactors(intraSlice, secondSlice);

        /**** t=1 Model ****/
        
        // remove secondSlice Parfactors
        m1.removeParfactors(secondSlice);
        // The step-1 model keeps only the first-slice parfactors plus i1, and drops the functions
        // of the second slice.
        m1.removeParfactors(intraSlice);
        // add inClique
        m1.addParfactor(i1);
        // adjust function declarations
        m1.removeFunctions(model.getFunctionsFromTimeSlice(secondSlice));
        // ljt0 has no in-clique; its out-clique i1 is where its forward message is taken.
        ljt0 = new LiftedJTEngine(m1, properties);
        // set inClique to null and outClique to outParfactor
        ljt0.setOutClique(i1);
        
        /*** timeslice Model ***/
        
        mt.removeParfactors(firstSlice);
        // add inClique
        mt.addParfactor(i1);
        // add outClique
        mt.addParfactor(i2);
        // remove functions from firstSlice
        Set<Term> dimTermsFirst = new LinkedHashSet<>();
        // mt drops only first-slice parfactors, so the intra-slice parfactors stay, and the terms
        // they use must keep their functions.
        Set<Term> dimTermsIntra = new LinkedHashSet<>();
        for (Parfactor p : firstSlice){
            dimTermsFirst.addAll(p.dimTerms());
        }
        for (Parfactor p : intraSlice){     
            dimTermsIntra.addAll(p.dimTerms());
        }
        // Only functions whose terms occur in first-slice parfactors but in no intra-slice
        // parfactor are removed from mt.
        dimTermsFirst.removeAll(dimTermsIntra);
        mt.removeFunctions(model.getFunctionsFromTerms(dimTermsFirst));
        ljtt = new LiftedJTEngine(mt, properties);
        
        // set inClique and outClique
        ljtt.setInClique(i1);
        ljtt.setOutClique(i2);
        stats.addSplitTime(System.nanoTime()-start);
        /*** init with time = 1 ***/
        
        t = 1;
        maxTime = 1;
        
        // parseUnsignedInt throws NumberFormatException for a negative or non-numeric archClass
        // value.
        archType = Integer.parseUnsignedInt(properties.getProperty("archClass", "0"));
        // Both trees pass messages once on their model without evidence and are then reset before
        // any step runs.
        ljt0.passMessages(archType);
        ljtt.passMessages(archType);
        ljt0.resetJTree();
        ljtt.resetJTree();
    }

    /*** evidence ***/
    
    /**
     * @param evidence the evidence to set
     */
    @Override
    public void setEvidence(Evidence evidence) {
        // Each statement loses its time-step term. Step 1 is checked against m1 and later steps
        // against mt, and a statement that fails is removed from the input's unparsed list.
        Integer timestep = 0;
        
        //iterate through every NotParsedValueEvidenceStatement
        for(Iterator<ValueEvidenceStatement> it = evidence.getNotParsedValueEvidence().iterator(); it.hasNext();) {
            ValueEvidenceStatement eviStmt = it.next();
            timestep = parseEvidenceStatement(eviStmt);

            // A fresh Evidence per statement is merged into the entry for its step; after a failed
            // check or for step 0 it stays empty but is still stored.
            Evidence evi = new Evidence();
            // if stmt's timestep = 1 add to m1, else add it to mt
            if (timestep == 1) {
                // check if variables used in evidence exist in (m1) model
                if (!eviStmt.checkTypesAndScope(m1)) {
                    System.out.println("check failed");
                    System.out.println("Vars " + eviStmt + " subexpr: " + eviStmt.getLeftSide().getSubExprs());
                    it.remove();
                } else {
                    evi.addValueEvidence(eviStmt);
                    evi.compile();
                    evi.setTime(timestep);
                }
            }
            else if(timestep > 1 ) {
                // check if variables used in queries exist in (mt) model
                if (!eviStmt.checkTypesAndScope(mt)) {
                    System.out.println("check failed");
                    System.out.println("Vars " + eviStmt + " subexpr: " + eviStmt.getLeftSide().getSubExprs());
                    it.remove();
                } else {
                    evi.addValueEvidence(eviStmt);
                    evi.compile();
                    evi.setTime(timestep);
                }   
            }else System.out.println("Not assigned to a timestep: " + eviStmt);
            
            // An existing entry for the step absorbs the new statement through addAll, so
            // statements of one step are combined.
            if (evidences.containsKey(timestep)){
                Evidence e = evidences.get(timestep);
                e.addAll(evi);
                evidences.put(timestep, e);
            }else
            evidences.put(timestep, evi);
        }
    }

    @Override
    public void setQueries(List newQueries) {
        /*** parse queries */
        //iterate through every query;
        for(Iterator<ArgSpecQuery> it = newQueries.iterator(); it.hasNext();) {
            // parseQuery sets the answering step and the queried step from the query's time-step
            // terms and removes those terms from its arguments.
            ArgSpecQuery query = it.next(); 
            // get Timetstep;
            parseQuery(query);
            // if query's timestep = 1 add to m1, else add it to mt
            if (query.getQueriedTime() == 1) {
                // check if variables used in queries exist in model
                if (!query.checkTypesAndScope(m1)) {
                    System.out.println("check failed");
                    System.out.println("Vars " + query + " subexpr: " + query.argSpec().getSubExprs());
                    it.remove();
                    // continue skips the grouping below, so a rejected query never reaches the
                    // queries map.
                    continue;
                } else
                    query.compile();
                    
            }
            else if(query.getQueriedTime() > 1) {
                // check if variables used in queries exist in model
                if (!query.checkTypesAndScope(mt)) {
                    System.out.println("check failed");
                    System.out.println("Vars " + query + " subexpr: " + query.argSpec().getSubExprs());
                    it.remove();
                    continue;
                } else
                    query.compile();
            }
            else System.out.println("Not assigned to a timestep: " + query);
            // Queries that passed the scope check are grouped by time step.
            List<Query> q ;
            // A query whose queried time is 0 or less still gets here and is grouped under its
            // answering step.
            if (queries.containsKey(query.getTimeStep()))
                q = queries.get(query.getTimeStep());
            else 
                q = new ArrayList<>();
            
            q.add(query);
            queries.put(query.getTimeStep(),q);
            // maxTime follows the largest answering step, which sizes alpha in answerQueries.
            if (query.getTimeStep() > maxTime)
                maxTime = query.getTimeStep();
        }        
    }
    
    @Override
    public void answerQueries(){
        Statistics stats = Statistics.getInstance();
        // for every time = 1...T;
        // Forward messages of an earlier call are kept, since t goes on from where that call stopped.
        alpha = alpha == null ? new Message[maxTime] : Arrays.copyOf(alpha, maxTime);
        long            start = 0;
        // Steps without queries or evidence still run with these empty inputs, so every step from
        // t to maxTime computes its forward message.
        List<Query> nullQuery = new ArrayList<>();
        Evidence nullEvidence = new Evidence();
        while(t <= maxTime){
            if(t == 1){
                // add evidence
                if (evidences.get(t) == null)
                    ljt0.setEvidence(nullEvidence);
                else
                    ljt0.setEvidence(evidences.get(t));
                // add queries & run
                if (queries.get(t) == null){
                    distributeAndAnswerQueries(nullQuery);
                } else {
                    distributeAndAnswerQueries(queries.get(t));
                }
            }else{
                start = System.nanoTime();
                // ljtt serves every step above 1, so it is reset before it takes this step's
                // messages.
                ljtt.resetJTree();
                // add alpha
                ljtt.addAlphaT(alpha[t-2]);
                queryTime += System.nanoTime() - start;
                // add evidence if exists
                if (evidences.get(t) == null)
                    ljtt.setEvidence(nullEvidence);
                else
                    ljtt.setEvidence(evidences.get(t));
                if (queries.get(t) == null){
                    distributeAndAnswerQueries(nullQuery);
                } else
                    distributeAndAnswerQueries(queries.get(t));
                    
            }
            // t stays one past maxTime after the loop, so a later call only handles steps added
            // since then.
            t++;
        }
        stats.addSplitTime(queryTime);
    }

    private Message forwardPass() {
        // take Message alpha(t-1) from prev step & run
        Message alphaT = ljtt.calculateAlphaT(i2);
        alphaT.renameParfactors("2","1", mt);
        return alphaT;
    }

    /**
     * Sorts the queries of the current time step into filtering, smoothing
     * and prediction queries and answers them.
     *
     * @param list the queries of the current time step
     */
    private void distributeAndAnswerQueries(List<Query> list) {
        long            start = 0;
        // Local copy of t, because the smoothing and prediction walks move it away from the step
        // being handled.
        int currentTimeStep = t;
        // create three sets for queries:
        List<ArgSpecQuery> filtering = new ArrayList<>();
        // Prediction groups are visited in ascending queried time, so the forward walk only moves
        // ahead from one group to the next.
        Map<Integer, List<ArgSpecQuery>> prediction = new TreeMap<>();
        // Reverse order visits smoothing groups from the latest queried time down, so the backward
        // walk continues from where the previous group stopped.
        Map<Integer, List<ArgSpecQuery>> smoothing = new TreeMap<>(Collections.reverseOrder());
        List<ArgSpecQuery> prev = new ArrayList<>();
        for (Query query : list) {
            // intValue compares the two Integer values by number rather than by object identity.
            if (((ArgSpecQuery) query).getQueriedTime().intValue() == ((ArgSpecQuery) query).getTimeStep().intValue())
                filtering.add((ArgSpecQuery) query);
            else {
                if (((ArgSpecQuery) query).getQueriedTime() < ((ArgSpecQuery) query).getTimeStep()) {
                    List<ArgSpecQuery> qs = smoothing.get(((ArgSpecQuery) query).getQueriedTime());
                    if (qs == null) {
                        qs = new ArrayList<>();
                    }
                    qs.add((ArgSpecQuery) query);
                    smoothing.put(((ArgSpecQuery) query).getQueriedTime(), qs);
                } else {
                    List<ArgSpecQuery> qs = prediction.get(((ArgSpecQuery) query).getQueriedTime());
                    if (qs == null) {
                        qs = new ArrayList<>();
                    }
                    qs.add((ArgSpecQuery) query);
                    prediction.put(((ArgSpecQuery) query).getQueriedTime(), qs);
                }
            }
        }
        
            start = System.nanoTime();
            /**** one iter time slices ****/
            
            if (currentTimeStep == 1) {
                ljt0.setQueries(filtering);
                ljt0.answerQueries();
                // At step 1 the forward message is taken at i1, which is ljt0's out-clique.
                alpha[currentTimeStep-1] = ljt0.calculateAlphaT(i1);
            } else if (currentTimeStep > 1) {
                    ljtt.setQueries(filtering);
                    ljtt.answerQueries();
                    // forwardPass runs after answerQueries, so the message comes from ljtt after
                    // it has absorbed this step's alpha and evidence.
                    alpha[currentTimeStep - 1] = forwardPass();
            } else {
                System.out.println("something went wrong");
            }
            for (Map.Entry<Integer, List<ArgSpecQuery>> entry : smoothing.entrySet()) {
                int queriedTime = entry.getKey();
                // Example: at t = 5 with smoothing queries for 3 and 1, the walk visits 4 and 3
                // and answers, then visits 2 and 1 and answers on ljt0.
                while (queriedTime != currentTimeStep && queriedTime > 0){
                    currentTimeStep--;
                    // The flag is true on reaching the queried step, so that tree is left for
                    // answerQueries to pass messages in.
                    backwardPass(currentTimeStep, queriedTime == currentTimeStep);
                }
                if (currentTimeStep == 1) {
                    ljt0.setQueries(entry.getValue());
                    ljt0.answerQueries();
                }else if (currentTimeStep > 1) {
                    ljtt.setQueries(entry.getValue());
                    ljtt.answerQueries();
                }
            }
            Message alphaT;
            // Prediction starts again from the current step, independent of where smoothing ended.
            currentTimeStep = t;
            for (Map.Entry<Integer, List<ArgSpecQuery>> entry : prediction.entrySet()) {
                int queriedTime = entry.getKey();
                while (queriedTime != currentTimeStep && queriedTime > 0){
                    currentTimeStep++;
                    // Past maxTime there is no alpha slot, so the message is computed from ljtt,
                    // which holds the step just reached.
                    if (currentTimeStep-1 > maxTime){
                        alphaT = forwardPass();
                    }else {
                        alphaT = alpha[currentTimeStep -2];
                        // Slots for steps not yet run are still null and are computed by
                        // forwardPass instead.
                        if (alphaT == null)
                            alphaT = forwardPass();
                    }
                    ljtt.resetJTree();
                    ljtt.addAlphaT(alphaT);
                    // The target step is not passed here, since answerQueries on ljtt transfers
                    // evidence and passes messages itself.
                    if (queriedTime != currentTimeStep)
                        ljtt.passMessages(archType);
                }
                ljtt.setQueries(entry.getValue());
                ljtt.answerQueries();
            }
            queryTime += System.nanoTime() - start;
        
        
    }
    /*****************************************************************/
    /**
     * back propagation
     */
    private void backwardPass(int currentTimeStep, boolean lastIteration) {
        // get beta then reinstantiate jt with beta and rerun
        betaT = ljtt.calculateBetaT(i1, alpha[currentTimeStep-1]);
        // beta is taken at i1 of ljtt, which holds the step above, given alpha of this step. Above
        // step 1 it is renamed from slice-1 to slice-2 names to match i2, while ljt0 uses i1 as
        // out-clique and takes it unchanged.
        if (currentTimeStep != 1){
            betaT.renameParfactors("1", "2", mt);
        }
        reinstantiateJTree(currentTimeStep, lastIteration);
        // if it's t=1, use ljt0;
        // if it's t>1, use ljtt;
    }
    /**
     * Rebuilds the tree of one earlier step from its beta, the alpha of the step before it and
     * that step's evidence.
     */
    private void reinstantiateJTree(int currentTimeStep, boolean lastIteration){
        System.out.println("reinstantiating fojt for " + currentTimeStep);
        LiftedJTEngine engine;
        if (currentTimeStep == 1)
            engine = ljt0;
        else 
            engine = ljtt;
        // resetJTree runs first so the new messages and evidence are not mixed with what the tree
        // held for another step.
        engine.resetJTree();
        engine.addBetaT(betaT);
            if (currentTimeStep != 1){
                // Step k also needs the forward message alpha[k-2] that enters it from step k-1;
                // step 1 has none.
                engine.addAlphaT(alpha[currentTimeStep -2]);
                System.out.println("Alpha Message added: " + alpha[currentTimeStep-2]);
            }
        addEvidence(currentTimeStep, engine);
        // don't pass if last iteration
        if (!lastIteration)
            engine.passMessages(archType);
    }
    
    /**
     * Steps without stored evidence get an empty Evidence so that the engine's evidence is
     * replaced.
     */
    private void addEvidence(int currentTimeStep, LiftedJTEngine engine){
        if (evidences.get(currentTimeStep) == null)
            engine.setEvidence(new Evidence());
        else    
            engine.setEvidence(evidences.get(currentTimeStep));
    }
    
    /*************************************************************/
    
    private Integer parseEvidenceStatement(ValueEvidenceStatement eviStmt){
        // Returns 0 when no argument has type Timestep; with several such arguments the last one
        // wins.
        int timestep = 0;
        
        List<FuncAppTerm> terms = new ArrayList<>();
        terms.addAll(eviStmt.getLeftSide().getSubExprs());
                    
                    
        for(Iterator<FuncAppTerm> it = terms.iterator(); it.hasNext();) {
            FuncAppTerm t = it.next();
            if (t.getType().getName().equals("Timestep")) {
                // The term's text minus its first character must be a decimal integer, or parseInt
                // throws.
                timestep = Integer.parseInt(t.toString().substring(1));
                it.remove();
            }
        }

        // The remaining arguments are written back, so the statement names only slice-local
        // arguments.
        FuncAppTerm[] term = new FuncAppTerm[terms.size()];
        terms.toArray(term);
        
        ((FuncAppTerm)eviStmt.getLeftSide()).setSubExprs(term);
        return timestep;
    }
    
    /**
     * Removes every Timestep-typed argument from the query and reads step numbers from them.
     */
    private void parseQuery(ArgSpecQuery query){
        int timestep = 0;
        List<FuncAppTerm> terms = new ArrayList<>();
        terms.addAll(query.argSpec().getSubExprs());
        for(Iterator<FuncAppTerm> it = terms.iterator(); it.hasNext();) {
            FuncAppTerm t = it.next();
            if (t.getType().getName().equals("Timestep")) {
                timestep = Integer.parseInt(t.toString().substring(1));
                it.remove();
                // The first time-step term sets the answering step when it is still -1; any later
                // one sets the queried time, and values below 1 become 2.
                if (query.getTimeStep() == -1)
                    query.setTimeStep(timestep);
                else{
                    if (timestep < 1) {
                        timestep = 2;
                    }
                    query.setQueriedTime(timestep);   
                }    
            }
        }
        FuncAppTerm[] term = new FuncAppTerm[terms.size()];
        terms.toArray(term);
        ((FuncAppTerm) query.argSpec()).setSubExprs(term);    
    }
    
    /**
     * creates initial in and out parfactor based on secondSlice
     */
    private void createInterfaceParfactors(Set<Parfactor> intraSlice, Set<Parfactor> secondSlice) {
        // Builds i1 and i2 as uniform parfactors over the interface terms shared by the
        // intra-slice parfactors.
        List<Term> dimTerms = new ArrayList<>(), dimTerms2 = new ArrayList<>();
        List<LogicalVar> vars = new ArrayList<>();
        Constraint c = Constraint.EMPTY;
        for (Parfactor p : intraSlice) {
            Set<Term> terms = new LinkedHashSet<>(p.dimTerms());
            for (Term t : terms) {
                // Terms whose text contains the character 1 count as slice-1 interface terms, each
                // taken once across all intra-slice parfactors.
                if (t.toString().contains("1") && !dimTerms.contains(t)) {
                    dimTerms.add(t);
                }
            }
            // A logical variable is kept when its name appears in the text of any interface term
            // collected so far.
            for (LogicalVar var : p.logicalVars()){
                String s = var.toString();
                for (Term t : dimTerms){
                    if (t.toString().contains(s) && !vars.contains(var))
                        vars.add(var);
                }
            }
            // Each intra-slice constraint is combined with the ones before it, starting from
            // Constraint.EMPTY.
            c = new Constraint(p.constraint(), c);
        }
        
        // i1 and i2 share the same variables and constraint and differ only in their terms.
        i1 = Parfactor.uniformDistribution(vars, c, dimTerms);
        for (Term t : dimTerms) {
            // Each slice-1 term is paired with the second-slice term of the same position, keeping
            // both term lists aligned.
            dimTerms2.add(findTermInNextTimeSlice(t, secondSlice));
        }
        i2 = Parfactor.uniformDistribution(vars, c, dimTerms2);
    }

    private Term findTermInNextTimeSlice(Term t1, Set<Parfactor> secondSlice){
        // Every 1 in the text becomes 2, so a term printed as A1(x) is paired with one printed as
        // A2(x); null is returned when no second-slice term matches.
        String s = t1.toString().replace("1","2");
        for (Parfactor p : secondSlice){
            Set<Term> terms = new LinkedHashSet<>(p.dimTerms());
            for (Term t : terms){
                if (t.toString().equals(s))
                    return t;
            }
        }
        return null;
    }
    
    public Model getTimeModel() {
        return mt;
    }
    
    @Override
    public void storeStats() {
        // Statistics and printing cover only the generic-slice engine ljtt.
        ljtt.storeStats();
    }
    
    @Override
    public void printFOJT(){
        ljtt.printFOJT();
    }
    
    /**
     * Raising maxTime here widens the forward loop and the alpha array of the next answerQueries
     * call.
     */
    public void setMaxTime(int time){
        maxTime = time;
    }
    public FOJT getFirstFojt(){
        return ljt0.getFOJT();
    }
    public FOJT getTemporalFojt(){
        return ljtt.getFOJT();
    }
    public Parfactor getInParfactor(){
        return i1;
    }
    public Parfactor getOutParfactor(){
        return i2;
    } 
}
