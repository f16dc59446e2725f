/*
 * Builds a tree of Parcluster nodes over a set of parfactors and answers queries by lifted
 * variable elimination on part of that tree. The first constructor builds the tree from an FODT,
 * merging nodes whose terms and logical variables nest; the second builds a fixed seven-cluster
 * layout from term names. The leaves list is the entry point for every walk: most searches start
 * at its first entry, and passMsgs starts from all leaves. These walks share the visited flags on
 * clusters, so each one clears them before it returns. unrollFOJT adds renamed copies of another
 * tree as extra time slices and links them through the in and out clusters.
 */
package fojt;

import blog.BasicVar;
import blog.FormulaQuery;
import blog.FuncAppTerm;
import blog.LogicalVar;
import blog.Model;
import blog.Query;
import blog.Substitution;
import blog.Term;

import common.Util;

import fove.ElimTester;
import fove.GroundQuery;
import fove.LiftedVarElim;
import fove.Parfactor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import ve.Factor;
import ve.Potential;

public class FOJT {
	private FODT dtree;
	private List<Parcluster> leaves;
	private int alpha = 0;
	private Parcluster inClique;
	private Parcluster outClique;

	/**
	 *
	 * @param factors
	 *            Initial Parfactors
	 */
	protected FOJT(Set<Parfactor> factors) {
		// computeProperties must run before makeMinClusterGraph reads the root; leaves must exist
		// first because the recursion adds to and removes from it.
		this.dtree = new FODT(factors);
		this.dtree.computeProperties();
		this.leaves = new ArrayList<Parcluster>();
		makeMinClusterGraph(this.dtree.getRoot());

		if (Util.verbose()) {
			this.print(System.out);
		}

		if (this.alpha != 0) {
			fuse();
		}

		if (Util.verbose()) {
			this.print(System.out);
		}
	}

	/**
	 * Sorts parfactors into fixed buckets by the names of their dimension terms. The buckets
	 * become seven clusters wired as Att1-AccM-Serv-Admin-Att3 plus Admin-User-Att2. The caller's
	 * set is emptied of every moved factor, and what remains forms the Admin cluster.
	 */
	protected FOJT(Set<Parfactor> factors, boolean fixedLayout) {

		Set<Parfactor> parFsUser = new HashSet<>();
		Set<Parfactor> parFsAtt2 = new HashSet<>();
		Set<Parfactor> parFsAtt3 = new HashSet<>();
		Set<Parfactor> grFsServ = new HashSet<>();
		Set<Parfactor> grFsAccM = new HashSet<>();
		Set<Parfactor> grFsAtt1 = new HashSet<>();

		Iterator<Parfactor> it = factors.iterator();
		while (it.hasNext()) {
			Parfactor f = it.next();
			// Parfactors with no logical variables go to the Serv bucket first; the next two
			// passes narrow that bucket further.
			if (f.logicalVars().isEmpty()) {
				grFsServ.add(f);
				it.remove();
			}
		}

		// grFsAccM starts empty, so this pass moves into it each ground factor that has a term
		// printing as LanAccess.
		it = grFsServ.iterator();
		while (it.hasNext()) {
			Parfactor f = it.next();
			for (Term t : f.dimTerms()) {
				if (t.toString().equals("LanAccess")) {
					grFsAccM.add(f);
					it.remove();
					break;
				}
			}
		}

		// From the LanAccess factors, those that also have a term printing as Attack1 move on to
		// their own bucket.
		it = grFsAccM.iterator();
		while (it.hasNext()) {
			Parfactor f = it.next();
			for (Term t : f.dimTerms()) {
				if (t.toString().equals("Attack1")) {
					grFsAtt1.add(f);
					it.remove();
					break;
				}
			}
		}
		// End Attack1

		it = factors.iterator();
		// Counts factors moved by either match, so the scan stops after the second move whichever
		// bucket received it.
		int both = 0;
		while (it.hasNext()) {
			Parfactor f = it.next();
			for (Term t : f.dimTerms()) {
				if (t.toString().equals("Attack3")) {
					both++;
					parFsAtt3.add(f);
					it.remove();
					break;
				}
				if (t.toString().equals("Attack2")) {
					both++;
					parFsAtt2.add(f);
					it.remove();
					break;
				}
			}
			if (both == 2) {
				break;
			}
		}

		it = factors.iterator();
		while (it.hasNext()) {
			Parfactor f = it.next();
			for (Term t : f.dimTerms()) {
				// This is a prefix match, unlike the exact matches above.
				if (t.toString().startsWith("User")) {
					parFsUser.add(f);
					it.remove();
					break;
				}
			}
		}

		Parcluster pServ = new Parcluster(grFsServ);
		Parcluster pAccM = new Parcluster(grFsAccM);
		Parcluster pAtt1 = new Parcluster(grFsAtt1);
		Parcluster pAtt2 = new Parcluster(parFsAtt2);
		Parcluster pAtt3 = new Parcluster(parFsAtt3);
		Parcluster pUser = new Parcluster(parFsUser);
		Parcluster pAdmin = new Parcluster(factors);

		// Only the three Attack clusters are registered as leaves; the later walks start from
		// leaves.get(0), which is pAtt1.
		leaves = new ArrayList<>(7);
		leaves.add(pAtt1);
		leaves.add(pAtt2);
		leaves.add(pAtt3);

		pAtt1.addNeighbour(pAccM);
		pAccM.addNeighbour(pServ);
		pServ.addNeighbour(pAdmin);
		pAdmin.addNeighbour(pAtt3);

		pAdmin.addNeighbour(pUser);
		pUser.addNeighbour(pAtt2);

		if (Util.verbose()) {
			this.print(System.out);
		}

		if (this.alpha != 0) {
			fuse();
		}

		if (Util.verbose()) {
			this.print(System.out);
		}

	}

