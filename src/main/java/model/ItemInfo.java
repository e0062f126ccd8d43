package model;

/**
 * Plain data holder; callers set the public fields directly.
 */
public final class ItemInfo {
	//数量
	public int count;
	//标题
	public String title;
	//文字内容
	public String text;
	
}
