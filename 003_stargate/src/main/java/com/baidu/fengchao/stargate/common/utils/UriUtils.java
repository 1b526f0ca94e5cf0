package com.baidu.fengchao.stargate.common.utils;

import com.baidu.fengchao.stargate.common.URI;

/**
 * URI helpers.
 */
public class UriUtils {

    /**
     * The provider's address with the directory's (consumer's) parameters laid over the
     * provider's: where both set a key the consumer's value wins.
     */
    public static URI mergeUri(URI provider, URI directory) {
        if (directory == null) {
            return provider;
        }
        return provider.addParameters(directory.getParameters());
    }
}
