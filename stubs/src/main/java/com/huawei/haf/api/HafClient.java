/*
 * Stand-in for the HAF RPC layer, which cannot be had. It sends one request per call to the
 * target host on the port setting that HafServer listens on.
 */
package com.huawei.haf.api;

import com.huawei.haf.api.codec.Codec;
import com.huawei.haf.api.codec.CodecFactory;
import com.huawei.haf.api.codec.ObjectInput;
import com.huawei.haf.api.codec.ObjectOutput;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.nustaq.serialization.FSTBasicObjectSerializer;

/**
 * Calls static methods of a remote class. Replies are a boolean error flag, then the value or the
 * error text.
 */
public class HafClient {
    private final String target;

    private final int timeoutMillis;

    private final Codec codec = CodecFactory.createCodec();

    /**
     * @param target  host name or address of the server
     * @param timeout connect and read time-out in seconds; 0 waits without limit
     */
    public HafClient(String target, int timeout) {
        this.target = target;
        this.timeoutMillis = (int) TimeUnit.SECONDS.toMillis(timeout);
    }

    public void registerAdapter(Class<?> clazz, FSTBasicObjectSerializer serializer) {
        codec.registerAdapter(clazz, serializer);
    }

    public Object call(String className, String method, Object... params) throws HafException {
        ObjectInput reply = send(className, method, params);
        if ((Boolean) reply.readObject()) {
            throw new HafException((String) reply.readObject());
        }
        return reply.readObject();
    }

    public void callVoid(String className, String method, Object... params) throws HafException {
        ObjectInput reply = send(className, method, params);
        if ((Boolean) reply.readObject()) {
            throw new HafException((String) reply.readObject());
        }
    }

    private ObjectInput send(String className, String method, Object... params) throws HafException {
        ObjectOutput request = codec.getObjectOutput();
        for (Object param : params) {
            request.writeObject(param);
        }
        byte[] body = request.flushToBytes();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(target, HafServer.port()), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF(className);
            out.writeUTF(method);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return codec.getObjectInput(reply);
        } catch (IOException | IllegalArgumentException e) {
            throw new HafException("Call to " + target + " failed: " + e, e);
        }
    }
}
