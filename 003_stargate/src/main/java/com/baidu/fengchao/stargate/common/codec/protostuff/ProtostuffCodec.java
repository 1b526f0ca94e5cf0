package com.baidu.fengchao.stargate.common.codec.protostuff;

import com.baidu.fengchao.stargate.common.codec.Codec;

import io.protostuff.GraphIOUtil;
import io.protostuff.LinkedBuffer;
import io.protostuff.Schema;
import io.protostuff.runtime.DefaultIdStrategy;
import io.protostuff.runtime.IdStrategy;
import io.protostuff.runtime.RuntimeSchema;

/**
 * Codec "protostuff": the protostuff runtime schema of the class, in graph form so that shared and
 * cyclic references survive. Null elements of arrays and collections keep their place, so that a
 * null argument does not shift the others.
 */
public class ProtostuffCodec implements Codec {

    private static final IdStrategy STRATEGY = new DefaultIdStrategy(IdStrategy.DEFAULT_FLAGS
            | IdStrategy.PRESERVE_NULL_ELEMENTS);

    @Override
    public <T> T decode(Class<T> clazz, byte[] buffer) throws Exception {
        Schema<T> schema = RuntimeSchema.getSchema(clazz, STRATEGY);
        T message = schema.newMessage();
        GraphIOUtil.mergeFrom(buffer, message, schema);
        return message;
    }

    @Override
    public <T> byte[] encode(Class<T> clazz, T message) throws Exception {
        Schema<T> schema = RuntimeSchema.getSchema(clazz, STRATEGY);
        LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
        return GraphIOUtil.toByteArray(message, schema, buffer);
    }
}
