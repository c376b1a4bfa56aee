/*
 * Holds an integer priority, plus weight and score fields that start at zero. Entries are ordered
 * by priority alone, so sorting puts them in ascending priority.
 */
package com.norsavia.internal2;

public class PriorityEntry implements Comparable {
    private int priority;
    float weight;
    float score;

    PriorityEntry(int priority) {
        this.priority = priority;
        this.weight = 0.0f;
        this.score = 0.0f;
    }

    /**
     * Uses explicit comparisons rather than subtraction, so extreme priorities cannot overflow.
     */
    public int compareByPriority(PriorityEntry other) {
        if (this.priority > other.priority) {
            return 1;
        } else if (this.priority < other.priority) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public int compareTo(Object subject) {
        // The cast throws ClassCastException for anything that is not a PriorityEntry.
        return compareByPriority((PriorityEntry)subject);
    }

    public static float getScore(PriorityEntry item) {
        return item.score;
    }

    public static int getPriority(PriorityEntry item) {
        return item.priority;
    }
}
