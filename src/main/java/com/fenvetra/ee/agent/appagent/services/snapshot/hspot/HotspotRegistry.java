package com.fenvetra.ee.agent.appagent.services.snapshot.hspot;

/** What keeps the hot methods of the agent and their transformation ids (the hotspot manager). */
public interface HotspotRegistry {
}
