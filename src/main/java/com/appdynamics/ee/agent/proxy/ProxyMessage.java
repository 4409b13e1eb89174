package com.appdynamics.ee.agent.proxy;

/**
 * A reply waiting to be sent on a node's request socket: the identity of the peer that asked
 * and the serialized reply.
 */
class ProxyMessage
{
    final byte[] identity;
    final byte[] payload;

    ProxyMessage(byte[] identity, byte[] payload)
    {
        this.identity = identity;
        this.payload = payload;
    }
}
