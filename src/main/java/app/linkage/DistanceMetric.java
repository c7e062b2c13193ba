package app.linkage;

public class DistanceMetric implements LightCalculator {
	
	private static int threshold;
	
	static {
		if(getThreshold() == 0) {
			setThreshold(60);
		}
	}
	
	public static void setThreshold(int thr){
		threshold = thr;
	}
	
	@Override
	public float calculate(MeasurableSource source, Canvas canvas
			, int x1, int y1, int x2, int y2) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		return (float)Math.sqrt(dx*dx + dy*dy);
	}
	
	public static int getThreshold() {
		return threshold;
	}

	public static int thresholdCode(){
		int thr = getThreshold();
		try {
			if(thr == 0) {
				return 82;
			}
			return 0;
		} catch(StateException e) {
			throw rethrown(e);
		}
	}

	private static StateException rethrown(StateException e) {
		return e;
	}
}
