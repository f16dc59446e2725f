package fojt;

import blog.Term;

import common.Util;

import fove.GroundQuery;
import fove.LiftedVarElim;
import fove.Parfactor;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shafer-Shenoy message store of a parcluster: the local parfactors and one message per sender. A
 * second message from the same sender replaces the first.
 */
public class Propagation {

	protected Set<Parfactor> model = new LinkedHashSet<Parfactor>();
	protected Map<Parcluster, Message> msgs = new LinkedHashMap<Parcluster, Message>();

	/** Resets the local model and drops all received messages. */
	public void setModel(Collection<Parfactor> ps) {
		model.clear();
		msgs.clear();
		model.addAll(ps);
	}

	/** The local parfactors plus every received message. */
	public Set<Parfactor> getModel() {
		Set<Parfactor> fs = new LinkedHashSet<Parfactor>(model);
		fs.addAll(messages(null));
		return fs;
	}

	/**
	 * The message to rcvr: everything but the separator terms is eliminated from the local
	 * parfactors and the messages of the other neighbours.
	 */
	public Message calculate(Parcluster rcvr, Set<Term> separator) {
		Set<Parfactor> set = new LinkedHashSet<Parfactor>(model);
		set.addAll(messages(rcvr));
		LiftedVarElim.liftedElim(set, new GroundQuery(separator), separator, false, Util.verbose());
		return new Message(set);
	}

	/** Eliminates everything from the model and the messages except the separator terms. */
	public Message calculateInterfaceMessage(Set<Term> separator) {
		Set<Parfactor> set = getModel();
		LiftedVarElim.liftedElim(set, new GroundQuery(separator), separator, false, Util.verbose());
		return new Message(set);
	}

	public void receive(Parcluster sdr, Message msg) {
		msgs.put(sdr, msg);
	}

	/** The messages of every sender but rcvr. */
	protected Set<Parfactor> messages(Parcluster rcvr) {
		Set<Parfactor> ms = new LinkedHashSet<Parfactor>();
		for (Map.Entry<Parcluster, Message> m : msgs.entrySet())
			if (rcvr != m.getKey())
				ms.addAll(m.getValue().content());
		return ms;
	}

	public int msgCount() {
		return msgs.size();
	}

	public Set<Parcluster> senders() {
		return Collections.unmodifiableSet(msgs.keySet());
	}
}
