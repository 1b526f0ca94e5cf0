/*
 * Runs a single remote call from the command line. It needs exactly three arguments and exits with
 * status 2 otherwise, then builds a CommonRequest from them. It takes the DRAPIMountAPI bean from
 * consumer.xml and prints what invoke returns. The finally block closes the Spring context even
 * when the call throws.
 */
package com.baidu.fengchao.example;

import com.baidu.fengchao.sun.base.BaseRequestOptions;
import com.baidu.fengchao.sun.base.BaseRequestUser;
import com.baidu.fengchao.tools.api.common.CommonRequest;
import com.baidu.fengchao.tools.api.common.DRAPIMountAPI;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Calls DRAPIMountAPI through stargate: arguments are the service name, the method name and the
 * parameter JSON; prints the response.
 */
public class ConsumerMain {

    public static void main(String[] args) {
        if (args.length != 3) {
            System.err.println("usage: ConsumerMain <service> <method> <parameter JSON>");
            System.exit(2);
        }
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("consumer.xml");
        try {
            CommonRequest request = new CommonRequest();
            request.setServiceName(args[0]);
            request.setMethodName(args[1]);
            request.setParameterJSON(args[2]);
            DRAPIMountAPI api = context.getBean(DRAPIMountAPI.class);
            // The call is made for a fixed BaseRequestUser(1, 1) with default options.
            System.out.println(api.invoke(new BaseRequestUser(1, 1), request, new BaseRequestOptions()));
        } finally {
            context.close();
        }
    }
}