	// recursive
	private Parcluster makeMinClusterGraph(Node n) {
		// Grows one cluster from node n. A child whose term set and logical-variable set each
		// contain, or are contained in, the cluster's is merged in, and its children join the
		// worklist. Any other child becomes a neighbouring cluster through recursion. ncs grows
		// during the loop, so merged descendants are tested against the enlarged cluster.
		Parcluster pc = new Parcluster(n);

		this.leaves.add(pc);

		ArrayList<Node> ncs = new ArrayList<Node>(n.children);
		for (int i = 0; i < ncs.size(); i++) {
			boolean rvSubset = oneIsSubset(pc.dimTerms(), ncs.get(i).cluster);
			boolean lvSubset = oneIsSubset(pc.logicalVars(), ncs.get(i).logicalVars());
			if (rvSubset && lvSubset) 
			{		
				pc.mergeWith(ncs.get(i));			
				ncs.addAll(ncs.get(i).children);

			} else {

				// A cluster with exactly one neighbour is about to get a second, so it stops being
				// a leaf. The root keeps its leaf entry while it has one neighbour.
				if (pc.neighbours().size() == 1) {
					this.leaves.remove(pc);
				}
				Parcluster neighbour = makeMinClusterGraph(ncs.get(i));
				pc.addNeighbour(neighbour);

				// The child was added as a leaf in its own call; once it also links back here and
				// has more than one neighbour, it is interior.
				if (neighbour.neighbours().size() > 1) {
					this.leaves.remove(neighbour);
				}
			}
		}
		return pc;
	}

	/**
	 * Empty sets count as subsets, so a child with no logical variables passes the
	 * logical-variable test.
	 */
	private boolean oneIsSubset(Set<?> rvs1, Set<?> rvs2) {
		if (!rvs1.containsAll(rvs2) && !rvs2.containsAll(rvs1)) {
			return false;
		}
		return true;
	}

	/**
	 * Walks outward from the first leaf. isMsgOk returns the clusters to visit next, so the list
	 * grows while it is iterated; the visited flags are then cleared from that same leaf.
	 */
	private void fuse() {
		// Assumes an already existing alpha
		List<Parcluster> currCs = new ArrayList<Parcluster>();
		currCs.add(this.leaves.get(0)); // leaves
		currCs.get(0).setVisited(true);
		for (int i = 0; i < currCs.size(); i++) {
			currCs.addAll(currCs.get(i).isMsgOk(this, this.alpha));
		}

		resetVisited();
	}

