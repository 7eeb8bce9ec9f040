package app.map.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * Map中点元素
 * 
 * @param <E>
 */
public class MapClusterItem<E> implements ClusterItem
{
	/**
	 * Position returned by getPosition(). It is set once in the constructor and never changed afterwards.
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
	 * Both getSnippet() and getTitle() return null for every item.
	 */
	@Override
	public String getSnippet() {
		return null;
	}
	
	public E getUserInfo()
	{
		return userInfo;
	}
	
	@Override
	public LatLng getPosition()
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
