package com.baidu.fengchao.ether.operations;

/**
 * One cache refresh step. operate() keys files by name, operateNodePath() by their node path.
 */
public interface Operation<T> {

    T operate() throws Throwable;

    T operateNodePath() throws Throwable;
}
