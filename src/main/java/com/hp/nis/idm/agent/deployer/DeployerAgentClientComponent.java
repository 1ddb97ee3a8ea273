package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.SEvent;
import com.hp.jcore.framework.ComponentMgr;
import com.hp.jcore.util.Tracer;
import com.hp.nis.idm.agent.deployer.handlers.MonolithicDeployHandler;
import com.hp.nis.idm.common.NewConfigAvailableInfo;

/**
 * The agent's start: each file named on the command line is announced as new config.
 */
public class DeployerAgentClientComponent {
	private static Tracer s_tracer = new Tracer();

	public static Tracer getTracer() {
		return s_tracer;
	}

	/**
	 * Traces the message without throwing, also for a null message.
	 */
	public static void safeTrace(int level, String message) {
		try {
			// String.valueOf turns a null message into the text "null".
			getTracer().trace1(String.valueOf(message));
		} catch (Exception e) {
			// tracing must never stop the agent
		}
	}

	/**
	 * The agent keeps running after the files: the monolithic worker waits for more.
	 */
	public static void main(String[] args) {
		ComponentMgr componentMgr = new ComponentMgr();
		MonolithicDeployHandler monolithic = new MonolithicDeployHandler(componentMgr);
		DeployerAgentNewConfigListener listener = new DeployerAgentNewConfigListener(monolithic);
		// Files are handled one after another, in command-line order.
		for (String filename : args) {
			// Category "Deployer" with ID 16 is the only pair the listener accepts. Any other pair
			// is ignored there.
			listener.processEvent(new SEvent("Deployer", 16, new NewConfigAvailableInfo(filename)));
		}
	}
}
