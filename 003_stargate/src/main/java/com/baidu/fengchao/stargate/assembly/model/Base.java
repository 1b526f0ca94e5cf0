package com.baidu.fengchao.stargate.assembly.model;

/**
 * 服务描述基类。所有的description model都需要实现该接口
 *
 */
public interface Base {

    /**
     * description 唯一标识
     * 
     * @return
     */
    String getId();

    /**
     * Pairs with getId, whose value the interface expects to be unique per description.
     */
    void setId(String id);

    /**
     * dump description 描述
     * 
     * @return
     */
    String dump();

}
