package edu.cmu.oli.question;

/**
 * <p>A scoring model provides a means by which a question is scored when multiple attempts or submissions
 * exist.  The following scoring models are supported:</p>
 *
 * <ul>
 * <li>FIRST: score equals the score of the first submission</li>
 * <li>AVERAGE: score equals the average score from the set of submissions</li>
 * <li>LAST: score equals the score of the last submission</li>
 * <li>MAXIMUM: score equals the maximum score from the set of submissions</li>
 * <li>MINIMUM: score equals the minimum score from the set of submissions</li>
 * </ul>
 *
 * <p>Note that each scoring model provides a function that converts a sequence of raw scores into a final
 * score.</p>
 *
 */
public enum ScoringModel {
	
	/**
	 * Returns the score of the first submission.
	 */
	FIRST {
		@Override
		public Integer apply(int[] scores) {
			// An empty array yields null rather than throwing. The same holds for every model.
			return (scores.length == 0) ? null : scores[0];
		}
	},
	
	/**
	 * Determines the average of all submission scores, and returns the rounded result.
	 */
	AVERAGE {
		@Override
		public Integer apply(int[] scores) {
			if (scores.length == 0) {
				return null;
			}
			
			// The total is accumulated in int, so it follows int overflow rules.
			int total = scores[0];
			
			for (int i = 1; i < scores.length; i++) {
				total += scores[i];
			}
			
			// The average is rounded with `Math.round`, which rounds halves toward positive
			// infinity. For example, [1, 2] averages 1.5 and gives 2, while [-1, -2] averages -1.5
			// and gives -1.
			return (int) Math.round(total / (double) scores.length);
		}
	},
	
	/**
	 * Returns the score of the last submission.
	 */
	LAST {
		@Override
		public Integer apply(int[] scores) {
			return (scores.length == 0) ? null : scores[scores.length - 1];
		}
	},
	
	/**
	 * Returns the maximum score from the set of submissions.
	 */
	MAXIMUM {
		@Override
		public Integer apply(int[] scores) {
			if (scores.length == 0) {
				return null;
			}
			
			// Seeding with the first element, rather than 0, keeps the result correct when every
			// score is negative.
			int max = scores[0];
			
			for (int i = 1; i < scores.length; i++) {
				if (scores[i] > max) {
					max = scores[i];
				}
			}
			
			return max;
		}
	},
	
	/**
	 * Returns the minimum score from the set of submissions.
	 */
	MINIMUM {
		@Override
		public Integer apply(int[] scores) {
			if (scores.length == 0) {
				return null;
			}
			
			int min = scores[0];
			
			for (int i = 1; i < scores.length; i++) {
				if (scores[i] < min) {
					min = scores[i];
				}
			}
			
			return min;
		}
	};
	
	
	
	
	/**
	 * Applies this scoring model to the specified sequence of scores.
	 *
	 * @param scores -the sequence from which to compute a final score; specify an empty array to return {@code null}
	 * @return the final score determined by this scoring model
	 */
	public abstract Integer apply(int[] scores);
	
}
