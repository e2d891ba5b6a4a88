// Stand-in for the Vungle Publisher SDK's AdConfig: only the incentivized flag.
package com.vungle.publisher;

public class AdConfig {
	private boolean incentivized = false;

	public void setIncentivized(boolean incentivized) {
		this.incentivized = incentivized;
	}
}
