package com.ixledex.physics;

/**
 * Receives each hit of a ray or sweep test.
 */
public interface ITestResultCallback {

	/**
	 * The result object is reused for the next hit, so its values must be copied.
	 * @return the hit fraction up to which later hits are still reported (the closest so far keeps only nearer hits)
	 */
	float addResult(TestResult result);

}
