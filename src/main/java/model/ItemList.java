/*
 * Pairs a public count with an initially empty Vector of items.
 */
package model;

import java.util.Vector;

public final class ItemList {
	//数量
	public int count;
	//清单
	public Vector items = new Vector(); 
	
}
