// Stand-in for the Kingdee Cosmic platform: the broadcast sharding of a scheduled job.
package kd.bos.schedule.api;

public class ShardingUtil {

	public static class BroadcastVO {
		private final int index;
		private final int total;

		public BroadcastVO(int index, int total) {
			this.index = index;
			this.total = total;
		}

		public int getIndex() {
			return index;
		}

		public int getTotal() {
			return total;
		}
	}
}
