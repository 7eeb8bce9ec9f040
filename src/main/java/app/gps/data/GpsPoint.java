package app.gps.data;

/**
 * 描述某一时刻GPS数据点的查询结果
 */
public class GpsPoint implements Cloneable
{
	/** 对应GPS数据库中的记录序号 */
	private long recordId;
	
	/** 对应Android中电子罗盘的应该值 */
	private float bearing;
	
	/** 对应于电子地图中的经度 */
	private double longitude;
	
	/** 对应于电子地图中的纬度 */
	private double latitude;
	
	/** 对应记录时刻的时间戳 */
	private long time;
	
	/** 对应于GPS数据记录时的速度 */
	private float speed;
	
	/** 对应于出现该下标的视频文件名 */
	private String filename;
	
	/** 对应出现该下标的GPS数据名 */
	private String gpsFilename;

	/**
	 * 不带GPS数据文件
	 */
	public GpsPoint(long recordId, double longitude, double latitude, long time, float bearing, float speed, String filename) {
		// With this constructor, gpsFilename stays null.
		this(recordId, longitude, latitude, time, bearing, speed, filename, null);
	}
	
	/**
	 * 构造函数
	 * 
	 * @param longitude 经度
	 * @param latitude 纬度
	 * @param time 对应时间戳
	 * @param speed 速度
	 * @param filename 视频文件名
	 * @param gpsFilename 对应的GPS数据文件
	 */
	public GpsPoint(long recordId, double longitude, double latitude, long time, float bearing, float speed, String filename, String gpsFilename) 
	{
		this.longitude = longitude;
		this.latitude = latitude;
		this.time = time;
		this.bearing = bearing;
		this.recordId = recordId;
		this.speed = speed;
		this.filename = filename;
		this.gpsFilename = gpsFilename;
	}
	
	/**
	 * 将字符串反序列化成{@link GpsPoint}对象的函数
	 * @param serializedPoint 通过{@link GpsPoint#serialize(GpsPoint)}产生的字符串
	 */
	public static GpsPoint parse(String serializedPoint) {
		// Rules: null input gives null. Seven fields give a point without a GPS file name. Eight
		// fields, the last starting with "GPSFileName", also set the GPS file name. Any other
		// count above seven joins the remaining fields with commas as the file name, a last field
		// starting with "GPSFileName" setting the GPS file name instead. Fewer than seven fields
		// give null. Bad numbers throw NumberFormatException.
		if (serializedPoint == null) {
			return null;
		} else {
			GpsPoint gpsPoint = null;
			// split drops trailing empty strings. The comma that serialize writes at the end
			// therefore yields 8 fields, not 9.
			String[] param = serializedPoint.split(",");
			if (param.length == 7) {
				// The text "null", written for a missing file name, reads back as "" rather than
				// null.
				gpsPoint = new GpsPoint(
						Long.parseLong(param[0]), Double.parseDouble(param[1]),
						Double.parseDouble(param[2]), Long.parseLong(param[3]),
						Float.parseFloat(param[4]), Float.parseFloat(param[5]), param[6].equals("null") ? "" : param[6]);
			} else if (param.length == 8 && param[7].startsWith("GPSFileName")) {
				// The field "GPSFileNamenull" gives "". Otherwise only the prefix is removed.
				String gpsFilename = param[7].equals("GPSFileNamenull") ? "" : param[7].substring("GPSFileName".length());
				gpsPoint = new GpsPoint(
						Long.parseLong(param[0]), Double.parseDouble(param[1]),
						Double.parseDouble(param[2]), Long.parseLong(param[3]),
						Float.parseFloat(param[4]), Float.parseFloat(param[5]), param[6].equals("null") ? "" : param[6], gpsFilename);
			} else if (param.length > 7) {
				String filename = "";
				String gpsFilename = null;
				int end = param.length;
				if (param[end - 1].startsWith("GPSFileName")) {
					end--;
					gpsFilename = param[end].equals("GPSFileNamenull") ? "" : param[end].substring("GPSFileName".length());
				}
				// Fields from index 6 up to the GPS file name field are joined with commas,
				// restoring commas inside the name.
				for (int i = 6; i < end; i++) {
					filename += (i > 6 ? "," : "") + param[i];
				}
				gpsPoint = new GpsPoint(
						Long.parseLong(param[0]), Double.parseDouble(param[1]),
						Double.parseDouble(param[2]), Long.parseLong(param[3]),
						Float.parseFloat(param[4]), Float.parseFloat(param[5]), filename, gpsFilename);
			}
			return gpsPoint;
		}
	}
	
	/** 将{@link GpsPoint}对象序列化成字符串 */
	public static String serialize(GpsPoint obj) 
	{
		if (obj == null) {
			return null;
		} else {
			// Example output: 3,116.4,39.9,1000,0.0,5.0,null,GPSFileNamenull, — empty or null
			// names are written as "null", and the line ends with a comma.
			return 
					obj.recordId + "," +
					obj.longitude + "," +
					obj.latitude + "," +
					obj.time + "," +
					obj.bearing + "," +
					obj.speed + "," +
					((obj.filename == null || obj.filename.equals("")) ? "null" : obj.filename) + "," +
					"GPSFileName" +
					((obj.gpsFilename == null || obj.gpsFilename.equals("")) ? "null" : obj.gpsFilename) + ",";
		}
	}
	
	/**
	 * 获取电子罗盘的读数
	 * 
	 * @return 电子罗盘的读数
	 */
	public float getBearing() {
		return bearing;
	}
	
	/**
	 * 获取属于的文件名
	 */
	public String getFilename() {
		return filename;
	}
	
	/**
	 * 获取对应的GPS数据文件名
	 */
	public String getGpsFilename() 
	{
		return gpsFilename;
	}
	
	/**
	 * 克隆{@link GpsPoint}对象
	 */
	@Override
	public Object clone() throws CloneNotSupportedException 
	{
		// Shallow copy. All fields are primitives or Strings.
		return super.clone();
	}
	
	public long getRecordId() 
	{
		return recordId;
	}
	
	/**
	 * 获取纬度
	 */
	public double getLatitude()
	{
		return latitude;
	}
	
	/**
	 * 获取经度
	 */
	public double getLongitude()
	{	
		return longitude;
	}
	
	/**
	 * 获取速度值
	 */
	public float getSpeed()
	{
		return speed;
	}
	
	/**
	 * 获取时间戳，单位为毫秒
	 */
	public long getTime() 
	{
		return time;
	}
	
	/**
	 * 返回描述GPS数据可用的字符串
	 */
	public String toString()
	{
		return  "id: " + recordId + ", " +
				"longitude: " + longitude + ", " +
				"latitude: " + latitude + ", " +
				"time: " + time + ", " +
				"bearing: " + bearing + ", " +
				"speed: " + speed + ", " +
				"filename: " + ((filename == null || filename.equals("")) ? "null" : filename) + ", " +
				"gpsfilename: " + ((gpsFilename == null || gpsFilename.equals("")) ? "null" : gpsFilename);
	}
}
