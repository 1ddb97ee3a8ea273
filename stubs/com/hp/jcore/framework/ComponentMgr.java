// Stand-in for the component framework's component manager: the agent only creates and keeps one.
package com.hp.jcore.framework;

public class ComponentMgr {
}
