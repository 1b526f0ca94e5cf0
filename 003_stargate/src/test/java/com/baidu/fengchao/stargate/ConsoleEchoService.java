package com.baidu.fengchao.stargate;

/**
 * A provider for the filter, monitor and telnet console tests.
 */
public interface ConsoleEchoService {

    String echo(String text);

    int add(int a, int b);

    /** throws IllegalStateException with the given message */
    String fail(String message);

    class Impl implements ConsoleEchoService {
        public String echo(String text) {
            return "echo:" + text;
        }

        public int add(int a, int b) {
            return a + b;
        }

        public String fail(String message) {
            throw new IllegalStateException(message);
        }
    }
}
