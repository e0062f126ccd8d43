package util;

/**
 * Small helpers shared by the engine classes.
 */
public final class Util {

	//打印一行日志
	public static void log(String s) {
		System.out.println(s);
	}

	//休眠，被打断时直接返回
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}
}
