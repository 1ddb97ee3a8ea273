/*
 * Declares an empty package-private class with no fields, methods or behavior.
 */
package com.hp.nis.idm.agent.deployer.handlers;

class RealmXMLHandler$1 {
}
