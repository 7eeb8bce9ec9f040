package app.map.cluster;

import c.g.c.a.f.b_2;

import com.google.android.gms.maps.model.LatLng;

/**
 * Map中点元素
 * 
 * @param <E>
 */
public class MapClusterItem<E> implements b_2
{
	/**
	 * Position returned by d(). It is set once in the constructor and never changed afterwards.
	 */
	private LatLng position;
	
	private E userInfo;
	
	/**
	 * @param position 位置
	 * @param userInfo 需要快速访问的业务相关
	 */
	public MapClusterItem(LatLng position, E userInfo)
	{
		this.position = position;
		this.userInfo = userInfo;
	}
	
	/**
	 * Both a() and getTitle() return null for every item.
	 */
	@Override
	public String a() {
		return null;
	}
	
	public E getUserInfo()
	{
		return userInfo;
	}
	
	@Override
	public LatLng d()
	{
		return position;
	}
	
	@Override
	public String getTitle()
	{
		return null;
	}
	
	public String toString() 
	{
		return "position: " + position + ", userInfo: " + userInfo;
	}
}
