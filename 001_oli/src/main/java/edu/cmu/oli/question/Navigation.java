package edu.cmu.oli.question;

public enum Navigation {
	
	/**
	 * Specifies unrestricted navigation.
	 */
	OPEN {
		public boolean isAccessible(int chunk, NavigationState state) {
			return true;
		}
	},
	
    /**
	 * Specifies that during assessment taking students can 
	 * navigate to any page they have already seen and to
	 * the first page after the forward progress page.
	 */
	BACKWARD_ONLY {
		public boolean isAccessible(int chunk, NavigationState state) {
			// Chunks up to one past forward progress are open, e.g. progress 3 allows chunks 0
			// through 4.
			return chunk <= (state.getForwardProgress() + 1);
		}
	},
	
	/**
	 * Specifies fully-restricted navigation.
	 */
	CLOSED {
	    // After advancing with 'next' only the chunk following the
	    // forward progress chunk is accessible; otherwise the forward
	    // progress chunk itself is accessible as well.
		public boolean isAccessible(int chunk, NavigationState state) {
			// With progress 3, after 'next' only chunk 4 is open; otherwise chunks 3 and 4.
			int forwardProgress  = state.getForwardProgress();
			if (state.getAdvancedNext()) {
				return chunk == (forwardProgress + 1);
			} else {
				return (chunk == forwardProgress) || (chunk == (forwardProgress + 1));
			}
		}
	};
	
	public abstract boolean isAccessible(int chunk, NavigationState state);
	
}
