package parse;

/** Modify the parse tree by removing redundant levels */
public class Optimizer {

	/** Optimize a query parse tree.
	 * Does this by removing nodes corresponding to choice grammar options, so only the
	 * choice made remains.
	 * @param n the node to optimize
	 */
	public static void optimizeQuery(ParseNode n) {
		if(n == null) return;
		switch(n.getRuleIndex()) {
		case -2: /* Error or rule missing */
		case -3:
			return;
		default:
		}
		/* Eliminate the level */
		if(n.getChildCount() != 1 || n.getParent() == null) {
			/* Keep the children- multiple optimizations */
			for(int i = 0; i < n.getChildCount(); i++) {
				optimizeQuery(n.get(i));
			}
			return;
		}
		/* Process this rule */
		switch(n.getRuleIndex()) {
		case 0:
		case 1:
		case 11:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			/* Don't keep the level- the child conveys all the
			 * necessary info */
			n.eliminateLevel();
			break;
		case 15:
			/* Make sure the level still chooses multiple options
			 * if it has to */
			switch(n.getProduction()) {
			case 1:
			case 2:
				/* This just selected one option */
				n.eliminateLevel();
				optimizeQuery(n.get(0));
				return;
			}
			break;
		default:
			/* Keep the level- it is providing needed info */
			break;
		}

		optimizeQuery(n.get(0));
	}
}
