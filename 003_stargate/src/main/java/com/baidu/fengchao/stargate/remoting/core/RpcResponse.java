/*
 * Carries the outcome of a call: the id of the request it answers, and a result or an exception.
 * The exception is Java-serialized into exceptionData when set, so the codec ships plain bytes,
 * and getException rebuilds it lazily on the receiving side; recreate then rethrows it or returns
 * the result.
 */
package com.baidu.fengchao.stargate.remoting.core;

import com.baidu.fengchao.stargate.common.Response;
import com.baidu.fengchao.stargate.remoting.exceptions.RpcExecutionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 一次远程调用的结果：返回值或异常
 */
public class RpcResponse implements Response {

    private String id;

    private Object result;

    /**
     * The exception travels as Java serialization writes it, so that its class, message and cause
     * reach the caller whatever the codec does with the JDK's own fields.
     */
    private byte[] exceptionData;

    /**
     * Transient cache of the exception: set directly by the sender, and filled from exceptionData
     * on the first getException after decoding.
     */
    private transient Throwable exception;

    /**
     * for the codec
     */
    RpcResponse() {
    }

    public RpcResponse(String id, Object result, Throwable exception) {
        this.id = id;
        this.result = result;
        setException(exception);
    }

    public String getId() {
        return id;
    }

    public Object getResult() {
        return result;
    }

    public boolean hasException() {
        return getException() != null;
    }

    public Throwable getException() {
        // Decoded only once; if reading fails, the substitute RpcExecutionException is cached and
        // returned from then on.
        if (exception == null && exceptionData != null) {
            exception = read(exceptionData);
        }
        return exception;
    }

    public void setException(Throwable e) {
        this.exception = e;
        this.exceptionData = e == null ? null : write(e);
    }

    /**
     * 有异常时抛出异常，否则返回结果
     */
    public Object recreate() throws Throwable {
        if (hasException()) {
            throw getException();
        }
        return result;
    }

    private static byte[] write(Throwable e) {
        try {
            return serialize(e);
        } catch (Exception ex) {
            // A part of e cannot be serialized: its text and stack still go back.
            RpcExecutionException copy = new RpcExecutionException(e.toString());
            copy.setStackTrace(e.getStackTrace());
            try {
                return serialize(copy);
            } catch (Exception never) {
                // If even the copy cannot be written, exceptionData stays null and the receiver
                // sees no exception.
                return null;
            }
        }
    }

    private static byte[] serialize(Throwable e) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(e);
        // close flushes the ObjectOutputStream's buffer, so it has to run before toByteArray.
        out.close();
        return bytes.toByteArray();
    }

    private static Throwable read(byte[] data) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return (Throwable) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // An unreadable payload, e.g. one whose class is missing on the receiver, becomes an
            // RpcExecutionException with the read error as its cause.
            return new RpcExecutionException("remote exception can not be read", e);
        }
    }

    public String toString() {
        return "RpcResponse[id=" + id + ", result=" + result + ", exception=" + getException() + "]";
    }
}
