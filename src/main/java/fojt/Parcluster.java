package fojt;

import blog.FuncAppTerm;
import blog.LogicalVar;
import blog.Term;

import common.Util;

import fove.GroundQuery;
import fove.LiftedVarElim;
import fove.Parfactor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A first-order junction tree node, the lifted twin of jt.Cluster: its terms, logical variables,
 * local parfactors, evidence, messages added from other time steps, and the separator shared with
 * each neighbour.
 */
public class Parcluster {
	private boolean visited;
	private Map<Parcluster, Set<Term>> neighbours = new LinkedHashMap<>();
	private Set<Parfactor> model = new LinkedHashSet<>();
	private Set<Term> dimTerms = new LinkedHashSet<>();
	private Set<LogicalVar> logicalVars = new LinkedHashSet<>();
	private Set<Parfactor> evidence = new LinkedHashSet<>();
	private Set<Parfactor> addedMessages = new LinkedHashSet<>();
	private Propagation arch;
	private Parcluster upLink; // the neighbour the inward message was sent to

	public Parcluster(Node n) {
		mergeWith(n);
	}

	public Parcluster(Set<Parfactor> pfs) {
		for (Parfactor p : pfs) {
			model.add(p);
			dimTerms.addAll(p.dimTerms());
			logicalVars.addAll(p.logicalVars());
		}
	}

	/** The separator is the set of terms both clusters hold, one instance on both sides. */
	protected void addNeighbour(Parcluster n) {
		Set<Term> separator = new LinkedHashSet<>(dimTerms);
		separator.retainAll(n.dimTerms);
		neighbours.put(n, separator);
		n.neighbours.put(this, separator);
	}

	protected void mergeWith(Node n) {
		dimTerms.addAll(n.cluster);
		logicalVars.addAll(n.logicalVars());
		if (n.parfactor != null) {
			model.add(n.parfactor);
		}
	}

	/**
	 * Architecture 0 is Shafer-Shenoy, any other maximises (MPE). Neighbours are marked visited as
	 * they are returned, so each is scheduled only once.
	 */
	protected Set<Parcluster> prepareProp(int archType) {
		arch = archType == 0 ? new Propagation() : new MPEProp();
		arch.setModel(getLocalModel());
		Set<Parcluster> unvisited = new LinkedHashSet<>();
		for (Parcluster c : neighbours.keySet()) {
			if (!c.visited) {
				c.visited = true;
				unvisited.add(c);
			}
		}
		return unvisited;
	}

	/**
	 * Inward: with messages from all neighbours but one, send to that one (upLink). Outward: with
	 * all messages, send to all but upLink.
	 */
	protected Set<Parcluster> pass() {
		if (arch.msgCount() == neighbours.size() - 1) {
			Set<Parcluster> senders = new LinkedHashSet<>(neighbours.keySet());
			senders.removeAll(arch.senders());
			upLink = senders.iterator().next();
			if (Util.verbose()) {
				System.out.println(this.toString() + " sending to " + upLink.toString());
			}
			upLink.arch.receive(this, arch.calculate(upLink, neighbours.get(upLink)));
			Set<Parcluster> cs = new LinkedHashSet<>();
			for (Parcluster c : neighbours.keySet()) {
				if (c.arch.msgCount() == c.neighbours.size() - 1 && !c.visited) {
					c.visited = true;
					cs.add(c);
				}
			}
			return cs;
		} else if (arch.msgCount() == neighbours.size()) {
			Set<Parcluster> rcvrs = new LinkedHashSet<>(neighbours.keySet());
			if (upLink != null) {
				rcvrs.remove(upLink);
			}
			for (Parcluster c : rcvrs) {
				if (Util.verbose()) {
					System.out.println(this.toString() + " sending to " + c.toString());
				}
				c.arch.receive(this, arch.calculate(c, neighbours.get(c)));
			}
			return rcvrs;
		}
		Util.fatalError("Sending to neighbour(s) requires to have received messages from all neighbours or all but one.\n "
				+ "Number of neighbours: " + neighbours.size() + " Number of neighbours with a message: " + arch.msgCount());
		return null;
	}

	/** Taken when the cluster's terms cover the evidence's terms. */
	protected boolean addEvidence(Parfactor ePf) {
		if (!containsQueryAllTerm(ePf.dimTerms())) {
			return false;
		}
		evidence.add(ePf);
		return true;
	}

	/**
	 * A term covers another of the same function that has, at each argument, the same constant,
	 * or any argument where the covering term has a logical variable.
	 */
	private static boolean covers(Term t, Term q) {
		if (!(t instanceof FuncAppTerm) || !(q instanceof FuncAppTerm)) {
			return t.equals(q);
		}
		FuncAppTerm ft = (FuncAppTerm) t, fq = (FuncAppTerm) q;
		if (!String.valueOf(ft.getFunction()).equals(String.valueOf(fq.getFunction()))
				|| ft.getArgs().length != fq.getArgs().length) {
			return false;
		}
		for (int i = 0; i < ft.getArgs().length; i++) {
			if (!(ft.getArgs()[i] instanceof LogicalVar) && !ft.getArgs()[i].equals(fq.getArgs()[i])) {
				return false;
			}
		}
		return true;
	}

	protected boolean containsQueryTerm(FuncAppTerm q) {
		for (Term t : dimTerms) {
			if (covers(t, q)) {
				return true;
			}
		}
		return false;
	}

