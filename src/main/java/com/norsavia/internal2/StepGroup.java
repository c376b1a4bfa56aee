package com.norsavia.internal2;

/**
 * evaluate uses isAnyActive and isAllActive to choose between runAll and finishAll.
 */
public interface StepGroup {
	boolean isAnyActive();
	boolean isAllActive();
	
	void runAll(ScanRequest request);
	void finishAll(ScanRequest request);
}
