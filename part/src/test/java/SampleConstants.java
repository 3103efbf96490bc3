// Longs and doubles take two constant pool slots, for the remapper's tests.
public class SampleConstants {
	/**
	 * Each wide value takes two pool slots; name checks later entries still resolve.
	 */
	public static long ticks = 1234567890123L;
	public static double speed = 2.5e300;
	public static String name = "after the wide constants";
}