	protected boolean containsQueryAllTerm(Collection<? extends Term> queryTerms) {
		for (Term q : queryTerms) {
			if (!(q instanceof FuncAppTerm) || !containsQueryTerm((FuncAppTerm) q)) {
				return false;
			}
		}
		return true;
	}

	protected boolean containsParfactor(Parfactor p) {
		return model.contains(p);
	}

	/** Own parfactors, evidence and added messages. */
	protected Set<Parfactor> getLocalModel() {
		Set<Parfactor> local = new LinkedHashSet<>(model);
		local.addAll(evidence);
		local.addAll(addedMessages);
		return local;
	}

	protected Set<Parfactor> getParclusterModel() {
		return model;
	}

	/** The messages received from the given neighbours. */
	protected Set<Parfactor> getMessages(Set<Parcluster> nbs) {
		Set<Parfactor> ms = new LinkedHashSet<>();
		for (Parcluster n : nbs) {
			ms.addAll(arch.msgs.get(n).content());
		}
		return ms;
	}

	/** Everything but the out parfactor's terms eliminated from the cluster and its messages. */
	protected Message calculateAlphaT(Parfactor out) {
		return arch.calculateInterfaceMessage(new LinkedHashSet<>(out.dimTerms()));
	}

	/** As calculateAlphaT for the in parfactor, leaving out the parfactors of alphaT. */
	protected Message calculateBetaT(Parfactor in, Message alphaT) {
		Set<Parfactor> set = arch.getModel();
		set.removeAll(alphaT.content());
		Set<Term> terms = new LinkedHashSet<>(in.dimTerms());
		LiftedVarElim.liftedElim(set, new GroundQuery(terms), terms, false, Util.verbose());
		return new Message(set);
	}

	protected void addMessageToLocalModel(Message m) {
		addedMessages.addAll(m.content());
	}

	protected void addDimTerms(List<Term> terms) {
		dimTerms.addAll(terms);
	}

	protected void addLogVars(Set<LogicalVar> lvs) {
		logicalVars.addAll(lvs);
	}

	/**
	 * Fusion: the message to a neighbour is OK when the separator keeps every logical variable of
	 * this cluster; a neighbour whose message is not OK is merged into this cluster. Returns the
	 * neighbours to visit next, marked visited.
	 */
	protected Set<Parcluster> isMsgOk(FOJT fojt, int alpha) {
		Set<Parcluster> next = new LinkedHashSet<>();
		for (Parcluster n : new ArrayList<>(neighbours.keySet())) {
			if (n.visited) {
				continue;
			}
			Set<LogicalVar> sepLvs = new LinkedHashSet<>();
			for (Term t : neighbours.get(n)) {
				for (Object o : t.getSubExprs()) {
					if (o instanceof LogicalVar) {
						sepLvs.add((LogicalVar) o);
					}
				}
			}
			if (sepLvs.containsAll(logicalVars)) {
				n.visited = true;
				next.add(n);
				continue;
			}
			boolean wasLeaf = neighbours.size() == 1;
			if (n.neighbours.size() == 1) {
				fojt.updateLeaves(n, null);
			}
			neighbours.remove(n);
			n.neighbours.remove(this);
			dimTerms.addAll(n.dimTerms);
			logicalVars.addAll(n.logicalVars);
			model.addAll(n.model);
			for (Parcluster m : n.neighbours.keySet()) {
				m.neighbours.remove(n);
				addNeighbour(m);
			}
			boolean isLeaf = neighbours.size() <= 1;
			if (wasLeaf != isLeaf) {
				fojt.updateLeaves(wasLeaf ? this : null, isLeaf ? this : null);
			}
			next.addAll(isMsgOk(fojt, alpha));
			break;
		}
		return next;
	}

	/** Clears evidence and added messages in every cluster, leaving them all visited. */
	protected void resetClusterSet() {
		visited = true;
		evidence.clear();
		addedMessages.clear();
		for (Parcluster c : neighbours.keySet()) {
			if (!c.visited) {
				c.resetClusterSet();
			}
		}
	}

	protected void resetVisited() {
		visited = false;
		for (Parcluster c : neighbours.keySet()) {
			if (c.visited) {
				c.resetVisited();
			}
		}
	}

	// accessors
	protected Set<Term> dimTerms() {
		return Collections.unmodifiableSet(dimTerms);
	}

	protected Set<LogicalVar> logicalVars() {
		return Collections.unmodifiableSet(logicalVars);
	}

	protected Set<Parcluster> neighbours() {
		return Collections.unmodifiableSet(neighbours.keySet());
	}

	protected int width() {
		return dimTerms.size();
	}

	protected boolean visited() {
		return visited;
	}

	protected void setVisited(boolean v) {
		visited = v;
	}

	// printing
	protected void print(PrintStream out, String pre) {
		visited = true;
		out.println(pre + this.toString());
		for (Parcluster c : neighbours.keySet()) {
			if (!c.visited) {
				c.print(out, pre + "\t");
			}
		}
	}

	protected void printPotential(PrintStream out) {
		visited = true;
		out.println(this.toString());
		if (arch == null) {
			for (Parfactor p : model) {
				p.print(out);
			}
			for (Parfactor e : evidence) {
				out.println("*");
				e.print(out);
			}
		} else {
			out.println("Propagation model");
			for (Parfactor p : arch.getModel()) {
				p.print(out);
			}
		}
		out.println("----------------------");
		for (Parcluster c : neighbours.keySet()) {
			if (!c.visited) {
				c.printPotential(out);
			}
		}
	}

	public String toString() {
		return dimTerms.toString() + " " + logicalVars.toString();
	}
}
