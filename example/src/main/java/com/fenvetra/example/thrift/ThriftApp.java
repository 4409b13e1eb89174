/*
 * Runs a hand-written Thrift "add" service in one JVM: a server thread hands each call to
 * AdderProcessor, which reads the argument struct and writes a reply, while AdderClient encodes
 * calls and decodes replies over one binary-protocol socket. The two sides agree only by
 * convention: arguments as I32 fields 1 and 2, the result as I32 field 0, and the reply echoing
 * the call's name and sequence id.
 */
package com.fenvetra.example.thrift;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TSocket;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Example application for the agent's Thrift jobs: a Thrift server on loopback (a {@link TSimpleServer} with an
 * "add" service) and a client that calls it over the binary protocol, once a round. Arguments: rounds, pause in ms.
 */
public class ThriftApp {

    public static void main(String[] args) throws Exception {
        int rounds = args.length > 0 ? Integer.parseInt(args[0]) : 5;
        long pause = args.length > 1 ? Long.parseLong(args[1]) : 200;
        // Binding to port 0 lets the OS pick a free loopback port, read back on the next line so
        // the client can reach it.
        TServerSocket serverSocket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        int port = serverSocket.getServerSocket().getLocalPort();
        TServer server = new TSimpleServer(new TServer.Args(serverSocket).processor(new AdderProcessor()));
        Thread serving = new Thread(server::serve, "thrift-server");
        // A daemon thread keeps a blocked serve() from holding the JVM open.
        serving.setDaemon(true);
        serving.start();
        // All rounds share this one connection, which the try closes before the server is stopped.
        try (TSocket socket = new TSocket(InetAddress.getLoopbackAddress().getHostAddress(), port)) {
            socket.open();
            AdderClient client = new AdderClient(new TBinaryProtocol(socket));
            for (int i = 1; i <= rounds; i++) {
                System.out.println("add(" + i + ", " + i + ") = " + client.add(i, i));
                Thread.sleep(pause);
            }
        }
        server.stop();
    }

    /** The server side of the "add" service: reads the call's two numbers and replies with their sum. */
    public static class AdderProcessor implements TProcessor {
        /**
         * For add(3, 3) the fields a=3 and b=3 are read, sum becomes 6, and the reply carries 6 in
         * field 0.
         */
        public void process(TProtocol in, TProtocol out) throws TException {
            TMessage call = in.readMessageBegin();
            int sum = 0;
            in.readStructBegin();
            // Every I32 field is added whatever its id, any other type is skipped, and reading
            // stops at the STOP marker.
            for (TField field = in.readFieldBegin(); field.type != TType.STOP; field = in.readFieldBegin()) {
                if (field.type == TType.I32) {
                    sum += in.readI32();
                } else {
                    TProtocolUtil.skip(in, field.type);
                }
                in.readFieldEnd();
            }
            in.readStructEnd();
            in.readMessageEnd();
            // The reply keeps the call's name and sequence id so it pairs with the client's call.
            out.writeMessageBegin(new TMessage(call.name, TMessageType.REPLY, call.seqid));
            out.writeStructBegin(new TStruct("add_result"));
            out.writeFieldBegin(new TField("success", TType.I32, (short) 0));
            out.writeI32(sum);
            out.writeFieldEnd();
            out.writeFieldStop();
            out.writeStructEnd();
            out.writeMessageEnd();
            // Flushing pushes the reply out of the transport's buffer.
            out.getTransport().flush();
        }
    }

    /** The client side of the "add" service. */
    public static class AdderClient extends TServiceClient {
        public AdderClient(TProtocol protocol) {
            super(protocol);
        }

        public int add(int a, int b) throws TException {
            // Pre-increment gives the first call sequence id 1; oprot_, iprot_ and seqid_ are
            // fields that TServiceClient holds.
            oprot_.writeMessageBegin(new TMessage("add", TMessageType.CALL, ++seqid_));
            oprot_.writeStructBegin(new TStruct("add_args"));
            oprot_.writeFieldBegin(new TField("a", TType.I32, (short) 1));
            oprot_.writeI32(a);
            oprot_.writeFieldEnd();
            oprot_.writeFieldBegin(new TField("b", TType.I32, (short) 2));
            oprot_.writeI32(b);
            oprot_.writeFieldEnd();
            oprot_.writeFieldStop();
            oprot_.writeStructEnd();
            oprot_.writeMessageEnd();
            // The call must leave the buffer before the blocking read of the reply.
            oprot_.getTransport().flush();
            iprot_.readMessageBegin();
            int result = 0;
            iprot_.readStructBegin();
            // Only an I32 field with id 0 is taken as the result; anything else is skipped, so a
            // reply without it returns 0.
            for (TField field = iprot_.readFieldBegin(); field.type != TType.STOP; field = iprot_.readFieldBegin()) {
                if (field.id == 0 && field.type == TType.I32) {
                    result = iprot_.readI32();
                } else {
                    TProtocolUtil.skip(iprot_, field.type);
                }
                iprot_.readFieldEnd();
            }
            iprot_.readStructEnd();
            iprot_.readMessageEnd();
            return result;
        }
    }
}
