/*
 * EventQueue is a fixed ring of 8 encoded events, locked on the buffer so input callbacks and the
 * event loop can share it. When full, new events are discarded; when empty, dequeue returns 0.
 */
package com.dorrenix.minifc.miniawt;

public class EventQueue {
    private final long[] buffer;
    private int capacity;
    private int head;
    private int size;

    EventQueue() {
        capacity = 8;
        buffer = new long[capacity];
    }

    static long encodeEvent(int type, int subtype, int action) {
        // The action goes in the high 32 bits, the type in bits 16 to 31 and the subtype in the
        // low 16 bits. For example, type 2 with subtype 1 gives 0x20001 in the low word.
        return (long) action << 32 | type << 16 | subtype;
    }

    final void clear() {
        synchronized (buffer) {
            head = 0;
            size = 0;
            return;
        }
    }

    final void enqueue(long data) {
        synchronized (buffer) {
            // When the queue is full, the event is silently dropped, so a burst of more than 8
            // inputs between dequeues loses the newest ones.
            if (size < capacity) {
                int tail = (head + size) % capacity;
                buffer[tail] = data;
                size++;
            }
            return;
        }
    }

    final long dequeue() {
        synchronized (buffer) {
            if (size == 0) {
                // 0 is also what encodeEvent(0, 0, 0) produces, so the two cannot be told apart.
                return 0;
            } else {
                long data = buffer[head];
                head++;
                head %= capacity;
                size--;
                return data;
            }
        }
    }
}
