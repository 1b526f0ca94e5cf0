package com.baidu.fengchao.example;

import com.baidu.fengchao.tools.init.RPCServiceHandler;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the provider context (provider.xml), registers its @RPCService beans and serves until
 * the process is stopped.
 */
public class ProviderMain {

    public static void main(String[] args) throws InterruptedException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("provider.xml");
        context.registerShutdownHook();
        RPCServiceHandler.init(context);
        System.out.println("Provider started, press Ctrl+C to stop");
        Thread.currentThread().join();
    }
}
