/*
 * The listener accepts only events of category "Deployer" with ID 16. A snippet file is parsed
 * once with SAX into DeployerHandler results, and their handler classes run one by one in the
 * order the results list holds them. When a handler is DMPersistable and reports itself
 * persistent, its realm's cache is written out through DMCachePersister. Once all envelopes have
 * run, the events the handlers collected are printed together; an old-style file returns early,
 * before that report.
 */
package com.hp.nis.idm.agent.deployer;

import com.hp.jcore.eventserver.LocalEventListener;
import com.hp.jcore.eventserver.SEvent;
import com.hp.nis.idm.agent.dcmgr.AccessRequestRunner;
import com.hp.nis.idm.agent.dcmgr.DMCache;
import com.hp.nis.idm.agent.deployer.handlers.DMCachePersister;
import com.hp.nis.idm.agent.deployer.handlers.DMPersistable;
import com.hp.nis.idm.agent.deployer.handlers.DeployerHandler;
import com.hp.nis.idm.agent.deployer.handlers.DeployerXMLHandler;
import com.hp.nis.idm.agent.deployer.handlers.MonolithicDeployHandler;
import com.hp.nis.idm.common.IDMEventManager;
import com.hp.nis.idm.common.NewConfigAvailableInfo;

import java.io.File;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

/**
 * Takes each new config file: an old-style file goes to the monolithic handler, any other is split
 * into its envelopes and each envelope runs through its handler class.
 */
public class DeployerAgentNewConfigListener extends LocalEventListener {
	private MonolithicDeployHandler m_monolithic;

	public DeployerAgentNewConfigListener(MonolithicDeployHandler monolithic) {
		m_monolithic = monolithic;
	}

	public void processEvent(SEvent event) {
		// Any other event is dropped silently; the ID is compared as a long.
		if (!event.getCategory().equalsIgnoreCase("Deployer") || event.getID() != 16L)
			return;
		String filename = ((NewConfigAvailableInfo) event.getPayload()).getFilename();
		if (DeployerHandler.IsOldDeployerFile(filename)) {
			m_monolithic.processEvent(event);
			return;
		}
		// A new handler for each file, so its results list holds only this file's envelopes.
		DeployerHandler deployer = new DeployerHandler(new Hashtable());
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.newSAXParser().parse(new File(filename), deployer);
		} catch (Exception e) {
			DeployerAgentClientComponent.safeTrace(1, "Could not read " + filename + ": " + e);
		}
		for (Object next : deployer.getResults()) {
			DeployerHandler.XMLResult result = (DeployerHandler.XMLResult) next;
			try {
				// The class must be a DeployerXMLHandler with an accessible no-argument
				// constructor; if it is not, the exception is caught below and the next envelope
				// still runs.
				DeployerXMLHandler handler = (DeployerXMLHandler) Class.forName(result.getHandlerClass())
						.getDeclaredConstructor().newInstance();
				handler.init(result.getData());
				handler.performAction();
				// The timer stops only after performAction returns, so the traced time covers the
				// handler's work but not the persisting below.
				result.stopProcessingTimer();
				DeployerAgentClientComponent.getTracer().trace1(result.getHandlerClass() + " took "
						+ result.getProcessingTime() + " ms");
				if (handler instanceof DMPersistable && ((DMPersistable) handler).isPersistent()) {
					String realm = ((DMPersistable) handler).getRealm();
					// A handler with no realm, or a realm with no cache, has nothing persisted.
					DMCache cache = realm == null ? null : AccessRequestRunner.getCacheForRealm(realm);
					if (cache != null)
						new DMCachePersister(cache).persist();
				}
			} catch (Exception e) {
				DeployerAgentClientComponent.safeTrace(1, "Could not run " + result.getHandlerClass() + ": " + e);
			}
		}
		// Prints and clears what the handlers added, so the next file starts with no events.
		IDMEventManager.reportSummarizedEvents();
	}

	/**
	 * Removes the realm's cache.
	 */
	public static void removeRealm(String realm, boolean isDefault) {
		// Afterwards the cache's Dbid no longer resolves to a key, so lookups by that Dbid return
		// null.
		DMCache.m_realms2caches.remove(realm);
		// The default flag changes only the trace text.
		DeployerAgentClientComponent.getTracer().trace1("Removed realm " + realm
				+ (isDefault ? ", the default realm" : ""));
	}
}
