/*
 * Tracks one merge task, identified by a number, across the org references added to it. Each
 * addRef creates an ExecuteOrgNode holding an id, a parent task, child tasks and a volatile status
 * byte whose values the methods name: untouched 0, waiting 1, running 2, locked 10, finished 99,
 * exception -1. The task-level queries fold those statuses together: finished means every
 * reference finished, and locked means any reference is locked. isEntry also changes state, moving
 * every reference to waiting. Level only rises and drives compareTo, so higher levels sort first.
 */
package kd.fi.bcm.business.allinone.model;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class MergeControlTaskNode implements Comparable {

	private String number;
	private ExecuteOrgNode[] ref;
	/**
	 * Starts at 1 and only grows through setLevel.
	 */
	private byte level = 1;

	public MergeControlTaskNode(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public byte getLevel() {
		return level;
	}

	public void setLevel(byte level) {
		// Keeps the maximum seen: at level 3, setLevel(2) leaves 3 while setLevel(5) raises it to
		// 5.
		if (this.level < level) {
			this.level = level;
		}
	}

	/**
	 * Grows the array by one and copies the old entries each time, so references keep their
	 * insertion order.
	 */
	public void addRef(long id, MergeControlTaskNode parentNode, MergeControlTaskNode[] childs) {
		ExecuteOrgNode refNode = new ExecuteOrgNode(id, parentNode, childs);
		if (ref == null) {
			ref = new ExecuteOrgNode[] { refNode };
		}
		else {
			ExecuteOrgNode[] dest = new ExecuteOrgNode[ref.length + 1];
			System.arraycopy(ref, 0, dest, 0, ref.length);
			dest[ref.length] = refNode;
			ref = dest;
		}
	}

	/**
	 * Needs at least one addRef call, since ref is null until then. References without children
	 * are skipped, so a task whose references have no children counts as finished with its
	 * children.
	 */
	public boolean isFinishWithChilds() {
		boolean flag = true;
		for (ExecuteOrgNode refNode : getRef()) {
			if (refNode.getChilds() == null) {
				continue;
			}
			for (MergeControlTaskNode child : refNode.getChilds()) {
				if (!child.isFinish()) {
					flag = false;
				}
			}
		}
		return flag;
	}

	/**
	 * Returns true only when every reference is locked or untouched, then moves every reference to
	 * waiting whatever the result. A second call therefore returns false, because waiting is
	 * neither of those states.
	 */
	public boolean isEntry() {
		boolean flag = true;
		for (ExecuteOrgNode refNode : getRef()) {
			if (refNode.isLock() || refNode.isNoDeal()) {
			}
			else {
				flag = false;
			}
		}
		for (ExecuteOrgNode refNode : getRef()) {
			refNode.waiting();
		}
		return flag;
	}

	/**
	 * Every reference must be in the finished state; a single waiting or failed reference makes
	 * this false.
	 */
	public boolean isFinish() {
		boolean flag = true;
		for (ExecuteOrgNode refNode : ref) {
			if (!refNode.isSuc()) {
				flag = false;
			}
		}
		return flag;
	}

	public boolean isLock() {
		boolean isLock = false;
		for (ExecuteOrgNode refNode : ref) {
			if (refNode.isLock()) {
				isLock = true;
				break;
			}
		}
		return isLock;
	}

	public void lock() {
		for (ExecuteOrgNode refNode : ref) {
			refNode.lock();
		}
	}

	public ExecuteOrgNode[] getRef() {
		return ref;
	}

	/**
	 * The order is reversed: against a node of level 3, a node of level 1 returns 1 and sorts
	 * after it. A non-node argument always returns -1.
	 */
	@Override
	public int compareTo(@NotNull Object o) {
		if (o instanceof MergeControlTaskNode) {
			byte newLevel = ((MergeControlTaskNode) o).getLevel();
			if (newLevel > level) {
				return 1;
			}
			else {
				if (newLevel == level) {
					return 0;
				}
				else {
					return -1;
				}
			}
		}
		else {
			return -1;
		}
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return super.equals(obj);
	}

	@Override
	public String toString() {
		return number + "->" + level;
	}

	public static class ExecuteOrgNode {
		private long id;
		private MergeControlTaskNode parentNode;

		private MergeControlTaskNode[] childs;

		/**
		 * volatile makes a status written by one thread visible to others; each check followed by
		 * a change is still two separate steps.
		 */
		private volatile byte status = 0;

		public ExecuteOrgNode(long id, MergeControlTaskNode parentNode, MergeControlTaskNode[] childs) {
			this.id = id;
			this.parentNode = parentNode;
			this.childs = childs;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public MergeControlTaskNode getParentNode() {
			return parentNode;
		}

		public void setParentNode(MergeControlTaskNode parentNode) {
			this.parentNode = parentNode;
		}

		public MergeControlTaskNode[] getChilds() {
			return childs;
		}

		public void setChilds(MergeControlTaskNode[] childs) {
			this.childs = childs;
		}

		public void finish() {
			this.status = 99;
		}

		public boolean isSuc() {
			return this.status == 99;
		}

		public boolean isLock() {
			return this.status == 10;
		}

		public void lock() {
			this.status = 10;
		}

		public void except() {
			this.status = -1;
		}

		public boolean isRunning() {
			return this.status == 2;
		}

		public void waiting() {
			this.status = 1;
		}

		public boolean isWaiting() {
			return this.status == 1;
		}

		public void startRunning() {
			this.status = 2;
		}

		public boolean isNoDeal() {
			return this.status == 0;
		}

		@Override
		public String toString() {
			return "RefNode{" + "id=" + id + ", parentNode=" + parentNode + ", childs=" + Arrays.toString(childs)
					+ ", status=" + status + '}';
		}
	}
}
