/*
 * Stand-in for the SDF3 dataflow library's graph: a synchronous dataflow graph, checked with the
 * balance equations for consistency and by running one iteration for deadlock freedom.
 */
package model.app;

import java.util.Arrays;
import java.util.List;

public class SDFGraph {
	private int mActorCount;
	/** Each channel is {source actor, source rate, destination actor, destination rate, initial tokens}. */
	private List<int[]> mChannelList;

	public SDFGraph(int actorCount, List<int[]> channelList) {
		mActorCount = actorCount;
		mChannelList = channelList;
	}

	private static long gcd(long a, long b) {
		return b == 0 ? a : gcd(b, a % b);
	}

	/**
	 * The smallest positive firing counts for which every channel gets as many tokens as it
	 * loses, or null when there are none.
	 */
	private long[] getRepetitionVector() {
		// Each actor's count as a fraction of the first actor of its connected part; 0/0 is unknown.
		long[] numerator = new long[mActorCount];
		long[] denominator = new long[mActorCount];
		for (int start = 0; start < mActorCount; start++) {
			if (denominator[start] != 0) continue;
			numerator[start] = 1;
			denominator[start] = 1;
			boolean changed = true;
			while (changed) {
				changed = false;
				for (int[] channel : mChannelList) {
					// From the end whose count is known (0 the source, 2 the destination) to the other.
					int known = denominator[channel[0]] != 0 ? 0 : 2;
					int other = 2 - known;
					if (denominator[channel[known]] == 0 || denominator[channel[other]] != 0) continue;
					long num = numerator[channel[known]] * channel[known + 1];
					long den = denominator[channel[known]] * channel[other + 1];
					long divisor = gcd(num, den);
					numerator[channel[other]] = num / divisor;
					denominator[channel[other]] = den / divisor;
					changed = true;
				}
			}
		}
		long lcm = 1;
		for (long den : denominator) lcm = lcm / gcd(lcm, den) * den;
		long[] repetitionVector = new long[mActorCount];
		long divisor = 0;
		for (int i = 0; i < mActorCount; i++) {
			repetitionVector[i] = numerator[i] * (lcm / denominator[i]);
			divisor = gcd(divisor, repetitionVector[i]);
		}
		for (int i = 0; i < mActorCount; i++) repetitionVector[i] /= divisor;
		for (int[] channel : mChannelList) {
			if (repetitionVector[channel[0]] * channel[1] != repetitionVector[channel[2]] * channel[3]) return null;
		}
		return repetitionVector;
	}

	public boolean isConsistent() {
		return getRepetitionVector() != null;
	}

	/**
	 * Fires any actor whose every input channel holds its rate, until no actor may fire more than
	 * its repetition count; the graph is deadlock-free when all of them get there.
	 */
	public boolean isDeadlockFree() {
		long[] repetitionVector = getRepetitionVector();
		if (repetitionVector == null) return false;
		long[] tokens = new long[mChannelList.size()];
		for (int c = 0; c < tokens.length; c++) tokens[c] = mChannelList.get(c)[4];
		long[] fired = new long[mActorCount];
		boolean progress = true;
		while (progress) {
			progress = false;
			for (int actor = 0; actor < mActorCount; actor++) {
				boolean enabled = fired[actor] < repetitionVector[actor];
				for (int c = 0; c < tokens.length; c++) {
					int[] channel = mChannelList.get(c);
					if (channel[2] == actor && tokens[c] < channel[3]) enabled = false;
				}
				if (!enabled) continue;
				for (int c = 0; c < tokens.length; c++) {
					int[] channel = mChannelList.get(c);
					if (channel[2] == actor) tokens[c] -= channel[3];
					if (channel[0] == actor) tokens[c] += channel[1];
				}
				fired[actor]++;
				progress = true;
			}
		}
		return Arrays.equals(fired, repetitionVector);
	}
}