	/**
	 * Either argument may be null, which gives a pure removal or a pure addition.
	 */
	protected void updateLeaves(Parcluster oldLeaf, Parcluster newLeaf) {
		if (oldLeaf != null) {
			this.leaves.remove(oldLeaf);
		}

		if (newLeaf != null) {
			this.leaves.add(newLeaf);
		}
	}

	/**
	 * Two sweeps start from all leaves at once: prepareProp first, then pass. Each call returns
	 * further clusters to handle, and leaves are marked visited first so they are not queued
	 * again. The second sweep needs the state the first one left.
	 */
	public void passMsgs(int alpha) {
		List<Parcluster> currCs = new ArrayList<>(this.leaves);

		setVisitedForLeaves(true);

		for (int i = 0; i < currCs.size(); i++) {
			currCs.addAll(currCs.get(i).prepareProp(alpha));
		}

		resetVisitedLeaves();

		// set message content
		currCs = new ArrayList<>(this.leaves);

		setVisitedForLeaves(true);

		for (int i = 0; i < currCs.size(); i++) {
			currCs.addAll(currCs.get(i).pass());
		}

		resetVisitedLeaves();
	}

	/**
	 * Each evidence parfactor is offered to clusters breadth-first from the first leaf until one
	 * accepts it. Accepted entries are removed from the caller's list, so what remains afterwards
	 * is exactly the unplaced evidence.
	 */
	public void addEvidence(List<Parfactor> evidencePfs) {

		Iterator<Parfactor> it = evidencePfs.iterator();
		while (it.hasNext()) {
			Parfactor ePf = it.next();
			List<Parcluster> clusters = new ArrayList<Parcluster>();
			clusters.add(this.leaves.get(0)); // leaves
			clusters.get(0).setVisited(true);
			for (int i = 0; i < clusters.size(); i++) {
				boolean added = clusters.get(i).addEvidence(ePf);
				if (added) {
					it.remove();
					break;
				} else {
					for (Parcluster c : clusters.get(i).neighbours()) {
						if (!c.visited()) {
							c.setVisited(true);
							clusters.add(c);
						}
					}
				}
			}
			// Clears the flags set by this search, so the next evidence factor can reach every
			// cluster.
			resetVisited();
		}
		if (!evidencePfs.isEmpty()) {
			System.out.println("Not all evidence could be entered into the tree.\n" + "Remaining evidence:");
			for (Parfactor e : evidencePfs) {
				e.print(System.out);
			}
		}
	}

	// normaliseResults
	protected void recordAnswer(Query query, Set<FuncAppTerm> queryTerms, boolean parameterised, boolean ondemand) {
		// Eliminates every non-query term from the submodel, multiplies what is left and stores
		// the normalised potential as the query's posterior. ondemand picks the elimination
		// routine.
		if (Util.verbose()) {
			System.out.println("****** Answering " + query.toString() + " ******");
		}

		Set<Parfactor> submodel = getSubmodel(queryTerms);

		ElimTester test = new GroundQuery(queryTerms);
		if (ondemand) {
			LiftedVarElim.liftedElimOnDemand(submodel, test, queryTerms, Util.verbose());
		} else {
			LiftedVarElim.liftedElim(submodel, test, queryTerms, true, Util.verbose());
		}
		// all elimination done

		List<Parfactor> queryFactors = new ArrayList<Parfactor>();
		for (Parfactor p : submodel) {
			p = p.simplify();
			// After elimination, any remaining logical variable means the result is not a ground
			// answer, so this is fatal.
			if (!p.logicalVars().isEmpty()) {
				Util.fatalError("Parfactor " + p + " still contains logical variables. Simplified: " + p.simplify());
			}

			if (!parameterised) {
				if (!queryTerms.containsAll(p.dimTerms())) {
					Util.fatalError("Parfactor " + p + " still contains a non-query term.");
				}
			} else {

				for (Term t : p.dimTerms()) {
					for (Object o : t.getSubExprs()) {
						if (o instanceof FuncAppTerm) {
							FuncAppTerm a = (FuncAppTerm) o;
							for (FuncAppTerm f : queryTerms) {
								if (f.getFunction().equals(a)) {
									Term[] ts = a.getArgs();
									Term[] fs = f.getArgs();
									for (int i = 0; i < ts.length; i++)

									{
										Substitution theta = fs[i].makeOverlapSubst(ts[i]);
										if (!p.constraint().consistent(theta)) {
											Util.fatalError("Parfactor " + p + " still contains a non-query term.");
										}
										System.out.println(ts[i].equals(fs[i]));
									}
									break;
								}
							}
						}
					}
				}
			}
			queryFactors.add(p);
		}

		// A null product is taken to mean that no factor survived, which also happens when
		// getSubmodel returned an empty set.
		Parfactor result = Parfactor.multiply(queryFactors);
		if (result != null) {

			// Normalises a copy, leaving the parfactor's own potential unscaled.
			Potential pot = result.potential().copy();
			pot.normalize();

			List<BasicVar> queryVars = new ArrayList<BasicVar>();
			// The variable order follows result.dimTerms(), so it matches the potential's
			// dimensions.
			for (Term t : result.dimTerms()) {
				queryVars.add((BasicVar) t.getVariable());
			}

			if (query instanceof FormulaQuery) {
				((FormulaQuery) query).setJointPosterior(new Factor(queryVars, pot));
			} else {
				query.setPosterior(new Factor(queryVars, pot));
			}
		} else {
			System.out.println("No cluster contained the query term or "
					+ "something went wrong during solving.\n Query term: " + queryTerms.toString());
		}
	}

