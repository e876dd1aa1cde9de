/*
 * Stand-in for the HAF RPC layer, which cannot be had. It listens on TCP and serves each request
 * by calling the named class's static method name(byte[]) -> byte[].
 */
package com.huawei.haf.api;

import com.huawei.haf.api.codec.CodecFactory;
import com.huawei.haf.api.codec.ObjectOutput;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 * The RPC server. Its port is the system property {@value #PORT_PROPERTY} (default {@value #DEFAULT_PORT}),
 * the same setting {@link HafClient} connects to.
 */
public final class HafServer {
    public static final String PORT_PROPERTY = "haf.server.port";

    public static final int DEFAULT_PORT = 9530;

    private static ServerSocket serverSocket;

    private static CountDownLatch stopped;

    private HafServer() {
    }

    public static int port() {
        return Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT);
    }

    /**
     * Starts listening; a second call while running does nothing.
     */
    public static synchronized void start() throws HafException {
        if (serverSocket != null) {
            return;
        }
        try {
            serverSocket = new ServerSocket(port());
        } catch (IOException e) {
            throw new HafException("Cannot listen on port " + port() + ": " + e.getMessage(), e);
        }
        stopped = new CountDownLatch(1);
        ServerSocket listening = serverSocket;
        daemon(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    break;
                }
            }
        });
    }

    /**
     * Each request runs on a thread of its own, which ends with it.
     */
    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "haf-worker");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Blocks until {@link #stop()} is called.
     */
    public static void awaitTermination() throws InterruptedException {
        CountDownLatch latch;
        synchronized (HafServer.class) {
            latch = stopped;
        }
        if (latch != null) {
            latch.await();
        }
    }

    public static synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        serverSocket = null;
        stopped.countDown();
    }

    private static void serve(Socket socket) {
        try (Socket connection = socket;
                DataInputStream in = new DataInputStream(connection.getInputStream());
                DataOutputStream out = new DataOutputStream(connection.getOutputStream())) {
            String className = in.readUTF();
            String methodName = in.readUTF();
            byte[] request = new byte[in.readInt()];
            in.readFully(request);
            byte[] reply;
            try {
                reply = (byte[]) Class.forName(className).getMethod(methodName, byte[].class).invoke(null, request);
            } catch (InvocationTargetException e) {
                reply = errorReply(e.getCause());
            } catch (ReflectiveOperationException | RuntimeException e) {
                reply = errorReply(e);
            }
            out.writeInt(reply.length);
            out.write(reply);
            out.flush();
        } catch (IOException e) {
            // the client went away; nothing to answer
        }
    }

    private static byte[] errorReply(Throwable error) {
        ObjectOutput output = CodecFactory.createCodec().getObjectOutput();
        output.writeObject(true);
        output.writeObject(HafUtils.printException(error));
        return output.flushToBytes();
    }
}
