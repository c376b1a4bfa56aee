package com.dorrarex.components.firmware;

/**
 * Stand-in (stubs/) for the maker's firmware cloud check: its answer for one build, the verdict and
 * the incremental number of a newer build, or null when there is none.
 */
public final class Result {
    private final Verdict verdict;
    private final String updateIncrementalNumber;

    Result(Verdict verdict, String updateIncrementalNumber) {
        this.verdict = verdict;
        this.updateIncrementalNumber = updateIncrementalNumber;
    }

    public Verdict getVerdict() {
        return verdict;
    }

    public String getUpdateIncrementalNumber() {
        return updateIncrementalNumber;
    }
}
