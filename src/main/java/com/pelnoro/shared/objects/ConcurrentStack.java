/*
 * Lock-free stack that links immutable-item nodes and swings the top reference with
 * compare-and-set, retrying when another thread wins. The count sits beside the links and is
 * updated after each successful swap.
 */
package com.pelnoro.shared.objects;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class ConcurrentStack<T> {
    private AtomicReference<Node<T>> top = new AtomicReference<Node<T>>();
    private AtomicInteger count = new AtomicInteger();

    public ArrayList<T> getAll() {
        ArrayList<T> list = new ArrayList<T>();
        // Snapshots the top once and walks down the links, so the list is newest first.
        for (Node<T> t = top.get(); t != null; t = t.next) list.add(t.item);
        return list;
    }

    public void push(T item) {
        Node<T> newHead = new Node<T>(item);
        Node<T> oldHead;
        do {
            oldHead = top.get();
            // next must be set before the swap publishes the node, and it is re-set on each retry
            // to the head that was just read.
            newHead.next = oldHead;
        } while (!top.compareAndSet(oldHead, newHead));
        count.incrementAndGet();
    }

    public T pop() {
        Node<T> oldHead;
        Node<T> newHead;
        do {
            oldHead = top.get();
            // An empty stack returns null, which is indistinguishable from a pushed null item.
            if (oldHead == null) return null;
            newHead = oldHead.next;
        } while (!top.compareAndSet(oldHead, newHead));
        count.decrementAndGet();
        return oldHead.item;
    }

    public int getCount() {
        // Updated separately from the links, so it can briefly lag the contents under concurrent
        // use.
        return count.get();
    }

    private static class Node<T> {
        public final T item;
        public Node<T> next;

        public Node(T item) {
            this.item = item;
        }
    }
}
