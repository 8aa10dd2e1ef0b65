/*
 * Keeps ContentQueueModel items in one list shared by all methods. Every method is synchronized on
 * the instance, and most also lock the list. Items leave from the same end they were added to, so
 * dequeue and peek return the most recently enqueued item first, and both return null when the
 * list is empty.
 */
package com.beldavio.sound.util;

import com.beldavio.sound.data.model.ContentQueueModel;

import java.util.ArrayList;
import java.util.List;

public class ContentQueue {
    private final List<ContentQueueModel> fringe = new ArrayList<>();

    public synchronized void enqueue(ContentQueueModel model) {
        synchronized (fringe) {
            fringe.add(model);
        }
    }

    public synchronized void clear() {
        fringe.clear();
    }

    public synchronized ContentQueueModel dequeue() {
        synchronized (fringe) {
            if (fringe.isEmpty()) {
                return null;
            }
            // Removing the last element of an ArrayList shifts nothing. For example, after
            // enqueueing A then B, dequeue returns B.
            return fringe.remove(fringe.size() - 1);
        }
    }

    public synchronized boolean isEmpty() {
        synchronized (fringe) {
            return fringe.size() == 0;
        }
    }

    public synchronized ContentQueueModel peek() {
        synchronized (fringe) {
            if (fringe.isEmpty()) {
                return null;
            }

            return fringe.get(fringe.size() - 1);
        }
    }

    public synchronized int size() {
        synchronized (fringe) {
            return fringe.size();
        }
    }
}