	private Set<Parfactor> getSubmodel(Set<FuncAppTerm> queryTerms) {
		Set<Parfactor> submodel = new HashSet<Parfactor>();

		Set<Parcluster> subtree = new HashSet<>();
		// The subtree grows one shortest path at a time, which keeps it connected. Query terms
		// that an existing cluster already covers add nothing. A query term that no cluster holds
		// leaves the submodel empty, and recordAnswer reports it.
		for (FuncAppTerm q : queryTerms) {

			if (notContained(subtree, q)) {
				Parcluster c = getCluster(q);
				if (c == null) {
					return submodel;
				}
				subtree.addAll(addClusterPath(subtree, c));
			}
		}

		// Each subtree cluster adds its local parfactors, plus the messages it holds from
		// neighbours outside the subtree. Those messages stand in for the rest of the tree.
		for (Parcluster c : subtree) {
			submodel.addAll(c.getLocalModel());

			Set<Parcluster> nbs = new HashSet<>(c.neighbours());
			nbs.removeAll(subtree);

			if (!nbs.isEmpty()) {
				submodel.addAll(c.getMessages(nbs));
			}
		}

		return submodel;
	}

	/**
	 * True also when subtree is empty, so the first query term always triggers a search.
	 */
	private boolean notContained(Set<Parcluster> subtree, FuncAppTerm q) {
		for (Parcluster c : subtree) {
			if (c.containsQueryTerm(q)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Breadth-first search from the first leaf only; the tree is connected through neighbours, so
	 * it reaches every cluster. Returns null if none holds the term.
	 */
	private Parcluster getCluster(FuncAppTerm queryTerm) {
		List<Parcluster> clusters = new ArrayList<Parcluster>();
		clusters.add(this.leaves.get(0)); // leaves
		this.leaves.get(0).setVisited(true);
		for (int i = 0; i < clusters.size(); i++) {
			Parcluster c = clusters.get(i);
			if (c.containsQueryTerm(queryTerm)) {
				resetVisitedLeaves();
				return c;
			} else {
				for (Parcluster n : c.neighbours()) {
					if (!n.visited()) {
						n.setVisited(true);
						clusters.add(n);
					}
				}
			}
		}
		resetVisitedLeaves();
		return null;
	}

	/**
	 * Unlike the single-term search, this one seeds the queue with all leaves and needs a cluster
	 * holding every term. unrollFOJT uses it to find the cluster that links to the next slice.
	 */
	private Parcluster getCluster(Collection<Term> queryTerms) {
		List<Parcluster> clusters = new ArrayList<Parcluster>(this.leaves);
		setVisitedForLeaves(true);
		for (int i = 0; i < clusters.size(); i++) {
			Parcluster c = clusters.get(i);
			if (c.containsQueryAllTerm(queryTerms)) {
				resetVisitedLeaves();
				return c;
			} else {
				for (Parcluster n : c.neighbours()) {
					if (!n.visited()) {
						n.setVisited(true);
						clusters.add(n);
					}
				}
			}
		}
		resetVisitedLeaves();
		return null;
	}

	/**
	 * Seeds with all leaves; the in and out cluster setters use this search to find the cluster
	 * holding a given parfactor.
	 */
	private Parcluster getCluster(Parfactor parfactor) {
		List<Parcluster> clusters = new ArrayList<Parcluster>(this.leaves);
		setVisitedForLeaves(true);
		for (int i = 0; i < clusters.size(); i++) {
			Parcluster c = clusters.get(i);
			if (c.containsParfactor(parfactor)) {
				resetVisitedLeaves();
				return c;
			} else {
				for (Parcluster n : c.neighbours()) {
					if (!n.visited()) {
						n.setVisited(true);
						clusters.add(n);
					}
				}
			}
		}
		resetVisitedLeaves();
		return null;
	}

	/**
	 * Picks the shortest path from any subtree cluster to toAdd. For a subtree {A} on the chain
	 * A-B-C with toAdd C, the result is {A, B, C}; A is already present, so the caller's union
	 * adds only B and C.
	 */
	private Set<Parcluster> addClusterPath(Set<Parcluster> subtree, Parcluster toAdd) {
		Set<Parcluster> pathClusters = new HashSet<>();

		if (subtree.isEmpty()) {
			pathClusters.add(toAdd);
		} else {
			for (Parcluster c : subtree) {
				Set<Parcluster> path = findPath(c, toAdd);
				// A tie keeps the path found first, which depends on HashSet iteration order.
				if (pathClusters.size() == 0 || path.size() < pathClusters.size()) {
					pathClusters.clear();
					pathClusters.addAll(path);
				}
			}
		}

		return pathClusters;
	}

	/**
	 * Breadth-first search that records each cluster's predecessor, then walks back from end.
	 * start maps to itself so that the backward walk stops there; end must be reachable from
	 * start.
	 */
	private Set<Parcluster> findPath(Parcluster start, Parcluster end) {
		Set<Parcluster> path = new HashSet<>();
		Map<Parcluster, Parcluster> previous = new HashMap<>();
		previous.put(start, start);
		Queue<Parcluster> queue = new LinkedList<>();
		Parcluster current;
		queue.add(start);
		while (!queue.isEmpty()) {
			current = queue.poll();
			if (current == end) {
				break;
			} else {
				for (Parcluster n : current.neighbours()) {
					if (!previous.containsKey(n)) {
						previous.put(n, current);
						queue.offer(n);
					}
				}
			}
		}

		current = end;
		path.add(end);
		while (current != start) {
			current = previous.get(current);
			path.add(current);
		}
		path.add(start);
		return path;
	}

	/**
	 * Both resets start from the first leaf and rely on Parcluster to spread through the tree.
	 */
	protected void reset() {
		this.leaves.get(0).resetClusterSet();
		resetVisited();
	}

	protected void resetVisited() {
		this.leaves.get(0).resetVisited();
	}

	/**
	 * Clears only the leaves' flags, matching setVisitedForLeaves.
	 */
	protected void resetVisitedLeaves() {
		for (Parcluster l : this.leaves) {
			l.resetVisited();
		}
	}

	protected void setVisitedForLeaves(boolean b) {
		for (Parcluster l : this.leaves) {
			l.setVisited(b);
		}
	}

	protected void print(PrintStream out) {
		// print out in prefix order
		leaves.get(0).print(out, "");
		leaves.get(0).resetVisited();
	}

	public void printPotentials(PrintStream out) {
		out.println("----------------------");
		leaves.get(0).printPotential(out);
		leaves.get(0).resetVisited();
	}

	public int size() {
		return countClusters();
	}

	/**
	 * Counts every cluster reachable from the first leaf by a flagged breadth-first walk.
	 */
	private int countClusters() {
		List<Parcluster> list = new ArrayList<Parcluster>();
		list.add(leaves.get(0)); // leaves
		leaves.get(0).setVisited(true);
		for (int i = 0; i < list.size(); i++) {
			for (Parcluster n : list.get(i).neighbours()) {
				if (!n.visited()) {
					n.setVisited(true);
					list.add(n);
				}
			}
		}
		resetVisited();
		return list.size();
	}

	public int width() {
		return findLargestClusterSize();
	}

	/**
	 * Same walk as countClusters, keeping the largest Parcluster width.
	 */
	private int findLargestClusterSize() {
		int max = 0;
		List<Parcluster> list = new ArrayList<Parcluster>();
		list.add(leaves.get(0)); // leaves
		leaves.get(0).setVisited(true);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).width() > max) {
				max = list.get(i).width();
			}
			for (Parcluster n : list.get(i).neighbours()) {
				if (!n.visited()) {
					n.setVisited(true);
					list.add(n);
				}
			}
		}
		resetVisited();
		return max;
	}

