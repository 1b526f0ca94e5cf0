/*
 * Test service whose Impl answers with the name set on it, so a test can tell which provider
 * served a call. item prefixes the key with that name, items builds its list through item, and
 * fail throws the checked Failure so tests can see it cross a remote call.
 */
package com.baidu.fengchao.stargate.assembly;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Service of the assembly tests; each provider answers with its own name.
 */
public interface AssemblyEcho {

    String name();

    Item item(String key, int count);

    List<Item> items(int n);

    void fail(String message) throws Failure;

    class Item implements Serializable {
        public String key;
        public int count;
    }

    class Failure extends Exception {
        public Failure(String message) {
            super(message);
        }
    }

    class Impl implements AssemblyEcho {
        private String name;

        public void setName(String name) {
            this.name = name;
        }

        public String name() {
            return name;
        }

        public Item item(String key, int count) {
            Item item = new Item();
            item.key = name + ":" + key;
            item.count = count;
            return item;
        }

        public List<Item> items(int n) {
            List<Item> items = new ArrayList<Item>();
            for (int i = 0; i < n; i++) {
                // For n = 2 and name p1 this gives keys p1:k0 and p1:k1 with counts 0 and 1.
                items.add(item("k" + i, i));
            }
            return items;
        }

        public void fail(String message) throws Failure {
            throw new Failure(message);
        }
    }
}
