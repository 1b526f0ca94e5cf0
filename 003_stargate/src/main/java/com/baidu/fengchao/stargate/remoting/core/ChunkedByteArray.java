/*
 * Splits a Netty buffer's readable bytes into copied chunks of at most a fixed size and hands them
 * out one at a time through Netty's ChunkedInput contract. All copying happens in the constructor,
 * so later reads never touch the source buffer.
 */
package com.baidu.fengchao.stargate.remoting.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.stream.ChunkedInput;

public class ChunkedByteArray implements ChunkedInput{
    
    /**
     * 默认的字节传输块大小是8K
     */
    static final int DEFAULT_CHUNK_SIZE = 8192;
    
    private final List<ChannelBuffer> channelBufList;
    private final Iterator<ChannelBuffer> chanelBufItor;

    
    public ChunkedByteArray(ChannelBuffer channelBuf){
        this(channelBuf, DEFAULT_CHUNK_SIZE);
    }
    public ChunkedByteArray(ChannelBuffer array, int chunkSize){
        if (array == null) {
            throw new NullPointerException("in");
        }

        if (chunkSize <= 0) {
            throw new IllegalArgumentException(
                    "chunkSize: " + chunkSize +
                    " (expected: a positive integer)");
        }
        
        // Copies start at the reader index, not at zero: 20000 readable bytes with the default
        // 8192 size yield chunks of 8192, 8192 and 3616, while zero readable bytes yield no
        // chunks, so isEndOfInput is true at once.
        int availableBytes = array.readableBytes();
        int offset = array.readerIndex();
        channelBufList = new ArrayList<ChannelBuffer>();
        while(availableBytes > 0){
            if (availableBytes > chunkSize) {
                channelBufList.add(array.copy(offset, chunkSize));
                offset += chunkSize;
                availableBytes -= chunkSize;
            }else{
                channelBufList.add(array.copy(offset, availableBytes));
                offset += availableBytes;
                availableBytes = 0;
            }
        }
        chanelBufItor = channelBufList.iterator();
        // The source is cleared after copying and is left with no readable bytes; the chunks are
        // independent copies.
        array.clear();
    }


    @Override
    public boolean hasNextChunk() throws Exception {
        return chanelBufItor.hasNext();
    }

    @Override
    public boolean isEndOfInput() throws Exception {
        return !hasNextChunk();
    }

    @Override
    public void close() throws Exception {
        channelBufList.clear();
    }

    @Override
    public Object nextChunk() throws Exception {
        if(!hasNextChunk()){
            return null;
        }
        ChannelBuffer buf = chanelBufItor.next();
        // Each chunk is dropped from the list once it is served, so the list does not keep it
        // alive after it is written.
        chanelBufItor.remove();
        return buf;
    }
    
    
    
}