	public int alpha() {
		return this.alpha;
	}

	/**
	 * Must be called before addAlphaT, calculateBetaT or unrollFOJT, which read inClique.
	 */
	public void setInClique(Parfactor in) {
		this.inClique = getCluster(in);
	}

	public void setOutClique(Parfactor out) {
		this.outClique = getCluster(out);
	}

	/**
	 * outClique must be set through setOutClique first.
	 */
	public Message calculateAlphaT(Parfactor out) {
		return this.outClique.calculateAlphaT(out);
	}

	public void addAlphaT(Message alphaT) {
		this.inClique.addMessageToLocalModel(alphaT);
	}

	public void printFODT(PrintStream out) {
		this.dtree.getRoot().print(out, "", false);
	}

	public Message calculateBetaT(Parfactor in, Message alphaT) {
		return this.inClique.calculateBetaT(in, alphaT);
	}

	public void addBetaT(Message betaT) {
		this.outClique.addMessageToLocalModel(betaT);
	}

	/**
	 * Appends slices 2 to time to this tree by copying every cluster of temporal. A term name
	 * containing 1 is renamed to t-1, and otherwise one containing 2 is renamed to t. The copy
	 * holding all the current in terms is linked to this tree's cluster holding the previous
	 * slice's out terms. For example, at t=3 the names 1 and 2 become 2 and 3.
	 */
	public void unrollFOJT(FOJT temporal, Model m, int time) {

		Set<Term> in = new HashSet<>(temporal.inClique.dimTerms());
		Set<Term> out1 = new HashSet<>(this.outClique.dimTerms());
		Set<Term> out2 = new HashSet<>(temporal.outClique.dimTerms());
		Set<Term> outa = out1;
		Set<Term> outb = new HashSet<>(out2);

		for (int t = 2; t <= time; t++) {
			List<Parcluster> list = new ArrayList<Parcluster>();
			List<Parcluster> list2 = new ArrayList<Parcluster>();
			temporal.resetVisited();
			List<Parcluster> newLeaves = new ArrayList<Parcluster>();
			list.add(temporal.leaves.get(0)); // leaves
			list.get(0).setVisited(true);
			// Breadth-first walk over temporal; the copy of list[i] goes to list2[i], and the
			// wiring loop below relies on this shared index.
			for (int i = 0; i < list.size(); i++) {

				Set<Parfactor> pfs = new HashSet<Parfactor>();
				// Ends up holding the cluster terms that none of its parfactors cover; they are
				// renamed and added separately.
				Set<Term> dimTermsDiff = new HashSet<>(list.get(i).dimTerms());
				for (Parfactor pf : list.get(i).getParclusterModel()) {

					List<Term> dimTerms = new ArrayList<Term>();

					dimTermsDiff.removeAll(pf.dimTerms());
					for (Term term : pf.dimTerms()) {
						Term newTerm = null;

						String name = m.getTermName(term);
						// The 1 test comes first, so a name containing both digits gets only the
						// t-1 rename.
						if (name.contains("1")) {
							newTerm = m.renameTerm(term, "1", Integer.toString(t-1));
						} else if (name.contains("2")) {
							newTerm = m.renameTerm(term, "2", Integer.toString(t));
						}
						dimTerms.add(newTerm);
					}
					Parfactor newParfactor = pf.copyWithNewDimTerms(dimTerms);
					newParfactor.setfConstraint(pf.getfConstraint());
					pfs.add(newParfactor);
				}

				Parcluster par = new Parcluster(pfs);

				if (dimTermsDiff.size() != 0) {
					List<Term> dimTerms = new ArrayList<Term>();
					for (Term term : dimTermsDiff) {
						Term newTerm = null;

						String name = m.getTermName(term);
						if (name.contains("1")) {
							newTerm = m.renameTerm(term, "1", Integer.toString(t-1));
						} else if (name.contains("2")) {
							newTerm = m.renameTerm(term, "2", Integer.toString(t));
						}
						dimTerms.add(newTerm);

					}
					par.addDimTerms(dimTerms);

					// Carries over logical variables of the original cluster that the copied
					// parfactors do not bring along.
					Set<LogicalVar> lvold = new HashSet<LogicalVar>(list.get(i).logicalVars());
					Set<LogicalVar> lvnew = new HashSet<LogicalVar>(par.logicalVars());
					lvold.removeAll(lvnew);

					par.addLogVars(lvold);
				}

				list2.add(par);
				for (Parcluster n : list.get(i).neighbours()) {
					if (!n.visited()) {
						n.setVisited(true);
						list.add(n);
					}
				}
			}

			for (int i = 0; i < list.size(); i++) {

				list2.get(i).setVisited(false);
				list.get(i).setVisited(false);
				for (Parcluster n : list.get(i).neighbours()) {

					// Maps each original neighbour to the index of its copy, which reproduces
					// temporal's structure in the slice.
					int index = list.indexOf(n);
					list2.get(i).addNeighbour(list2.get(index));

				}

				if (list2.get(i).containsQueryAllTerm(in)) {
					// This joins slice t to the previous slice; outa holds the out terms of slice
					// t-1 (this tree's own at t=2).
					this.getCluster(outa).addNeighbour(list2.get(i));
				}

				// A copy with one neighbour is a leaf, unless it holds the out terms that the next
				// slice will attach to. On the last slice no further link comes, so it stays a
				// leaf.
				if (list2.get(i).neighbours().size() == 1) {
					if (!list2.get(i).containsQueryAllTerm(outb)) {
						newLeaves.add(list2.get(i));
					} else if (t == time) {
						newLeaves.add(list2.get(i));
					}
				}

			}

			Set<Term> tmp = new HashSet<>();
			for (Term term : in) {
				// Shifting t before t-1 renames each term once. At t=2, 2 becomes 3 and then 1
				// becomes 2; the reverse order would turn 1 into 3.
				term = m.renameTerm(term, Integer.toString(t), Integer.toString(t+1));
				term = m.renameTerm(term, Integer.toString(t-1), Integer.toString(t));
				tmp.add(term);
			}
			in = new HashSet<Term>(tmp);

			tmp = new HashSet<>();
			// outa becomes the out terms of slice t, so the next iteration attaches slice t+1
			// there.
			for (Term term : out2) {
				if (m.getTermName(term).contains("2")) {
					term = m.renameTerm(term, "2", Integer.toString(t));
				} else {
					term = m.renameTerm(term, "1", Integer.toString(t-1));
				}
				tmp.add(term);
			}
			outa = new HashSet<Term>(tmp);

			// outb tracks the out terms of slice t+1, so that copies holding them are not taken as
			// leaves.
			if (t < time) {
				tmp = new HashSet<>();
				for (Term term : out2) {
					if (m.getTermName(term).contains("2")) {
						term = m.renameTerm(term, "2", Integer.toString(t+1));
					} else {
						term = m.renameTerm(term, "1", Integer.toString(t));
					}
					tmp.add(term);
				}
				outb = new HashSet<Term>(tmp);
			}

			// New leaves are added after each slice, so the getCluster search of the next
			// iteration can reach that slice.
			this.leaves.addAll(newLeaves);
		}
		// The first slice's out cluster now links to slice 2, so it is no longer a leaf, unless
		// slice 2 is its only neighbour.
		if (this.outClique.neighbours().size() > 1)
			this.leaves.remove(this.outClique);
		// Clears flags from the first leaf; the copy walk has already reset the flags of
		// temporal's clusters and of the new copies.
		this.resetVisited();
	}

}
